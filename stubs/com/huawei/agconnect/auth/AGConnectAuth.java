// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

import android.os.SystemClock;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A process-wide, in-memory phone account service. Accounts, sent verify codes and the signed-in
 * user live only as long as the process. Verify codes are not sent by SMS: each one is written to
 * the log under the tag "AGConnectAuth". Every call completes at once; its task's listeners are
 * run through the given executor, or on the main looper.
 */
public class AGConnectAuth {
    private static final String TAG = "AGConnectAuth";
    private static final int PHONE_PROVIDER = 11;
    private static final long CODE_VALIDITY_MS = 5 * 60 * 1000L;
    private static final AGConnectAuth INSTANCE = new AGConnectAuth();

    private static final class SentCode {
        final String code;
        final long sentAt;

        SentCode(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    /** Accounts by phone key "+<countryCode>-<number>". */
    private final Map<String, AGConnectUser> accounts = new HashMap<>();
    /** The last code sent, by "<action>|<phone key>". */
    private final Map<String, SentCode> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private AGConnectUser currentUser;

    private AGConnectAuth() {
    }

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when signed out. */
    public synchronized AGConnectUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Makes a 6-digit code for this phone and settings action and logs it. Fails with
     * INVALID_PHONE (203817224) for a malformed number, and with VERIFY_CODE_INTERVAL_LIMIT
     * (203818048) when a code for the same phone and action was made less than sendInterval
     * seconds ago. A new code replaces the previous one; a code stays valid for 5 minutes.
     */
    public synchronized Task<VerifyCodeResult> requestVerifyCode(String countryCode, String phoneNumber,
                                                                 VerifyCodeSettings settings) {
        String phone = phoneKey(countryCode, phoneNumber);
        if (phone == null) {
            return fail(AGCAuthException.INVALID_PHONE, "invalid phone number");
        }
        int action = settings != null ? settings.getAction() : VerifyCodeSettings.ACTION_REGISTER_LOGIN;
        int interval = settings != null ? settings.getSendInterval() : 30;
        String key = action + "|" + phone;
        long now = SystemClock.elapsedRealtime();
        SentCode last = codes.get(key);
        if (last != null && now - last.sentAt < interval * 1000L) {
            return fail(AGCAuthException.VERIFY_CODE_INTERVAL_LIMIT, "verify code requested too often");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(key, new SentCode(code, now));
        Log.i(TAG, "Verify code for " + phone + " (action " + action + "): " + code);
        return Tasks.fromResult(new VerifyCodeResult());
    }

    /**
     * Registers a phone account and signs it in. Fails with INVALID_PHONE (203817224),
     * USER_HAS_REGISTERED (203818130) when the phone already has an account, VERIFY_CODE_ERROR
     * (203818032) when the code differs from the last ACTION_REGISTER_LOGIN code sent, or
     * VERIFY_CODE_EMPTY_OR_EXPIRED (203818129) when no such code is valid.
     */
    public synchronized Task<SignInResult> createUser(PhoneUser user) {
        String phone = phoneKey(user.countryCode, user.phoneNumber);
        if (phone == null) {
            return fail(AGCAuthException.INVALID_PHONE, "invalid phone number");
        }
        if (accounts.containsKey(phone)) {
            return fail(AGCAuthException.USER_HAS_REGISTERED, "phone already registered");
        }
        String codeKey = VerifyCodeSettings.ACTION_REGISTER_LOGIN + "|" + phone;
        AGCAuthException codeError = checkCode(codeKey, user.verifyCode);
        if (codeError != null) {
            return Tasks.fromException(codeError);
        }
        codes.remove(codeKey);
        AGConnectUser created = new AGConnectUser(phone, user.password);
        accounts.put(phone, created);
        currentUser = created;
        return Tasks.fromResult(new SignInResult(created));
    }

    /**
     * Signs in with a credential from PhoneAuthProvider.credentialWithPassword. Fails with
     * ALREADY_SIGN_IN_USER (5) when a user is signed in, INVALID_PHONE (203817224),
     * USER_NOT_REGISTERED (203818200) for a phone without an account, or PASSWORD_ERROR
     * (203818201) for a wrong password.
     */
    public synchronized Task<SignInResult> signIn(AGConnectAuthCredential credential) {
        if (credential == null) {
            return fail(AGCAuthException.AUTH_MODE_NOT_SUPPORTED, "no credential");
        }
        if (currentUser != null) {
            return fail(AGCAuthException.ALREADY_SIGN_IN_USER, "a user is already signed in");
        }
        String phone = phoneKey(credential.countryCode, credential.phoneNumber);
        if (phone == null) {
            return fail(AGCAuthException.INVALID_PHONE, "invalid phone number");
        }
        AGConnectUser user = accounts.get(phone);
        if (user == null) {
            return fail(AGCAuthException.USER_NOT_REGISTERED, "phone not registered");
        }
        if (user.password == null || !user.password.equals(credential.password)) {
            return fail(AGCAuthException.PASSWORD_ERROR, "wrong password");
        }
        currentUser = user;
        return Tasks.fromResult(new SignInResult(user));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Removes the signed-in user's account and signs out; NOT_SIGN_IN (2) when signed out. */
    public synchronized Task<Void> deleteUser() {
        if (currentUser == null) {
            return fail(AGCAuthException.NOT_SIGN_IN, "not signed in");
        }
        String phone = currentUser.getPhone();
        accounts.remove(phone);
        for (Iterator<String> it = codes.keySet().iterator(); it.hasNext(); ) {
            if (it.next().endsWith("|" + phone)) {
                it.remove();
            }
        }
        currentUser = null;
        return Tasks.fromResult(null);
    }

    synchronized Task<Void> updateProfile(AGConnectUser user, ProfileRequest request) {
        if (user != currentUser) {
            return fail(AGCAuthException.NOT_SIGN_IN, "user is not signed in");
        }
        if (request != null && request.displayName != null) {
            user.displayName = request.displayName;
        }
        return Tasks.fromResult(null);
    }

    synchronized Task<Void> updatePassword(AGConnectUser user, String newPassword, String verifyCode,
                                           int provider) {
        if (user != currentUser) {
            return fail(AGCAuthException.NOT_SIGN_IN, "user is not signed in");
        }
        if (provider != PHONE_PROVIDER) {
            return fail(AGCAuthException.AUTH_MODE_NOT_SUPPORTED, "only the phone provider (11) is supported");
        }
        String codeKey = VerifyCodeSettings.ACTION_RESET_PASSWORD + "|" + user.getPhone();
        AGCAuthException codeError = checkCode(codeKey, verifyCode);
        if (codeError != null) {
            return Tasks.fromException(codeError);
        }
        if (newPassword != null && newPassword.equals(user.password)) {
            return fail(AGCAuthException.PASSWORD_SAME_AS_BEFORE, "new password equals the old one");
        }
        codes.remove(codeKey);
        user.password = newPassword;
        return Tasks.fromResult(null);
    }

    /** Null when the code matches the last one sent under codeKey and is still valid. */
    private AGCAuthException checkCode(String codeKey, String verifyCode) {
        SentCode sent = codes.get(codeKey);
        if (sent == null || SystemClock.elapsedRealtime() - sent.sentAt > CODE_VALIDITY_MS) {
            return new AGCAuthException("no valid verify code was sent", AGCAuthException.VERIFY_CODE_EMPTY_OR_EXPIRED);
        }
        if (verifyCode == null || !sent.code.equals(verifyCode.trim())) {
            return new AGCAuthException("wrong verify code", AGCAuthException.VERIFY_CODE_ERROR);
        }
        return null;
    }

    /** "+<countryCode>-<number>", or null when either part is malformed. */
    private static String phoneKey(String countryCode, String phoneNumber) {
        if (countryCode == null || phoneNumber == null) {
            return null;
        }
        String cc = countryCode.trim();
        if (cc.startsWith("+")) {
            cc = cc.substring(1);
        }
        String number = phoneNumber.trim();
        if (!cc.matches("[1-9][0-9]{0,3}")) {
            return null;
        }
        boolean valid = "86".equals(cc) ? number.matches("1[0-9]{10}") : number.matches("[0-9]{4,15}");
        return valid ? "+" + cc + "-" + number : null;
    }

    private static <T> Task<T> fail(int code, String message) {
        return Tasks.fromException(new AGCAuthException(message, code));
    }
}

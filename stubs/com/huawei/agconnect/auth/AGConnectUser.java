// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

import com.huawei.hmf.tasks.Task;

import java.nio.charset.Charset;
import java.util.UUID;

/** A phone account of the stand-in service. State changes go through AGConnectAuth. */
public class AGConnectUser {
    private final String uid;
    private final String phone;
    String password;
    String displayName;

    /** phone is the account key, "+<countryCode>-<number>". */
    AGConnectUser(String phone, String password) {
        this.phone = phone;
        this.password = password;
        // Derived from the phone number, so the same number always gets the same uid.
        UUID id = UUID.nameUUIDFromBytes(("phone:" + phone).getBytes(Charset.forName("UTF-8")));
        this.uid = Long.toString(id.getMostSignificantBits() & Long.MAX_VALUE);
    }

    public String getUid() {
        return uid;
    }

    /** "+<countryCode>-<number>", e.g. "+86-13800000000". */
    public String getPhone() {
        return phone;
    }

    /** Null until set through updateProfile. */
    public String getDisplayName() {
        synchronized (AGConnectAuth.getInstance()) {
            return displayName;
        }
    }

    public Task<Void> updateProfile(ProfileRequest request) {
        return AGConnectAuth.getInstance().updateProfile(this, request);
    }

    /**
     * Needs a code requested for this phone with VerifyCodeSettings.ACTION_RESET_PASSWORD; provider
     * 11 is the phone provider, the only one supported.
     */
    public Task<Void> updatePassword(String newPassword, String verifyCode, int provider) {
        return AGConnectAuth.getInstance().updatePassword(this, newPassword, verifyCode, provider);
    }
}

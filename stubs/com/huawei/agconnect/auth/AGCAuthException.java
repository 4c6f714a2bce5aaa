// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

/** A failed auth call; getCode() tells which check failed. */
public class AGCAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    /** No user is signed in. */
    public static final int NOT_SIGN_IN = 2;
    /** A user is already signed in; sign out first. */
    public static final int ALREADY_SIGN_IN_USER = 5;
    /** The credential or provider is not one this stand-in supports. */
    public static final int AUTH_MODE_NOT_SUPPORTED = 101;
    public static final int INVALID_PHONE = 203817224;
    /** The verify code does not match the one last sent. */
    public static final int VERIFY_CODE_ERROR = 203818032;
    /** A code was asked for again within the sendInterval. */
    public static final int VERIFY_CODE_INTERVAL_LIMIT = 203818048;
    public static final int PASSWORD_SAME_AS_BEFORE = 203818067;
    /** No code was sent for this phone and action, or it is past its validity. */
    public static final int VERIFY_CODE_EMPTY_OR_EXPIRED = 203818129;
    public static final int USER_HAS_REGISTERED = 203818130;
    /** Stand-in value: no account for this phone. */
    public static final int USER_NOT_REGISTERED = 203818200;
    /** Stand-in value: the password does not match the account's. */
    public static final int PASSWORD_ERROR = 203818201;

    private final int code;

    public AGCAuthException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "AGCAuthException(" + code + "): " + getMessage();
    }
}

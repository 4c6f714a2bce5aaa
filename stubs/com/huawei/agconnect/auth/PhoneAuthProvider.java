// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

public final class PhoneAuthProvider {
    private PhoneAuthProvider() {
    }

    /** A credential for signing in to a phone account with its password. */
    public static AGConnectAuthCredential credentialWithPassword(String countryCode, String phoneNumber,
                                                                 String password) {
        return new AGConnectAuthCredential(countryCode, phoneNumber, password);
    }
}

// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

/** What AGConnectAuth.signIn checks; made by PhoneAuthProvider. */
public class AGConnectAuthCredential {
    final String countryCode;
    final String phoneNumber;
    final String password;

    AGConnectAuthCredential(String countryCode, String phoneNumber, String password) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.password = password;
    }
}

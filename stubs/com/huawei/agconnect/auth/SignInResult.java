// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

public class SignInResult {
    private final AGConnectUser user;

    SignInResult(AGConnectUser user) {
        this.user = user;
    }

    public AGConnectUser getUser() {
        return user;
    }
}

// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

public class ProfileRequest {
    final String displayName;

    ProfileRequest(String displayName) {
        this.displayName = displayName;
    }

    public static class Builder {
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public ProfileRequest build() {
            return new ProfileRequest(displayName);
        }
    }
}

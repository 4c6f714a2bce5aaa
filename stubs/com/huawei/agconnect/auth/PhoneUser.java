// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

/** The details of a phone account to create with AGConnectAuth.createUser. */
public class PhoneUser {
    final String countryCode;
    final String phoneNumber;
    final String verifyCode;
    final String password;

    PhoneUser(String countryCode, String phoneNumber, String verifyCode, String password) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.verifyCode = verifyCode;
        this.password = password;
    }

    public static class Builder {
        private String countryCode;
        private String phoneNumber;
        private String verifyCode;
        private String password;

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setVerifyCode(String verifyCode) {
            this.verifyCode = verifyCode;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public PhoneUser build() {
            return new PhoneUser(countryCode, phoneNumber, verifyCode, password);
        }
    }
}

// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

import java.util.Locale;

public class VerifyCodeSettings {
    /** The code is for registering (createUser). */
    public static final int ACTION_REGISTER_LOGIN = 1001;
    /** The code is for changing or resetting the password (AGConnectUser.updatePassword). */
    public static final int ACTION_RESET_PASSWORD = 1002;

    private final int action;
    private final int sendInterval;
    private final Locale locale;

    VerifyCodeSettings(int action, int sendInterval, Locale locale) {
        this.action = action;
        this.sendInterval = sendInterval;
        this.locale = locale;
    }

    int getAction() {
        return action;
    }

    int getSendInterval() {
        return sendInterval;
    }

    Locale getLocale() {
        return locale;
    }

    public static class Builder {
        private int action = ACTION_REGISTER_LOGIN;
        private int sendInterval = 30;
        private Locale locale;

        public Builder action(int action) {
            this.action = action;
            return this;
        }

        /** Seconds before a code may be asked for again for the same phone and action. */
        public Builder sendInterval(int sendInterval) {
            this.sendInterval = sendInterval;
            return this;
        }

        public Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public VerifyCodeSettings build() {
            return new VerifyCodeSettings(action, sendInterval, locale);
        }
    }
}

// Stand-in for the sign-in service's SDK (phone accounts held in memory): only what this app uses.
package com.huawei.agconnect.auth;

/** Returned when a verify code has been sent (here: written to the log). */
public class VerifyCodeResult {
    VerifyCodeResult() {
    }
}

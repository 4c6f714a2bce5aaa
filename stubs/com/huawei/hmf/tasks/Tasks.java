// Stand-in for the sign-in service's SDK (task library): only what this app uses.
package com.huawei.hmf.tasks;

/** Makes finished tasks; the stand-in auth service completes every call at once. */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> fromResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> fromException(Exception exception) {
        if (exception == null) {
            throw new NullPointerException("exception");
        }
        return new Task<TResult>(null, exception);
    }
}

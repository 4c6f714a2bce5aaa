// Stand-in for the sign-in service's SDK (task library): only what this app uses.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    private static Executor uiThread;

    private TaskExecutors() {
    }

    /** An executor that posts each runnable to the main looper. */
    public static synchronized Executor uiThread() {
        if (uiThread == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            uiThread = new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };
        }
        return uiThread;
    }
}

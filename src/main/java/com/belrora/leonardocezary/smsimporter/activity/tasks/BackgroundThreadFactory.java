/*
 * Makes threads for the TaskExecutor pool, each named with a running number, set to maximum
 * priority, and given a handler that logs any exception escaping its run.
 */
package com.belrora.leonardocezary.smsimporter.activity.tasks;

import android.util.Log;

import java.util.concurrent.ThreadFactory;

public class BackgroundThreadFactory implements ThreadFactory {
    private static int threadCount = 1;

    @Override
    public Thread newThread(Runnable r) {
        Thread backgroundThread = new Thread(r);
        // threadCount is static, so numbering goes on across every factory:
        // BackgroundRestoreThread1, then BackgroundRestoreThread2.
        backgroundThread.setName("BackgroundRestoreThread" + threadCount++);
        backgroundThread.setPriority(Thread.MAX_PRIORITY);
        backgroundThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("BackgroundThread", "IIII " + t.getName() + " encountered an error: " + e.getMessage());
            }
        });
        return backgroundThread;
    }
}

/*
 * Stand-in for the Crashlytics crash reporter (not served by the registries reached here): once
 * started it logs every uncaught exception, then hands it on to the handler that was there before.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public void start() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e("Crashlytics", "Crash in " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
        Log.i("Crashlytics", "Crash reporting started");
    }
}

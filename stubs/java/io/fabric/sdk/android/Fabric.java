/*
 * Stand-in for Fabric's kit loader (not served by the registries reached here): it starts the
 * crash reporting kits it is given, so the app's start-up code runs.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Starting " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
            if (kit instanceof Crashlytics) {
                ((Crashlytics) kit).start();
            }
        }
    }
}

/*
 * Runs launch setup and, once permissions are granted, opens MainActivity after a short delay. The
 * permission check goes through PermissionManager: its granted callback schedules the main screen.
 * Answers to the request itself arrive in onRequestPermissionsResult, which schedules either the
 * main screen or, if any permission was refused, finishing. Only the last scheduled step is
 * tracked, and it is removed on destroy.
 */
package com.dalretro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalretro.R;
import com.dalretro.database.PermissionManager;
import com.dalretro.database.RecordDatabase;
import com.dalretro.ui.view.CustomToast;
import com.dalretro.util.DateUtils;
import com.dalretro.util.PrefsHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The splash activity runs when the app is being opened,
 * - hence, some initialization code runs here.
 * It also asks for the mandatory permissions.
 */
public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";
    /**
     * Sets the delay, one second, that is used both before opening the main screen and before
     * finishing.
     */
    private static long SPLASH_DELAY_MS = 1000;
    private PermissionManager permissionManager;
    private Runnable pendingRunnable;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        permissionManager = PermissionManager.getInstance(this);
        permissionManager.checkAndRequest(
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        openMainAfterDelay();
                    }
                });
        // Runs whether or not the permissions have been answered yet, so the tables are created
        // regardless of the outcome.
        runStartupTasks();
        recordFirstRun();

        // Logs the program open event.
        Bundle bundle = new Bundle();
        // The event carries this activity's tag as the opened view.
        bundle.putString("fireb_param_view_opened", TAG);
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled; an empty result array, as on an interrupted request,
        // is ignored and leaves the splash open.
        if (requestCode == 100 && grantResults.length > 0) {
            boolean granted = true;
            // Every result must be granted; a single refusal turns the outcome into finishing the
            // splash.
            for (int resultItem : grantResults) {
                if (resultItem != PackageManager.PERMISSION_GRANTED)
                    granted = false;
            }
            if (granted) {
                new CustomToast(this, getResources().getString(R.string.all_granted_permission_message), Toast.LENGTH_LONG, CustomToast.ToastType.INFO).show();
                openMainAfterDelay();
            } else {
                new CustomToast(this, getResources().getString(R.string.all_denied_permission_message), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                finishAfterDelay();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A splash closed during the delay does not open main afterwards.
        handler.removeCallbacks(pendingRunnable);
        super.onDestroy();
    }

    // region **** Fonts ****

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // endregion

    private void finishAfterDelay() {
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        handler.postDelayed(pendingRunnable, SPLASH_DELAY_MS);
    }

    private void openMainAfterDelay() {
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                openMain();
            }
        };
        handler.postDelayed(pendingRunnable, SPLASH_DELAY_MS);
    }

    private void openMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing the splash keeps back from the main screen from returning to it.
        finish();
    }

    private void runStartupTasks() {
        RecordDatabase database = new RecordDatabase(this);
        database.createTables();
    }

    private void recordFirstRun() {
        PrefsHelper.getLong(this, "first_run_timestamp_key", -1L);
        // The timestamp is written only when the key is absent, so it keeps the time of the first
        // launch across later runs.
        if (!PrefsHelper.contains(this, "first_run_timestamp_key")) {
            PrefsHelper.putValue(this, "first_run_timestamp_key", DateUtils.now().getTime());
        }
    }
}

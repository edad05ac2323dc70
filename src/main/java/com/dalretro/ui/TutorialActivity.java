/*
 * Shows the tutorial full screen and records, under the preference key shared with MainActivity,
 * that it has been seen. Both the close button and the back key set the flag before leaving, so
 * MainActivity stops opening the tutorial on later creations.
 */
package com.dalretro.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dalretro.R;
import com.dalretro.util.PrefsHelper;
import com.dalretro.util.TutorialPrefs;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TutorialActivity extends AppCompatActivity {

    @SuppressWarnings({"unused", "UnusedAssignment"})
    private static final String TAG = "TutorialActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the no-title and fullscreen
        // setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tutorial);

        Button closeButton = findViewById(R.id.tutorial_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTutorialSeen();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Marks the tutorial as seen before the default back handling finishes the activity, so
        // leaving by back counts the same as the close button.
        markTutorialSeen();
        super.onBackPressed();
    }

    private void markTutorialSeen() {
        PrefsHelper.putValue(this, TutorialPrefs.getTutorialKey(), true);
    }

    // region **** Fonts ****

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // endregion
}

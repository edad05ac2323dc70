/*
 * Robolectric checks of the launch path. SplashActivity requests missing permissions, creates the
 * three record tables, stores a first-run time and opens MainActivity, which opens
 * TutorialActivity until the tutorial is marked seen. Permission outcomes are set by granting or
 * denying permissions on the application shadow before the splash is built, and by calling
 * onRequestPermissionsResult with request code 100. Stored preference keys are also checked
 * directly in the default SharedPreferences.
 */
package com.dalretro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dalretro.database.RecordDatabase;
import com.dalretro.ui.MainActivity;
import com.dalretro.ui.SplashActivity;
import com.dalretro.ui.TutorialActivity;
import com.dalretro.util.PrefsHelper;
import com.dalretro.util.TutorialPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start and jobs 2 (splash and permissions) and 3 (tutorial).
 */
public class StartTest extends AppTest {

    /**
     * Passed to PrefsHelper, which adds the package prefix itself.
     */
    private static final String FIRST_RUN = "first_run_timestamp_key";

    @Test
    public void splashOpensMainThenTheTutorial() {
        grantAllPermissions();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the main looper one second ahead, so the splash's delayed step runs and starts
        // MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // Counts the three record tables in sqlite_master, showing that the splash created them.
        Cursor tables = new RecordDatabase(app()).getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE name IN ('record_local', 'record_remote', 'record_active')", null);
        assertEquals(3, tables.getCount());
        // -1 stands for a missing value, so a positive number shows the first launch stored a
        // time.
        long firstRun = PrefsHelper.getLong(splash.get(), FIRST_RUN, -1L);
        assertTrue(firstRun > 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // With no tutorial flag stored, MainActivity starts TutorialActivity straight away.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        System.out.println("Started: " + activity.getClass().getSimpleName() + " with its "
                + shown(activity).getClass().getSimpleName());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A second splash keeps the stored first-run time rather than overwriting it.
        assertEquals(firstRun, (long) PrefsHelper.getLong(again, FIRST_RUN, -1L));
    }

    @Test
    public void deniedPermissionsShowAnErrorAndClose() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No permissions were granted in this test, so the splash requests them with code 100.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        // A single denied entry is enough for refusal: the error toast appears and the splash
        // finishes.
        splash.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("The app cannot work without the requested permissions.", toastText());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        // Only the host's permission request was started, not MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void grantedPermissionsOpenMainAlsoOnASecondLaunch() {
        // The first splash is finished at once, so the next one is a second launch. Permissions
        // are still ungranted, so it requests them again.
        Robolectric.buildActivity(SplashActivity.class).setup().get().finish();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] requested = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // new int[length] is all zeros, and PERMISSION_GRANTED is 0, so every permission counts as
        // granted.
        splash.onRequestPermissionsResult(100, requested, new int[requested.length]);
        assertEquals("All permissions granted, thank you.", toastText());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreRequestedTogether() {
        // Audio and fine location are granted, so storage and the coarse location name remain.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One entry stands for both location permissions: the coarse name when only that one is
        // missing, else the fine one.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));

        // Swapping the two location permissions makes fine the missing one, and with storage
        // granted it is the only entry.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void tutorialIsShownUntilItsButtonOrBackMarksItSeen() {
        // startMain grants all permissions, so the only activity MainActivity starts is the
        // tutorial.
        MainActivity first = startMain();
        Intent tutorialIntent = shadowOf(first).getNextStartedActivity();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        // The button stores the seen flag and finishes, so a later start opens nothing.
        tutorial.findViewById(R.id.tutorial_button).performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(startMain()).getNextStartedActivity());

        // Removing the flag makes the tutorial unseen again, so the back-press path is tested on
        // its own.
        PrefsHelper.remove(first, TutorialPrefs.getTutorialKey());
        tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        tutorial.onBackPressed();
        assertTrue(PrefsHelper.getBoolean(first, TutorialPrefs.getTutorialKey(), false));
        assertNull(shadowOf(startMain()).getNextStartedActivity());
    }

    @Test
    public void preferencesAreStoredUnderPackagePrefixedKeys() {
        grantAllPermissions();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // putValue stores int, String, long and boolean values, but a double is not stored at all.
        PrefsHelper.putValue(activity, "count", 3);
        PrefsHelper.putValue(activity, "name", "anna");
        PrefsHelper.putValue(activity, "stamp", 5L);
        PrefsHelper.putValue(activity, "flag", true);
        PrefsHelper.putValue(activity, "ignored", 1.5);
        android.content.SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app());
        // The package name and the key are joined without a separator: "count" is stored as
        // "com.dalretrocount".
        assertEquals(3, stored.getInt("com.dalretrocount", 0));
        assertEquals("anna", stored.getString("com.dalretroname", null));
        assertEquals(5L, stored.getLong("com.dalretrostamp", 0));
        assertTrue(stored.getBoolean("com.dalretroflag", false));
        assertFalse(stored.contains("com.dalretroignored"));
        // remove and contains take the unprefixed key.
        PrefsHelper.remove(activity, "name");
        assertFalse(PrefsHelper.contains(activity, "name"));
    }
}

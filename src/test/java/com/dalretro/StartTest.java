package com.dalretro;

import android.content.Intent;

import com.dalretro.ui.MainActivity;
import com.dalretro.ui.SplashActivity;
import com.dalretro.ui.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the launcher activity, with every permission granted, opens MainActivity,
 * which shows the tutorial on the first start.
 */
public class StartTest extends AppTest {

    @Test
    public void splashOpensMainThenTheTutorial() {
        grantAllPermissions();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        System.out.println("Started: " + activity.getClass().getSimpleName() + " with its "
                + activity.getSupportFragmentManager().getFragments().get(0).getClass().getSimpleName());
    }
}

package com.dalretro;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretro.database.PermissionManager;
import com.dalretro.database.RecordDatabase;
import com.dalretro.database.UserSession;
import com.dalretro.service.api.ApiClient;
import com.dalretro.stub.ApiServer;
import com.dalretro.ui.MainActivity;
import com.dalretro.ui.SplashActivity;
import com.dalretro.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Base of the app's tests: a fresh server replacement on a free loopback port for each test, the
 * app pointed at it, and the process-wide caches of the app emptied, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String[] ALL_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        clearCaches();
        server = ApiServer.start(0);
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void grantAllPermissions() {
        shadowOf(app()).grantPermissions(ALL_PERMISSIONS);
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** MainActivity as the app starts it: the splash screen, all permissions granted, opens it. */
    protected static MainActivity startMain() {
        grantAllPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent main = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Signs in through the login screen and waits for the recording screen. */
    protected static MainActivity signIn(String email, String password) throws InterruptedException {
        final MainActivity activity = startMain();
        View login = activity.findViewById(R.id.main_container_frameLayout);
        type(login, R.id.login_email_editText, email);
        type(login, R.id.login_password_editText, password);
        click(login, R.id.login_button);
        waitFor(() -> shown(activity) instanceof com.dalretro.ui.fragment.RecordingFragment);
        return activity;
    }

    /** The fragment in MainActivity's container. */
    protected static Fragment shown(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container_frameLayout);
    }

    protected static Fragment fragment(AppCompatActivity activity, String tag) {
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the last CustomToast, or null when none was shown. */
    protected static String toastText() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Empties the app's process-wide caches, as when Android starts a new process for it. */
    protected static void clearCaches() throws Exception {
        clearStatic(PrefsHelper.class, "prefs");
        clearStatic(UserSession.class, "currentUser");
        clearStatic(PermissionManager.class, "permissionManager");
        clearStatic(RecordDatabase.class, "writeDb");
        clearStatic(RecordDatabase.class, "readDb");
        clearStatic(MainActivity.class, "noConnectionDialog");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}

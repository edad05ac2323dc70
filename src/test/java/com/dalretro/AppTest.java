package com.dalretro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.dalretro.database.PermissionManager;
import com.dalretro.database.RecordDatabase;
import com.dalretro.database.UserSession;
import com.dalretro.service.api.ApiClient;
import com.dalretro.stub.ApiServer;
import com.dalretro.ui.MainActivity;
import com.dalretro.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
        clearStatic(PrefsHelper.class, "prefs");
        clearStatic(UserSession.class, "currentUser");
        clearStatic(PermissionManager.class, "permissionManager");
        clearStatic(RecordDatabase.class, "writeDb");
        clearStatic(RecordDatabase.class, "readDb");
        clearStatic(MainActivity.class, "noConnectionDialog");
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

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}

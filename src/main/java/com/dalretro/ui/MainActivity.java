/*
 * Hosts the app's main screen. It swaps the login, signup and recording fragments in one container
 * and keeps three flags that say which one is shown; the back and Up handlers read those flags. On
 * creation it opens the tutorial until that has been seen, then picks recording or login from the
 * stored session. Logging in saves the user and moves to recording. Logging out, whether called
 * here or reported back by the profile screen through result code 11, clears the session, review
 * status, record tables and files before returning to login. A static helper shows a shared
 * no-connection dialog when the network is down.
 */
package com.dalretro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalretro.R;
import com.dalretro.database.FileUtils;
import com.dalretro.database.RecordDatabase;
import com.dalretro.database.ReviewPrompter;
import com.dalretro.database.UserSession;
import com.dalretro.model.User;
import com.dalretro.ui.dialog.DialogFragment;
import com.dalretro.ui.fragment.LoginFragment;
import com.dalretro.ui.fragment.RecordingFragment;
import com.dalretro.ui.fragment.SignupFragment;
import com.dalretro.ui.view.CustomToast;
import com.dalretro.ui.view.CustomToolbar;
import com.dalretro.util.PrefsHelper;
import com.dalretro.util.TutorialPrefs;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

    @SuppressWarnings({"unused", "UnusedAssignment"})
    private final static String TAG = "MainActivity";
    private User user;
    /**
     * Each show method sets exactly one of these three flags and clears the other two; all are
     * false until onCreate shows the first fragment.
     */
    private boolean loginShown;
    private boolean signupShown;
    private boolean recordingShown;
    private CustomToolbar toolbar;
    private FrameLayout container;
    /**
     * Static, so one dialog instance is built lazily and then reused by every call to
     * checkConnection, from any activity.
     */
    private static DialogFragment noConnectionDialog;
    /**
     * Holds the toast from the last first back press; while it is still on screen, a second press
     * closes the activity.
     */
    private Toast lastToast;

    /**
     * Returns true when the active network is connected or connecting, and false when there is no
     * active network at all. On false it also shows the no-connection dialog, whose only button
     * just dismisses it; callers act on the returned value.
     */
    public static boolean checkConnection(AppCompatActivity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean isConnected = info != null && info.isConnectedOrConnecting();
        if (!isConnected) {
            if (noConnectionDialog == null) {
                Resources resources = activity.getResources();
                noConnectionDialog = new DialogFragment();
                noConnectionDialog
                        .setTitle(resources.getString(R.string.no_connection_title))
                        .setMessage(resources.getString(R.string.no_connection_message))
                        .setNeutralButton(resources.getString(R.string.no_connection_neutral_dismiss), new DialogFragment.DismissCallback() {
                            @Override
                            public void onAction() {
                                // Does nothing.
                            }
                        });
            }
            // Avoids showing the same dialog fragment twice while it is on screen or its show is
            // still pending: its fragment manager is set from show until it is removed.
            if (noConnectionDialog.getFragmentManager() == null) {
                noConnectionDialog.show(activity.getSupportFragmentManager(), "check_connection_fragment_dialog");
            }
        }
        return isConnected;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        container = findViewById(R.id.main_container_frameLayout);

        // Show the tutorial the first time only.
        boolean tutorialSeen = PrefsHelper.getBoolean(this, TutorialPrefs.getTutorialKey(), false);
        if (!tutorialSeen) {
            // The tutorial is started on top of this activity, which still goes on to pick its
            // fragment below. The flag is written by the tutorial screen when it closes, so this
            // check repeats on every creation until then.
            openTutorial();
        }

        user = UserSession.getCurrentUser(this);
        // A stored session skips straight to recording; otherwise login starts through the
        // no-argument overload, with null email and password.
        if (UserSession.isLoggedIn(this)) {
            showRecording();
        } else {
            showLogin();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is only handled on the signup screen, where it returns to login; on the recording
        // screen, where Up is also shown, the item just falls through to the superclass.
        if (!loginShown && signupShown) {
            switch(item.getItemId()) {
                case android.R.id.home: // UP button.
                    showLogin();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // region **** Activity title ****

    @Override
    public void setTitle(int titleId) {
        // Ignores the call while the toolbar is not yet bound, since the field is only set in
        // onCreate and onResume.
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    // endregion

    // region **** Fonts ****

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context through Calligraphy so that views inflated in this activity get its
        // custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // endregion

    // region **** Fragment management ****

    private void openTutorial() {
        Intent tutorialIntent = new Intent(this, TutorialActivity.class);
        startActivity(tutorialIntent);
    }

    private void showRecording() {
        RecordingFragment recordingFragment = new RecordingFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container_frameLayout, recordingFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recordingShown = true;
        loginShown = false;
        signupShown = false;
    }

    public void showLogin() {
        showLogin(null, null);
    }

    /**
     * Passes email and password to the login fragment as arguments; both are null when called
     * through the no-argument overload.
     */
    public void showLogin(String email, String password) {
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container_frameLayout, loginFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        // Unlike commit, this does not throw when the activity's state has already been saved;
        // this method can be reached from onActivityResult through logout.
        transaction.commitAllowingStateLoss();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        recordingShown = false;
        loginShown = true;
        signupShown = false;
    }

    public void showSignup() {
        SignupFragment signupFragment = new SignupFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container_frameLayout, signupFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        // Up is enabled here so that the user can return to login through onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recordingShown = false;
        loginShown = false;
        signupShown = true;
    }

    // endregion

    // region **** Activity navigation ****

    public void openProfile() {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        // Request code 11 is matched in onActivityResult; the profile screen finishes with result
        // 11 when the user confirms logout.
        startActivityForResult(profileIntent, 11);
    }

    public void openArchive() {
        Intent archiveIntent = new Intent(this, ArchiveActivity.class);
        startActivity(archiveIntent);
    }

    // endregion

    // region **** User session management ****

    public void onUserLoggedIn(User user) {
        // The user is saved before the fragment switch, so the session already holds it when
        // recording is shown.
        UserSession.saveUser(this, user);
        showRecording();
    }

    public void logout() {
        // The toolbar is shared by all fragments and showLogin does not reset it, so its actions
        // are cleared here first.
        toolbar.clearLeftAction();
        toolbar.clearRightAction();
        UserSession.clearUser(this);
        ReviewPrompter.create().clearStatus(this);
        // Drops every record table and then deletes the record and temp directories, so local
        // recordings go along with the session.
        RecordDatabase database = new RecordDatabase(this);
        database.dropAllTables();
        FileUtils.deleteRecursively(FileUtils.getRecordDirectory(this));
        FileUtils.deleteRecursively(FileUtils.getTempDirectory(this));
        showLogin();
    }

    // endregion

    // region **** Activity results ****

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the profile screen's logout result triggers logout; any other result, including
        // backing out of the profile with Up, is ignored.
        if (requestCode == 11 && resultCode == 11) {
            logout();
        }
    }

    // endregion

    // region **** Action handling ****

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back on signup returns to login instead of leaving.
        if (signupShown) {
            showLogin();
        } else if (recordingShown || loginShown) {
            // A first press, or a press after the previous toast has gone, shows the exit hint; a
            // press while that toast is still visible cancels it and finishes. With no flag set,
            // back does nothing.
            if (lastToast == null || lastToast.getView() == null || !lastToast.getView().isShown()) {
                lastToast = new CustomToast(this, getString(R.string.press_again_to_exit), Toast.LENGTH_LONG, CustomToast.ToastType.NONE);
                lastToast.show();
            } else {
                lastToast.cancel();
                finish();
            }
        }
    }

    // endregion

    @Override
    protected void onResume() {
        super.onResume();
        // Finds the toolbar again if the field is null, since setLeftAction, setRightAction and
        // logout use it directly.
        if (toolbar == null) {
            toolbar = findViewById(R.id.main_toolbar);
        }
    }

    /**
     * Forwards to the shared toolbar; textId is an Integer rather than an int and is passed on
     * unchanged.
     */
    public void setLeftAction(@DrawableRes int iconId, @StringRes Integer textId, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        toolbar.setLeftAction(iconId, textId, listener, longClickListener);
    }

    public void setRightAction(@DrawableRes int iconId, @StringRes Integer textId, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        toolbar.setRightAction(iconId, textId, listener, longClickListener);

    }
}

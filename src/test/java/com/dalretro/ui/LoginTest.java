/*
 * Robolectric tests drive MainActivity's sign-in flow against the server stub from AppTest. They
 * cover signing in, restoring the user in a new process, field checks, a wrong password, resending
 * an activation email, resetting a password, having no network, and back and up navigation. Tests
 * either sign in through the shared signIn helper or start the activity and type into the login
 * fragment inside main_container_frameLayout. Results are read from the shown fragment, toasts,
 * dialogs found by tag, and lines the stub appends to its outbox, with waitFor covering the
 * asynchronous requests.
 */
package com.dalretro.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalretro.AppTest;
import com.dalretro.R;
import com.dalretro.database.UserSession;
import com.dalretro.model.User;
import com.dalretro.stub.Accounts;
import com.dalretro.ui.dialog.DialogFragment;
import com.dalretro.ui.dialog.ResendEmailDialogFragment;
import com.dalretro.ui.dialog.ResetPasswordDialogFragment;
import com.dalretro.ui.fragment.LoginFragment;
import com.dalretro.ui.fragment.RecordingFragment;
import com.dalretro.ui.fragment.SignupFragment;
import com.dalretro.util.DateUtils;
import com.dalretro.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 (sign in), 6 (reset password), 7 (resend the activation email) and 21 (back and up)
 * on MainActivity.
 */
public class LoginTest extends AppTest {

    @Test
    public void signInStoresTheUserAndShowsTheRecordingScreen() throws Exception {
        MainActivity activity = signIn("anna@example.com", "secret1");

        User user = UserSession.getCurrentUser(activity);
        assertEquals("anna@example.com", user.getUsername());
        // The session stores the password as well as the username, and isLoggedIn reports true.
        assertEquals("secret1", user.getPassword());
        assertTrue(UserSession.isLoggedIn(activity));
        // The profile from the server is stored as JSON under the preference key User.TAG,
        // including the first name.
        assertTrue(PrefsHelper.getString(activity, User.TAG, "").contains("\"first_name\":\"Anna\""));
        assertTrue(shown(activity) instanceof RecordingFragment);
    }

    @Test
    public void mainRestoredInANewProcessKeepsTheUserAndTheSeenTutorial() throws Exception {
        // Sets a first association date on the stub profile, so the restored user can be checked
        // for it.
        Accounts.setProfileField(server, "anna@example.com", "firstAssociationDate", "2026-01-05 15:30:00");
        MainActivity first = signIn("anna@example.com", "secret1");
        // Signing in starts the tutorial. Pressing its button marks it as seen.
        Robolectric.buildActivity(TutorialActivity.class, shadowOf(first).getNextStartedActivity()).setup().get()
                .findViewById(R.id.tutorial_button).performClick();
        // Drops in-memory state, so the new MainActivity has to rebuild the session from what was
        // stored.
        clearCaches();

        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(restored) instanceof RecordingFragment);
        // No activity is started, so the tutorial already seen does not open again.
        assertNull(shadowOf(restored).getNextStartedActivity());
        assertEquals(DateUtils.parseIsoDateTime("2026-01-05 15:30:00"),
                UserSession.getCurrentUser(restored).getFirstAssociationDate());
    }

    @Test
    public void invalidFieldsAreRejectedBeforeAnythingIsSent() {
        MainActivity activity = startMain();
        View login = activity.findViewById(R.id.main_container_frameLayout);
        // The password stays empty, so both fields get errors and the screen stays on
        // LoginFragment.
        type(login, R.id.login_email_editText, "not-an-email");
        click(login, R.id.login_button);

        assertNotNull(((EditText) login.findViewById(R.id.login_email_editText)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.login_password_editText)).getError());
        assertEquals("Email or password missing or not valid", toastText());
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void wrongPasswordShowsTheWrongCredentialToast() throws Exception {
        MainActivity activity = startMain();
        View login = activity.findViewById(R.id.main_container_frameLayout);
        type(login, R.id.login_email_editText, "anna@example.com");
        type(login, R.id.login_password_editText, "wrong");
        click(login, R.id.login_button);

        // The credential check runs asynchronously, so the test waits for the toast instead of
        // asserting right away.
        waitFor(() -> "Wrong email or password".equals(toastText()));
        assertFalse(UserSession.isLoggedIn(activity));
    }

    @Test
    public void notActivatedAccountCanResendTheActivationEmail() throws Exception {
        final MainActivity activity = startMain();
        View login = activity.findViewById(R.id.main_container_frameLayout);
        // This stub account exists but is not activated, so sign-in opens the resend dialog
        // instead of signing in.
        type(login, R.id.login_email_editText, "bruno@example.com");
        type(login, R.id.login_password_editText, "secret2");
        click(login, R.id.login_button);
        waitFor(() -> fragment(activity, "success_fragment_dialog") != null);

        ResendEmailDialogFragment dialog = (ResendEmailDialogFragment) fragment(activity, "success_fragment_dialog");
        assertEquals("Account not activated", text(dialog.getView(), R.id.resend_email_dialog_title_textView));
        click(dialog.getView(), R.id.resend_email_dialog_resend_link_textView);

        // The stub records the resend as an activation line in its outbox.
        waitFor(() -> "The activation email was sent again.".equals(toastText()));
        assertTrue(server.getOutbox().contains("activation bruno@example.com"));
    }

    @Test
    public void resendDialogKeepsItsAccountWhenTheScreenIsRecreated() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View login = controller.get().findViewById(R.id.main_container_frameLayout);
        type(login, R.id.login_email_editText, "bruno@example.com");
        type(login, R.id.login_password_editText, "secret2");
        click(login, R.id.login_button);
        waitFor(() -> fragment(controller.get(), "success_fragment_dialog") != null);

        // After recreation, the dialog is found again by its tag. It still resends to the same
        // account, showing it kept the email across the new activity.
        controller.recreate();
        ResendEmailDialogFragment dialog = (ResendEmailDialogFragment) fragment(controller.get(), "success_fragment_dialog");
        assertEquals("Account not activated", text(dialog.getView(), R.id.resend_email_dialog_title_textView));
        click(dialog.getView(), R.id.resend_email_dialog_resend_link_textView);
        waitFor(() -> server.getOutbox().contains("activation bruno@example.com"));
        // The close button removes the dialog from the activity.
        click(dialog.getView(), R.id.resend_email_dialog_button);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void passwordLostChecksTheEmailAndSendsTheReset() throws Exception {
        final MainActivity activity = startMain();
        click(activity.findViewById(R.id.main_container_frameLayout), R.id.login_password_lost_textView);
        ResetPasswordDialogFragment dialog = (ResetPasswordDialogFragment) fragment(activity, "fragment_dialog");
        // An address with nothing after the at sign keeps the dialog open with an error on the
        // field.
        type(dialog.getView(), R.id.fragment_dialog_email_editText, "anna@");
        click(dialog.getView(), R.id.fragment_dialog_positive_button);
        assertNotNull(((EditText) dialog.getView().findViewById(R.id.fragment_dialog_email_editText)).getError());
        assertTrue(dialog.isAdded());

        type(dialog.getView(), R.id.fragment_dialog_email_editText, "anna@example.com");
        click(dialog.getView(), R.id.fragment_dialog_positive_button);
        // On success the reset dialog is replaced by a message dialog under the same tag, and the
        // stub records a passwordreset line.
        waitFor(() -> fragment(activity, "fragment_dialog") instanceof DialogFragment);
        assertEquals("We sent the instructions to reset your password to anna@example.com.",
                text(fragment(activity, "fragment_dialog").getView(), R.id.fragment_dialog_message_textView));
        assertTrue(server.getOutbox().contains("passwordreset anna@example.com"));
    }

    @Test
    public void noNetworkOpensTheNoConnectionDialog() {
        MainActivity activity = startMain();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the login button open the connection dialog instead of
        // sending a request.
        shadowOf(manager).setActiveNetworkInfo(null);
        View login = activity.findViewById(R.id.main_container_frameLayout);
        type(login, R.id.login_email_editText, "anna@example.com");
        type(login, R.id.login_password_editText, "secret1");
        click(login, R.id.login_button);

        assertNotNull(fragment(activity, "check_connection_fragment_dialog"));
        assertEquals("LOCAL_NO_CONNECTION", toastText());
        assertFalse(UserSession.isLoggedIn(activity));
    }

    @Test
    public void backLeavesSignupAndASecondBackOnLoginCloses() {
        MainActivity activity = startMain();
        click(activity.findViewById(R.id.main_container_frameLayout), R.id.login_signup_textView);
        assertTrue(shown(activity) instanceof SignupFragment);
        // Back from signup returns to the login fragment, and the up (home) action does the same.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof LoginFragment);

        click(activity.findViewById(R.id.main_container_frameLayout), R.id.login_signup_textView);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(shown(activity) instanceof LoginFragment);

        // A first back on the login screen only shows the toast and leaves the activity running.
        activity.onBackPressed();
        assertEquals("Press back again to exit", toastText());
        assertFalse(activity.isFinishing());
        // The host puts the toast's view on the screen while it shows.
        activity.getWindowManager().addView(ShadowToast.getLatestToast().getView(), new WindowManager.LayoutParams());
        // A second back while the toast's view is attached finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Tests sign-up from the login screen's link against the stub server. openSignup clicks the link,
 * and fill types the three fields and presses the button. A new address brings the success dialog
 * with its resend link, with the account not yet enabled, and closing that dialog returns to a
 * login form filled with the new credentials. Mismatched passwords flag only the password field
 * and show a toast, with no account created. An address already taken opens the already-registered
 * dialog.
 */
package com.dalretro.ui;

import android.view.View;
import android.widget.EditText;

import com.dalretro.AppTest;
import com.dalretro.R;
import com.dalretro.stub.Accounts;
import com.dalretro.ui.dialog.ResendEmailDialogFragment;
import com.dalretro.ui.fragment.LoginFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: sign up from the login screen's link.
 */
public class SignupTest extends AppTest {

    private View openSignup(MainActivity activity) {
        click(activity.findViewById(R.id.main_container_frameLayout), R.id.login_signup_textView);
        // The container is looked up again after the click, so later lookups see the signup form
        // that now fills it.
        return activity.findViewById(R.id.main_container_frameLayout);
    }

    private void fill(View signup, String email, String password, String confirmPassword) {
        type(signup, R.id.signup_email_editText, email);
        type(signup, R.id.signup_password_editText, password);
        type(signup, R.id.signup_confirm_password_editText, confirmPassword);
        click(signup, R.id.signup_button);
    }

    @Test
    public void newAccountGetsTheSuccessDialogThenAFilledLogin() throws Exception {
        final MainActivity activity = startMain();
        View signup = openSignup(activity);
        fill(signup, "carla@example.com", "pass", "pass");
        // The sign-up request ends asynchronously, so the test waits until the dialog is added.
        waitFor(() -> fragment(activity, "success_fragment_dialog") != null);

        ResendEmailDialogFragment dialog = (ResendEmailDialogFragment) fragment(activity, "success_fragment_dialog");
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.resend_email_dialog_resend_link_container_linearLayout).getVisibility());
        // The account exists on the server but is not enabled yet.
        assertFalse(Accounts.isEnabled(server, "carla@example.com"));
        click(dialog.getView(), R.id.resend_email_dialog_button);

        assertTrue(shown(activity) instanceof LoginFragment);
        View login = activity.findViewById(R.id.main_container_frameLayout);
        assertEquals("carla@example.com", text(login, R.id.login_email_editText));
        assertEquals("pass", text(login, R.id.login_password_editText));
    }

    @Test
    public void mismatchedPasswordsAreRejectedOnTheForm() {
        MainActivity activity = startMain();
        View signup = openSignup(activity);
        fill(signup, "carla@example.com", "pass", "other");

        // Only the password field carries an error; the email field stays clear.
        assertNull(((EditText) signup.findViewById(R.id.signup_email_editText)).getError());
        assertNotNull(((EditText) signup.findViewById(R.id.signup_password_editText)).getError());
        assertEquals("Email or passwords missing or not valid", toastText());
        // The form check stopped the request before it reached the server, so no account exists.
        assertNull(server.findAccount("carla@example.com"));
    }

    @Test
    public void takenEmailShowsTheAlreadyExistsDialog() throws Exception {
        final MainActivity activity = startMain();
        fill(openSignup(activity), "anna@example.com", "pass", "pass");
        waitFor(() -> fragment(activity, "fragment_dialog") != null);
        assertEquals("Email already registered",
                text(fragment(activity, "fragment_dialog").getView(), R.id.fragment_dialog_title_textView));
    }
}

/*
 * Collects an email and password, checks them locally and signs the user in through UserService,
 * then hands the returned User to MainActivity. onAttach reads optional prefill values from the
 * fragment arguments, and onCreateView copies them into the form. Each sign-in press overwrites
 * the email and password fields with what was typed, and the asynchronous login callbacks read
 * those fields back later. The lost-password link opens a dialog whose confirmed address drives a
 * reset request. An account that is not yet activated gets a dialog offering to resend the
 * activation email, which returns to login with the same credentials.
 */
package com.dalretro.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalretro.R;
import com.dalretro.model.APIError;
import com.dalretro.model.ResetPasswordResponse;
import com.dalretro.model.User;
import com.dalretro.model.deserializer.ResetPasswordResponseDeserializer;
import com.dalretro.model.deserializer.UserDeserializer;
import com.dalretro.service.api.ApiCallback;
import com.dalretro.service.api.UserService;
import com.dalretro.ui.MainActivity;
import com.dalretro.ui.dialog.DialogFragment;
import com.dalretro.ui.dialog.ResendEmailDialogFragment;
import com.dalretro.ui.dialog.ResetPasswordDialogFragment;
import com.dalretro.ui.view.CustomToast;
import com.dalretro.util.EmailValidator;

import java.util.HashMap;
import java.util.Map;

/**
 * Login fragment.
 * Allows users to log in with their email and password.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = "LoginFragment";

    /**
     * Host activity cached in onAttach; the sign-up link, the login success path and the
     * not-activated dialog cast it to MainActivity, so this fragment can only live inside that
     * activity.
     */
    private AppCompatActivity activity;
    private Resources resources;
    private View view;
    private EditText emailEditText;
    /**
     * Hold the last credentials, first from the arguments and then from each sign-in press; the
     * not-activated error path passes them to the resend dialog and back to showLogin.
     */
    private String email;
    private String password;

    @Override
    public void onAttach(Context context) {
        this.activity = (AppCompatActivity) getActivity();
        this.resources = getResources();
        this.activity.setTitle(R.string.login_title);

        // The fragment must be created with an arguments Bundle; either key may be absent, giving
        // null and leaving that field blank in onCreateView.
        this.email = getArguments().getString("email");
        this.password = getArguments().getString("password");

        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_login, container, false);

        // The email field is kept as a member because showResetPasswordDialog reads it for the
        // prefill and writes the confirmed address back; the password field is only needed by the
        // click listener, so it stays a final local.
        this.emailEditText = view.findViewById(R.id.login_email_editText);
        final EditText passwordEditText = view.findViewById(R.id.login_password_editText);

        if (email != null) {
            emailEditText.setText(email);
        }

        if (password != null) {
            passwordEditText.setText(password);
        }

        // Signin button
        Button signinButton = view.findViewById(R.id.login_button);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members rather than locals are updated so the login callbacks, which run after
                // this method returns, see the submitted values.
                email = emailEditText.getText().toString();
                password = passwordEditText.getText().toString();

                boolean emailValid = EmailValidator.isValidEmail(email);
                boolean passwordValid = EmailValidator.isValidPassword(password);

                // Both checks run before branching so each bad field gets its own error marker: a
                // valid email with an invalid password marks only the password field, while the
                // general toast shows on every failure.
                if (emailValid && passwordValid) {
                    // Hide keyboard
                    InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the request so it does not cover the dialogs
                    // or toasts the callbacks may show.
                    input.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Login
                    login(email, password);
                } else {
                    if (!emailValid) {
                        emailEditText.setError(resources.getString(R.string.login_email_not_valid));
                    }

                    if (!passwordValid) {
                        passwordEditText.setError(resources.getString(R.string.login_password_not_valid));
                    }

                    new CustomToast(activity, resources.getString(R.string.login_email_or_password_not_present), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                }
            }
        });

        // Password lost button
        TextView passwordLostTextView = view.findViewById(R.id.login_password_lost_textView);
        passwordLostTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPasswordDialog();
            }
        });

        // Sign up button
        TextView signupTexView = view.findViewById(R.id.login_signup_textView);
        signupTexView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).showSignup();
            }
        });

        return this.view;
    }

    /**
     * Shows the ResetPasswordDialog
     */
    private void showResetPasswordDialog() {
        // The dialog opens with whatever the email field holds; confirming sends the reset request
        // and copies the confirmed address back into the login form, while cancelling leaves the
        // form as it was.
        ResetPasswordDialogFragment dialog = new ResetPasswordDialogFragment()
                .setPositiveCallback(new ResetPasswordDialogFragment.EmailCallback() {
                    @Override
                    public void onEmailConfirmed(String email) {
                        requestPasswordReset(email);
                        emailEditText.setText(email);
                    }
                }).setNegativeCallback(new ResetPasswordDialogFragment.EmailCallback() {
                    @Override
                    public void onEmailConfirmed(String email) {
                        // Do nothing
                    }
                })
                .setInitialEmail(emailEditText.getText().toString());
        dialog.show(activity.getSupportFragmentManager(), "fragment_dialog");
    }

    /**
     * Triggers the API for email reset password
     *
     * @param email User's email
     */
    private void requestPasswordReset(final String email) {
        // A Gson with the reset-response deserializer registered is handed to UserService so the
        // reply can be turned into a ResetPasswordResponse.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(ResetPasswordResponse.class, new ResetPasswordResponseDeserializer())
                .create();

        ApiCallback<ResetPasswordResponse> callback = new ApiCallback<ResetPasswordResponse>() {
            @Override
            public void onSuccess(ResetPasswordResponse response) {
                // Only a true result shows the confirmation dialog, with the address formatted
                // into its message; a successful call with a false result shows nothing.
                if (response.getResult()) {
                    DialogFragment dialog = new DialogFragment()
                            .setTitle(resources.getString(R.string.reset_password_done_alert_title))
                            .setMessage(getString(R.string.reset_password_done_alert_message, email))
                            .setNeutralButton(resources.getString(R.string.reset_password_done_alert_neutral_dismiss), new DialogFragment.DismissCallback() {
                                @Override
                                public void onAction() {
                                    // Do nothing
                                }
                            });
                    dialog.show(getFragmentManager(), "fragment_dialog");
                }
            }

            @Override
            public void onError(APIError error) {
                // Server-reported errors show the server's message, and transport failures below
                // show theirs; neither path retries.
                new CustomToast(activity, error.getErrorMessage(), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
            }

            @Override
            public void onFailure(String errorMessage, Integer errorCode) {
                new CustomToast(activity, errorMessage, Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
            }
        };

        // The reset request carries a single option: the email under the user's email key.
        Map<String, String> options = new HashMap<>();
        options.put(User.UserKey.EMAIL.getValue(), email);
        UserService.resetPassword(activity, callback, gson, options);
    }

    /**
     * Triggers the sign in API call and hands the logged in user to the activity on success
     */
    private void login(String email, final String password) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new UserDeserializer())
                .create();

        ApiCallback<User> callback = new ApiCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // The typed password, read from the member, is attached to the returned user
                // before MainActivity receives it.
                user.setPassword(LoginFragment.this.password);
                ((MainActivity) activity).onUserLoggedIn(user);
            }

            @Override
            public void onError(APIError error) {

                // Keys are compared by enum name with the constant on the left, so a null error
                // key falls through to the generic toast instead of throwing. An inactive account
                // gets the resend dialog, whose dismissal shows the login screen again prefilled
                // with the same email and password.
                if (APIError.Key.CM_ERR_PRJ_USER_NOT_ACTIVATED.name().equals(error.getErrorKey())) {
                    ResendEmailDialogFragment dialog = new ResendEmailDialogFragment()
                            .setTitle(resources.getString(R.string.login_user_not_activated_dialog_title))
                            .setMessage(resources.getString(R.string.login_user_not_activated_dialog_message))
                            .setEmail(LoginFragment.this.email)
                            .setPassword(LoginFragment.this.password)
                            .setDismissCallback(new ResendEmailDialogFragment.ResendDismissCallback() {
                                @Override
                                public void onDismissed() {
                                    ((MainActivity) activity).showLogin(LoginFragment.this.email, LoginFragment.this.password);
                                }
                            });
                    dialog.show(getFragmentManager(), "success_fragment_dialog");
                } else if (APIError.Key.CM_ERR_WRONG_CREDENTIAL.name().equals(error.getErrorKey())) {
                    new CustomToast(activity, resources.getString(R.string.login_email_or_password_wrong), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                } else {
                    new CustomToast(activity, error.getErrorMessage(), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                }
            }

            @Override
            public void onFailure(String errorMessage, Integer errorCode) {
                new CustomToast(activity, errorMessage, Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
            }
        };

        // The call is asynchronous; the callback above receives the outcome.
        UserService.signIn(activity, callback, gson, email, password);

    }
}

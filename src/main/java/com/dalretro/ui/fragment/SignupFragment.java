/*
 * Registers a new account from an email and two password entries. The button checks the email and
 * that both passwords pass arePasswordsValid, then signup posts email and password through
 * UserService when MainActivity reports a connection. On success a ResendEmailDialogFragment
 * confirms the sign-up, with a message and resend link only when the returned user is not yet
 * enabled; dismissing it opens MainActivity's login screen prefilled with the current form
 * contents. An existing-account error opens a dialog that returns focus and the keyboard to the
 * email field; other errors and failures show a toast.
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalretro.R;
import com.dalretro.model.APIError;
import com.dalretro.model.User;
import com.dalretro.model.deserializer.UserDeserializer;
import com.dalretro.service.api.ApiCallback;
import com.dalretro.service.api.UserService;
import com.dalretro.ui.MainActivity;
import com.dalretro.ui.dialog.DialogFragment;
import com.dalretro.ui.dialog.ResendEmailDialogFragment;
import com.dalretro.ui.view.CustomToast;
import com.dalretro.util.EmailValidator;

import java.util.HashMap;
import java.util.Map;

/**
 * Signup fragment for non-identified users.
 * Allows to register with email and password.
 */
public class SignupFragment extends Fragment {

    private static final String TAG = "SignupFragment";

    private AppCompatActivity activity;
    private Resources resources;
    private View view;
    private EditText emailEditText;
    /**
     * Kept as a member because the success dialog's dismiss callback reads its current text; the
     * confirmation field is local since only the click listener uses it.
     */
    private EditText passwordEditText;

    @Override
    public void onAttach(Context context) {
        this.activity = (AppCompatActivity) getActivity();
        this.resources = getResources();
        this.activity.setTitle(R.string.signup_title);

        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_signup, container, false);

        this.emailEditText = view.findViewById(R.id.signup_email_editText);
        this.passwordEditText = view.findViewById(R.id.signup_password_editText);
        final EditText confirmPasswordEditText = view.findViewById(R.id.signup_confirm_password_editText);

        // Signup button
        Button signupButton = view.findViewById(R.id.signup_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                String confirmPassword = confirmPasswordEditText.getText().toString();

                boolean emailValid = EmailValidator.isValidEmail(email);
                // Validity of both password entries is judged together, yet only the first
                // password field gets the error marker.
                boolean passwordValid = EmailValidator.arePasswordsValid(password, confirmPassword);

                if (emailValid && passwordValid) {
                    signup(email, password);
                } else {
                    if (!emailValid) {
                        emailEditText.setError(resources.getString(R.string.signup_email_not_valid));
                    }

                    if (!passwordValid) {
                        passwordEditText.setError(resources.getString(R.string.signup_password_not_valid));
                    }

                    new CustomToast(activity, resources.getString(R.string.signup_email_or_password_not_present), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                }
            }
        });

        return this.view;
    }


    /**
     * Triggers the sign up API call when a connection is available and shows a confirmation dialog on success
     */
    private void signup(final String email, final String password) {
        // Without a connection this method does nothing further and shows nothing itself.
        if (MainActivity.checkConnection(activity)) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(User.class, new UserDeserializer())
                    .create();

            ApiCallback<User> callback = new ApiCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    ResendEmailDialogFragment dialog = new ResendEmailDialogFragment();
                    dialog.setTitle(resources.getString(R.string.signup_success_dialog_title));

                    // A user not yet enabled sees the confirmation message with the resend link
                    // offered.
                    if (!user.isEnabled()) {
                        dialog.setMessage(resources.getString(R.string.signup_success_dialog_message))
                                .setHideResendLink(false);
                    } else {
                        // An already enabled user gets an empty message and no resend link.
                        dialog.setMessage("")
                                .setHideResendLink(true);
                    }
                    // The email comes from the server's user and the password from the submitted
                    // value; on dismissal the login screen is prefilled from the text fields as
                    // they are then, not from these values.
                    dialog.setEmail(user.getEmail())
                            .setPassword(password)
                            .setDismissCallback(new ResendEmailDialogFragment.ResendDismissCallback() {
                                @Override
                                public void onDismissed() {
                                    ((MainActivity) activity).showLogin(emailEditText.getText().toString(), passwordEditText.getText().toString());
                                }
                            });
                    dialog.show(getFragmentManager(), "success_fragment_dialog");
                }

                @Override
                public void onError(APIError error) {
                    // An already registered email gets a dialog instead of a toast; its button
                    // puts focus back on the email field.
                    if (error.getErrorKey().equals(APIError.Key.CM_ERR_ENTITY_EXISTS.name())) {
                        DialogFragment dialog = new DialogFragment()
                                .setTitle(resources.getString(R.string.signup_email_already_exists_error_title))
                                .setMessage(resources.getString(R.string.signup_email_already_exists_error_message))
                                .setNeutralButton(resources.getString(R.string.signup_email_already_exists_error_dismiss), new DialogFragment.DismissCallback() {
                                    @Override
                                    public void onAction() {
                                        // Focus is requested before showing the keyboard so the
                                        // keyboard attaches to the email field.
                                        emailEditText.requestFocus();

                                        // Bring up keyboard
                                        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        input.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
                        dialog.show(getFragmentManager(), "fragment_dialog");
                    } else {
                        new CustomToast(activity, error.getErrorMessage(), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                    }
                }

                @Override
                public void onFailure(String errorMessage, Integer errorCode) {
                    new CustomToast(activity, errorMessage, Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                }
            };

            // The sign-up request carries the email and password under the user's email and
            // password keys.
            Map<String, String> options = new HashMap<>();
            options.put(User.UserKey.EMAIL.getValue(), email);
            options.put(User.UserKey.PASSWORD.getValue(), password);

            UserService.signUp(activity, callback, gson, options);
        }
    }
}

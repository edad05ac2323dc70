/*
 * Asks for an email address for a password reset and passes the entered text to one of two
 * callbacks after the dialog closes. The positive button accepts only text that EmailValidator
 * approves and marks the field with an error otherwise, while the negative button always closes.
 * Each button stores its callback in resultCallback before dismissing, and onDismiss then calls it
 * with the field's current text. A back press closes without choosing either button, so no
 * callback runs.
 */
package com.dalretro.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dalretro.R;
import com.dalretro.util.EmailValidator;

/**
 * The view for the dialog for resetting a user's password.
 */
public class ResetPasswordDialogFragment extends AppCompatDialogFragment
{
    //region Fields

    private ResetPasswordDialogFragment self = this;

    /**
     * Callback chosen by the button that closed the dialog. It is null when the back key closed
     * it.
     */
    private EmailCallback resultCallback;
    private EmailCallback positiveCallback;
    private EmailCallback negativeCallback;

    private View dialogView;

    private EditText emailField;

    private String initialEmail;

    /**
     * The callback interface for the dialog's buttons.
     */
    public interface EmailCallback
    {
        public void onEmailConfirmed(String email);
    }

    //endregion

    //region Constructors

    public ResetPasswordDialogFragment()
    {
        // The dialog cannot be canceled by the system, so it closes only through the buttons or
        // the back key listener below.
        self.setCancelable(false);
        self.setMenuVisibility(false);
    }

    //endregion

    //region Public Methods

    public ResetPasswordDialogFragment setPositiveCallback(EmailCallback callback)
    {
        this.positiveCallback = callback;

        return self;
    }

    public ResetPasswordDialogFragment setNegativeCallback(EmailCallback callback)
    {
        this.negativeCallback = callback;

        return self;
    }

    public ResetPasswordDialogFragment setInitialEmail(String email)
    {
        this.initialEmail = email;

        return self;
    }

    //endregion

    //region UI

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        dialogView = inflater.inflate(R.layout.fragment_dialog_reset_password, container, false);

        emailField = dialogView.findViewById(R.id.fragment_dialog_email_editText);

        // A null or empty initial email leaves the field as the layout defines it.
        if(!TextUtils.isEmpty(initialEmail))
        {
            emailField.setText(initialEmail);
        }

        // Set the positive button.
        Button positiveButton = dialogView.findViewById(R.id.fragment_dialog_positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The field is checked on each click, so an invalid entry keeps the dialog open
                // with an error until it is corrected or the negative button is used.
                if(EmailValidator.isValid(emailField.getText().toString()))
                {
                    // This must be set before dismiss, because onDismiss reads resultCallback to
                    // decide which callback to run.
                    resultCallback = positiveCallback;

                    ResetPasswordDialogFragment.this.dismiss();
                }
                else
                {
                    String errorMessage = getContext().getResources().getString(R.string.reset_password_email_not_valid);
                    emailField.setError(errorMessage);
                }
            }
        });

        // Set the negative button.
        Button negativeButton = dialogView.findViewById(R.id.fragment_dialog_negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The negative callback also receives the field's text, whatever it holds, without
                // validation.
                resultCallback = negativeCallback;

                ResetPasswordDialogFragment.this.dismiss();
            }
        });
        negativeButton.setVisibility(View.VISIBLE);

        // Handle the back button.
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
            {
                // Consumes the back key and dismisses without setting resultCallback, so neither
                // callback runs.
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    ResetPasswordDialogFragment.this.dismiss();

                    return true;
                }

                return false;
            }
        });

        return dialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Remove the title bar from the dialog.
        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.VerticalInOutDialogAnimation;

        return dialog;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onResume()
    {
        // The width is applied on each resume, when the dialog's window exists.
        super.onResume();

        // Force the dialog to take up the full width of the screen.
        getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Calls the result callback when the dialog is dismissed.
     *
     * @param dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if(resultCallback != null)
        {
            // Reads the text at dismissal time. emailField was set in onCreateView before any
            // button could be pressed.
            resultCallback.onEmailConfirmed(emailField.getText().toString());
        }
    }

    //endregion
}

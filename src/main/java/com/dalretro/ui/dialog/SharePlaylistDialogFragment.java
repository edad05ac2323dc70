/*
 * Holds the user's choice until the dialog closes. A button click picks which listener to report
 * to, stores it in resultListener and dismisses, and onDismiss then passes that listener the
 * field's text. The positive button picks the confirm listener only when EmailValidator accepts
 * the text; otherwise it shows an error on the field and the dialog stays open. The negative
 * button picks the cancel listener, which also receives the current text. Listeners must be set
 * before a button is pressed, since they are copied at click time.
 */
package com.dalretro.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalretro.R;
import com.dalretro.util.EmailValidator;

/**
 * Asks for the email address to share a playlist with.
 */
public class SharePlaylistDialogFragment extends AppCompatDialogFragment {
    private View rootView;
    private EditText emailEditText;
    private SharePlaylistDialogFragment self;
    private EmailCallback confirmListener;
    private EmailCallback cancelListener;
    /**
     * Chosen at click time and null until then, so closing with back reports to neither listener.
     */
    private EmailCallback resultListener;

    public interface EmailCallback {
        public void onEmailEntered(String email);
    }

    /**
     * Not cancelable; back is handled by the key listener in onCreateView.
     */
    public SharePlaylistDialogFragment() {
        self = this;
        self.setCancelable(false);
        self.setMenuVisibility(false);
    }

    public SharePlaylistDialogFragment setConfirmListener(EmailCallback listener) {
        this.confirmListener = listener;
        return self;
    }

    public SharePlaylistDialogFragment setCancelListener(EmailCallback listener) {
        this.cancelListener = listener;
        return self;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dialog_share_playlist, container, false);
        emailEditText = rootView.findViewById(R.id.fragment_dialog_email_editText);
        Button positiveButton = rootView.findViewById(R.id.fragment_dialog_positive_button);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmailValidator.isValid(emailEditText.getText().toString())) {
                    resultListener = confirmListener;
                    dismiss();
                } else {
                    // Invalid input keeps the dialog open and leaves resultListener unchanged.
                    emailEditText.setError(getContext().getResources().getString(R.string.archive_sharing_email_not_valid));
                }
            }
        });

        Button negativeButton = rootView.findViewById(R.id.fragment_dialog_negative_button);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultListener = cancelListener;
                dismiss();
            }
        });

        negativeButton.setVisibility(View.VISIBLE);

        // Back dismisses without choosing a listener, so onDismiss reports nothing.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    self.dismiss();
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.VerticalInOutDialogAnimation;
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widened to full width each time the dialog resumes, while its height follows the
        // content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (resultListener != null) {
            // The text is read after dismissal, from a field that no longer changes, so the
            // listener gets what was typed when the button was pressed.
            resultListener.onEmailEntered(emailEditText.getText().toString());
        }
    }
}

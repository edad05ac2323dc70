/*
 * Shows a non-cancelable dialog with a title, a message and up to three buttons, each of which
 * runs its own callback after the dialog closes. Callers chain the setters to store texts and
 * callbacks. The lifecycle methods then build a window without a title bar and inflate the layout,
 * showing only the buttons whose text is non-empty. A button click records its callback in
 * pendingAction and dismisses, and onDismiss then runs that callback, so the action happens after
 * the dialog is gone. Setters must be called before the view is created, since onCreateView reads
 * the fields only once.
 */
package com.dalretro.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalretro.R;

public class DialogFragment extends AppCompatDialogFragment
{
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String neutralText;

    /**
     * Reference to this instance, returned by every setter so calls can be chained.
     */
    private DialogFragment self = this;

    /**
     * Callback chosen by the last button pressed. It stays null when the dialog closes any other
     * way, and in that case onDismiss runs nothing.
     */
    private DismissCallback pendingAction;
    private DismissCallback positiveAction;
    private DismissCallback negativeAction;
    private DismissCallback neutralAction;

    private View dialogView;

    public interface DismissCallback
    {
        public void onAction();
    }

    //region Constructors

    public DialogFragment()
    {
        // Back presses do not cancel the dialog, so it closes through one of its buttons or a
        // direct dismiss call.
        self.setCancelable(false);
        self.setMenuVisibility(false);
    }

    //endregion

    //region Public Methods

    public DialogFragment setTitle(String title)
    {
        this.title = title;

        return self;
    }

    public DialogFragment setMessage(String message)
    {
        this.message = message;

        return self;
    }

    /**
     * A null callback is allowed. The button still closes the dialog, and onDismiss skips the null
     * pendingAction.
     */
    public DialogFragment setPositiveButton(String text, DismissCallback callback)
    {
        this.positiveText = text;
        this.positiveAction = callback;

        return self;
    }

    public DialogFragment setNegativeButton(String text, DismissCallback callback)
    {
        this.negativeText = text;
        this.negativeAction = callback;

        return self;
    }

    public DialogFragment setNeutralButton(String text, DismissCallback callback)
    {
        this.neutralText = text;
        this.neutralAction = callback;

        return self;
    }

    //endregion

    //region Lifecycle

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // The texts shown come from the fields as they are at this moment. Calling a setter after
        // this point does not change the visible view.
        dialogView = inflater.inflate(R.layout.fragment_dialog, container, false);

        // Set the title.
        ((TextView)dialogView.findViewById(R.id.fragment_dialog_title_textView)).setText(title);

        // Set the message
        ((TextView)dialogView.findViewById(R.id.fragment_dialog_message_textView)).setText(message);

        // Show the proper buttons
        if(!TextUtils.isEmpty(neutralText))
        {
            // The neutral button is set up only when its text is neither null nor empty. Otherwise
            // it keeps the visibility the layout gives it.
            Button neutralButton = dialogView.findViewById(R.id.fragment_dialog_neutral_button);

            neutralButton.setText(neutralText);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // This must be set before dismiss(), because dismissing leads to onDismiss,
                    // which reads pendingAction to decide what to run.
                    pendingAction = neutralAction;

                    DialogFragment.this.dismiss();
                }
            });

            neutralButton.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(positiveText))
        {
            // Positive and negative buttons share one container, so it is made visible when either
            // has text. For example, setting only negativeText shows the container with just the
            // negative button.
            dialogView.findViewById(R.id.fragment_dialog_posi_nega_buttons_container_linearLayout).setVisibility(View.VISIBLE);

            Button positiveButton = dialogView.findViewById(R.id.fragment_dialog_positive_button);

            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    pendingAction = positiveAction;

                    DialogFragment.this.dismiss();
                }
            });

            positiveButton.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(negativeText))
        {
            dialogView.findViewById(R.id.fragment_dialog_posi_nega_buttons_container_linearLayout).setVisibility(View.VISIBLE);

            Button negativeButton = dialogView.findViewById(R.id.fragment_dialog_negative_button);

            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    pendingAction = negativeAction;

                    DialogFragment.this.dismiss();
                }
            });

            negativeButton.setVisibility(View.VISIBLE);
        }

        // Prevent closing the dialog by touching outside of it.
        this.getDialog().setCanceledOnTouchOutside(false);

        return dialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Remove the title bar from the dialog.
        Dialog dialog = new Dialog(getActivity());

        // The title bar is removed because the layout supplies its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.VerticalInOutDialogAnimation;

        return dialog;
    }

    /**
     * Called when the dialog is dismissed, and is responsible for calling the callback itself.
     *
     * @param dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs the callback chosen by a button click. A dismissal without a click leaves
        // pendingAction null and runs nothing.
        super.onDismiss(dialog);

        if(pendingAction != null)
        {
            pendingAction.onAction();
        }
    }

    //endregion
}

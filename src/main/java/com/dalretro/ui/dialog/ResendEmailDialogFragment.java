/*
 * Shows a title, an optional message and, unless hidden, a link that asks the server to send the
 * email again, using the email and password given through the setters. The setter values are
 * written in onSaveInstanceState and read back in onCreate, so a dialog the system recreates keeps
 * them. onCreateView then shows or hides the link and the message according to those values.
 * Clicking the link runs resendEmail, which builds a Gson with the response deserializer, calls
 * UserService and shows a toast with the outcome.
 */
package com.dalretro.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalretro.R;
import com.dalretro.model.APIError;
import com.dalretro.model.ResendEmailResponse;
import com.dalretro.model.User;
import com.dalretro.model.deserializer.ResendEmailResponseDeserializer;
import com.dalretro.service.api.ApiCallback;
import com.dalretro.service.api.UserService;
import com.dalretro.ui.view.CustomToast;

import java.util.HashMap;
import java.util.Map;

/**
 * A dialog telling the user that an email was sent, with a link to send it again.
 */
public class ResendEmailDialogFragment extends AppCompatDialogFragment
{
    //region Fields

    //region Resources

    private Activity activity;

    /**
     * Set in onCreateView and used by the request callbacks to look up toast text.
     */
    private Resources resources;

    //endregion

    //region Basic State Objects

    private ResendEmailDialogFragment self = this;

    //endregion

    //region Callbacks

    private ResendDismissCallback dismissCallback;

    //endregion

    //region UI

    private View rootView;

    private String title;
    private String message;
    private String email;
    private String password;
    /**
     * Defaults to false, so the resend link shows unless a caller asks otherwise.
     */
    private boolean hideResendLink;

    //endregion

    //region Interfaces

    /**
     * This is the callback that is used when the dialog is dismissed.
     */
    public interface ResendDismissCallback
    {
        public void onDismissed();
    }

    //endregion

    //endregion

    //region Constructors

    public ResendEmailDialogFragment()
    {
        
    }

    //endregion

    //region Public Methods

    public ResendEmailDialogFragment setTitle(String title)
    {
        this.title = title;

        return self;
    }

    public ResendEmailDialogFragment setMessage(String message)
    {
        this.message = message;

        return self;
    }

    public ResendEmailDialogFragment setEmail(String email)
    {
        this.email = email;

        return self;
    }

    public ResendEmailDialogFragment setPassword(String password)
    {
        this.password = password;

        return self;
    }

    public ResendEmailDialogFragment setHideResendLink(boolean hideResendLink)
    {
        this.hideResendLink = hideResendLink;

        return self;
    }

    public ResendEmailDialogFragment setDismissCallback(ResendDismissCallback callback)
    {
        this.dismissCallback = callback;

        return self;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // The restore below finishes before onCreateView, which reads these fields.
        super.onCreate(savedInstanceState);

        // A dialog the system restores is built with the empty constructor, so the values the
        // setters gave come back from the saved state.
        if(savedInstanceState != null)
        {
            // Keys must match those written in onSaveInstanceState. A missing string comes back
            // null and a missing boolean false.
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            email = savedInstanceState.getString("email");
            password = savedInstanceState.getString("password");
            hideResendLink = savedInstanceState.getBoolean("hideResendLink");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Every setter value is stored, including the password, so resendEmail still has what it
        // sends after recreation.
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("email", email);
        outState.putString("password", password);
        outState.putBoolean("hideResendLink", hideResendLink);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_dialog_resend_email, container, false);

        activity = getActivity();
        resources = getResources();

        // The link container is set in both branches, so the view follows hideResendLink whatever
        // the layout's default is.
        if(hideResendLink == true)
        {
            // Hides the resend link.
            rootView.findViewById(R.id.resend_email_dialog_resend_link_container_linearLayout).setVisibility(View.GONE);
        }
        else
        {
            // Show the resend link.
            rootView.findViewById(R.id.resend_email_dialog_resend_link_container_linearLayout).setVisibility(View.VISIBLE);
        }

        // Change out the view text.
        ((TextView)rootView.findViewById(R.id.resend_email_dialog_title_textView)).setText(title);

        // Change out the message text.
        TextView messageTextView = rootView.findViewById(R.id.resend_email_dialog_message_textView);

        // Show the message text only if there is one.
        if(TextUtils.isEmpty(message) == false)
        {
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            messageTextView.setVisibility(View.GONE);
        }

        final TextView resendLinkTextView = rootView.findViewById(R.id.resend_email_dialog_resend_link_textView);
        // Each click sends a new request, so repeated clicks send repeated requests.
        resendLinkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ResendEmailDialogFragment.this.resendEmail();
            }
        });

        Button closeButton = rootView.findViewById(R.id.resend_email_dialog_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Dismissing leads to onDismiss, which runs the dismiss callback when one is set.
                ResendEmailDialogFragment.this.dismiss();
            }
        });

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Remove the title bar from the dialog.
        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.VerticalInOutDialogAnimation;

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Also runs when the dialog is canceled with back, because the constructor leaves the
        // default cancelable setting in place.
        super.onDismiss(dialog);

        // A restored dialog has no dismiss callback, since the screen that set it is gone.
        if(dismissCallback != null)
        {
            dismissCallback.onDismissed();
        }
    }

    //endregion

    //region Helpers

    private void resendEmail()
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The custom deserializer is registered for ResendEmailResponse, so this Gson uses it to
        // turn the reply into a response object.
        gsonBuilder.registerTypeAdapter(ResendEmailResponse.class, new ResendEmailResponseDeserializer());

        Gson gson = gsonBuilder.create();

        ApiCallback<ResendEmailResponse> callback = new ApiCallback<ResendEmailResponse>() {
            @Override
            public void onSuccess(ResendEmailResponse response)
            {
                // Only a true result shows the confirmation toast. A false result ends without any
                // message.
                if(response.getResult() == true)
                {
                    CustomToast toast = new CustomToast(
                            activity,
                            resources.getString(R.string.signup_success_dialog_link_resent),
                            Toast.LENGTH_LONG,
                            CustomToast.ToastType.INFO);

                    toast.show();
                }
            }

            @Override
            public void onError(APIError error)
            {
                // Shows the server's error text taken from the APIError.
                CustomToast toast = new CustomToast(
                        activity,
                        error.getErrorMessage(),
                        Toast.LENGTH_LONG,
                        CustomToast.ToastType.ERROR);

                toast.show();
            }

            @Override
            public void onFailure(String message, Integer errorCode)
            {
                // The failure message is shown as given, and the error code is not used.
                CustomToast toast = new CustomToast(
                        activity,
                        message,
                        Toast.LENGTH_LONG,
                        CustomToast.ToastType.ERROR);

                toast.show();
            }
        };


        // The parameters hold only the email, keyed by the EMAIL user key. Email and password also
        // go to UserService as separate arguments.
        Map<String, String> params = new HashMap<>();
        params.put(User.UserKey.EMAIL.getValue(), email);

        // The cast requires the host to be an AppCompatActivity. activity is the one captured in
        // onCreateView.
        UserService.resendEmail((AppCompatActivity)activity, callback, gson, email, password, params);
    }

    //endregion
}

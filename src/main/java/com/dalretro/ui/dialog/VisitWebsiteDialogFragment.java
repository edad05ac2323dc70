/*
 * Shows an optional message with Go and Close buttons. Go opens the website address held in a
 * string resource through a view intent and then closes the dialog; Close and the back key only
 * close it. The message must be set before the view is created, because onCreateView reads it
 * once. A null or empty message leaves the layout's own text in place.
 */
package com.dalretro.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalretro.R;

/**
 * Points the user to the app's website, with an optional message.
 */
public class VisitWebsiteDialogFragment extends AppCompatDialogFragment {
    private View rootView;
    private VisitWebsiteDialogFragment self;
    private String message;

    /**
     * Not cancelable, so touches outside and the system back do not cancel; back is handled by the
     * key listener in onCreateView.
     */
    public VisitWebsiteDialogFragment() {
        self = this;
        self.setCancelable(false);
        self.setMenuVisibility(false);
    }

    public VisitWebsiteDialogFragment setMessage(String message) {
        this.message = message;
        return self;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dialog_visit_website, container, false);

        if (!TextUtils.isEmpty(message)) {
            ((TextView) rootView.findViewById(R.id.visit_website_dialog_message_textView)).setText(message);
        }

        rootView.findViewById(R.id.visit_website_dialog_go_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebsite();
                self.dismiss();
            }
        });

        rootView.findViewById(R.id.visit_website_dialog_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the dialog, and returning true consumes the key.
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

    private void openWebsite() {
        String url = getString(R.string.mami_voice_app_website_url);
        // A view intent with the parsed address lets the system choose an app that can show it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}

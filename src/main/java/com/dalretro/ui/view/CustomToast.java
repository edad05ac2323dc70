/*
 * Builds a toast whose custom view is a padded TextView with a background chosen by the ToastType:
 * black text on WARNING and white text on every other type. The caller then shows it like any
 * other Toast.
 */
package com.dalretro.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast whose message sits on a view coloured by its type.
 */
public class CustomToast extends Toast {

    /**
     * NONE has no case of its own in the constructor's switch, so it gets the default background.
     */
    public enum ToastType {
        INFO,
        WARNING,
        ERROR,
        NONE
    }

    public CustomToast(Context context, String message, int duration, ToastType type) {
        super(context);
        TextView view = new TextView(context);
        // Converts 12 density-independent pixels to pixels, and the cast truncates: density 2.0
        // gives 24 px, and density 1.5 gives 18 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(message);
        view.setTextColor(type == ToastType.WARNING ? Color.BLACK : Color.WHITE);
        switch (type) {
            case INFO:
                view.setBackgroundColor(Color.rgb(46, 125, 50));
                break;
            case WARNING:
                view.setBackgroundColor(Color.rgb(255, 160, 0));
                break;
            case ERROR:
                view.setBackgroundColor(Color.rgb(198, 40, 40));
                break;
            default:
                view.setBackgroundColor(Color.rgb(66, 66, 66));
                break;
        }
        // setView replaces the platform toast layout, so the message exists only in this TextView.
        // Tests read it back by casting getView() to TextView.
        setView(view);
        setDuration(duration);
    }
}

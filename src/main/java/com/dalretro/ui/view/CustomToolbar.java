/*
 * Toolbar that adds three TextViews of its own in its constructor: a left action, a centred title
 * and a right action. setTitle(int) writes to the centred view instead of the toolbar's built-in
 * title. The set methods fill an action with an icon, an optional string resource and listeners,
 * then make it visible. The clear methods blank the action and hide it again. Both paths go
 * through showAction, so all four properties of an action are rewritten on each call.
 */
package com.dalretro.ui.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Toolbar with its own centred title and a clickable action, icon and text, at each side.
 */
public class CustomToolbar extends Toolbar {

    private TextView titleView;
    private TextView leftAction;
    private TextView rightAction;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The children are added left, title, right, but each one's Toolbar.LayoutParams gravity
        // is what places it at start, centre or end.
        leftAction = addChild(Gravity.START | Gravity.CENTER_VERTICAL);
        titleView = addChild(Gravity.CENTER);
        // addChild hides each view it creates, so the title is made visible here, while the
        // actions stay hidden until they are set.
        titleView.setVisibility(VISIBLE);
        titleView.setTextSize(20);
        rightAction = addChild(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    /**
     * Creates a hidden TextView that fills the toolbar's height, centres its content vertically
     * and leaves 8 px between icon and text, then attaches it with the given horizontal gravity.
     */
    private TextView addChild(int gravity) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(8);
        view.setVisibility(GONE);
        addView(view, new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return view;
    }

    /**
     * Only the int overload is overridden, so setTitle(CharSequence) still goes to the toolbar's
     * built-in title rather than titleView.
     */
    @Override
    public void setTitle(@StringRes int resId) {
        titleView.setText(resId);
    }

    /**
     * text may be null for an icon-only action, and icon 0 means no drawable.
     */
    public void setLeftAction(@DrawableRes int icon, @StringRes Integer text, OnClickListener listener, OnLongClickListener longClickListener) {
        showAction(leftAction, icon, text, listener, longClickListener);
    }

    public void setRightAction(@DrawableRes int icon, @StringRes Integer text, OnClickListener listener, OnLongClickListener longClickListener) {
        showAction(rightAction, icon, text, listener, longClickListener);
    }

    public void clearLeftAction() {
        // Passing 0 and nulls removes the icon, the text and both listeners. showAction then makes
        // the view visible, so the next line has to hide it again.
        showAction(leftAction, 0, null, null, null);
        leftAction.setVisibility(GONE);
    }

    public void clearRightAction() {
        showAction(rightAction, 0, null, null, null);
        rightAction.setVisibility(GONE);
    }

    private void showAction(TextView action, int icon, Integer text, OnClickListener listener, OnLongClickListener longClickListener) {
        action.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // The string resource is resolved here, and null clears the text.
        action.setText(text != null ? getContext().getString(text) : null);
        action.setOnClickListener(listener);
        action.setOnLongClickListener(longClickListener);
        action.setVisibility(VISIBLE);
    }
}

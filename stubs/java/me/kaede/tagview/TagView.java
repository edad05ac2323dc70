/*
 * Stand-in for the TagView library's view (not served by the registries reached here): shows each
 * tag as a chip, in rows that wrap at the view's width; a tap on a deletable chip's delete mark
 * removes it and tells the listener.
 */
package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagView extends LinearLayout {

    private final List<Tag> tags = new ArrayList<>();
    private OnTagDeleteListener deleteListener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int[] size = flow(bounded ? MeasureSpec.getSize(widthMeasureSpec) : Integer.MAX_VALUE, false);
        setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        flow(right - left, true);
    }

    /**
     * Walks the measured chips left to right, starting a new row when the next chip would pass the
     * width; places them when layout is true. Returns the widest row's width and the total height.
     */
    private int[] flow(int width, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View chip = getChildAt(i);
            LayoutParams params = (LayoutParams) chip.getLayoutParams();
            int chipWidth = params.leftMargin + chip.getMeasuredWidth() + params.rightMargin;
            if (x > getPaddingLeft() && x + chipWidth > width - getPaddingRight()) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) {
                chip.layout(x + params.leftMargin, y + params.topMargin,
                        x + params.leftMargin + chip.getMeasuredWidth(), y + params.topMargin + chip.getMeasuredHeight());
            }
            x += chipWidth;
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, params.topMargin + chip.getMeasuredHeight() + params.bottomMargin);
        }
        return new int[]{widest + getPaddingRight(), y + rowHeight + getPaddingBottom()};
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        this.deleteListener = listener;
    }

    /** Removes all tags. */
    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    /** Adds one tag. */
    public void addTag(Tag tag) {
        tags.add(tag);
        addView(chip(tag));
    }

    /** Adds the tags in order. */
    public void addTags(List<Tag> tags) {
        for (Tag tag : tags) {
            addTag(tag);
        }
    }

    private View chip(final Tag tag) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout chip = new LinearLayout(getContext());
        int padding = (int) (6 * density);
        chip.setPadding(2 * padding, padding, 2 * padding, padding);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(tag, tag.layoutColorPress, density));
        background.addState(new int[]{}, shape(tag, tag.layoutColor, density));
        chip.setBackground(background);

        TextView text = new TextView(getContext());
        text.setText(tag.text);
        text.setTextColor(tag.tagTextColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        chip.addView(text);

        if (tag.isDeletable) {
            TextView deleteMark = new TextView(getContext());
            deleteMark.setText(" \u00d7");
            deleteMark.setTextColor(tag.deleteIndicatorColor);
            deleteMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.deleteIndicatorSize);
            deleteMark.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = tags.indexOf(tag);
                    tags.remove(position);
                    removeViewAt(position);
                    if (deleteListener != null) {
                        deleteListener.onTagDeleted(position, tag);
                    }
                }
            });
            chip.addView(deleteMark);
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
        chip.setLayoutParams(params);
        return chip;
    }

    private GradientDrawable shape(Tag tag, int colour, float density) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(colour);
        shape.setCornerRadius(tag.radius * density);
        shape.setStroke((int) (tag.layoutBorderSize * density), tag.layoutBorderColor);
        return shape;
    }
}

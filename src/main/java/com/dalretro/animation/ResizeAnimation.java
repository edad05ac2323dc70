/*
 * Animates a view's width and height from their values at construction to the given targets by
 * rewriting its layout params on each frame and requesting a layout.
 */
package com.dalretro.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    private int targetHeight;
    private int targetWidth;
    private View view;
    private int startHeight;
    private int startWidth;

    public ResizeAnimation(View view, int targetWidth, int targetHeight) {
        this.view = view;

        this.targetWidth = targetWidth;
        // The start size is read here, so a view that has not been laid out yet starts from 0 by
        // 0.
        this.startWidth = view.getWidth();

        this.targetHeight = targetHeight;
        this.startHeight = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend truncated to int: start 100, target 300 and time 0.5 give 200.
        int width = (int) (this.startWidth + (this.targetWidth - this.startWidth) * interpolatedTime);
        int height = (int) (this.startHeight + (this.targetHeight - this.startHeight) * interpolatedTime);
        this.view.getLayoutParams().width = width;
        this.view.getLayoutParams().height = height;
        this.view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

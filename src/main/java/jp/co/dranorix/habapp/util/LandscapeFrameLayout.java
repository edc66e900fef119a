/*
 * Shows its children turned a quarter turn clockwise. They are measured and laid out with width
 * and height swapped, then each one is rotated 90 degrees and shifted so it stays centred in this
 * view.
 */
package jp.co.dranorix.habapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LandscapeFrameLayout extends FrameLayout {
    public LandscapeFrameLayout(Context context) {
        super(context);
    }

    public LandscapeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against the swapped specs, while this view keeps the width and
        // height it was offered.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int numChild = getChildCount();
        for (int i = 0; i < numChild; i++) {
            final View child = getChildAt(i);
            if (child != null) {
                child.setRotation(90.0f);
                // This shift moves the rotated child's centre onto this view's centre. For a view
                // 1080 wide and 1920 tall, X is -420 and Y is 420.
                child.setTranslationX((right - left - bottom + top)/2);
                child.setTranslationY((bottom - top - right + left)/2);
            }
        }
        // When left and top are zero, this lays the children out in a box as wide as this view is
        // tall and as tall as it is wide.
        super.onLayout(changed, 0, 0, bottom, right);
    }
}

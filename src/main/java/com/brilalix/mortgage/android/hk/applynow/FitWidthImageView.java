/*
 * Measures an image view so a zero-size dimension is derived from the other using the drawable's
 * intrinsic aspect ratio. It collapses to zero size when no drawable is set, and falls back to
 * standard ImageView measuring if that calculation throws.
 */
package com.brilalix.mortgage.android.hk.applynow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitWidthImageView extends ImageView {

    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable imageDrawable = getDrawable();
            if (imageDrawable != null) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // Sizes come from MeasureSpec.getSize, so the spec mode is ignored; when both
                // sizes are zero the view is measured as zero by zero.
                if (height == 0 && width == 0) {
                    // do nothing
                } else if (height == 0) {
                    // Example: width 300 with a 200 by 100 drawable gives height 300 * 100 / 200 =
                    // 150, using integer division.
                    height = width * imageDrawable.getIntrinsicHeight() / imageDrawable.getIntrinsicWidth();
                } else if (width == 0) {
                    width = height * imageDrawable.getIntrinsicWidth() / imageDrawable.getIntrinsicHeight();
                }
                setMeasuredDimension(width, height);
            } else {
                // Sets height to zero, otherwise height stays at maximum, and
                // therefore, height
                // of parent
                setMeasuredDimension(0, 0);
            }
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

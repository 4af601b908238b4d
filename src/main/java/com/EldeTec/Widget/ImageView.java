/*
 * An ImageView that sizes itself to its drawable's aspect ratio while bnAdjustViewSize is true
 * (the default) and a drawable is set. onMeasure keeps every dimension whose MeasureSpec mode is
 * EXACTLY and works out the free one from the ratio of the drawable's minimum width and height.
 * When both dimensions are exact, or the flag is off or there is no drawable, it hands over to the
 * platform measure. onDraw and onMeasure both catch OutOfMemoryError and print its stack trace;
 * onDraw also drops any other Exception.
 */
package com.EldeTec.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ImageView extends android.widget.ImageView
{
	private static final boolean ISDEBUG = false;
	private static final String TAG = "ImageView";
	
	public ImageView(Context context)
	{
		super(context);
	}

	public ImageView(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
	}

	public ImageView(Context context, AttributeSet attributeset, int i)
	{
		super(context, attributeset, i);
	}

	public boolean getAdjestViewSize()
	{
		return bnAdjustViewSize;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
    	try
    	{
	    	super.onDraw(canvas);
    	}
    	catch (java.lang.OutOfMemoryError oome)  {
    		oome.printStackTrace();
    	}
    	catch (Exception ex) {
    	}
	}

	@Override
	protected void onMeasure(int width, int height)
	{
    	try
    	{
	        if (bnAdjustViewSize && getDrawable() != null)
	        {
	            boolean bnHandled = false;
	            int specModeW = MeasureSpec.getMode(width);
	            int specModeH = MeasureSpec.getMode(height);
	            int specSizeW = MeasureSpec.getSize(width);
	            int specSizeH = MeasureSpec.getSize(height);
	            // AT_MOST and UNSPECIFIED both count as free here, so the available size is
	            // treated as a limit the view may shrink under.
	            boolean bnUnspecW = MeasureSpec.EXACTLY != specModeW;
	            boolean bnUnspecH = MeasureSpec.EXACTLY != specModeH;
	            Drawable drawable = getDrawable();
	            int intPicW = drawable.getMinimumWidth();
	            int intPicH = drawable.getMinimumHeight();
	            // Sizes of zero or less become 1, so the divisions below never divide by zero and
	            // the ratio is always positive.
	            if (intPicW <= 0)
	                intPicW = 1;
	            if (intPicH <= 0)
	                intPicH = 1;
	            float ftPicRatio = (float)intPicW / (float)intPicH;
	            if (ftPicRatio != 0.0F)
	            {
	                if (bnUnspecW && bnUnspecH)
	                {
	                    // Both free: first try the full height with the width taken from the
	                    // ratio, and fall back to the full width if that is too wide. Example:
	                    // drawable 200x100, spec 300x300 gives i = 600 > 300, so the view measures
	                    // 300x150.
	                    int i = specSizeH * intPicW / intPicH;
	                    int j = intPicH * specSizeW / intPicW;
	                    if (i > specSizeW)
	                        bnHandled = true;
	                    if (!bnHandled)
	                        setMeasuredDimension(i, specSizeH);
	                    else
	                        setMeasuredDimension(specSizeW, j);
	                    bnHandled = true;
	                } else
	                if (bnUnspecH)
	                {
	                    // Width is fixed, height follows the ratio; drawable 200x100 at width 300
	                    // measures 300x150.
	                    int j = intPicH * specSizeW / intPicW;
	                    setMeasuredDimension(specSizeW, j);
	                    bnHandled = true;
	                } else
	                if (bnUnspecW)
	                {
	                    // Height is fixed, width follows the ratio; drawable 200x100 at height 150
	                    // measures 300x150.
	                    int k = intPicW * specSizeH / intPicH;
	                    setMeasuredDimension(k, specSizeH);
	                    bnHandled = true;
	                }
	            }
	            // Reached only when both modes are EXACTLY, and then the platform measure decides.
	            if (!bnHandled)
	                super.onMeasure(width, height);
	        } else
	        {
	            super.onMeasure(width, height);
	        }
    	}
    	catch (java.lang.OutOfMemoryError oome)  {
    		oome.printStackTrace();
    	}	
	}

	/**
	 * Only stores the flag; it takes effect on the next measure pass, because nothing here
	 * requests a layout.
	 */
	public void setAdjectViewSize(boolean flag)
	{
		bnAdjustViewSize = flag;
	}

	boolean bnAdjustViewSize = true;
}

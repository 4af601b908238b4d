/*
 * Both overrides ignore pointerIndex and return the primary pointer's coordinates, so getX(0) and
 * getX(1) are always equal.
 */
package com.EldeTec.Widget.ScalableImageView;

import android.view.MotionEvent;

/**
 * Single-pointer variant for platforms without multi-touch (SDK 4): every pointer index reads the
 * one pointer there is.
 */
public class WrapMotionEventSDK4 extends WrapMotionEvent {

	protected WrapMotionEventSDK4(MotionEvent event) {
		super(event);
	}

	@Override
	public float getX(int pointerIndex) {
		return event.getX();
	}

	@Override
	public float getY(int pointerIndex) {
		return event.getY();
	}
}

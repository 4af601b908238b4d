/*
 * Thin pass-through over one MotionEvent: each getter reads the wrapped event directly. The
 * pointer-index overloads are what the SDK4 subclass replaces, and wrap always builds this base
 * class.
 */
package com.EldeTec.Widget.ScalableImageView;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent for TouchImageView, with the pointer-index getters used by pinch zoom.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	// The raw action, pointer index bits included
	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}

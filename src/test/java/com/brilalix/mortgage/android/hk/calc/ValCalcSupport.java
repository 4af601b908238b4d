/*
 * Finds, among the dialogs Robolectric has recorded as shown, the one still showing whose own
 * layout holds a given view. The test fails when no such dialog exists.
 */
package com.brilalix.mortgage.android.hk.calc;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

/** What the valuation and calculator tests alone share: the dialogs with their own layout. */
public final class ValCalcSupport {

	private ValCalcSupport() {
	}

	/** The showing dialog that holds the view with that id (a dialog with its own layout). */
	public static AlertDialog dialogWith(int viewId) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(viewId) != null) {
				return (AlertDialog) d;
			}
		}
		fail("no dialog shows view " + viewId);
		// This is never reached after fail(); it only satisfies the compiler.
		return null;
	}
}

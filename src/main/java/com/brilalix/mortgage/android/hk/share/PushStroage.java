/*
 * Hands out notification IDs from a counter kept in the private "PUSH" preferences.
 */
package com.brilalix.mortgage.android.hk.share;

import android.content.Context;
import android.content.SharedPreferences;

public class PushStroage {

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	public PushStroage(Context c) {
		// MODE_PRIVATE, prevent other apps from reading/writing
		preferences = c.getSharedPreferences("PUSH", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	/**
	 * Cycles through 0 to 49: a stored 50 wraps to 0, and the next value is committed before
	 * returning, e.g. stored 49 returns 49 and saves 50.
	 */
	public int getNotifyID() {
		int notifyid = preferences.getInt("NotifyID", 0);
		if (notifyid >= 50) {
			notifyid = 0;
		}

		editor.putInt("NotifyID", notifyid + 1);
		editor.commit();
		return notifyid;
	}

}

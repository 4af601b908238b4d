/*
 * Acts as a pass-through screen opened from a push notification. It copies the push extras to
 * MainActivity, sets CoreData.ComeFromReceivedPush, and closes itself.
 */
package com.brilalix.mortgage.android.hk;

import android.content.Intent;
import android.os.Bundle;

import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.Logger;

/**
 * Receive Push Class.
 *
 */
//保存点击推送消息标志
public class ReceivePushActivity extends _AbstractActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get Unit Id
		Bundle extras = _self.getIntent().getExtras();
		// Starting from empty strings means MainActivity always receives non-null ReceiveUnitId
		// and message extras, even when the notification carried no extras at all.
		String unitId = "";
		String message = "";
		boolean isPriceUpdated = false;
		if (extras != null) {
			isPriceUpdated = extras.getBoolean("isPriceUpdated", false);
			if (extras.getString("ReceiveUnitId") != null)
				unitId = extras.getString("ReceiveUnitId");
			if (extras.getString("message") != null)
				message = extras.getString("message");
		}

		// Set before MainActivity starts, so the flag is already visible when that screen reads
		// CoreData.
		CoreData.ComeFromReceivedPush = true;
		Intent startActivityIntent = new Intent();
		// CLEAR_TOP removes any screens above an existing MainActivity, so the push reuses it
		// instead of stacking a second copy.
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityIntent.putExtra("isPriceUpdated", isPriceUpdated);
		startActivityIntent.putExtra("ReceiveUnitId", unitId);

		Logger.logError("message",message);
		startActivityIntent.putExtra("message", message);
		startActivityIntent.setClass(_self, MainActivity.class);

		startActivity(startActivityIntent);

		// Finishing right away keeps this screen out of the back stack.
		_self.finish();
	}
}

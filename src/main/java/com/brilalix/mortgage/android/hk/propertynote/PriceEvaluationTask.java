/*
 * Fetches a valuation for one unit on a worker thread and writes the reply and its parsed fields
 * straight into PropertyNoteDetailActivity's fields. On success it posts PriceEvaluationUpdater to
 * the UI thread. On a timeout it sends handler message 2, and on an empty reply message 1.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.net.Uri;

import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.Logger;

import org.json.JSONException;

class PriceEvaluationTask implements Runnable {
	final PropertyNoteDetailActivity activity;
	final String unitCode;
	final String source;

	PriceEvaluationTask(PropertyNoteDetailActivity activity, String unitCode, String source) {
		this.activity = activity;
		this.unitCode = unitCode;
		this.source = source;
	}

	@Override
	public void run() {
		String serverUrl = CoreData.HTTPDOMAIN_UNITS_EVALUATE_PRICE + "&unitId=" + Uri.encode(this.unitCode);
		activity.replyJson = activity.jsonclass.fetchJson(serverUrl);
		// CoreData.isTimeout is checked right after fetchJson returns. Message 2 is skipped once
		// onStop has set stopped.
		if (CoreData.isTimeout) {
			if (!activity.stopped) {
				activity.handler.sendEmptyMessage(2);
			}
			return;
		}
		if (activity.replyJson != null) {
			try {
				if (activity.isAPIStatusOK(serverUrl)) {
					Logger.logDebug("getUnitEvaluatePriceJson", activity.replyJson.getJSONArray("datas").toString());
					// Each element overwrites the same seven fields, so with several entries the
					// last one wins. With an empty array the previous values stay and the updater
					// still runs.
					for (int i = 0; i < activity.replyJson.getJSONArray("datas").length(); i++) {
						activity.forcedSaleValue = activity.replyJson.getJSONArray("datas").getJSONObject(i).getInt("forcedSaleValue");
						activity.ref = activity.replyJson.getJSONArray("datas").getJSONObject(i).getString("ref");
						activity.grossFloorArea = activity.replyJson.getJSONArray("datas").getJSONObject(i).getInt("grossFloorArea");
						activity.ccDate = activity.replyJson.getJSONArray("datas").getJSONObject(i).getString("ccDate");
						activity.marketValue = activity.replyJson.getJSONArray("datas").getJSONObject(i).getInt("marketValue");
						activity.years = activity.replyJson.getJSONArray("datas").getJSONObject(i).getInt("years");
						activity.saleAbleFloorArea = activity.replyJson.getJSONArray("datas").getJSONObject(i).getInt("saleAbleFloorArea");
					}
					activity.runOnUiThread(new PriceEvaluationUpdater(this));
				}
				// A reply that fails isAPIStatusOK ends here with no message and no UI update.
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}

		activity.handler.sendEmptyMessage(1);
	}
}

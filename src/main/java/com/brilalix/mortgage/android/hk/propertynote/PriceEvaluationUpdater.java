/*
 * Runs on the UI thread after a valuation fetch: it closes the progress dialog, applies the parsed
 * values, then redraws the record.
 */
package com.brilalix.mortgage.android.hk.propertynote;

class PriceEvaluationUpdater implements Runnable {
	final PriceEvaluationTask task;

	PriceEvaluationUpdater(PriceEvaluationTask priceEvaluationTask) {
		this.task = priceEvaluationTask;
	}

	@Override
	public void run() {
		if (task.activity.pd.isShowing()) {
			task.activity.pd.dismiss();
		}
		task.activity.applyValuationResult(task.source);
		task.activity.refresh();
	}
}

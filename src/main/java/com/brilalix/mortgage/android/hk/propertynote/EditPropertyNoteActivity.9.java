package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.List;

public class EditPropertyNoteActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener
		, MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener {
	SeekBar grossAreaSeekBar;
	SeekBar lowPriceSeekBar;
	TextView saleableAreaText;
	TextView highPercentLabel;
	TextView labelPhoto;
	EditText highPriceEdit;
	EditText lowPriceEdit;

	int highPercent = 0;
	int amountEnabled = 0;
	boolean autoFocusEnabled = true;
	boolean autoFormatEnabled = true;

	ArrayList<String> districtNamesSc = new ArrayList<String>();
	ArrayList<String> estateNamesEn = new ArrayList<String>();
	ArrayList<String> blockNames = new ArrayList<String>();
	ArrayList<String> blockNameList = new ArrayList<String>();
	ArrayList<String> blockCodeList = new ArrayList<String>();
	ArrayList<String> blockNameEnList = new ArrayList<String>();

	int marketValue;
	private boolean isActivityDestroyed;

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int i = v.getId();
		// Typed values above market value are turned back into a percentage so the seek bar
		// follows the text. The field text "--" means no adjustment and is never parsed.
		if (i == R.id.edtPlusHinsPrice) {
			if (highPriceEdit.getText().toString().equals("--")) return;
			try {
				if (!highPriceEdit.getText().toString().replace(",", "").equals("")) {
					Long highPriceLong;
					highPriceLong = Long.valueOf(highPriceEdit.getText().toString().replace(",", ""));
					highPriceEdit.setText(nf.format(highPriceLong));
					Long highValueLong = (1 * Long.valueOf(marketValue)) + 50 * Long.valueOf(marketValue) / 100;
					Long incrementedLong = Long.valueOf(highPriceEdit.getText().toString().replace(",", "")) - (1 * Long.valueOf(marketValue));
					Long maximumLong = highValueLong - (1 * Long.valueOf(marketValue));
					double incrementedProgress;
					// Progress is the percent above market value, 0 to 50. With marketValue
					// 1,000,000 and 1,230,500 typed, 230,500 / 500,000 * 50 = 23.05, rounded up to
					// 24.
					incrementedProgress = (Double.valueOf(incrementedLong) / Double.valueOf(maximumLong)) * 50;
					// round any fractional progress up
					if (incrementedProgress - Double.valueOf((int) incrementedProgress) > 0) {
						incrementedProgress += 1;
					}

					// The bar is moved only when it is at least one percent away from the typed
					// value. Otherwise onProgressChanged would overwrite the typed amount with a
					// rounded one.
					if (Math.abs(highPercent - percentChange(marketValue, parseAmount(highPriceEdit.getText().toString()))) >= 1) {
						grossAreaSeekBar.setProgress((int) (incrementedProgress));
					}
					if (highPriceEdit.getText().toString().equals("--")) {
						highPriceEdit.setText(nf.format(mortgageRecordObject.marketValue));
					}

					// Clamping waits for focus loss so partly typed numbers are not replaced while
					// the user edits.
					if (!hasFocus) {
						// Values above 150% of market value are capped at that value and at full
						// progress.
						if (Long.valueOf(highPriceEdit.getText().toString().replace(",", "")) > highValueLong) {
							highPriceEdit.setText(nf.format(highValueLong));
							grossAreaSeekBar.setProgress(50);
						} else if (Long.valueOf(highPriceEdit.getText().toString().replace(",", "")) < (1 * Long.valueOf(marketValue))) {
							highPriceEdit.setText(nf.format(1 * Long.valueOf(marketValue)));
							grossAreaSeekBar.setProgress(0);
						}
					}
					// An amount equal to market value is shown as "--", matching progress 0.
					if (highPriceEdit.getText().toString().equals(nf.format(mortgageRecordObject.marketValue))) {
						highPriceEdit.setText("--");
					}
				}
			} catch (Exception e) {
				Logger.logError(TAG, "onFocusChange Exception" + e.getMessage());
			}
		} else if (i == R.id.edtSubHinsPrice) {
			if (lowPriceEdit.getText().toString().equals("--")) return;
			try {
				if (!lowPriceEdit.getText().toString().replace(",", "").equals("")) {
					// This is the floor of 50% below market value. With marketValue 1,000,000 it
					// is 500,000.
					Long lowValueLong = 1 * Long.valueOf(marketValue) - (50 * Long.valueOf(marketValue) / 100);
					Long lowPriceLong;
					lowPriceLong = Long.valueOf(lowPriceEdit.getText().toString().replace(",", ""));
					lowPriceEdit.setText(nf.format(lowPriceLong));

					Long valueReducedLong = (1 * Long.valueOf(marketValue)) - Long.valueOf(lowPriceEdit.getText().toString().replace(",", ""));
					Long maximumLong = (1 * Long.valueOf(marketValue)) - lowValueLong;
					// Progress is the percent below market value. With 1,000,000 and 820,000
					// typed, 180,000 / 500,000 * 50 = 18.
					double amountReducedProgress = (Double.valueOf(valueReducedLong) / Double.valueOf(maximumLong)) * 50;

					// round any fractional progress up
					if (amountReducedProgress - Double.valueOf((int) amountReducedProgress) > 0) {
						amountReducedProgress += 1;
					}

					// Unlike the upper field, the lower bar is set on every focus change, with no
					// one-percent check.
					lowPriceSeekBar.setProgress((int) amountReducedProgress);
					if (lowPriceEdit.getText().toString().equals("--")) {
						lowPriceEdit.setText(nf.format(mortgageRecordObject.marketValue));
					}

					if (!hasFocus) {
						// An amount exactly at the floor is also rewritten to the floor and full
						// progress.
						if (Long.valueOf(lowPriceEdit.getText().toString().replace(",", "")) <= lowValueLong) {
							lowPriceEdit.setText(nf.format(lowValueLong));
							lowPriceSeekBar.setProgress(50);

						} else if (Long.valueOf(lowPriceEdit.getText().toString().replace(",", "")) > (1 * Long.valueOf(marketValue))) {
							lowPriceEdit.setText(nf.format(1 * Long.valueOf(marketValue)));
							lowPriceSeekBar.setProgress(0);
						}
					}
					if (lowPriceEdit.getText().toString().equals(nf.format(mortgageRecordObject.marketValue))) {
						lowPriceEdit.setText("--");
					}
				}
			} catch (Exception e) {
				Logger.logError(TAG, "onFocusChange Exception" + e.getMessage());
			}
		} else if (i == R.id.edtPropertyPrice) {
			formatAmountInput();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		super.onPermissionsGranted(requestCode, perms);
		if (PermissionHelper.isGranted(this, AppPermission.getStorageReadPermission().getPermissionName())) {
			int targetId = -1;
			// Each gallery request code picks a different target slot. Unknown codes return
			// without opening the gallery.
			if (requestCode == 4113) {
				targetId = 0;
			} else if (requestCode == 4114) {
				targetId = 2;
			} else if (requestCode == 4115) {
				targetId = 4;
			} else {
				return;
			}
			pickImageFromGallery(targetId);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
			case R.id.seekBarPlus:
				String plusHinsDone = String.valueOf(progress) + "%";
				highPercent = progress;
				highPercentLabel.setText(plusHinsDone);
				// Integer division truncates. With marketValue 1,000,000 and progress 24, this
				// gives 1,240,000.
				Long highPriceLong = (1 * Long.valueOf(marketValue)) + (Long.valueOf(marketValue) * progress / 100);
				if (progress == 0) {
					highPriceEdit.setText("--");
				} else {
					// A "--" field always takes the bar's amount. A typed amount is kept if it is
					// within one percent of the bar.
					if (highPriceEdit.getText().toString().equals("--")) {
						highPriceEdit.setText(nf.format(highPriceLong));
					} else {
						if (Math.abs(highPercent - percentChange(marketValue, parseAmount(highPriceEdit.getText().toString()))) >= 1) {
							highPriceEdit.setText(nf.format(highPriceLong));
						}
					}
				}
				// The record stores the amount actually shown, which may differ from
				// highPriceLong.
				mortgageRecordObject.intValHighPrice = parseAmount(highPriceEdit.getText().toString());
				mortgageRecordObject.intValHighPercent = progress;
				break;
			case R.id.seekBarSub:
				String minusHinsDone = String.valueOf(progress) + "%";
				labelPhoto.setText(minusHinsDone);
				// Same scheme below market value. With progress 18 and marketValue 1,000,000, this
				// gives 820,000.
				Long lowPriceLong = (1 * Long.valueOf(marketValue)) - (Long.valueOf(marketValue) * progress / 100);
				amountEnabled = progress;
				if (progress == 0) {
					lowPriceEdit.setText("--");
					Logger.logDebug("power9", "power9");
				} else {
					if (lowPriceEdit.getText().toString().equals("--")) {
						lowPriceEdit.setText(nf.format(lowPriceLong));
						Logger.logDebug("power2", "power2");
					} else {
						if (Math.abs(amountEnabled - percentChange(marketValue, parseAmount(lowPriceEdit.getText().toString()))) >= 1) {
							Logger.logDebug("power1", "power1");
							lowPriceEdit.setText(nf.format(lowPriceLong));
						}
					}
				}
				mortgageRecordObject.intValLowPrice = parseAmount(lowPriceEdit.getText().toString());
				mortgageRecordObject.intValLowPercent = progress;
				break;
			default:
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStop() {
		super.onStop();
		isActivityDestroyed = true;
	}

}

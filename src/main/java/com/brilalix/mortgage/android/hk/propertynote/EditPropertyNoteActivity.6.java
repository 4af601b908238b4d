package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.HashMap;

public class EditPropertyNoteActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener {

	// ui components
	EditText amountEditText;
	TextView saleableAreaText;
	MTELSpinner areaSpinner, districtSpinner, blockSpinner, buildingSpinner, estateSpinner, streetSpinner, floorSpinner, unitSpinner;
	RelativeLayout rootLayout;
	// members
	Long idCounter = 0L;
	boolean isBlockMode = false;
	boolean isBlockStreetMode = false;
	HashMap<String, ArrayList<String>> floorToUnitCodes;
	int floorIndex, unitIndex;
	String pushAlertId;
	String currentFloorCode = "";
	boolean isEnabled = true;
	ArrayList<String> blockNameList = new ArrayList<String>();
	ArrayList<String> estateDistrictNamesZh = new ArrayList<String>();
	ArrayList<String> blockNameEnList = new ArrayList<String>();

	ArrayList<String> blockIdList = new ArrayList<String>();
	ArrayList<String> floorCodes = new ArrayList<String>();

	protected void showValuationTncDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_self);
		LayoutInflater inflater = (LayoutInflater) _self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tncdialog, null);

		TextView textView = (TextView) view.findViewById(R.id.text_valution_property_tnc_content);
		TncObjectList tncObjectList = _AbstractActivity.tncObjectList;
		if (tncObjectList != null)
			textView.setText(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.TNCPropertyValuation));

		// The flag is raised each time the dialog opens. Accept acts only while it is still
		// raised, and Decline and cancel lower it, so the lookup runs at most once per showing.
		isValutionTNCAccepted = true;

		builder.setPositiveButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_accept), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The flag is cleared before any work, so a second Accept in the same showing goes
				// to the error branch instead of fetching again.
				if (isValutionTNCAccepted) {
					isValutionTNCAccepted = false;
					
					if (isBlockMode) {
						if (isBlockStreetMode) {
							if (LanguageManager.getLanguage(_self).equals("en_US")) {
								// Estate and building are joined with no separator between them.
								// The English order runs from the smallest part to the largest,
								// while the other languages run from area down to block.
								currentFloorCode = blockSpinner.getText().toString() + ", " + streetSpinner.getText().toString() + ", " + estateSpinner.getText().toString() + buildingSpinner.getText().toString() + ", " + districtSpinner.getText().toString() + ", " + areaSpinner.getText().toString();

								// This collapses the doubled separator left when one field between
								// commas is empty, for example an empty street. It makes a single
								// pass only.
								currentFloorCode = currentFloorCode.replace(", , ", ", ");
							} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
								currentFloorCode = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString();
							} else {
								currentFloorCode = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString();
							}
						} else {
							if (LanguageManager.getLanguage(_self).equals("en_US")) {
								currentFloorCode = getResources().getString(R.string.valution_page_block_e) + " " + blockSpinner.getText().toString() + ", " + streetSpinner.getText().toString() + ", " + estateSpinner.getText().toString() + buildingSpinner.getText().toString() + ", " + districtSpinner.getText().toString() + ", " + areaSpinner.getText().toString();

								currentFloorCode = currentFloorCode.replace(", , ", ", ");
							} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
								currentFloorCode = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString() + getResources().getString(R.string.valution_page_block_c);
							} else {
								currentFloorCode = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString() + getResources().getString(R.string.valution_page_block_s);
							}
						}
						// Block mode always prices and tracks the first block id, so blockIdList
						// must hold at least one entry here or get(0) throws.
						fetchUnitEvaluatePrice(blockIdList.get(0));
						pushAlertId = blockIdList.get(0);
					} else {
						if (LanguageManager.getLanguage(_self).equals("en_US")) {
							currentFloorCode = getResources().getString(R.string.valution_page_room_e).replace("XXX", unitSpinner.getText().toString() + ", " + getResources().getString(R.string.valution_page_floor_e).replace("XXX", floorSpinner.getText().toString()) + ", " + getResources().getString(R.string.valution_page_block_e) + " " + blockSpinner.getText().toString() + ", " + streetSpinner.getText().toString() + ", " + estateSpinner.getText().toString() + buildingSpinner.getText().toString() + ", " + districtSpinner.getText().toString() + ", " + areaSpinner.getText().toString());

							currentFloorCode = currentFloorCode.replace(", , ", ", ");
						} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
							// In the Chinese and other branches, the room text is built first and
							// then appended after the floor text by the next line.
							currentFloorCode = getResources().getString(R.string.valution_page_room_c).replace("XXX", unitSpinner.getText().toString());
							currentFloorCode = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString() + " " + getResources().getString(R.string.valution_page_floor_c).replace("XXX", floorSpinner.getText().toString()) + currentFloorCode;
						} else {
							currentFloorCode = getResources().getString(R.string.valution_page_room_s).replace("XXX", unitSpinner.getText().toString());
							currentFloorCode = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString() + " " + getResources().getString(R.string.valution_page_floor_s).replace("XXX", floorSpinner.getText().toString()) + currentFloorCode;
						}

						// The unit code is found through the selected floor code and unit
						// position. floorIndex and unitIndex must match the current floorCodes and
						// floorToUnitCodes, or the lookups fail.
						fetchUnitEvaluatePrice(floorToUnitCodes.get(floorCodes.get(floorIndex)).get(unitIndex));
						pushAlertId = floorToUnitCodes.get(floorCodes.get(floorIndex)).get(unitIndex);
					}
				} else {
					showErrorDialog(getResources().getString(R.string.error_msg2));
				}

				// The dialog is dismissed whether the fetch ran or the error was shown.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_not_accept), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isValutionTNCAccepted = false;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				isValutionTNCAccepted = false;
			}
		});
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void finish() {
		// Every exit from this screen, including back, reports result code 2 to the caller.
		setResult(2);
		super.finish();
	}

	/**
	 * This strips thousands separators, parses the digits and writes the value back formatted by
	 * nf. For example, "1234567" becomes nf's form of 1234567. Text that is not a whole number
	 * within the Long range makes Long.valueOf throw.
	 */
	public void formatAmountInput() {
		Long amount;
		if (!amountEditText.getText().toString().replace(",", "").equals("")) {
			amount = Long.valueOf(amountEditText.getText().toString().replace(",", ""));
			amountEditText.setText(nf.format(amount));
		} else
			amount = 0L;
		// idCounter ends up holding the parsed amount, not a counter.
		idCounter = amount;
	}

	@Override
	public void handleNoContentEvent(MTELSpinner view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.valution_property_no_record);
		// The dialog cannot be cancelled, so the user must press OK to acknowledge that no record
		// exists.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}
	
}

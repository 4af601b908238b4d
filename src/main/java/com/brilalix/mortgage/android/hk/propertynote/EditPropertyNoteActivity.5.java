package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPropertyNoteActivity extends _AbstractActivity implements View.OnClickListener,
		View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, MTELSpinner.MTELSpinnerSelcetedListener,
		MTELSpinner.MTELSpinnerNoContentListener {

	MTELSpinner areaSpinner, districtSpinner, buildingSpinner, estateSpinner, streetSpinner, blockSpinner, floorSpinner, unitSpinner,agentCompanySpinner,staffCompanySpinner ;
	ImageView addPhoto1Button, agentImage, bankStaffImage, addImage, alertOnOffImage,addAgentImgCloseImage,addBankStaffImgCloseImage;
	Bitmap bitmapFirst, agentBitmap, bankStaffBitmap;
	TextView cancelButton, labelDate, addValuationButton, headerText, marketValueText, valuationDateText, saleableAreaText, grossAreaText, yearsText, labelArea;
	LinearLayout addViewLayout, alertDetailLayout;
	RelativeLayout districtLayout, buildingLayout, estateLayout, streetLayout, blockLayout, buildingRowLayout, unitLayout, detailLayout, addPropertyImgLayout, addAgentImgLayout,addBankStaffImgLayout;
	EditText propertyNameInput, areaText, amountEditText, highPriceEdit, lowPriceEdit, agentPhoneEdit, agentNameEdit, bankStaffTelEdit,
			bankStaffNameEdit;
	boolean hasValuation = false, fieldsEnabled = false, isBlockMode = false;
	int highPercent = 0, amountEnabled = 0;
	SeekBar grossAreaSeekBar, lowPriceSeekBar;

	String currentFloorCode = "";
	
	Long cachedLongValueB;
	Handler handler;
	private boolean isActivityDestroyed;
	boolean areaLoaded = true;
	boolean districtLoaded = true;
	boolean autoFocusEnabled = true;
	boolean estateLoaded = true;
	boolean blockLoaded = true;
	boolean isEnabled = true;
	String photoPathSecondary;
	int grossFloorArea;
	String ccDate;
	int marketValue;
	int years;
	int saleableFloorArea;
	ArrayList<String> areaCodeList = new ArrayList<String>();
	ArrayList<String> areaNameEnList = new ArrayList<String>();
	ArrayList<String> areaNameCList = new ArrayList<String>();
	ArrayList<String> blockNames = new ArrayList<String>();
	ArrayList<String> buildingNames = new ArrayList<String>();
	ArrayList<String> blockNameEnList = new ArrayList<String>();
	ArrayList<String> districtCodes2 = new ArrayList<String>();
	ArrayList<String> estateCodes2 = new ArrayList<String>();
	ArrayList<String> phaseCodes = new ArrayList<String>();
	ArrayList<String> streetCodes = new ArrayList<String>();
	ArrayList<String> blockCodes = new ArrayList<String>();
	ArrayList<String> blockIdList = new ArrayList<String>();
	ArrayList<String> floorCodes = new ArrayList<String>();
	ArrayList<String> floorCodes2 = new ArrayList<String>();
	ArrayList<String> unitLabels = new ArrayList<String>();
	ArrayList<Long> grossFloorAreas = new ArrayList<Long>();
	ArrayList<Long> saleableFloorAreas = new ArrayList<Long>();
	ArrayList<String> showFlags = new ArrayList<String>();
	ArrayList<String> deletedFlags = new ArrayList<String>();
	ArrayList<String> addDates = new ArrayList<String>();
	ArrayList<String> updateDates = new ArrayList<String>();

	HashMap<String, ArrayList<String>> floorToUnitCodes;
	HashMap<String, ArrayList<String>> floorToUnitNames;

	// Loads the units of the given block and fills the floor / unit selections.
	private void getUnitJson(final String blockCode) {
		pd.show();
		isEnabled = false;
		if (!isInternetConnection()) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(_self);
			alertDialog.setMessage(R.string.error_msg6);
			alertDialog.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					if (pd.isShowing())
						pd.cancel();

					dialog.cancel();

				}
			});
			alertDialog.setCancelable(false);
			// The shared CoreData.isNoNetworkDialogShow flag lets only one no-network alert show
			// at a time; if one is already up, only the progress dialog is cancelled.
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog alert = alertDialog.show();
				TextView massege = (TextView) alert.findViewById(android.R.id.message);
				massege.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();

			}

			return;
		}
		new Thread(new Runnable() {
			public void run() {

				String url = CoreData.HTTPDOMAIN_UNITS_UNIT + "lang=" + LanguageManager.getLanguage(_self) + "&blockId="
						+ Uri.encode(blockCode);
				JSONObject json = new JSONObject();

				json = jsonclass.fetchJson(url);

				// A timeout after the activity is destroyed is dropped silently, so no message
				// goes to a handler whose views are gone.
				if (CoreData.isTimeout && isActivityDestroyed) {
					return;
				} else if (CoreData.isTimeout) {
					handler.sendEmptyMessage(2);
					return;
				}

				// A null response is reported as message 1, while timeouts and parse failures go
				// out as message 2.
				if (json == null) {

					handler.sendEmptyMessage(1);
					return;
				}

				try {
					if (isAPIStatusOK(url)) {
						// Every per-unit list is cleared and both maps are rebuilt before parsing,
						// so the lists stay index-aligned: entry i of each list comes from
						// datas[i].
						districtCodes2.clear();
						estateCodes2.clear();
						phaseCodes.clear();
						streetCodes.clear();
						blockCodes.clear();
						blockIdList.clear();
						floorCodes.clear();
						floorCodes2.clear();
						unitLabels.clear();
						grossFloorAreas.clear();
						saleableFloorAreas.clear();
						showFlags.clear();
						deletedFlags.clear();
						addDates.clear();
						updateDates.clear();
						floorToUnitCodes = new HashMap<String, ArrayList<String>>();
						floorToUnitNames = new HashMap<String, ArrayList<String>>();

						for (int i = 0; i < json.getJSONArray("datas").length(); i++) {
							districtCodes2.add(json.getJSONArray("datas").getJSONObject(i).getString("strdistrictcode").trim());
							estateCodes2.add(json.getJSONArray("datas").getJSONObject(i).getString("strestatecode").trim());
							phaseCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strphasecode").trim());
							streetCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strstreetcode").trim());
							blockCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strblockcode").trim());
							// blockIdList holds strunitcode rather than a block id; the block-mode
							// branch stores entry 0 of it as the record's unit code.
							blockIdList.add(json.getJSONArray("datas").getJSONObject(i).getString("strunitcode").trim());
							// Floor and unit strings are not trimmed, unlike the codes above,
							// because the map keys built below are compared against the raw
							// strfloor values.
							floorCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strfloor"));
							floorCodes2.add(json.getJSONArray("datas").getJSONObject(i).getString("intfloor"));
							unitLabels.add(json.getJSONArray("datas").getJSONObject(i).getString("strunit"));
							grossFloorAreas.add(json.getJSONArray("datas").getJSONObject(i).getLong("ftgrossfloorarea"));
							saleableFloorAreas.add(json.getJSONArray("datas").getJSONObject(i).getLong("ftsaleablefloorarea"));
							showFlags.add(json.getJSONArray("datas").getJSONObject(i).getString("intshow"));
							deletedFlags.add(json.getJSONArray("datas").getJSONObject(i).getString("intdeleted"));
							addDates.add(json.getJSONArray("datas").getJSONObject(i).getString("dtadd"));
							updateDates.add(json.getJSONArray("datas").getJSONObject(i).getString("dtupdate"));
						}

						// Duplicate floors are removed through a HashSet, which loses the order,
						// so the result is re-sorted descending. For floors "01", "02", "02" the
						// list becomes "02", "01".
						HashSet<String> hs = new HashSet<String>();
						hs.addAll(floorCodes);
						// After this point floorCodes holds one entry per distinct floor and no
						// longer lines up with the other per-unit lists.
						floorCodes.clear();
						ArrayList<String> descendingList = new ArrayList<String>();
						descendingList.addAll(hs);
						floorCodes.addAll(sortDescending(descendingList));

						// For each distinct floor this scans all units, so the cost is floors
						// times units; each map value keeps the units in response order.
						for (int i = 0; i < floorCodes.size(); i++) {
							ArrayList<String> unitcodes = new ArrayList<String>();
							ArrayList<String> unitNames = new ArrayList<String>();

							for (int j = 0; j < json.getJSONArray("datas").length(); j++) {
								if (floorCodes.get(i).equals(json.getJSONArray("datas").getJSONObject(j).getString("strfloor"))) {
									unitcodes.add(json.getJSONArray("datas").getJSONObject(j).getString("strunitcode"));
									unitNames.add(json.getJSONArray("datas").getJSONObject(j).getString("strunit"));
								}
							}
							floorToUnitCodes.put(floorCodes.get(i), unitcodes);
							floorToUnitNames.put(floorCodes.get(i), unitNames);
						}
						// Block mode means the block has exactly one unit, on floor "000" with
						// unit "0000". The floor and unit rows are then hidden and that single
						// unit is written straight into the record.
						if (json.getJSONArray("datas").length() > 1)
							isBlockMode = false;
						else {
							// If "datas" is empty, getJSONObject(0) throws a JSONException, which
							// is logged and reported as message 2.
							if (json.getJSONArray("datas").getJSONObject(0).getString("strfloor").equals("000")
									&& json.getJSONArray("datas").getJSONObject(0).getString("strunit").equals("0000"))
								isBlockMode = true;
							else
								isBlockMode = false;
						}
						// Views may only be touched on the UI thread, so the result is posted
						// through mHandler. The progress dialog closes only once every load flag
						// is true.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								isEnabled = true;
								if (pd.isShowing() && areaLoaded && districtLoaded && autoFocusEnabled && estateLoaded && blockLoaded
										&& isEnabled) {
									pd.dismiss();
								}
								if (!isBlockMode) {
									ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(_self, android.R.layout.simple_spinner_dropdown_item,
											replaceArrZeroString(floorCodes));
									spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

									floorSpinner.setContentList(replaceArrZeroString(floorCodes));
									floorSpinner.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
									if (!hasValuation) {
										addValuationButton.setClickable(false);
										addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
									}
								} else {
									addValuationButton.setClickable(true);
									addValuationButton.setBackgroundResource(R.drawable.addnode_valuation);
									buildingRowLayout.setVisibility(View.GONE);
									unitLayout.setVisibility(View.GONE);
									hasValuation = true;

									floorSpinner.setText("");
									floorSpinner.setSelected(-1);

									unitSpinner.setText("");
									unitSpinner.setSelected(-1);

									// Here floorCodes.get(0) is the only floor, because in block
									// mode the de-duplicated list has exactly one entry.
									mortgageRecordObject.strfloor = floorCodes.get(0);
									mortgageRecordObject.intfloor = 0;
									mortgageRecordObject.ftgrossfloorarea = grossFloorAreas.get(0);
									mortgageRecordObject.ftsaleablefloorarea = saleableFloorAreas.get(0);
									mortgageRecordObject.strunitcode = blockIdList.get(0);
									mortgageRecordObject.intunitcode = 0;
									mortgageRecordObject.strunit = unitLabels.get(0);
								}
							}
						});
					}
					// A response whose API status is not OK returns without notifying the handler,
					// so the progress dialog is not dismissed on that path.
					return;
				} catch (JSONException e) {
					Logger.logError(TAG, "getUnitJson JSONException" + e.getMessage());
				}

				handler.sendEmptyMessage(2);
			}
		}).start();

	}

	private void setListener() {

		cancelButton.setOnClickListener(this);
		labelDate.setOnClickListener(this);
		addValuationButton.setOnClickListener(this);
		addPhoto1Button.setOnClickListener(this);
		addImage.setOnClickListener(this);
		addPropertyImgLayout.setOnClickListener(this);
		addAgentImgLayout.setOnClickListener(this);
		addBankStaffImgLayout.setOnClickListener(this);
		alertOnOffImage.setOnClickListener(this);
		addAgentImgCloseImage.setOnClickListener(this);
		addBankStaffImgCloseImage.setOnClickListener(this);

		grossAreaSeekBar.setOnSeekBarChangeListener(this);
		lowPriceSeekBar.setOnSeekBarChangeListener(this);

		amountEditText.setOnFocusChangeListener(this);

		highPriceEdit.setOnFocusChangeListener(this);
		lowPriceEdit.setOnFocusChangeListener(this);

		highPriceEdit.addTextChangedListener(new ValueTextWatcher(this, true));
		lowPriceEdit.addTextChangedListener(new ValueTextWatcher(this, false));

	}

	/**
	 * Creates the images directory before copying; failing to create it is only logged, and the
	 * FileOutputStream then throws. The streams are not closed if read or write throws.
	 */
	public void copyFile(File src, File dst) throws IOException {
		Logger.logDebug(TAG, "submit copy: " + src);
		File dirNor = new File(FileUtil.getImagesPath(_self));
		if (!dirNor.exists()) {
			// directory is not created
			if (!dirNor.mkdirs()) {
				Logger.logWarn(".iSPOTit", "failed to create directory");
			}

		}
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;

		// The loop stops on a read result of 0 or -1 and writes only the len bytes that were read.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Commas are removed before parsing, so "1,200,000" gives 1200000. A value that parses as a
	 * double but not as a long, such as "12.5", makes Long.parseLong throw NumberFormatException.
	 */
	public long parseAmount(String amt) {
		if (amt.contains(",")) {
			amt = amt.replace(",", "");
		}
		if (isNumeric(amt)) {
			return Long.parseLong(amt);
		}

		// A non-numeric string gives 0 rather than an error.
		return 0;
	}

	/**
	 * Returns the absolute change as a percentage of amount, so 100 to 120 gives 20.0. An amount
	 * of 0 divides by zero and gives Infinity or NaN instead of throwing.
	 */
	public double percentChange(long amount, long extractedValue) {
		return (Math.abs((double) (extractedValue - amount)) / ((double) amount)) * 100.0;
	}

	/**
	 * Anything Double.parseDouble accepts counts as numeric, including "NaN", "1e3" and
	 * surrounding whitespace. A null argument throws NullPointerException, which this catch does
	 * not handle.
	 */
	public boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
			return true;
		} catch (NumberFormatException nfe) {
		}
		return false;
	}

	/**
	 * Resets both flags and every input, spinner, image and layout to the empty new-note state.
	 * The added views and bitmaps are dropped as well.
	 */
	public void clearForm() {
		hasValuation = false;
		fieldsEnabled = false;

		alertDetailLayout.setVisibility(View.GONE);
		alertOnOffImage.setImageResource(R.drawable.btn_off);
		propertyNameInput.setText("");
		amountEditText.setText("");
		areaText.setText("");
		agentNameEdit.setText("");
		agentPhoneEdit.setText("");
		bankStaffNameEdit.setText("");
		bankStaffTelEdit.setText("");
		areaSpinner.setSelected(-1);
		areaSpinner.setText("");
		districtSpinner.setSelected(-1);
		districtSpinner.setText("");
		buildingSpinner.setSelected(-1);
		buildingSpinner.setText("");
		estateSpinner.setSelected(-1);
		estateSpinner.setText("");
		streetSpinner.setSelected(-1);
		streetSpinner.setText("");
		blockSpinner.setSelected(-1);
		blockSpinner.setText("");
		floorSpinner.setSelected(-1);
		floorSpinner.setText("");
		unitSpinner.setSelected(-1);
		unitSpinner.setText("");
		agentCompanySpinner.setSelected(-1);
		agentCompanySpinner.setText("");
		staffCompanySpinner.setSelected(-1);
		staffCompanySpinner.setText("");
		
		agentImage.setImageDrawable(null);
		bankStaffImage.setImageDrawable(null);
		
		districtLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.GONE);
		estateLayout.setVisibility(View.GONE);
		blockLayout.setVisibility(View.GONE);
		buildingRowLayout.setVisibility(View.GONE);
		unitLayout.setVisibility(View.GONE);
		
		addViewLayout.removeAllViews();

		bitmapFirst = null;
		agentBitmap = null;
		bankStaffBitmap = null;

		detailLayout.setVisibility(View.GONE);
		headerText.setText("");
		marketValueText.setText("");
		valuationDateText.setText("");

		saleableAreaText.setText("");
		grossAreaText.setText("");
		yearsText.setText("");

		highPriceEdit.setText("");
		lowPriceEdit.setText("");

		grossAreaSeekBar.setProgress(0);
		lowPriceSeekBar.setProgress(0);

	}

	/**
	 * Zeroes the valuation fields and copies them into mortgageRecordObject. ccDate is copied
	 * unchanged because it is never reset here.
	 */
	public void resetRecordFields() {
		detailLayout.setVisibility(View.GONE);
		grossFloorArea = 0;
		saleableFloorArea = 0;
		currentFloorCode = "";
		marketValue = 0;
		photoPathSecondary = "";
		cachedLongValueB = 0L;
		years = 0;

		grossAreaText.setText("" + grossFloorArea);

		saleableAreaText.setText("" + saleableFloorArea);
		headerText.setText("");

		marketValueText.setText(nf.format(marketValue));

		labelArea.setText(photoPathSecondary);

		// A cachedLongValueB of 0 formats as the epoch date rather than an empty text.
		valuationDateText.setText(dateFormat.format(cachedLongValueB));
		yearsText.setText("" + years);

		// The high and low fields show the formatted market value only when highPercent or
		// amountEnabled is positive, and "--" otherwise.
		if (highPercent > 0) {
			highPriceEdit.setText(nf.format(marketValue * 1));
		} else {
			highPriceEdit.setText("--");
		}
		if (amountEnabled > 0) {
			lowPriceEdit.setText(nf.format(marketValue * 1));
		} else {
			lowPriceEdit.setText("--");
		}

		mortgageRecordObject.ref = photoPathSecondary;
		mortgageRecordObject.grossFloorArea = grossFloorArea;
		mortgageRecordObject.ccDate = ccDate;
		mortgageRecordObject.marketValue = marketValue;
		mortgageRecordObject.years = years;
		mortgageRecordObject.saleAbleFloorArea = saleableFloorArea;

	}

}

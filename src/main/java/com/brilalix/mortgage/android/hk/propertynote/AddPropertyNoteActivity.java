/*
 * Runs the screen for adding a property note: the user picks a property through chained location
 * spinners, types a name by hand, or takes one from the nearby page, and can then request a
 * valuation, set high and low price alerts and attach photos. Each spinner level is fetched on a
 * worker thread into parallel lists and posted back to fill the next spinner, so a spinner
 * position is an index into those lists. Result code 6 replays a chosen location through
 * presetSelection and spinnerLoaded. Submit fills mortgageRecordObject; saveAndOpenDetail copies
 * photos, passes the record to bookmark and opens its detail page.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import common.data.json.mapper.JsonMapper;

import com.brilalix.mortgage.android.hk.CameraActivity;
import com.brilalix.mortgage.android.hk.ViewImageActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.google.zxing.client.android.CaptureActivity;
import com.mtel.jsonbean._estatephasestreets;
import com.mtel.jsonbean._estatphasedatas;
import com.mtel.jsonbean.addPropertyNoteBean;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance listens for every button, the three price fields' focus, both seek bars and all
 * location and company spinners; each callback switches on the view id, so a new control needs
 * both a registration (in setListener or a fetch callback) and a case in the matching switch.
 */
public class AddPropertyNoteActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener{
	TextView manualAddButton;
	TextView qrCodeButton;
	TextView valuationButton;
	TextView valuationNameText;
	TextView valuationPriceText;
	TextView valuationDateText;
	TextView valuationRefText;

	TextView saleableAreaText;
	TextView grossAreaText;
	TextView propertyAgeText;

	TextView plusValueText;
	TextView subValueText;
	ImageView alertToggleImage;
	TextView resetButton;
	TextView submitButton;
	EditText searchEdit;
	EditText propertyPriceEdit;

	EditText plusPriceEdit;
	EditText subPriceEdit;
	EditText remarksEdit;
	EditText agentCompanyOtherEdit;
	EditText agentNameEdit;
	EditText agentTelEdit;
	EditText bankStaffBranchOtherEdit;
	EditText bankStaffNameEdit;
	EditText bankStaffTelEdit;
	/**
	 * Dates start at zero and are copied into the record on save: editDate comes from
	 * getCurrentDate on submit, valuationDate when a valuation reply is posted (success or not),
	 * and propertyPrice from formatPropertyPrice, so a note saved without valuation keeps a zero
	 * valuation date.
	 */
	Long editDate = 0L;
	Long valuationDate = 0L;
	Long propertyPrice = 0L;
	/**
	 * Absolute path of the JPEG written for the latest gallery pick in onActivityResult; the
	 * property, agent and staff branches read it right after the write. It changes only when the
	 * output file opens, otherwise it keeps the previous pick's path.
	 */
	String capturedImagePath = "";


	MTELSpinner areaSpinner;
	MTELSpinner districtSpinner;
	MTELSpinner buildingSpinner;
	MTELSpinner estateSpinner;
	MTELSpinner streetSpinner;
	MTELSpinner blockSpinner;
	MTELSpinner floorSpinner;
	MTELSpinner unitSpinner;
	MTELSpinner agentCompanySpinner;
	MTELSpinner staffBranchSpinner;

	ImageView nearByButton;
	ImageView agentNameCardImage;
	ImageView agentImgCloseButton;
	ImageView staffNameCardImage;
	ImageView staffImgCloseButton;
	ImageView addImageButton;
	SeekBar plusSeekBar;
	SeekBar subSeekBar;

	RelativeLayout valuationResultLayout;
	RelativeLayout propertyImgLayout;
	RelativeLayout agentImgLayout;
	RelativeLayout staffImgLayout;
	RelativeLayout areaLayout;
	RelativeLayout districtLayout;
	RelativeLayout buildingLayout;
	RelativeLayout estateLayout;
	RelativeLayout streetLayout;
	RelativeLayout blockLayout;
	RelativeLayout floorLayout;
	RelativeLayout unitLayout;

	LinearLayout photoContainer;
	LinearLayout priceHinsLayout;

	ScrollView scrollView;

	/**
	 * Decoded images kept so that tapping a thumbnail can hand the same bitmap to
	 * FileUtil.setBitmap before opening the image viewer; the agent and staff close buttons and
	 * resetForm drop them.
	 */
	Bitmap propertyBitmap;
	Bitmap agentBitmap;
	Bitmap staffBitmap;

	TextView onText;
	TextView offText;

	/**
	 * Selection state read by submit and the valuation dialog: isBuildingSelected picks the name
	 * layout in buildPropertyNames, unitSelected gates valuation and the structured submit path,
	 * valuated records a successful valuation, singleUnit marks a block answered by one
	 * whole-block record, and hasStreet is true only when the chosen estate has exactly one
	 * street, picked automatically. stopped mirrors onStart and onStop and keeps worker threads
	 * from showing the timeout dialog on a stopped screen.
	 */
	boolean isBuildingSelected = false;
	private boolean stopped = false;
	boolean unitSelected = false;
	boolean alertOn = false;
	boolean valuated = false;
	boolean singleUnit = false;
	boolean hasStreet = false;
	/**
	 * Paths of the property photos in the order they were added; each thumbnail's close button
	 * carries its path as a tag and removes it with indexOf, and saveAndOpenDetail rewrites
	 * entries in place when it copies files. An empty agent or staff path means no name-card
	 * photo.
	 */
	private ArrayList<String> propertyPhotoPaths = new ArrayList<String>();
	private String agentPhotoPath = "";
	private String staffPhotoPath = "";

	/**
	 * presetSelection is on while a location chosen on the nearby page is replayed through the
	 * spinner chain; isBuildingFromIntent says whether that location is a building. The two ready
	 * flags pair the estate and building fetches of one district: whichever posted result comes
	 * second dismisses pd and resets both, so pd stays up until both lists are in.
	 */
	boolean presetSelection = false;
	boolean isBuildingFromIntent = false;
	boolean buildingDataReady = false;
	boolean estateDataReady = false;

	/**
	 * Address text shown as the valuation result's name; built from the visible spinner texts when
	 * the terms dialog is accepted and read by showValuationResult.
	 */
	String propertyAddress = "";

	/**
	 * Alert bounds derived from the seek bars: plusPercent and subPercent hold the last progress
	 * seen by onProgressChanged, and plusValue and subValue the prices at those percents above or
	 * below marketValue, e.g. marketValue 1,000,000 at 10% gives plusValue 1,100,000 and subValue
	 * 900,000.
	 */
	Long plusValue = 0L;
	Long subValue = 0L;
	int plusPercent = 0;
	int subPercent = 0;
	/**
	 * Three load flags for the preset chain: slot 0 area, slot 1 district, slot 2 block or
	 * building. A new array is made for each nearby-page result. The initial codes are stored
	 * trimmed so they can be compared with the trimmed list codes; the phase code is the one kept
	 * as received.
	 */
	boolean[] spinnerLoaded;
	String initialAreaCode;
	String initialDistrictCode;
	String initialEstateCode;
	String initialBlockCode;
	String initialPhaseCode;

	/**
	 * Mapped estate response kept after getEstateJson returns, because the estate spinner handler
	 * reads the streets of datas at the selected position; its datas line up with estateCodes,
	 * since both are built in the same loop.
	 */
	addPropertyNoteBean estatePhaseData;

	/**
	 * Parallel lists: entry i of each list describes spinner position i, with codes trimmed and
	 * names kept as received; the same holds for the district, building, estate and block groups
	 * below.
	 */
	ArrayList<String> areaCodes = new ArrayList<String>();
	ArrayList<String> areaNamesEn = new ArrayList<String>();
	ArrayList<String> areaNamesZh = new ArrayList<String>();
	ArrayList<String> areaNamesSc = new ArrayList<String>();

	ArrayList<String> districtCodes = new ArrayList<String>();
	ArrayList<String> districtNamesEn = new ArrayList<String>();
	ArrayList<String> districtNamesZh = new ArrayList<String>();
	ArrayList<String> districtNamesSc = new ArrayList<String>();

	/**
	 * Buildings of the current district; the building endpoint uses the block field names, so a
	 * building's code goes into strblockcode on the record, and its coordinates become the
	 * record's latitude and longitude when picked.
	 */
	ArrayList<String> buildingCodes = new ArrayList<String>();
	ArrayList<String> buildingNamesEn = new ArrayList<String>();
	ArrayList<String> buildingNamesZh = new ArrayList<String>();
	ArrayList<Double> buildingLatitudes = new ArrayList<Double>();
	ArrayList<Double> buildingLongitudes = new ArrayList<Double>();
	ArrayList<String> buildingNamesSc = new ArrayList<String>();
	ArrayList<Boolean> buildingIsStreet = new ArrayList<Boolean>();

	/**
	 * An estate entry is a pair of estateCodes and phaseCodes at the same index, so one estate
	 * code can appear once per phase; estateHasStreet at that index says whether the entry comes
	 * with streets.
	 */
	ArrayList<String> estateCodes = new ArrayList<String>();
	ArrayList<String> phaseCodes = new ArrayList<String>();
	ArrayList<String> estateNamesEn = new ArrayList<String>();
	ArrayList<String> estateNamesZh = new ArrayList<String>();
	ArrayList<String> estateNamesSc = new ArrayList<String>();

	/**
	 * Streets of the selected estate entry, copied from estatePhaseData in the estate handler;
	 * cleared both there and on every estate fetch, so they hold only the latest estate choice's
	 * streets.
	 */
	ArrayList<String> streetAreaCodes = new ArrayList<String>();
	ArrayList<String> streetDistrictCodes = new ArrayList<String>();
	ArrayList<String> streetCodes = new ArrayList<String>();
	ArrayList<String> streetNamesEn = new ArrayList<String>();
	ArrayList<String> streetNamesZh = new ArrayList<String>();
	ArrayList<String> streetNamesSc = new ArrayList<String>();
	ArrayList<String> streetShowFlags = new ArrayList<String>();
	ArrayList<String> streetDeletedFlags = new ArrayList<String>();
	ArrayList<String> streetAddDates = new ArrayList<String>();
	ArrayList<String> streetUpdateDates = new ArrayList<String>();

	ArrayList<Boolean> estateHasStreet = new ArrayList<Boolean>();

	/**
	 * Blocks for the last estate, phase and street requested, with coordinates copied into the
	 * record when a block is picked.
	 */
	ArrayList<String> blockCodes = new ArrayList<String>();
	ArrayList<String> blockNamesEn = new ArrayList<String>();
	ArrayList<String> blockNamesZh = new ArrayList<String>();
	ArrayList<Double> blockLatitudes = new ArrayList<Double>();
	ArrayList<Double> blockLongitudes = new ArrayList<Double>();
	ArrayList<String> blockNamesSc = new ArrayList<String>();

	/**
	 * Per-record unit data: index i is the i-th record of the unit response, not a spinner
	 * position. floorNames is the exception; after the fetch it holds the distinct floors in
	 * spinner order, while floorNumbers keeps one entry per record.
	 */
	ArrayList<String> unitDistrictCodes = new ArrayList<String>();
	ArrayList<String> unitEstateCodes = new ArrayList<String>();
	ArrayList<String> unitPhaseCodes = new ArrayList<String>();
	ArrayList<String> unitStreetCodes = new ArrayList<String>();
	ArrayList<String> unitBlockCodes = new ArrayList<String>();
	ArrayList<String> unitCodes = new ArrayList<String>();
	ArrayList<String> floorNames = new ArrayList<String>();
	ArrayList<String> floorNumbers = new ArrayList<String>();
	ArrayList<String> unitNames = new ArrayList<String>();
	ArrayList<Long> grossAreas = new ArrayList<Long>();
	ArrayList<Long> saleableAreas = new ArrayList<Long>();
	ArrayList<String> unitShowFlags = new ArrayList<String>();
	ArrayList<String> unitDeletedFlags = new ArrayList<String>();
	ArrayList<String> unitAddDates = new ArrayList<String>();
	ArrayList<String> unitUpdateDates = new ArrayList<String>();

	ArrayList<String> blockCodesByEstate = new ArrayList<String>();
	ArrayList<String> blockNamesEnByEstate = new ArrayList<String>();
	ArrayList<String> blockNamesZhByEstate = new ArrayList<String>();
	ArrayList<String> blockNamesScByEstate = new ArrayList<String>();

	/**
	 * Floor name to the unit codes and names on that floor, in response order; the unit spinner's
	 * position indexes the list of the selected floor. Codes here are untrimmed, unlike unitCodes,
	 * and both maps are replaced with new instances on every unit fetch.
	 */
	HashMap<String, ArrayList<String>> unitCodesByFloor;
	HashMap<String, ArrayList<String>> unitNamesByFloor;

	/**
	 * Positions last chosen on the estate, floor and unit spinners; estateIndex feeds block
	 * fetches for a street, and floorIndex with unitIndex picks the unit id for valuation and
	 * alerts.
	 */
	int estateIndex, floorIndex, unitIndex;

	/**
	 * Valuation results written by the worker thread in requestPriceEvaluation and read
	 * afterwards; marketValue is the base for both alert bounds and stays 0 until a valuation
	 * arrives, which the percent adjusters treat as nothing to do.
	 */
	int forcedSaleValue;
	String evaluationSuccess = "";
	String evaluationRef = "";
	int grossFloorArea = 0;
	String ccDate = "";
	int marketValue = 0;
	int years = 0;
	int saleAbleFloorArea = 0;
	/**
	 * Asks whether the image comes from the camera or the gallery. cameraRequest (1, 3 or 5) and
	 * pickerCode (0, 2 or 4) become the request codes that onActivityResult switches on, for
	 * property, agent and staff images. Without storage read permission, pickerCode 0, 2 or 4
	 * becomes permission request 4113, 4114 or 4115, which onPermissionsGranted maps back to a
	 * gallery pick.
	 */
	private void showImageSourceDialog(final Intent galleryIntent, final int cameraRequest, final int pickerCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_self);
		builder.setPositiveButton(
				getResources().getString(R.string.add_property_record_page_camera_btn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// isCaptured false is passed to CameraActivity; when its result returns,
						// CoreData.isImageCapture decides whether the newest file in the media
						// folder is loaded.
						intent.putExtra("isCaptured", false);
						intent.setClass(_self, CameraActivity.class);
						startActivityForResult(intent, cameraRequest);
						dialog.cancel();
					}
				});

		builder.setNegativeButton(
				getResources().getString(R.string.add_property_record_page_gallery_btn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (PermissionHelper.isGranted(AddPropertyNoteActivity.this, AppPermission.getStorageReadPermission().getPermissionName())) {
							 pickImageFromGallery(pickerCode);
						} else {
							// A picker code outside 0, 2 and 4 requests nothing.
							switch (pickerCode) {
								case 0:
									PermissionHelper.requestPermissionWithCallback(AddPropertyNoteActivity.this, 4113, AppPermission.getStorageReadPermission(), AddPropertyNoteActivity.this, null);
									break;
								case 2:
									PermissionHelper.requestPermissionWithCallback(AddPropertyNoteActivity.this, 4114, AppPermission.getStorageReadPermission(), AddPropertyNoteActivity.this, null);
									break;
								case 4:
									PermissionHelper.requestPermissionWithCallback(AddPropertyNoteActivity.this, 4115, AppPermission.getStorageReadPermission(), AddPropertyNoteActivity.this, null);
									break;
							}
						}
					}
				});
		AlertDialog addImageDialog = builder.create();
		addImageDialog.show();
	}

	/**
	 * Created with the activity, so it runs on the looper of the thread that built it, and worker
	 * threads send it numbered messages instead of touching views. 1 is sent when a fetch returns
	 * null; the screen finishes after setting CoreData.havePinningErrorInAddProperty. 2 covers
	 * timeouts and parse errors; a dialog is shown unless the screen is stopped, and its OK
	 * dismisses pd. 3 names and saves the record after the alert branch of submit.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder;
			AlertDialog dialog;
			TextView messageText;
			switch (msg.what) {
				case 1:
					builder = new AlertDialog.Builder(_self);
					builder.setMessage(R.string.remind_certPinning);
					builder.setNegativeButton(
							R.string.security_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									CoreData.havePinningErrorInAddProperty = true;
									finish();
								}
							});
					builder.setCancelable(false);
					dialog = builder.show();
					messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					break;
				case 2:
					builder = new AlertDialog.Builder(_self);
					builder.setMessage(R.string.error_msg6);
					builder.setNegativeButton(
							R.string.normal_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// pd is still up from the fetch that failed, so it is closed
									// together with the message.
									if (pd.isShowing()) {
										pd.dismiss();
									}
								}
							});
					builder.setCancelable(false);
					// When stopped, the builder is made but nothing is shown, and pd is left as it
					// is.
					if (!stopped){
						dialog = builder.show();
						messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
					}
					break;
				case 3:
					// The submit's alert branch returned without naming or saving the record; both
					// happen here instead, after the push id is stored on it.
					mortgageRecordObject.UnitPushId = UnitIdforAlertPush;
					buildPropertyNames();
					saveAndOpenDetail();
					break;
			}
		}
	};
	/**
	 * Binds every view field from activity_addpropertynote; it must run after setContentView and
	 * before setListener or any fetch callback, which use these fields without null checks.
	 */
	private void findView(){
		manualAddButton = (TextView)findViewById(R.id.btnManuelAdd);
		qrCodeButton = (TextView)findViewById(R.id.btnQRCode);
		valuationButton = (TextView)findViewById(R.id.btnValuation);
		valuationNameText = (TextView)findViewById(R.id.txtValutionName);
		valuationPriceText = (TextView)findViewById(R.id.txtValutionPrice);
		valuationDateText = (TextView)findViewById(R.id.txtValutionDate);
		valuationRefText = (TextView)findViewById(R.id.txtValutionRefNo);
		onText = (TextView)findViewById(R.id.txtOn);
		offText = (TextView)findViewById(R.id.txtOff);
		saleableAreaText = (TextView)findViewById(R.id.txtSaleableArea);
		grossAreaText = (TextView)findViewById(R.id.txtGrossArea);
		propertyAgeText = (TextView)findViewById(R.id.txtPropertyAge);
		plusValueText = (TextView)findViewById(R.id.txtPlusValue);
		subValueText = (TextView)findViewById(R.id.txtSubValue);
		alertToggleImage = (ImageView)findViewById(R.id.imgAlertBtnOnOff);
		resetButton = (TextView)findViewById(R.id.btnReset);
		submitButton = (TextView)findViewById(R.id.btnSubmit);
		searchEdit = (EditText)findViewById(R.id.edtSearchProperty);
		propertyPriceEdit = (EditText)findViewById(R.id.edtPropertyPrice);
		plusPriceEdit = (EditText)findViewById(R.id.edtPlusHinsPrice);
		subPriceEdit = (EditText)findViewById(R.id.edtSubHinsPrice);
		remarksEdit = (EditText)findViewById(R.id.edtRemarks);
		agentCompanyOtherEdit = (EditText)findViewById(R.id.edtAgentCompanyOther);
		agentNameEdit = (EditText)findViewById(R.id.edtAgentName);
		agentTelEdit = (EditText)findViewById(R.id.edtAgentTel);
		bankStaffBranchOtherEdit = (EditText)findViewById(R.id.edtBankStaffBranchOther);
		bankStaffNameEdit = (EditText)findViewById(R.id.edtBankStaffName);
		bankStaffTelEdit = (EditText)findViewById(R.id.edtBankStaffTel);
		areaSpinner = (MTELSpinner)findViewById(R.id.spArea);
		districtSpinner = (MTELSpinner)findViewById(R.id.spDistrict);
		buildingSpinner = (MTELSpinner)findViewById(R.id.spBuilding);
		estateSpinner = (MTELSpinner)findViewById(R.id.spEstate);
		streetSpinner = (MTELSpinner)findViewById(R.id.spStreet);
		blockSpinner = (MTELSpinner)findViewById(R.id.spBlock);
		floorSpinner = (MTELSpinner)findViewById(R.id.spFloor);
		unitSpinner = (MTELSpinner)findViewById(R.id.spUnit);
		agentCompanySpinner = (MTELSpinner)findViewById(R.id.spAgentCompany);
		staffBranchSpinner = (MTELSpinner)findViewById(R.id.spBankStaffBranch);
		nearByButton = (ImageView)findViewById(R.id.btnNearBy);
		agentNameCardImage = (ImageView)findViewById(R.id.imgAgentNameCard);
		addImageButton = (ImageView)findViewById(R.id.imgAdd);
		agentImgCloseButton = (ImageView)findViewById(R.id.imgAddAgentImgClose);
		staffImgCloseButton = (ImageView)findViewById(R.id.imgAddBankStaffImgClose);
		staffNameCardImage = (ImageView)findViewById(R.id.imgBankStaffNameCard);
		propertyImgLayout = (RelativeLayout)findViewById(R.id.LayoutAddPropertyImg);
		agentImgLayout = (RelativeLayout)findViewById(R.id.LayoutAddAgentImg);
		staffImgLayout = (RelativeLayout)findViewById(R.id.LayoutAddBankStaffImg);
		valuationResultLayout = (RelativeLayout)findViewById(R.id.LayoutValutionResult);
		areaLayout = (RelativeLayout)findViewById(R.id.LayoutArea);
		districtLayout = (RelativeLayout)findViewById(R.id.LayoutDistrict);
		buildingLayout = (RelativeLayout) findViewById(R.id.LayoutBuilding);
		estateLayout = (RelativeLayout)findViewById(R.id.LayoutEstate);
		streetLayout = (RelativeLayout)findViewById(R.id.LayoutStreet);
		blockLayout = (RelativeLayout)findViewById(R.id.LayoutBlock);
		floorLayout = (RelativeLayout)findViewById(R.id.LayoutFloor);
		unitLayout = (RelativeLayout)findViewById(R.id.LayoutUnit);
		photoContainer = (LinearLayout)findViewById(R.id.LayoutAddView);
		priceHinsLayout = (LinearLayout)findViewById(R.id.LayoutPriceHins);
		plusSeekBar = (SeekBar)findViewById(R.id.seekBarPlus);
		subSeekBar = (SeekBar)findViewById(R.id.seekBarSub);
		scrollView = (ScrollView)findViewById(R.id.scrollView1);
	}

	/**
	 * Fetches the area list and fills the area spinner, following the pattern shared by every
	 * fetch here: pd is shown and made non-cancelable; offline, a no-network dialog appears at
	 * most once per CoreData.isNoNetworkDialogShow and the method returns; online, a worker thread
	 * fetches JSON, fills the lists and posts a runnable through mHandler to update the spinner. A
	 * timeout sends message 2, a null result message 1, a parse error message 2, and a failed
	 * status check returns without any message.
	 */
	private void getAreaJson(){
		pd.show();
		pd.setCancelable(false);
		if (!isInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(pd.isShowing()){
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			// The flag is global and nothing here clears it, so once a no-network dialog has been
			// shown, later offline calls only cancel pd.
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}
			return;
		}else{
			new Thread(new Runnable() {
				public void run() {

					final String url = CoreData.HTTPDOMAIN_UNITS_AREA + "lang=" + LanguageManager.getLanguage(_self);

					try {
						JSONObject eventJson = jsonclass.fetchJson(url);

						// Tested before the null check, so a timed-out fetch is reported as
						// message 2 whatever eventJson holds; a stopped screen gets no message.
						if (CoreData.isTimeout) {
							if (!stopped) {
								messageHandler.sendEmptyMessage(2);
							}
							return;
						}

						if (eventJson == null) {
							messageHandler.sendEmptyMessage(1);
							return;

						} else if (!isAPIStatusOK(url))
							return;


						// The lists are cleared and refilled on the worker thread before posting,
						// so the posted runnable and later selections read this response's areas;
						// the spinner gets its own list of names.
						areaCodes.clear();
						areaNamesEn.clear();
						areaNamesZh.clear();
						areaNamesSc.clear();

						for(int i = 0; i < eventJson.getJSONArray("datas").length(); i++ ){
							// Codes are trimmed because preset matching compares them with trimmed
							// codes from the nearby page; names are kept as sent.
							areaCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strareacode").trim());
							areaNamesEn.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strareaE"));
							areaNamesZh.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strareaC"));
							areaNamesSc.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strareaS"));
						}

						mHandler.post(new Runnable(){
							public void run(){
								if (pd.isShowing()){
									pd.dismiss();
								}

								// Language picks the name list: en_US the En names, zh_TW the Zh
								// names, any other value the Sc names. Every location spinner in
								// this screen makes the same choice.
								ArrayList<String> areaList = new ArrayList<String>();
								if (LanguageManager.getLanguage(_self).equals("en_US")) {
									areaList.addAll(areaNamesEn);
								} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
									areaList.addAll(areaNamesZh);
								} else {
									areaList.addAll(areaNamesSc);
								}

								ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										areaList);
								spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

								areaSpinner.setContentList(areaList);
								areaSpinner.setMTELSpinnerSelectedListener(AddPropertyNoteActivity.this);

								// Preset replay: the first area whose code matches initialAreaCode
								// is selected and copied into the record like a user pick. With no
								// match nothing is selected and presetSelection stays on.
								if (presetSelection){
									for (int i=0; i<areaCodes.size(); i++){
										if (areaCodes.get(i).equals(initialAreaCode)){
											areaSpinner.setSelected(i);
											mortgageRecordObject.strareacode = areaCodes.get(i);
											mortgageRecordObject.intareacode = i;
											mortgageRecordObject.strareaE = areaNamesEn.get(i);
											mortgageRecordObject.strareaC = areaNamesZh.get(i);
											mortgageRecordObject.strareaS = areaNamesSc.get(i);
											// The area's listener has requested its districts.
											// Slot 0 is the area; onSpinnerLoadComplete clears
											// presetSelection only after all three slots (area,
											// district, block or building) are true.
											spinnerLoaded[0] = true;
											onSpinnerLoadComplete();
											return;
										}
									}
								}
							}
						});

					} catch (JSONException e) {

						messageHandler.sendEmptyMessage(2);
						Logger.logDebug(TAG, "getAreaJson JSONException" + e.getMessage());

					}

				}
			}).start();
		}
	}

	/**
	 * Same pattern as getAreaJson for the districts of one area code, sent as areaId; slot 1 of
	 * spinnerLoaded is set when the preset district is found.
	 */
	private void getDistrictJson(final String areaId){
		pd.show();
		pd.setCancelable(false);
		if (!isInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(pd.isShowing()){
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}
			return;
		}else{
			new Thread(new Runnable() {
				public void run() {

					final String url = CoreData.HTTPDOMAIN_UNITS_DISTRICT + "lang=" + LanguageManager.getLanguage(_self) + "&areaId=" + areaId;



					try {
						JSONObject eventJson = jsonclass.fetchJson(url);

						if (CoreData.isTimeout) {
							if (!stopped) {
								messageHandler.sendEmptyMessage(2);
							}
							return;
						}

						if (eventJson == null) {
							messageHandler.sendEmptyMessage(1);
							return;

						} else if (!isAPIStatusOK(url))
							return;

						// Districts are replaced wholesale, so a new area never mixes with the
						// previous area's districts.
						districtCodes.clear();
						districtNamesEn.clear();
						districtNamesZh.clear();
						districtNamesSc.clear();

						for(int i = 0; i < eventJson.getJSONArray("datas").length(); i++ ){
							districtCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strdistrictcode").trim());
							districtNamesEn.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strdistrictE"));
							districtNamesZh.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strdistrictC"));
							districtNamesSc.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strdistrictS"));
						}

						mHandler.post(new Runnable(){
							public void run(){
								if (pd.isShowing()){
									pd.dismiss();
								}

								ArrayList<String> districtList = new ArrayList<String>();
								if (LanguageManager.getLanguage(_self).equals("en_US")) {
									districtList.addAll(districtNamesEn);
								} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
									districtList.addAll(districtNamesZh);
								} else {
									districtList.addAll(districtNamesSc);
								}

								ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										districtList);
								spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

								districtSpinner.setContentList(districtList);
								districtSpinner.setMTELSpinnerSelectedListener(AddPropertyNoteActivity.this);

								// Both sides are trimmed here, although districtCodes were already
								// trimmed when parsed.
								if (presetSelection){
									for (int i=0; i<districtCodes.size(); i++){
										if (districtCodes.get(i).trim().equals(initialDistrictCode)){
											districtSpinner.setSelected(i);
											mortgageRecordObject.strdistrictcode = districtCodes.get(i);
											mortgageRecordObject.intdistrictcode = i;
											mortgageRecordObject.strdistrictE = districtNamesEn.get(i);
											mortgageRecordObject.strdistrictC = districtNamesZh.get(i);
											mortgageRecordObject.strdistrictS = districtNamesSc.get(i);

											// Slot 1 is the district; its listener has requested
											// both its estates and its buildings, and the one named
											// by the nearby page is selected when it arrives.
											spinnerLoaded[1] = true;
											onSpinnerLoadComplete();
											return;
										}
									}
								}
							}
						});

					} catch (JSONException e) {
						messageHandler.sendEmptyMessage(2);
						Logger.logDebug(TAG, "getDistrictJson JSONException" + e.getMessage());

					}

				}
			}).start();
		}
	}

	/**
	 * Fetches the buildings of one district by the same pattern, but this endpoint takes the
	 * language as language= rather than lang=. Runs alongside getEstateJson after a district pick
	 * and shares the ready-flag handshake with it for pd.
	 */
	private void getBuildingJson(final String districtId){
		pd.show();
		pd.setCancelable(false);
		if (!isInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(pd.isShowing()){
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}
			return;
		}else{
			new Thread(new Runnable() {
				public void run() {

					final String url = CoreData.HTTPDOMAIN_UNITS_BUILDING + "language=" + LanguageManager.getLanguage(_self) + "&districtId=" + Uri.encode(districtId);

					try {
						JSONObject eventJson = jsonclass.fetchJson(url);

						if (CoreData.isTimeout) {
							if (!stopped) {
								messageHandler.sendEmptyMessage(2);
							}
							return;
						}

						if (eventJson == null) {
							messageHandler.sendEmptyMessage(1);
							return;

						} else if (!isAPIStatusOK(url))
							return;

						// Building entries use the block field names of the response, including
						// WGS84 coordinates and an isStreet flag.
						buildingCodes.clear();
						buildingNamesEn.clear();
						buildingNamesZh.clear();
						buildingLatitudes.clear();
						buildingLongitudes.clear();
						buildingNamesSc.clear();
						buildingIsStreet.clear();
						for(int i = 0; i < eventJson.getJSONArray("datas").length(); i++ ){
							buildingCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockcode").trim());
							buildingNamesEn.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockE"));
							buildingNamesZh.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockC"));
							buildingNamesSc.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockS"));
							buildingLatitudes.add(eventJson.getJSONArray("datas").getJSONObject(i).getDouble("fltwgs84latitude"));
							buildingLongitudes.add(eventJson.getJSONArray("datas").getJSONObject(i).getDouble("fltwgs84longitude"));
							buildingIsStreet.add(eventJson.getJSONArray("datas").getJSONObject(i).getBoolean("isStreet"));
						}

						mHandler.post(new Runnable(){
							public void run(){
								buildingDataReady = true;
								// the dialog is dismissed once both estate and building lists have arrived
								if (estateDataReady&&buildingDataReady){
									// Both flags go back to false so the next district's pair of
									// fetches starts the handshake afresh.
									estateDataReady = false;
									buildingDataReady = false;
									pd.dismiss();
								}

								ArrayList<String> buildingList = new ArrayList<String>();
								if (LanguageManager.getLanguage(_self).equals("en_US")) {
									buildingList.addAll(buildingNamesEn);
								} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
									buildingList.addAll(buildingNamesZh);
								} else {
									buildingList.addAll(buildingNamesSc);
								}


								ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										buildingList);
								spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

								buildingSpinner.setContentList(buildingList);
								buildingSpinner.setMTELSpinnerSelectedListener(AddPropertyNoteActivity.this);

								// An empty list leaves the building layout as it is and attaches
								// the no-content listener, which shows the no-record dialog.
								if (buildingList.size()>0){
									buildingLayout.setVisibility(View.VISIBLE);
								} else
									buildingSpinner.setMTELSpinnerNoContentListener(AddPropertyNoteActivity.this);

								// Preset replay for a building: codes are matched against
								// initialBlockCode because buildings are stored as blocks. The
								// loop does not stop at the first match, so each matching entry is
								// selected in turn and the last one decides the record.
								if (presetSelection){
									for (int i=0; i<buildingCodes.size(); i++){
										if (buildingCodes.get(i).trim().equals(initialBlockCode)){
											buildingSpinner.setSelected(i);
											mortgageRecordObject.strblockcode = buildingCodes.get(i);
											mortgageRecordObject.intblockcode = i;
											mortgageRecordObject.strblockE = buildingNamesEn.get(i);
											mortgageRecordObject.strblockC = buildingNamesZh.get(i);
											mortgageRecordObject.strblockS = buildingNamesSc.get(i);
											mortgageRecordObject.fltwgs84latitude = buildingLatitudes.get(i);
											mortgageRecordObject.fltwgs84longitude = buildingLongitudes.get(i);

											spinnerLoaded[2] = true;
											onSpinnerLoadComplete();
										}
									}
								}

							}
						});

					} catch (JSONException e) {
						messageHandler.sendEmptyMessage(2);
						Logger.logDebug(TAG, "getBuildingJson JSONException" + e.getMessage());

					}

				}
			}).start();
		}
	}


	/**
	 * Fetches the estates of one district. Unlike the other fetches, the body is taken from
	 * JsonMapper.getRawData for the same url and mapped into addPropertyNoteBean, so each estate's
	 * nested street list is kept in estatePhaseData; there is no JSONException handler here.
	 */
	private void getEstateJson(final String districtId){
		pd.show();
		pd.setCancelable(false);
		if (!isInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(pd.isShowing()){
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}
			return;
		}else{
			new Thread(new Runnable() {
				public void run() {

					final String url = CoreData.HTTPDOMAIN_UNITS_ESTATE + "lang=" + LanguageManager.getLanguage(_self) + "&districtId=" + Uri.encode(districtId);

					JSONObject eventJson = jsonclass.fetchJson(url);

					if (CoreData.isTimeout) {
						if (!stopped) {
							messageHandler.sendEmptyMessage(2);
						}
						return;
					}
					if (eventJson == null) {
						messageHandler.sendEmptyMessage(1);
						return;

					} else if (!isAPIStatusOK(url))
						return;

					String estateJsonStr = JsonMapper.getRawData(url);

					// Estate and street lists are cleared together, because streets belong to an
					// estate entry that this response replaces.
					estateCodes.clear();
					phaseCodes.clear();
					estateNamesEn.clear();
					estateNamesZh.clear();
					estateNamesSc.clear();

					streetAreaCodes.clear();
					streetDistrictCodes.clear();
					streetCodes.clear();
					streetNamesEn.clear();
					streetNamesZh.clear();
					streetNamesSc.clear();
					streetShowFlags.clear();
					streetDeletedFlags.clear();
					streetAddDates.clear();
					streetUpdateDates.clear();
					estateHasStreet.clear();

					if (estateJsonStr!=null || estateJsonStr != "") {
						estatePhaseData = JsonMapper.fromJson(estateJsonStr, new addPropertyNoteBean());
						// If mapping yields null, the lists stay empty and the estate spinner is
						// given an empty list.
						if (estatePhaseData != null) {

							for(int i = 0; i < estatePhaseData.datas.size(); i++ ){

								_estatphasedatas e = estatePhaseData.datas.get(i);
								estateCodes.add(e.strestatecode.trim());
								phaseCodes.add(e.strphasecode.trim());
								estateNamesEn.add(e.strestatephaseE);
								estateNamesZh.add(e.strestatephaseC);
								estateNamesSc.add(e.strestatephaseS);
								estateHasStreet.add(e.isStreet);
							}
						}
					}

					mHandler.post(new Runnable(){
						public void run(){
							estateDataReady = true;
							// the dialog is dismissed once both estate and building lists have arrived
							if (estateDataReady&&buildingDataReady){
								estateDataReady = false;
								buildingDataReady = false;
								pd.dismiss();
							}

							ArrayList<String> estateList = new ArrayList<String>();
							if (LanguageManager.getLanguage(_self).equals("en_US")) {
								estateList.addAll(estateNamesEn);
							} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
								estateList.addAll(estateNamesZh);
							} else {
								estateList.addAll(estateNamesSc);
							}


							ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
									_self,
									android.R.layout.simple_spinner_dropdown_item,
									estateList);
							spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

							estateSpinner.setContentList(estateList);
							estateSpinner.setMTELSpinnerSelectedListener(AddPropertyNoteActivity.this);

							// During a preset selection the estate layout is left as
							// the district's listener set it, and no no-content prompt is attached.
							if (!presetSelection){
								if (estateList.size()>0){
									estateLayout.setVisibility(View.VISIBLE);
								} else
									estateSpinner.setMTELSpinnerNoContentListener(AddPropertyNoteActivity.this);
							}

							// Only estateCodes are compared, so when one estate has several phases
							// the first entry with that code is picked, and its phase code goes
							// into the record.
							if (presetSelection){
								for (int i=0; i<estateCodes.size(); i++){
									if (estateCodes.get(i).trim().equals(initialEstateCode)){
										estateSpinner.setSelected(i);
										mortgageRecordObject.strestatecode = estateCodes.get(i);
										mortgageRecordObject.intestatecode = i;
										mortgageRecordObject.strestateE = estateNamesEn.get(i);
										mortgageRecordObject.strestateC = estateNamesZh.get(i);
										mortgageRecordObject.strestateS = estateNamesSc.get(i);
										mortgageRecordObject.strphasecode = phaseCodes.get(i);
										// The estate's listener has requested its blocks unless
										// the estate has several streets to pick from; the blocks
										// of the whole phase are requested then.
										if (estateHasStreet.get(i) && estatePhaseData.datas.get(i).streets.size() != 1)
											getBlockJson(initialEstateCode, initialPhaseCode,"");
										return;
									}
								}
							}

						}
					});

				}
			}).start();
		}
	}

	/**
	 * Fetches blocks for an estate and phase. An empty streetId leaves the street out of the
	 * query; otherwise streetId is sent as phaseId followed by streetId, e.g. phase P1 with street
	 * S2 gives streetId=P1S2, URI-encoded.
	 */
	private void getBlockJson(final String estateId
			, final String phaseId, final String streetId){


		pd.show();
		pd.setCancelable(false);
		if (!isInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(pd.isShowing()){
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}
			return;
		}else{
			new Thread(new Runnable() {
				public void run() {


					String url = "";

					if (streetId.equals("")) {
						url = CoreData.HTTPDOMAIN_UNITS_BLOCK + "lang=" + LanguageManager.getLanguage(_self) + "&estateId=" + Uri.encode(estateId) + "&phaseId=" + Uri.encode(phaseId);
					} else
						url = CoreData.HTTPDOMAIN_UNITS_BLOCK + "lang=" + LanguageManager.getLanguage(_self) + "&estateId=" + Uri.encode(estateId) + "&phaseId=" + Uri.encode(phaseId) + "&streetId=" + Uri.encode(phaseId + streetId);

					try {
						JSONObject eventJson = jsonclass.fetchJson(url);

						if (CoreData.isTimeout) {
							if (!stopped) {
								messageHandler.sendEmptyMessage(2);
							}
							return;
						}

						if (eventJson == null) {
							messageHandler.sendEmptyMessage(1);
							return;

						} else if (!isAPIStatusOK(url))
							return;

						// Only the block lists are replaced; estate and street state stays, since
						// a street pick refetches blocks for the same estate.
						blockCodes.clear();
						blockNamesEn.clear();
						blockNamesZh.clear();
						blockNamesSc.clear();
						blockLatitudes.clear();
						blockLongitudes.clear();

						for(int i = 0; i < eventJson.getJSONArray("datas").length(); i++ ){
							blockCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockcode").trim());
							blockNamesEn.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockE"));
							blockNamesZh.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockC"));
							blockNamesSc.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockS"));
							blockLatitudes.add(eventJson.getJSONArray("datas").getJSONObject(i).getDouble("fltwgs84latitude"));
							blockLongitudes.add(eventJson.getJSONArray("datas").getJSONObject(i).getDouble("fltwgs84longitude"));
						}

						mHandler.post(new Runnable(){
							public void run(){
								if (pd.isShowing()){
									pd.dismiss();
								}
								ArrayList<String> blockNames = new ArrayList<String>();
								if (LanguageManager.getLanguage(_self).equals("en_US")){
									blockNames.addAll(blockNamesEn);
								}else if (LanguageManager.getLanguage(_self).equals("zh_TW")){
									blockNames.addAll(blockNamesZh);
								}else{
									blockNames.addAll(blockNamesSc);
								}

								ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										blockNames);
								spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

								blockSpinner.setContentList(blockNames);
								blockSpinner.setMTELSpinnerSelectedListener(AddPropertyNoteActivity.this);

								// Preset replay for a block: every block whose code matches
								// initialBlockCode is selected in turn and copied into the record,
								// and slot 2 of spinnerLoaded is set.
								if (presetSelection){
									for (int i=0; i<blockCodes.size(); i++){
										if (blockCodes.get(i).trim().equals(initialBlockCode)){
											blockSpinner.setSelected(i);

											mortgageRecordObject.strblockcode = blockCodes.get(i);
											mortgageRecordObject.intblockcode = i;
											mortgageRecordObject.strblockE = blockNamesEn.get(i);
											mortgageRecordObject.strblockC = blockNamesZh.get(i);
											mortgageRecordObject.strblockS = blockNamesSc.get(i);
											mortgageRecordObject.fltwgs84latitude = blockLatitudes.get(i);
											mortgageRecordObject.fltwgs84longitude = blockLongitudes.get(i);

											spinnerLoaded[2] = true;
											onSpinnerLoadComplete();
										}
									}
								}
							}
						});

					} catch (JSONException e) {
						messageHandler.sendEmptyMessage(2);
						Logger.logDebug(TAG, "getBlockJson JSONException" + e.getMessage());
					}

				}
			}).start();
		}
	}


	/**
	 * Fetches the units of a block or building, stores them per record, groups them by floor, and
	 * then either treats the block as one whole unit or fills the floor spinner. Valuation is
	 * enabled only in the whole-block case; otherwise it waits for a unit pick.
	 */
	private void getUnitJson(final String blockId){

		pd.show();
		pd.setCancelable(false);
		if (!isInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(pd.isShowing()){
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}
			return;
		}else{
			new Thread(new Runnable() {
				public void run() {

					final String url = CoreData.HTTPDOMAIN_UNITS_UNIT + "lang=" + LanguageManager.getLanguage(_self) + "&blockId=" + Uri.encode(blockId);


					try {
						JSONObject eventJson = jsonclass.fetchJson(url);

						if (CoreData.isTimeout) {
							if (!stopped) {
								messageHandler.sendEmptyMessage(2);
							}
							return;
						}

						if (eventJson == null) {
							messageHandler.sendEmptyMessage(1);
							return;

						} else if (!isAPIStatusOK(url))
							return;

						unitDistrictCodes.clear();
						unitEstateCodes.clear();
						unitPhaseCodes.clear();
						unitStreetCodes.clear();
						unitBlockCodes.clear();
						unitCodes.clear();
						floorNames.clear();
						floorNumbers.clear();
						unitNames.clear();
						grossAreas.clear();
						saleableAreas.clear();
						unitShowFlags.clear();
						unitDeletedFlags.clear();
						unitAddDates.clear();
						unitUpdateDates.clear();
						// New maps rather than cleared ones, so the maps built for the previous
						// block are left untouched.
						unitCodesByFloor = new HashMap<String, ArrayList<String>>();
						unitNamesByFloor = new HashMap<String, ArrayList<String>>();

						for(int i = 0; i < eventJson.getJSONArray("datas").length(); i++ ){
							unitDistrictCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strdistrictcode").trim());
							unitEstateCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strestatecode").trim());
							unitPhaseCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strphasecode").trim());
							unitStreetCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strstreetcode").trim());
							unitBlockCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strblockcode").trim());
							unitCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strunitcode").trim());
							floorNames.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strfloor"));
							floorNumbers.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("intfloor"));
							unitNames.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strunit"));
							grossAreas.add(eventJson.getJSONArray("datas").getJSONObject(i).getLong("ftgrossfloorarea"));
							saleableAreas.add(eventJson.getJSONArray("datas").getJSONObject(i).getLong("ftsaleablefloorarea"));
							unitShowFlags.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("intshow"));
							unitDeletedFlags.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("intdeleted"));
							unitAddDates.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("dtadd"));
							unitUpdateDates.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("dtupdate"));
						}

						// Floor names are de-duplicated through a set and then sorted by
						// sortFloorCodes, so the floor spinner shows each floor once in that
						// order, and positions in floorNames no longer line up with the per-unit
						// lists such as grossAreas.
						Set<String> floorNameSet = new HashSet<String>();
						floorNameSet.addAll(floorNames);
						floorNames.clear();
						ArrayList<String> floorNamesSortable = new ArrayList<String>();
						floorNamesSortable.addAll(floorNameSet);

						floorNames.addAll(sortFloorCodes(floorNamesSortable));

						// Groups units by floor with a pass over all records per floor, keeping
						// codes untrimmed. Example: records (1, A), (1, B), (2, A) as floor and
						// unit give floor 1 to [A, B] and floor 2 to [A], in response order.
						for(int j=0; j<floorNames.size(); j++){
							ArrayList<String> floorUnitCodes = new ArrayList<String>();
							ArrayList<String> floorUnitNames = new ArrayList<String>();
							for(int i = 0; i < eventJson.getJSONArray("datas").length(); i++ ){
								if (floorNames.get(j).equals(eventJson.getJSONArray("datas").getJSONObject(i).getString("strfloor"))) {
									floorUnitCodes.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strunitcode"));
									floorUnitNames.add(eventJson.getJSONArray("datas").getJSONObject(i).getString("strunit"));
								}
							}
							unitCodesByFloor.put(floorNames.get(j), floorUnitCodes);
							unitNamesByFloor.put(floorNames.get(j), floorUnitNames);
						}

						// a single record with floor "000" and unit "0000" stands for the whole block
						if (eventJson.getJSONArray("datas").length()!=1)
							singleUnit = false;
						else{
							// Reached only when the response has exactly one record.
							if (eventJson.getJSONArray("datas").getJSONObject(0).getString("strfloor").equals("000")
									&& eventJson.getJSONArray("datas").getJSONObject(0).getString("strunit").equals("0000"))
								singleUnit = true;
							else
								singleUnit = false;
						}

						mHandler.post(new Runnable(){
							public void run(){
								if (pd.isShowing()){
									pd.cancel();
								}

								// Whole-block case: floor and unit spinners are hidden and
								// cleared, the block counts as a selected unit, and the record
								// takes floor, unit and areas from record 0, with 0 as both floor
								// and unit position.
								if(singleUnit){
									valuationButton.setClickable(true);
									valuationButton.setBackgroundResource(R.drawable.addnode_valuation);
									floorLayout.setVisibility(View.GONE);
									unitLayout.setVisibility(View.GONE);
									unitSelected = true;
									floorSpinner.setText("");
									floorSpinner.setSelected(-1);
									unitSpinner.setText("");
									unitSpinner.setSelected(-1);
									mortgageRecordObject.strfloor = floorNames.get(0);
									mortgageRecordObject.intfloor = 0;
									mortgageRecordObject.ftgrossfloorarea = grossAreas.get(0);
									mortgageRecordObject.ftsaleablefloorarea = saleableAreas.get(0);
									mortgageRecordObject.strunitcode = unitCodes.get(0);
									mortgageRecordObject.intunitcode = 0;
									mortgageRecordObject.strunit = unitNames.get(0);
								} else {

									ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
											_self,
											android.R.layout.simple_spinner_dropdown_item,
											replaceArrZeroString(floorNames));
									spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

									// The spinner shows replaceArrZeroString's version of
									// floorNames, while the floor handler reads floorNames by the
									// chosen position.
									floorSpinner.setContentList(replaceArrZeroString(floorNames));
									floorSpinner.setMTELSpinnerSelectedListener(AddPropertyNoteActivity.this);

									// Valuation stays off until a unit is picked on the unit
									// spinner.
									valuationButton.setClickable(false);
									valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
								}
							}

						});

					} catch (JSONException e) {
						messageHandler.sendEmptyMessage(2);
						Logger.logDebug(TAG, "getUnitJson JSONException" + e.getMessage());
					}

				}
			}).start();
		}

	}

	/**
	 * Builds the record's three display names from the location fields on mortgageRecordObject.
	 * The English name runs from room to area, joined with ", ", and one empty part is folded by
	 * turning ", , " into ", ": with no street, "blockE, , estateE" becomes "blockE, estateE". A
	 * building pick sets intchooseBuilding to 1 and leaves out the block label, street and estate.
	 * The two Chinese names go from area down to room without separators in either case.
	 */
	private void buildPropertyNames(){

		if (!isBuildingSelected)
		{
			mortgageRecordObject.intchooseBuilding = 0;
			mortgageRecordObject.strPropertyNameE = (
										getResources().getString(R.string.valution_page_room_e).replace("XXX",replaceZeroString(mortgageRecordObject.strunit)) + ", "
											+ getResources().getString(R.string.valution_page_floor_e).replace("XXX",replaceZeroString(mortgageRecordObject.strfloor)) + ", "
											+ getResources().getString(R.string.valution_page_block_e)+" " + mortgageRecordObject.strblockE+", "
											+ mortgageRecordObject.strstreetE+", "
											+ mortgageRecordObject.strestateE+", "
											+ mortgageRecordObject.strdistrictE+", "
											+ mortgageRecordObject.strareaE
			).replace(", , ", ", ");

		} else {
			mortgageRecordObject.intchooseBuilding = 1;
			mortgageRecordObject.strPropertyNameE = (getResources().getString(R.string.valution_page_room_e).replace("XXX",replaceZeroString(mortgageRecordObject.strunit))
					+ ", "
					+ getResources().getString(R.string.valution_page_floor_e).replace("XXX",replaceZeroString(mortgageRecordObject.strfloor))
					+ ", "
					+ mortgageRecordObject.strblockE
					+ ", "
					+ mortgageRecordObject.strdistrictE
					+ ", "
					+ mortgageRecordObject.strareaE
			).replace(", , ", ", ");
		}

		mortgageRecordObject.strPropertyNameC = (mortgageRecordObject.strareaC
				+ mortgageRecordObject.strdistrictC
				+ mortgageRecordObject.strestateC
				+ mortgageRecordObject.strstreetC
				+ mortgageRecordObject.strblockC
				+ " " + getResources().getString(R.string.valution_page_floor_c).replace("XXX",replaceZeroString(mortgageRecordObject.strfloor))
				+ getResources().getString(R.string.valution_page_room_c).replace("XXX",replaceZeroString(mortgageRecordObject.strunit))
		);

		mortgageRecordObject.strPropertyNameS = (mortgageRecordObject.strareaS
				+ mortgageRecordObject.strdistrictS
				+ mortgageRecordObject.strestateS
				+ mortgageRecordObject.strstreetS
				+ mortgageRecordObject.strblockS
				+ " " + getResources().getString(R.string.valution_page_floor_s).replace("XXX",replaceZeroString(mortgageRecordObject.strfloor))
				+ getResources().getString(R.string.valution_page_room_s).replace("XXX",replaceZeroString(mortgageRecordObject.strunit))
		);

	}

	/**
	 * Handles the nearby page's result code 6 and image results; cancelled results do nothing. For
	 * an image, a bitmap is decoded only when storage read permission is granted, the result is OK
	 * and data is present; it is rotated by its EXIF orientation, written as JPEG quality 50 into
	 * the FileUtil.getImagesPath folder under an imageDateFormat name, and placed by request code:
	 * 0, 2, 4 are gallery picks for property, agent and staff, 1, 3, 5 camera shots.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_CANCELED && resultCode != 6){
			final int requestCodeIn = requestCode;
			final boolean isImageCaptureIn = CoreData.isImageCapture;
			LayoutInflater newLayoutInflater = getLayoutInflater();
			boolean hasReadPermission = PermissionHelper.isGranted(this, AppPermission.getStorageReadPermission().getPermissionName());
			Bitmap bitmap;
			if (hasReadPermission && resultCode == Activity.RESULT_OK && data != null) {
				Uri imageUri = data.getData();
				Bitmap selectedBitmap = getSelectedBitmapImage(imageUri);
				int rotation = 0;
				try {
					// EXIF is read from the URI's path; an IOException leaves rotation at 0, so
					// the image is kept as decoded. Only the 90, 180 and 270 orientations rotate.
					ExifInterface exif = new ExifInterface(imageUri.getPath());
					String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						rotation = 90;
					}
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						rotation = 180;
					}
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						rotation = 270;
					}

					Logger.logInfo(getClass().getName(), "roatation:" + rotation);
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap = rotateImage(selectedBitmap, rotation);
				if (bitmap != null) {
					File appFile = new File(FileUtil.getImagesPath(_self));
					if (!appFile.exists()) {
						appFile.mkdirs();
					}
					File imageFile = new File(appFile, imageDateFormat.format(new Date()) + ".jpg");

					FileOutputStream fOut;
					try {
						fOut = new FileOutputStream(imageFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
						capturedImagePath = imageFile.getAbsolutePath();
						fOut.flush();
						fOut.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

			} else {
				bitmap = null;
			}

			// Gallery branches need read permission; camera branches need CoreData.isImageCapture
			// as read before this switch, and load the newest file from the media folder instead
			// of the decoded bitmap.
			switch (requestCodeIn) {
				case 0:
					if(hasReadPermission){
						propertyBitmap = bitmap;
						final View addImageView = newLayoutInflater
								.inflate(R.layout.addimageview, null);
						final ImageView imgView = (ImageView)addImageView.findViewById(R.id.imgView);
						final ImageView imgClose = (ImageView)addImageView.findViewById(R.id.imgClose);
						// The tag holds the saved path so the close button can find and remove its
						// own entry in propertyPhotoPaths.
						imgClose.setTag(capturedImagePath);
						imgView.setImageBitmap(propertyBitmap);
						imgView.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								FileUtil.setBitmap(propertyBitmap);
								intent.setClass(_self, ViewImageActivity.class);
								startActivity(intent);
							}

						});
						propertyPhotoPaths.add(capturedImagePath);
						imgClose.setVisibility(View.VISIBLE);
						imgClose.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View arg0) {
								// Removing the last thumbnail brings back the large add area and
								// hides the small add button; otherwise the small button shows.
								propertyPhotoPaths.remove(propertyPhotoPaths.indexOf(arg0.getTag().toString()));
								Logger.logDebug("strPropertPhotoPath size", ""+(propertyPhotoPaths.size()));
								imgView.setImageDrawable(null);
								photoContainer.removeView(addImageView);
								if(photoContainer.getChildCount() < 1){
									propertyImgLayout.setVisibility(View.VISIBLE);
									addImageButton.setVisibility(View.GONE);
								} else{
									addImageButton.setVisibility(View.VISIBLE);
								}
							}
						});
						// The strip holds at most 15 thumbnails: with 14 already present the new
						// one is added and both add controls hide; below 14 it is added and the
						// add controls stay visible; at 15 no view is added.
						if(photoContainer.getChildCount() >= 14){
							if(photoContainer.getChildCount() < 15){
								photoContainer.addView(addImageView);
								addImageButton.setVisibility(View.GONE);
								propertyImgLayout.setVisibility(View.GONE);
							}
						} else {
							photoContainer.addView(addImageView);
							addImageButton.setVisibility(View.VISIBLE);
							propertyImgLayout.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 1:
					if(isImageCaptureIn){
						final View addImageView = newLayoutInflater
								.inflate(R.layout.addimageview, null);
						final ImageView imgView = (ImageView)addImageView.findViewById(R.id.imgView);
						final ImageView imgClose = (ImageView)addImageView.findViewById(R.id.imgClose);
						// For request 1, loadLatestPhoto adds the file's path to
						// propertyPhotoPaths and returns it for the close tag.
						String latestFileName = loadLatestPhoto(imgView, 1);
						imgClose.setVisibility(View.VISIBLE);
						imgClose.setTag(latestFileName);
						imgClose.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View arg0) {
								propertyPhotoPaths.remove(propertyPhotoPaths.indexOf(arg0.getTag().toString()));
								imgView.setImageDrawable(null);
								photoContainer.removeView(addImageView);
								if(photoContainer.getChildCount() < 1){
									propertyImgLayout.setVisibility(View.VISIBLE);
									addImageButton.setVisibility(View.GONE);
								} else{
									addImageButton.setVisibility(View.VISIBLE);
								}
							}
						});
						if(photoContainer.getChildCount() >= 14){
							if(photoContainer.getChildCount() < 15){
								photoContainer.addView(addImageView);
								addImageButton.setVisibility(View.GONE);
								propertyImgLayout.setVisibility(View.GONE);
							}
						} else {
							photoContainer.addView(addImageView);
							addImageButton.setVisibility(View.VISIBLE);
							propertyImgLayout.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 2:
					if(hasReadPermission){
						agentImgCloseButton.setVisibility(View.VISIBLE);
						agentNameCardImage.setVisibility(View.VISIBLE);
						agentImgLayout.setVisibility(View.GONE);
						// The agent path is the JPEG copy just written, and the bitmap is kept for
						// the viewer.
						agentPhotoPath = capturedImagePath;
						agentBitmap = bitmap;
						agentNameCardImage.setImageBitmap(bitmap);
						agentNameCardImage.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								FileUtil.setBitmap(agentBitmap);
								intent.setClass(_self, ViewImageActivity.class);
								startActivity(intent);
							}

						});
					}
					break;
				case 3:
					if(isImageCaptureIn){
						agentImgCloseButton.setVisibility(View.VISIBLE);
						agentImgLayout.setVisibility(View.GONE);
						// For request 3, loadLatestPhoto sets agentPhotoPath and loads the file
						// into the name-card view.
						loadLatestPhoto(agentNameCardImage, 3);
					}
					break;
				case 4:
					if(hasReadPermission){
						staffImgCloseButton.setVisibility(View.VISIBLE);
						staffNameCardImage.setVisibility(View.VISIBLE);
						staffImgLayout.setVisibility(View.GONE);
						staffPhotoPath = capturedImagePath;
						staffBitmap = bitmap;
						staffNameCardImage.setImageBitmap(bitmap);
						staffNameCardImage.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								FileUtil.setBitmap(staffBitmap);
								intent.setClass(_self, ViewImageActivity.class);
								startActivity(intent);
							}

						});
					}
					break;
				case 5:
					if(isImageCaptureIn){
						staffImgCloseButton.setVisibility(View.VISIBLE);
						staffImgLayout.setVisibility(View.GONE);
						// For request 5, loadLatestPhoto sets staffPhotoPath and loads the file
						// into the staff card view.
						loadLatestPhoto(staffNameCardImage, 5);
					}
					break;
			}
			
			System.gc();
		}else if (resultCode == 6){
			// Result code 6 comes from the nearby page: the chosen location's codes are stored,
			// presetSelection starts the replay, and a fresh area fetch walks the chain down to
			// the block or building, each level selecting its preset code.
			spinnerLoaded = new boolean[3];
			presetSelection = true;
			initialAreaCode = data.getStringExtra("strareacode").trim();
			initialDistrictCode = data.getStringExtra("strdistrictcode").trim();
			initialEstateCode = data.getStringExtra("strestatecode").trim();
			initialBlockCode = data.getStringExtra("strblockcode").trim();

			data.getStringExtra("strblock");
			data.getStringExtra("strestatephase");
			initialPhaseCode = data.getStringExtra("strphasecode");

			// Read by loadEstateOptions to choose between the district's buildings and its
			// estates.
			isBuildingFromIntent = data.getBooleanExtra("isBuilding", false);

			getAreaJson();
		}

	}

	/**
	 * Fetches the preset district's buildings or estates depending on isBuildingFromIntent, and
	 * reveals the location layouts down to floor; the street and unit layouts are left as they
	 * are.
	 */
	public void loadEstateOptions(){
		if (isBuildingFromIntent)
			getBuildingJson(initialDistrictCode);
		else{
			getEstateJson(initialDistrictCode);
		}

		areaLayout.setVisibility(View.VISIBLE);
		districtLayout.setVisibility(View.VISIBLE);
		buildingLayout.setVisibility(View.VISIBLE);
		estateLayout.setVisibility(View.VISIBLE);
		blockLayout.setVisibility(View.VISIBLE);
		floorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Turns a formatted price into a number by dropping commas: "1,200,000" gives 1200000, while
	 * "--" and an empty string give 0, which is how an unset alert bound reaches the record.
	 */
	public long parsePrice(String priceString){
		String cleanPrice = priceString;

		if (cleanPrice.contains(","))
			cleanPrice = cleanPrice.replace(",", "");

		if (isNumeric(cleanPrice))
			return Long.parseLong(cleanPrice);
		else
			return 0L;
	}

	/**
	 * Distance between two prices as a percent of baseValue, ignoring direction: base 1,000,000
	 * with 1,150,000 or 850,000 both give 15.0. With baseValue 0 the double division gives
	 * infinity, or NaN when both values are 0.
	 */
	public double percentDiff(long baseValue, long changedValue){
		double diff = Math.abs(changedValue - baseValue);
		double percent = (diff / baseValue)*100;
		return percent;

	}

	/**
	 * Maps the request codes set in showImageSourceDialog back to gallery picks: 4113 property,
	 * 4114 agent, 4115 staff. Storage permission is checked again because the granted list may
	 * belong to another request.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		super.onPermissionsGranted(requestCode, perms);
		Logger.logDebug(TAG, "onPermissionsGranted: " + requestCode);
		if (PermissionHelper.isGranted(this, AppPermission.getStorageReadPermission().getPermissionName())) {
			switch (requestCode) {
				case 4113: {
					pickImageFromGallery(0);
				}
				break;
				case 4114: {
					pickImageFromGallery(2);
				}
				break;
				case 4115: {
					pickImageFromGallery(4);
				}
				break;
			}
		}
	}

	/**
	 * Handles every click registered in setListener. Property, agent and staff image controls open
	 * the source dialog with camera codes 1, 3, 5 and gallery codes 0, 2, 4. The nearby page is
	 * started for result and answers with result code 6, which onActivityResult tests rather than
	 * the request code.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		switch(v.getId()){
			case R.id.imgAdd:
			case R.id.LayoutAddPropertyImg:
				showImageSourceDialog(intent, 1, 0);
				break;
			case R.id.LayoutAddAgentImg:
				showImageSourceDialog(intent, 3, 2);
				break;
			case R.id.LayoutAddBankStaffImg:
				showImageSourceDialog(intent, 5, 4);
				break;
			// Clearing the agent card resets its path and bitmap, so no agent photo is copied or
			// saved.
			case R.id.imgAddAgentImgClose:
				agentImgLayout.setVisibility(View.VISIBLE);
				agentImgCloseButton.setVisibility(View.GONE);
				agentNameCardImage.setVisibility(View.GONE);
				agentPhotoPath = "";
				agentBitmap = null;
				agentNameCardImage.setImageDrawable(null);
				break;
			case R.id.imgAddBankStaffImgClose:
				staffImgLayout.setVisibility(View.VISIBLE);
				staffImgCloseButton.setVisibility(View.GONE);
				staffNameCardImage.setVisibility(View.GONE);
				staffPhotoPath = "";
				staffBitmap = null;
				staffNameCardImage.setImageDrawable(null);
				break;
			case R.id.btnQRCode:
				this.intent.setClass(_self, CaptureActivity.class );
				startActivity(this.intent);
				break;

			case R.id.btnNearBy:
				this.intent.putExtra("frompage", "addproperty");
				this.intent.setClass(_self, AddPropertyNoteNearByActivity.class);
				startActivityForResult(this.intent, 6);
				break;

			case R.id.btnValuation:
				HitRateManager.getInstance().logHit(_self,
						HitRateType.property_note.property_note.name(),
						HitRateType.property_note.valuation.name());
				// The hit is logged on every tap, but the terms dialog opens only once a unit, or
				// a whole block, is selected.
				if(unitSelected){
					showValuationTnc();
				}
				break;

			// Toggles the price alert; turning it off through setAlertControlsEnabled resets both
			// bars to 0 and both prices to "--", and isValAlertOn is stored as 1 or 0.
			case R.id.imgAlertBtnOnOff:
				if(!alertOn){
					alertOn = true;
					setAlertControlsEnabled(true);
					alertToggleImage.setImageResource(R.drawable.btn_on);
					mortgageRecordObject.isValAlertOn = 1;
					onText.setTextColor(getResources().getColor(R.color.red));
					offText.setTextColor(getResources().getColor(R.color.deep_gray));
				}else{
					alertOn = false;
					setAlertControlsEnabled(false);
					alertToggleImage.setImageResource(R.drawable.btn_off);
					mortgageRecordObject.isValAlertOn = 0;
					onText.setTextColor(getResources().getColor(R.color.deep_gray));
					offText.setTextColor(getResources().getColor(R.color.red));
				}
				break;

			case R.id.btnReset:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.apply_now_aip_alert_reset));
				builder.setCancelable(true);
				builder.setPositiveButton(getResources().getString(R.string.normal_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						resetForm();
					}
				});

				builder.setNegativeButton(getResources().getString(R.string.normal_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog resetDialog = builder.create();
				resetDialog.show();
				break;


			// Submit has three paths. No typed name and no unit: the user is asked to select one.
			// A typed name without valuation: a manual record named by that text. Otherwise a
			// structured record: if valued with both bars at 0% the alert is dropped; if the alert
			// is on, postPushAlertOnOff is called and the method returns, leaving naming and
			// saving to messageHandler's case 3; else names are built. Any exception shows its
			// stack trace in an error dialog.
			case R.id.btnSubmit:
				String errMsg = "";
				boolean isConnected = isInternetConnection();

				if(!isConnected){
					errMsg = getResources().getString(R.string.error_msg3);
					showErrorDialog(errMsg);
				}else{
					try {
						HitRateManager.getInstance().logHit(_self,
								HitRateType.property_note.property_note.name(),
								HitRateType.property_note.submit_add_note.name());
						resetPropertNoteFilter();
						if(searchEdit.getText().toString().equals("") && !unitSelected){
							errMsg = getString(R.string.mortgage_select_unit);
							showErrorDialog(errMsg);
							return;
						} else if(!searchEdit.getText().toString().equals("") && !valuated){
							mortgageRecordObject.isManualInput = 1;
							editDate = getCurrentDate();
							mortgageRecordObject.strPropertyNameE = searchEdit.getText().toString();
							mortgageRecordObject.strPropertyNameC = searchEdit.getText().toString();
							mortgageRecordObject.strPropertyNameS = searchEdit.getText().toString();
						}else{
							mortgageRecordObject.isManualInput = 0;
							editDate = getCurrentDate();

							if(valuated){
								// Both labels reading 0% means no bound was chosen, so the alert
								// is switched off before any push call.
								if(plusValueText.getText().toString().equals("0%") && subValueText.getText().toString().equals("0%")){
									alertOn = false;
									mortgageRecordObject.isValAlertOn = 0;
								}

								if(alertOn){
									String unitId = "";
									String highPriceStr = "";
									String lowPriceStr = "";
									final boolean isEdit = false;
									final String pushId = "";
									// A whole block uses its single unit record; otherwise the
									// unit id comes from the per-floor map at the chosen floor and
									// unit positions.
									if(singleUnit){
										unitId = unitCodes.get(0);
										highPriceStr = plusPriceEdit.getText().toString();
										lowPriceStr = subPriceEdit.getText().toString();
										postPushAlertOnOff(this, unitId, highPriceStr, lowPriceStr, alertOn, isEdit, pushId, messageHandler);
									} else{
										unitId = unitCodesByFloor.get(floorNames.get(floorIndex)).get(unitIndex);
										highPriceStr = plusPriceEdit.getText().toString();
										lowPriceStr = subPriceEdit.getText().toString();

										postPushAlertOnOff(this, unitId, highPriceStr, lowPriceStr, alertOn, isEdit, pushId, messageHandler);
									}
									return;
								}
							}

							buildPropertyNames();

						}

						saveAndOpenDetail();

					} catch (Exception e) {
						e.printStackTrace();
						StringWriter writer = new StringWriter();
						PrintWriter printWriter = new PrintWriter(writer);
						e.printStackTrace(printWriter);
						errMsg = writer.toString();
						showErrorDialog(errMsg);
					}
				}
				break;
		}
	}

	/**
	 * Sets up the screen in the order the fields require: layout, view binding, listeners, then
	 * valuation disabled until a unit is picked and the alert controls disabled, which writes "--"
	 * into both price fields. The agent and staff spinners take string arrays whose last entry
	 * enables the matching other field. The area fetch then starts the location chain.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_addpropertynote);

		findView();
		setListener();
		HitRateManager.getInstance().logHit(_self,
				HitRateType.property_note.property_note.name(),
				HitRateType.property_note.add.name());

		valuationButton.setClickable(false);
		valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
		if (!alertOn)
			setAlertControlsEnabled(false);

		getIntent().getIntExtra("position",0);

		ArrayAdapter<String> agentCompanySpinnerAdapter = new ArrayAdapter<String>(
				_self,
				android.R.layout.simple_spinner_dropdown_item,
				R.array.arrAgentCompany);
		agentCompanySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agentCompanySpinner.setContentList(getResources().getStringArray(R.array.arrAgentCompany));
		agentCompanySpinner.setMTELSpinnerSelectedListener(this);

		ArrayAdapter<String> staffBranchSpinnerAdapter = new ArrayAdapter<String>(
				_self,
				android.R.layout.simple_spinner_dropdown_item,
				R.array.arrBankStaffCompany);
		staffBranchSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		staffBranchSpinner.setContentList(getResources().getStringArray(R.array.arrBankStaffCompany));
		staffBranchSpinner.setMTELSpinnerSelectedListener(this);

		getAreaJson();
		preInternalSQL();
	}

	/**
	 * Normalises the typed alert prices and syncs the bars, on both gaining and losing focus; "--"
	 * means unset and is left alone. Losing focus also clamps the value to its allowed range. Each
	 * setProgress call re-enters onProgressChanged, which keeps the typed price while it stays
	 * within one point of the new percent.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		switch (view.getId()){
			case R.id.edtPlusHinsPrice:
				if (plusPriceEdit.getText().toString().equals("--"))
					return;
				try {
					if (!plusPriceEdit.getText().toString().replace(",", "").equals("")){
						Long maxBound = 0L;
						Long price = 0L;
						Long diffOfPrice = 0L;
						Long totalDiff = 0L;
						double newPerc = 0;
						price = Long.valueOf(plusPriceEdit.getText().toString().replace(",",""));
						plusPriceEdit.setText(nf.format(price));
						// The upper bound is 150% of marketValue. Example: marketValue 1,000,000
						// and price 1,123,000 give maxBound 1,500,000, totalDiff 123,000,
						// diffOfPrice 500,000 and newPerc 12.3, which the fractional check below
						// raises to 13.
						maxBound = Long.valueOf(marketValue*1) + Long.valueOf(marketValue)*50L/100L;
						totalDiff = Long.valueOf(plusPriceEdit.getText().toString().replace(",","")) - Long.valueOf((marketValue*1));
						diffOfPrice = maxBound - Long.valueOf(marketValue*1);
						newPerc = Double.valueOf(totalDiff)/Double.valueOf(diffOfPrice)*50;
						if (newPerc-(int)newPerc>0)
							newPerc++;
						// The bar moves only when the current percent and the price's distance
						// from marketValue differ by at least one point, so a price the bar
						// already shows is not disturbed.
						if (Math.abs(plusPercent-percentDiff(marketValue, parsePrice(plusPriceEdit.getText().toString()))) >= 1)
							plusSeekBar.setProgress((int) newPerc);
						if (plusPriceEdit.getText().toString().equals("--")){
							plusPriceEdit.setText(nf.format(mortgageRecordObject.marketValue));
						}
						// On blur, a price above 150% is cut to the bound with the bar at 50, and
						// one below marketValue is raised to it with the bar at 0.
						if(!hasFocus){
							if(Long.valueOf(plusPriceEdit.getText().toString().replace(",","")) > maxBound){
								plusPriceEdit.setText(nf.format(maxBound));
								plusSeekBar.setProgress(50);
							} else if(Long.valueOf(plusPriceEdit.getText().toString().replace(",","")) < Long.valueOf((marketValue*1))){
								plusPriceEdit.setText(nf.format(Long.valueOf((marketValue*1))));
								plusSeekBar.setProgress(0);
							}
						}
						// A price equal to marketValue carries no bound, so it is shown as "--",
						// which parsePrice reads as 0.
						if (plusPriceEdit.getText().toString().equals(nf.format(mortgageRecordObject.marketValue))){
							plusPriceEdit.setText("--");
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}
				break;
			case R.id.edtSubHinsPrice:
				if (subPriceEdit.getText().toString().equals("--"))
					return;
				try {
					if (!subPriceEdit.getText().toString().replace(",", "").equals("")){
						Long minBound = 0L;
						Long price = 0L;
						Long diffOfPrice = 0L;
						Long totalDiff = 0L;
						double newPerc = 0;
						price = Long.valueOf(subPriceEdit.getText().toString().replace(",",""));
						subPriceEdit.setText(nf.format(price));
						Logger.logInfo("power3", "power3");
						// The lower bound is half of marketValue. Example: marketValue 1,000,000
						// and price 880,000 give minBound 500,000, diffOfPrice 500,000, totalDiff
						// 120,000 and newPerc 12.0, which has no fraction and stays 12. Unlike the
						// plus side, the bar is set without the one-point check.
						minBound = Long.valueOf((marketValue*1));
						minBound = minBound - (Long.valueOf(marketValue)*50/100);
						diffOfPrice = Long.valueOf((marketValue*1));
						diffOfPrice -= minBound;
						totalDiff = Long.valueOf((marketValue*1));
						totalDiff = totalDiff - Long.valueOf(subPriceEdit.getText().toString().replace(",",""));
						newPerc = Double.valueOf(totalDiff)/Double.valueOf(diffOfPrice)*50;
						if (newPerc-(int)newPerc>0)
							newPerc++;
						subSeekBar.setProgress((int) newPerc);

						if (subPriceEdit.getText().toString().equals("--")){
							subPriceEdit.setText(nf.format(mortgageRecordObject.marketValue));
							Logger.logInfo("power4", "power4");
						}

						// On blur, a price at or below half of marketValue becomes that bound with
						// the bar at 50, and one above marketValue is lowered to it with the bar
						// at 0.
						if(!hasFocus){
							if(Long.valueOf(subPriceEdit.getText().toString().replace(",", "")) <= minBound){
								subPriceEdit.setText(nf.format(minBound));
								Logger.logInfo("power5", "power5");
								subSeekBar.setProgress(50);
							} else if (Long.valueOf(subPriceEdit.getText().toString().replace(",", "")) > Long.valueOf((marketValue*1))){
								subPriceEdit.setText(nf.format(Long.valueOf((marketValue*1))));
								Logger.logInfo("power6", "power6");
								subSeekBar.setProgress(0);
							}
						}

						String marketvalueString = nf.format(mortgageRecordObject.marketValue);

						if (subPriceEdit.getText().toString().equals(marketvalueString)){
							subPriceEdit.setText("--");
							Logger.logInfo("power7", "power7");
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}
				break;
			case R.id.edtPropertyPrice:
				formatPropertyPrice();
				break;

		}

	}

	/**
	 * Reformats the purchase price and stores it in propertyPrice: "--" stands for marketValue,
	 * any other text is read without commas. An empty field leaves propertyPrice unchanged.
	 * saveAndOpenDetail calls this too, so a price still being typed at submit is saved.
	 */
	public void formatPropertyPrice() {
		if (!propertyPriceEdit.getText().toString().replace(",","").equals("")){
			Long price = 0L;
			if (propertyPriceEdit.getText().toString().equals("--"))
				price = Long.valueOf(marketValue);
			else
				price = Long.valueOf((propertyPriceEdit.getText().toString().replace(",","")));
			propertyPriceEdit.setText(nf.format(price));
			propertyPrice = price;
		}
	}

	/**
	 * Accepts any text Double.parseDouble accepts, such as "1200" or "12.5"; "--" and an empty
	 * string are rejected.
	 */
	public boolean isNumeric(String val){

		try {

			Double.parseDouble(val);
			return true;
		} catch (NumberFormatException nfe){

			return false;
		}
	}

	/**
	 * Clears selections, visible fields and photos; the lookup lists and the values on
	 * mortgageRecordObject are left as they were.
	 */
	public void resetForm(){
		// singleUnit, hasStreet and isBuildingSelected are not reset here; the next unit fetch or
		// spinner pick sets them again.
		valuated = false;
		unitSelected = false;
		alertOn = false;
		alertToggleImage.setImageResource(R.drawable.btn_off);
		searchEdit.setText("");
		propertyPriceEdit.setText("");
		remarksEdit.setText("");
		agentNameEdit.setText("");
		agentTelEdit.setText("");
		bankStaffNameEdit.setText("");
		bankStaffTelEdit.setText("");

		// setSelected(-1) with empty text clears each spinner; the area layout stays visible, so
		// the user starts again from the area.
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
		staffBranchSpinner.setSelected(-1);
		staffBranchSpinner.setText("");

		agentNameCardImage.setImageDrawable(null);
		staffNameCardImage.setImageDrawable(null);

		districtLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.GONE);
		estateLayout.setVisibility(View.GONE);
		blockLayout.setVisibility(View.GONE);
		floorLayout.setVisibility(View.GONE);
		unitLayout.setVisibility(View.GONE);

		photoContainer.removeAllViews();
		propertyBitmap = null;
		agentBitmap = null;
		staffBitmap = null;
		// The photos go with their views, and the add controls come back.
		propertyPhotoPaths.clear();
		agentPhotoPath = "";
		staffPhotoPath = "";
		propertyImgLayout.setVisibility(View.VISIBLE);
		addImageButton.setVisibility(View.GONE);
		agentImgLayout.setVisibility(View.VISIBLE);
		agentImgCloseButton.setVisibility(View.GONE);
		agentNameCardImage.setVisibility(View.GONE);
		staffImgLayout.setVisibility(View.VISIBLE);
		staffImgCloseButton.setVisibility(View.GONE);
		staffNameCardImage.setVisibility(View.GONE);

		valuationResultLayout.setVisibility(View.GONE);
		priceHinsLayout.setVisibility(View.GONE);

		valuationNameText.setText("");
		valuationPriceText.setText("");
		valuationDateText.setText("");
		saleableAreaText.setText("");
		grossAreaText.setText("");
		propertyAgeText.setText("");
		plusPriceEdit.setText("");
		subPriceEdit.setText("");

		// The bars go back to 0 after the price fields are emptied; onProgressChanged runs only if
		// a bar actually moves.
		plusSeekBar.setProgress(0);
		subSeekBar.setProgress(0);
	}


	/**
	 * Registers this activity for clicks, focus and seek bar changes, and one PriceTextWatcher per
	 * alert price field, bound to the plus or minus controls.
	 */
	private void setListener(){
		manualAddButton.setOnClickListener(this);
		qrCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		valuationButton.setOnClickListener(this);
		nearByButton.setOnClickListener(this);
		propertyImgLayout.setOnClickListener(this);
		agentImgLayout.setOnClickListener(this);
		staffImgLayout.setOnClickListener(this);
		alertToggleImage.setOnClickListener(this);
		agentImgCloseButton.setOnClickListener(this);
		staffImgCloseButton.setOnClickListener(this);
		addImageButton.setOnClickListener(this);
		plusSeekBar.setOnSeekBarChangeListener(this);
		subSeekBar.setOnSeekBarChangeListener(this);
		propertyPriceEdit.setOnFocusChangeListener(this);
		plusPriceEdit.setOnFocusChangeListener(this);
		subPriceEdit.setOnFocusChangeListener(this);
		plusPriceEdit.addTextChangedListener(new PriceTextWatcher(this, true));
		subPriceEdit.addTextChangedListener(new PriceTextWatcher(this, false));
	}

	/**
	 * Enables or disables both alert bars and prices together. Disabling zeroes the bars before
	 * writing "--", so any onProgressChanged it triggers also leaves "--" and stores 0 as the
	 * alert prices.
	 */
	private void setAlertControlsEnabled(boolean enabled){

		plusSeekBar.setEnabled(enabled);
		plusPriceEdit.setEnabled(enabled);
		subSeekBar.setEnabled(enabled);
		subPriceEdit.setEnabled(enabled);
		if(!enabled){
			plusSeekBar.setProgress(0);
			plusPriceEdit.setText("--");
			subSeekBar.setProgress(0);
			subPriceEdit.setText("--");
		}
	}

	/**
	 * Runs for user drags and for setProgress calls alike. Each bar turns its progress into a
	 * price around marketValue and a percent label, writes the price field unless the typed price
	 * is already within one point, and stores price and percent in the record, with "--" stored as
	 * 0.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean arg2) {

		String progressText;
		switch (seekBar.getId()) {
			case R.id.seekBarPlus:
				progressText = String.valueOf(progress) + "%";
				plusPercent = progress;
				plusValueText.setText(progressText);
				// Example: marketValue 1,000,000 at 10% gives 1,100,000; the multiplication is
				// done in long after Long.valueOf.
				plusValue = Long.valueOf((marketValue*1)) + (Long.valueOf(marketValue)*progress/100);
				// Progress 0 means no upper bound, shown as "--"; a "--" field with progress gets
				// the computed price; otherwise the price is replaced only if it is a point or
				// more off the new percent.
				if(progress==0)
					plusPriceEdit.setText("--");
				else if (plusPriceEdit.getText().toString().equals("--"))
					plusPriceEdit.setText(nf.format(plusValue));
				else if (Math.abs(plusPercent-percentDiff(marketValue, parsePrice(plusPriceEdit.getText().toString()))) >= 1)
					plusPriceEdit.setText(nf.format(plusValue));

				mortgageRecordObject.intValHighPrice = parsePrice(plusPriceEdit.getText().toString());
				mortgageRecordObject.intValHighPercent = progress;
				break;

			case R.id.seekBarSub:
				progressText = String.valueOf(progress) + "%";
				subValueText.setText(progressText);
				// Example: marketValue 1,000,000 at 20% gives 800,000.
				subValue = Long.valueOf((marketValue*1)) - (Long.valueOf(marketValue)*progress/100);
				subPercent = progress;

				if(progress==0){
					subPriceEdit.setText("--");
					Logger.logInfo("power9", "power9");
				} else if (subPriceEdit.getText().toString().equals("--")) {
					subPriceEdit.setText(nf.format(subValue));
					Logger.logInfo("power2", "power2");
				}
				else if (Math.abs(subPercent - percentDiff(marketValue, parsePrice(subPriceEdit.getText().toString()))) >= 1) {
					Logger.logInfo("power1", "power1");
					subPriceEdit.setText(nf.format(subValue));
				}

				mortgageRecordObject.intValLowPrice = parsePrice(subPriceEdit.getText().toString());
				mortgageRecordObject.intValLowPercent = progress;
				break;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	/**
	 * Keeps a seek bar in step while the user types a price; each watcher is bound to the plus or
	 * minus field, label and bar. It reacts only while its own field has focus, so text written
	 * into a field that lacks focus does not move the bar.
	 */
	public class PriceTextWatcher implements TextWatcher{
		private boolean plusMode = false;
		private EditText priceEdit;
		private TextView percentText;
		private SeekBar percentSeekBar;

		public PriceTextWatcher(Activity activity, boolean isPlusMode){
			super();
			plusMode = isPlusMode;
			if (isPlusMode){
				priceEdit = plusPriceEdit;
				percentText = plusValueText;
				percentSeekBar = plusSeekBar;
			}

			else{
				priceEdit = subPriceEdit;
				percentText = subValueText;
				percentSeekBar = subSeekBar;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// "--", an empty field and a price equal to marketValue change nothing.
			if (priceEdit.getText().toString().equals("--") || priceEdit.length() <= 0)
				return;

			long newPrice = parsePrice(priceEdit.getText().toString());
			if (newPrice==marketValue)
				return;
			if (plusMode) {
				if (getCurrentFocus() == plusPriceEdit)
					adjustPlusPercent(newPrice);
			} else {
				if (getCurrentFocus() == subPriceEdit){
					adjustSubPercent(newPrice);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		/**
		 * Moves the plus bar to the smallest whole percent whose price covers newPrice. Prices
		 * below marketValue, a marketValue of 0 and a price equal to it are ignored. Example:
		 * marketValue 1,000,000 and 1,123,000 give 13, since 12% reaches only 1,120,000. The cast
		 * to long keeps marketValue*(100+closest) from int overflow.
		 */
		public void adjustPlusPercent(long newPrice){


			if (marketValue>newPrice||marketValue==0) return;
			if (Math.abs(marketValue-newPrice)==0) return;
			int closest = findUpPercent(marketValue, newPrice);
			Logger.logInfo("closestPer", "closestPer"+closest);
			if ((long) marketValue*(100+closest)/100 < newPrice) closest += 1;
			// Percents beyond 50, the bound onFocusChange clamps to, leave bar and label
			// untouched.
			if (closest <= 50){
				percentSeekBar.setProgress(closest);
				percentText.setText(closest+"%");
			}
		}

		/**
		 * Moves the minus bar to the smallest whole percent whose price is at or below newPrice.
		 * Prices at or under half of marketValue, a marketValue of 0 and a price equal to it are
		 * ignored. Example: marketValue 1,000,000 with 875,000 gives 13, since 12% still leaves
		 * 880,000; 880,000 itself gives 12.
		 */
		public void adjustSubPercent(long newPrice){

			if ((long) marketValue*50/100>=newPrice||
					marketValue==0) return;
			if (Math.abs(marketValue-newPrice)==0) return;
			int closest = findDownPercent(marketValue, newPrice);
			if ((long) marketValue*(100-closest)/100 > newPrice) closest += 1;
			if (closest <= 50){
				percentSeekBar.setProgress(closest);
				percentText.setText(closest+"%");
				Logger.logInfo("power56", "power56");
			}
		}

		/**
		 * Scans 0 to 50 for the percent whose price is at or above newPrice by the least amount;
		 * if none fits, 0 is returned. The parameter shadows the field of the same name.
		 */
		private int findUpPercent(long marketValue, long newPrice){
			long diff = Long.MAX_VALUE;
			int closest = 0;
			for (int i=0; i<=50; i++){
				long current = marketValue*(100+i)/100 - newPrice;
				if (diff >= current && current >= 0){
					closest = i;
					diff = current;
				}
			}
			return closest;
		}

		/**
		 * Mirror of findUpPercent: the least non-negative gap between newPrice and the price at i
		 * percent below marketValue, with 0 returned if no percent fits.
		 */
		private int findDownPercent(long marketValue, long newPrice){
			long diff = Long.MAX_VALUE;
			int closest = 0;
			for (int i=0; i<=50; i++){
				long current = -(marketValue*(100-i)/100 - newPrice);
				if (diff >= current && current >= 0){
					closest = i;
					diff = current;
				}
			}

			return closest;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {

	}

	/**
	 * Handles picks on all spinners. A company spinner's last entry enables its other field. A
	 * location pick hides and clears the levels below it, records the pick on mortgageRecordObject
	 * and fetches the next level, so the chain runs area, district, then estate, street and block
	 * or building, then floor and unit. valuationButton is made visible first, undoing
	 * showValuationResult's hiding.
	 */
	@Override
	public void selceted(MTELSpinner spinner, int position) {
		valuationButton.setVisibility(View.VISIBLE);

		switch(spinner.getId()) {
			case R.id.spAgentCompany:
				if(position == getResources().getStringArray(
						R.array.arrAgentCompany).length - 1){
					agentCompanyOtherEdit.setEnabled(true);
				}else{
					agentCompanyOtherEdit.setEnabled(false);
					agentCompanyOtherEdit.setText("");
				}
				break;

			case R.id.spBankStaffBranch:
				if(position == getResources().getStringArray(
						R.array.arrBankStaffCompany).length - 1){
					bankStaffBranchOtherEdit.setEnabled(true);
				}else{
					bankStaffBranchOtherEdit.setEnabled(false);
					bankStaffBranchOtherEdit.setText("");
				}
				break;


			// Valuation is disabled and every lower layout hidden before only the district layout
			// is shown again.
			case R.id.spArea:
				unitSelected = false;
				isBuildingSelected = false;
				valuationButton.setClickable(false);
				valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
				districtLayout.setVisibility(View.GONE);
				districtSpinner.setText("");
				districtSpinner.setSelected(-1);
				estateLayout.setVisibility(View.GONE);
				buildingLayout.setVisibility(View.GONE);
				streetLayout.setVisibility(View.GONE);
				blockLayout.setVisibility(View.GONE);
				floorLayout.setVisibility(View.GONE);
				unitLayout.setVisibility(View.GONE);
				districtLayout.setVisibility(View.VISIBLE);
				getDistrictJson(areaCodes.get(position));
				mortgageRecordObject.strareacode = areaCodes.get(position);
				mortgageRecordObject.intareacode = position;
				mortgageRecordObject.strareaE = areaNamesEn.get(position);
				mortgageRecordObject.strareaC = areaNamesZh.get(position);
				mortgageRecordObject.strareaS = areaNamesSc.get(position);
				break;

			// A district pick fetches estates and buildings at once; both spinners are shown, the
			// user picks from either, and pd waits for both results.
			case R.id.spDistrict:
				unitSelected = false;
				isBuildingSelected = false;
				valuationButton.setClickable(false);
				valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
				streetLayout.setVisibility(View.GONE);
				estateSpinner.setText("");
				estateSpinner.setSelected(-1);
				buildingSpinner.setText("");
				buildingSpinner.setSelected(-1);
				blockLayout.setVisibility(View.GONE);
				floorLayout.setVisibility(View.GONE);
				unitLayout.setVisibility(View.GONE);
				estateLayout.setVisibility(View.VISIBLE);
				buildingLayout.setVisibility(View.VISIBLE);
				getEstateJson(districtCodes.get(position));
				getBuildingJson(districtCodes.get(position));
				mortgageRecordObject.strdistrictcode = districtCodes.get(position);
				mortgageRecordObject.intdistrictcode = position;
				mortgageRecordObject.strdistrictE = districtNamesEn.get(position);
				mortgageRecordObject.strdistrictC = districtNamesZh.get(position);
				mortgageRecordObject.strdistrictS = districtNamesSc.get(position);
				break;

			// A building skips estate, street and block and goes straight to its units;
			// isBuildingSelected switches buildPropertyNames to the building layout.
			case R.id.spBuilding:
				unitSelected = false;
				isBuildingSelected = true;
				valuationButton.setClickable(false);
				valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
				estateSpinner.setText("");
				estateSpinner.setSelected(-1);
				floorSpinner.setText("");
				floorSpinner.setSelected(-1);
				streetLayout.setVisibility(View.GONE);
				blockLayout.setVisibility(View.GONE);
				floorLayout.setVisibility(View.GONE);
				unitLayout.setVisibility(View.GONE);
				floorLayout.setVisibility(View.VISIBLE);
				getUnitJson(buildingCodes.get(position));
				mortgageRecordObject.strblockcode = buildingCodes.get(position);
				mortgageRecordObject.intblockcode = position;
				mortgageRecordObject.strblockE = buildingNamesEn.get(position);
				mortgageRecordObject.strblockC = buildingNamesZh.get(position);
				mortgageRecordObject.strblockS = buildingNamesSc.get(position);
				mortgageRecordObject.fltwgs84latitude = buildingLatitudes.get(position);
				mortgageRecordObject.fltwgs84longitude = buildingLongitudes.get(position);
				break;

			// An estate pick rebuilds the street lists from the stored estate response at the same
			// position. Exactly one street: it is used at once, with its code recorded but empty
			// names, and hasStreet set. Several streets: the street spinner is shown for the user.
			// No streets: the street fields are cleared and blocks are fetched for the estate and
			// phase alone.
			case R.id.spEstate:
				unitSelected = false;
				isBuildingSelected = false;
				valuationButton.setClickable(false);
				valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
				streetLayout.setVisibility(View.GONE);
				buildingSpinner.setText("");
				buildingSpinner.setSelected(-1);
				streetSpinner.setText("");
				streetSpinner.setSelected(-1);
				blockLayout.setVisibility(View.GONE);
				blockSpinner.setText("");
				blockSpinner.setSelected(-1);
				floorLayout.setVisibility(View.GONE);
				unitLayout.setVisibility(View.GONE);

				streetAreaCodes.clear();
				streetDistrictCodes.clear();
				streetCodes.clear();
				streetNamesEn.clear();
				streetNamesZh.clear();
				streetNamesSc.clear();
				streetShowFlags.clear();
				streetDeletedFlags.clear();
				streetAddDates.clear();
				streetUpdateDates.clear();

				estateIndex = position;
				// This local shadows the field of the same name and holds only the chosen entry.
				_estatphasedatas estatePhaseData = this.estatePhaseData.datas.get(position);

				if(estateHasStreet.get(position)){

					for(int i=0; i<estatePhaseData.streets.size(); i++){
						_estatephasestreets estatePhaseStreetData = estatePhaseData.streets.get(i);
						streetAreaCodes.add(estatePhaseStreetData.strareacode);
						streetDistrictCodes.add(estatePhaseStreetData.strdistrictcode);
						streetCodes.add(estatePhaseStreetData.strstreetcode);
						streetNamesEn.add(estatePhaseStreetData.strstreetE);
						streetNamesZh.add(estatePhaseStreetData.strstreetC);
						streetNamesSc.add(estatePhaseStreetData.strstreetS);
						streetShowFlags.add(estatePhaseStreetData.intshow);
						streetDeletedFlags.add(estatePhaseStreetData.intdeleted);
						streetAddDates.add(estatePhaseStreetData.dtadd);
						streetUpdateDates.add(estatePhaseStreetData.dtupdate);
					}

					ArrayList<String> streetList = new ArrayList<String>();
					if (LanguageManager.getLanguage(_self).equals("en_US")){
						streetList.addAll(streetNamesEn);
					}else if (LanguageManager.getLanguage(_self).equals("zh_TW")){
						streetList.addAll(streetNamesZh);
					}else{
						streetList.addAll(streetNamesSc);
					}

					if (estatePhaseData.streets.size() == 1){
						streetSpinner.setSelected(0);
						blockLayout.setVisibility(View.GONE);
						blockSpinner.setText("");
						blockSpinner.setSelected(-1);
						floorLayout.setVisibility(View.GONE);
						unitLayout.setVisibility(View.GONE);
						blockLayout.setVisibility(View.VISIBLE);
						getBlockJson(estateCodes.get(estateIndex), phaseCodes.get(estateIndex), streetCodes.get(0));
						mortgageRecordObject.strstreetcode = streetCodes.get(0);
						mortgageRecordObject.intstreetcode = 0;
						mortgageRecordObject.strstreetE = "";
						mortgageRecordObject.strstreetC = "";
						mortgageRecordObject.strstreetS = "";
						hasStreet = true;
					}else{
						hasStreet = false;
						streetLayout.setVisibility(View.VISIBLE);
						ArrayAdapter<String> streetAdapter = new ArrayAdapter<String>(
								_self,
								android.R.layout.simple_spinner_dropdown_item,
								streetList);
						streetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						streetSpinner.setContentList(streetList);
						streetSpinner.setMTELSpinnerSelectedListener(this);

						if (streetList.size()>0){
							streetLayout.setVisibility(View.VISIBLE);
							if (streetList.size()==1){
								streetSpinner.setSelected(0);
								unitSelected = false;
								presetSelection = false;
								blockLayout.setVisibility(View.GONE);
								blockSpinner.setText("");
								blockSpinner.setSelected(-1);
								floorLayout.setVisibility(View.GONE);
								unitLayout.setVisibility(View.GONE);
								blockLayout.setVisibility(View.VISIBLE);
								getBlockJson(estateCodes.get(estateIndex), phaseCodes.get(estateIndex), streetCodes.get(0));
								mortgageRecordObject.strstreetcode = streetCodes.get(position);
								mortgageRecordObject.intstreetcode = position;
								mortgageRecordObject.strstreetE = streetNamesEn.get(position);
								mortgageRecordObject.strstreetC = streetNamesZh.get(position);
								mortgageRecordObject.strstreetS = streetNamesSc.get(position);
							}
						}
					}
				}else{
					hasStreet = false;
					mortgageRecordObject.strstreetcode = "";
					mortgageRecordObject.strstreetE = "";
					mortgageRecordObject.strstreetC = "";
					mortgageRecordObject.strstreetS = "";
					blockLayout.setVisibility(View.VISIBLE);
					getBlockJson(estateCodes.get(position), phaseCodes.get(position),"");
				}


				mortgageRecordObject.strestatecode = estateCodes.get(position);
				mortgageRecordObject.intestatecode = position;
				mortgageRecordObject.strestateE = estateNamesEn.get(position);
				mortgageRecordObject.strestateC = estateNamesZh.get(position);
				mortgageRecordObject.strestateS = estateNamesSc.get(position);
				mortgageRecordObject.strphasecode = phaseCodes.get(position);

				break;

			// A street pick refetches blocks for the estate entry chosen earlier, found through
			// estateIndex.
			case R.id.spStreet:
				unitSelected = false;
				valuationButton.setClickable(false);
				valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
				blockLayout.setVisibility(View.GONE);
				blockSpinner.setText("");
				blockSpinner.setSelected(-1);
				floorLayout.setVisibility(View.GONE);
				unitLayout.setVisibility(View.GONE);
				blockLayout.setVisibility(View.VISIBLE);
				getBlockJson(estateCodes.get(estateIndex), phaseCodes.get(estateIndex), streetCodes.get(position));
				mortgageRecordObject.strstreetcode = streetCodes.get(position);
				mortgageRecordObject.intstreetcode = position;
				mortgageRecordObject.strstreetE = streetNamesEn.get(position);
				mortgageRecordObject.strstreetC = streetNamesZh.get(position);
				mortgageRecordObject.strstreetS = streetNamesSc.get(position);
				break;

			// A block pick clears floor and unit and fetches the block's units.
			case R.id.spBlock:
				unitSelected = false;
				floorLayout.setVisibility(View.GONE);
				floorSpinner.setText("");
				floorSpinner.setSelected(-1);
				unitLayout.setVisibility(View.GONE);
				floorLayout.setVisibility(View.VISIBLE);
				getUnitJson(blockCodes.get(position));
				mortgageRecordObject.strblockcode = blockCodes.get(position);
				mortgageRecordObject.intblockcode = position;
				mortgageRecordObject.strblockE = blockNamesEn.get(position);
				mortgageRecordObject.strblockC = blockNamesZh.get(position);
				mortgageRecordObject.strblockS = blockNamesSc.get(position);
				mortgageRecordObject.fltwgs84latitude = blockLatitudes.get(position);
				mortgageRecordObject.fltwgs84longitude = blockLongitudes.get(position);
				break;

			// The unit list comes from unitNamesByFloor for the floor at this position in
			// floorNames; intfloor holds that position, not the floor number.
			case R.id.spFloor:
				unitSelected = false;
				valuationButton.setClickable(false);
				valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
				unitLayout.setVisibility(View.GONE);
				unitSpinner.setText("");
				unitSpinner.setSelected(-1);
				unitLayout.setVisibility(View.VISIBLE);

				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
						_self,
						android.R.layout.simple_spinner_dropdown_item,
						replaceArrZeroString(unitNamesByFloor.get(floorNames.get(position))));
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				unitSpinner.setContentList(replaceArrZeroString(unitNamesByFloor.get(floorNames.get(position))));
				unitSpinner.setMTELSpinnerSelectedListener(this);

				floorIndex = position;
				mortgageRecordObject.strfloor = floorNames.get(position);
				mortgageRecordObject.intfloor = floorIndex;
				break;

			// The unit id and name come from the per-floor maps, whose codes are untrimmed;
			// trimming the code lets indexOf find it among the trimmed unitCodes.
			case R.id.spUnit:
				unitSelected = true;
				valuationButton.setClickable(true);
				valuationButton.setBackgroundResource(R.drawable.addnode_valuation);
				unitIndex = position;
				mortgageRecordObject.strunitcode = unitCodesByFloor.get(floorNames.get(floorIndex)).get(unitIndex);
				mortgageRecordObject.intunitcode = unitIndex;
				mortgageRecordObject.strunit = unitNamesByFloor.get(floorNames.get(floorIndex)).get(unitIndex);
				// The areas are kept per unit record, so they are taken from the chosen unit's record.
				int unitRecord = unitCodes.indexOf(mortgageRecordObject.strunitcode.trim());
				mortgageRecordObject.ftgrossfloorarea = grossAreas.get(unitRecord);
				mortgageRecordObject.ftsaleablefloorarea = saleableAreas.get(unitRecord);
				break;

		}

	}

	/**
	 * Shows the valuation terms dialog. isValutionTNCAccepted is set before showing and cleared by
	 * accept, decline or cancel, so accept proceeds only once per dialog; if the flag is already
	 * off, error_msg2 is shown. On accept the address shown with the result is built from the
	 * visible spinner texts in the current language, and the valuation is requested for the single
	 * block record or the chosen unit.
	 */
	protected void showValuationTnc() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_self);

		LinearLayout linearLayout = (LinearLayout)( (LayoutInflater)
				_self.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.tncdialog, null);

		TextView tncProperty = (TextView)linearLayout.findViewById(R.id.text_valution_property_tnc_content);
		if(tncObjectList!=null){
			tncProperty.setText(TNCMortgagePlanUtil.getLanguageText(_self,tncObjectList.TNCPropertyValuation));
		}

		isValutionTNCAccepted = true;

		builder.setPositiveButton(
				getResources().getString(
						R.string.apply_now_aip_tnc_dialog_accept),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {

						if (isValutionTNCAccepted) {
							isValutionTNCAccepted = false;

							if (singleUnit) {

								if (hasStreet) {
									if (LanguageManager.getLanguage(_self).equals("en_US")){
										// Estate and building texts are joined without a separator
										// since only one of them is filled; the ", , " fold then
										// removes one empty street part.
										propertyAddress = (blockSpinner.getText().toString() + ", "
												+ streetSpinner.getText().toString() + ", "
												+ estateSpinner.getText().toString() + buildingSpinner.getText().toString() + ", "
												+ districtSpinner.getText().toString() + ", "
												+ areaSpinner.getText().toString()
										).replace(", , ", ", ");
									}else if(LanguageManager.getLanguage(_self).equals("zh_TW")){
										propertyAddress = new StringBuilder().append(areaSpinner.getText().toString()).
												append(districtSpinner.getText().toString()).append(buildingSpinner.getText().toString()
												).append(estateSpinner.getText().toString()).append(streetSpinner.getText().toString()
												).append(blockSpinner.getText().toString()).toString();
									}else{
										propertyAddress = new StringBuilder().append(areaSpinner.getText().toString()).
												append(districtSpinner.getText().toString()).append(buildingSpinner.getText().toString()
												).append(estateSpinner.getText().toString()).append(streetSpinner.getText().toString()
												).append(blockSpinner.getText().toString()).toString();
									}
								} else {
									if (LanguageManager.getLanguage(_self).equals("en_US")){
										propertyAddress = (getResources().getString(R.string.valution_page_block_e) + " " + blockSpinner.getText().toString() + ", "
												+ streetSpinner.getText().toString() + ", "
												+ estateSpinner.getText().toString() + buildingSpinner.getText().toString() + ", "
												+ districtSpinner.getText().toString() + ", "
												+ areaSpinner.getText().toString()
										).replace(", , ", ", ");
									}else if(LanguageManager.getLanguage(_self).equals("zh_TW")){
										propertyAddress = new StringBuilder().append(areaSpinner.getText().toString()).
												append(districtSpinner.getText().toString()).append(buildingSpinner.getText().toString()
												).append(estateSpinner.getText().toString()).append(streetSpinner.getText().toString()
												).append(blockSpinner.getText().toString()).append(getResources().getString(R.string.valution_page_block_c)).toString();
									}else{
										propertyAddress = new StringBuilder().append(areaSpinner.getText().toString()).
												append(districtSpinner.getText().toString()).append(buildingSpinner.getText().toString()
												).append(estateSpinner.getText().toString()).append(streetSpinner.getText().toString()
												).append(blockSpinner.getText().toString()).append(getResources().getString(R.string.valution_page_block_s)).toString();
									}
								}

								requestPriceEvaluation(unitCodes.get(0));

							} else{
								if (LanguageManager.getLanguage(_self).equals("en_US")){
									// The whole address after the unit is substituted for XXX in
									// the room template, so the room label wraps the unit and
									// everything after it.
									propertyAddress = getResources().getString(R.string.valution_page_room_e).replace("XXX", unitSpinner.getText().toString() + ", "
											+ getResources().getString(R.string.valution_page_floor_e).replace("XXX",floorSpinner.getText().toString()) + ", "
											+ getResources().getString(R.string.valution_page_block_e) + " " + blockSpinner.getText().toString() + ", "
											+ streetSpinner.getText().toString() + ", "
											+ estateSpinner.getText().toString() + buildingSpinner.getText().toString()  + ", "
											+ districtSpinner.getText().toString() + ", "
											+ areaSpinner.getText().toString()
									).replace(", , ", ", ");
								}else if(LanguageManager.getLanguage(_self).equals("zh_TW")){
									propertyAddress = new StringBuilder().append(areaSpinner.getText().toString()).
											append(districtSpinner.getText().toString()).append(buildingSpinner.getText().toString()
											).append(estateSpinner.getText().toString()).append(streetSpinner.getText().toString()
											).append(blockSpinner.getText().toString()).append(" ").append(getResources().getString(R.string.valution_page_floor_c).replace("XXX",floorSpinner.getText().toString())
											).append(getResources().getString(R.string.valution_page_room_c).replace("XXX", unitSpinner.getText().toString())).toString();
								}else{
									propertyAddress = new StringBuilder().append(areaSpinner.getText().toString()).
											append(districtSpinner.getText().toString()).append(buildingSpinner.getText().toString()
											).append(estateSpinner.getText().toString()).append(streetSpinner.getText().toString()
											).append(blockSpinner.getText().toString()).append(" ").append(getResources().getString(R.string.valution_page_floor_s).replace("XXX",floorSpinner.getText().toString())
											).append(getResources().getString(R.string.valution_page_room_s).replace("XXX", unitSpinner.getText().toString())).toString();
								}

								requestPriceEvaluation(unitCodesByFloor.get(floorNames.get(floorIndex)).get(unitIndex));
							}
						} else
							showErrorDialog(getResources().getString(R.string.error_msg2));

						dialog.dismiss();

					}
				}).setNegativeButton(
				getResources().getString(R.string.apply_now_aip_tnc_dialog_not_accept),

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						isValutionTNCAccepted = false;
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isValutionTNCAccepted = false;
			}
		});

		builder.setView(linearLayout);
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Requests a valuation for one unit id with the shared fetch pattern. Each record of datas
	 * overwrites the valuation fields, so the last record decides them. valuationDate is set when
	 * the reply is posted whether or not it succeeds; only a positive market value with success
	 * "Y" marks the unit valued and shows the result.
	 */
	private void requestPriceEvaluation(final String unitId){
		pd.show();
		if (!isInternetConnection()){
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(pd.isShowing()){
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}
			return;
		}
		new Thread(new Runnable() {
			public void run() {

				final String url = CoreData.HTTPDOMAIN_UNITS_EVALUATE_PRICE + "&unitId=" + Uri.encode(unitId);

				try {
					JSONObject eventJson = jsonclass.fetchJson(url);

					if (CoreData.isTimeout) {
						if (!stopped) {
							messageHandler.sendEmptyMessage(2);
						}
						return;
					}

					if (eventJson == null) {
						messageHandler.sendEmptyMessage(1);
						return;

					} else if (!isAPIStatusOK(url))
						return;

					for(int i = 0; i < eventJson.getJSONArray("datas").length(); i++ ){
						forcedSaleValue = eventJson.getJSONArray("datas").getJSONObject(i).getInt("forcedSaleValue");
						evaluationSuccess = eventJson.getJSONArray("datas").getJSONObject(i).getString("success");
						evaluationRef = eventJson.getJSONArray("datas").getJSONObject(i).getString("ref");
						grossFloorArea = eventJson.getJSONArray("datas").getJSONObject(i).getInt("grossFloorArea");
						ccDate = eventJson.getJSONArray("datas").getJSONObject(i).getString("ccDate");
						marketValue = eventJson.getJSONArray("datas").getJSONObject(i).getInt("marketValue");
						years = eventJson.getJSONArray("datas").getJSONObject(i).getInt("years");
						saleAbleFloorArea = eventJson.getJSONArray("datas").getJSONObject(i).getInt("saleAbleFloorArea");
					}



					mHandler.post(new Runnable(){
						public void run(){
							if (pd.isShowing()){
								pd.dismiss();
							}
							valuationDate = getCurrentDate();
							if (marketValue > 0 && evaluationSuccess.equals("Y")){
								valuated = true;
								showValuationResult();
							} else{

								showErrorDialog(getResources().getString(R.string.error_msg4));

							}
						}
					});

				} catch (JSONException e) {
					messageHandler.sendEmptyMessage(2);
					Logger.logDebug(TAG, "getUnitEvaluatePriceJson JSONException" + e.getMessage());
				}

			}
		}).start();
	}

	/**
	 * Shows the valuation and disables the alert controls, leaving both bounds unset for the new
	 * market value. Areas of 0 or below show as "--". The record takes the valuation fields and
	 * the current alert prices and percents, and the scroll runs in a posted runnable so the
	 * result layout's top is known.
	 */
	private void showValuationResult(){
		valuationButton.setVisibility(View.GONE);
		valuationResultLayout.setVisibility(View.VISIBLE);
		priceHinsLayout.setVisibility(View.VISIBLE);
		setAlertControlsEnabled(false);

		if (grossFloorArea <= 0){
			grossAreaText.setText("--");
		} else{
			grossAreaText.setText(grossFloorArea+"");
		}

		if (saleAbleFloorArea <= 0){
			saleableAreaText.setText("--");
		} else{
			saleableAreaText.setText(saleAbleFloorArea+"");
		}

		valuationNameText.setText(propertyAddress);
		valuationPriceText.setText(nf.format(marketValue));
		valuationRefText.setText(evaluationRef);
		valuationDateText.setText(dateFormat.format(valuationDate));
		propertyAgeText.setText(years+"");

		if(plusPercent>0){
			plusPriceEdit.setText(saleAbleFloorArea+"");
		}

		if(subPercent>0){
			subPriceEdit.setText(saleAbleFloorArea+"");
			Logger.logInfo("power10", "power10");
		}
		if(plusPercent>0){
			plusPriceEdit.setText(nf.format(marketValue*1));
		}
		if(subPercent>0){
			subPriceEdit.setText(nf.format(marketValue*1));
			Logger.logInfo("power11", "power11");
		}

		mortgageRecordObject.intValHighPrice = parsePrice(plusPriceEdit.getText().toString());
		mortgageRecordObject.intValHighPercent = plusSeekBar.getProgress();
		mortgageRecordObject.intValLowPrice = parsePrice(subPriceEdit.getText().toString());
		mortgageRecordObject.intValLowPercent = subSeekBar.getProgress();

		mortgageRecordObject.ref = evaluationRef;
		mortgageRecordObject.grossFloorArea = grossFloorArea;
		mortgageRecordObject.ccDate = ccDate;
		mortgageRecordObject.marketValue = marketValue;
		mortgageRecordObject.years = years;
		mortgageRecordObject.saleAbleFloorArea = saleAbleFloorArea;

		scrollView.post(new Runnable() {
			public void run() {
				scrollView.smoothScrollTo(0, valuationResultLayout.getTop());
			}
		});
	}

	/**
	 * Finishes a save: for a whole block the three names are rebuilt without floor and room, with
	 * the block label only when the estate had no auto-picked street. Photos whose path lacks the
	 * package name are copied into the FileUtil.getImagesPath folder as IMG_ plus the current
	 * millis and their paths updated. Then the form values go into the record, it is passed to
	 * bookmark, and the detail page opens before this screen finishes.
	 */
	private void saveAndOpenDetail(){
		if (singleUnit) {
			if (hasStreet) {
				mortgageRecordObject.strPropertyNameE = (mortgageRecordObject.strblockE + ", "
						+ mortgageRecordObject.strstreetE + ", "
						+ mortgageRecordObject.strestateE + ", "
						+ mortgageRecordObject.strdistrictE + ", "
						+ mortgageRecordObject.strareaE).replace(", , ", ", ");
				mortgageRecordObject.strPropertyNameC = (mortgageRecordObject.strareaC
						+ mortgageRecordObject.strdistrictC
						+ mortgageRecordObject.strestateC
						+ mortgageRecordObject.strstreetC
						+ mortgageRecordObject.strblockC);
				mortgageRecordObject.strPropertyNameS = (mortgageRecordObject.strareaS
						+ mortgageRecordObject.strdistrictS
						+ mortgageRecordObject.strestateS
						+ mortgageRecordObject.strstreetS
						+ mortgageRecordObject.strblockS);
			} else {
				mortgageRecordObject.strPropertyNameE = (getResources()
						.getString(R.string.valution_page_block_e) + " " + mortgageRecordObject.strblockE + ", "
						+ mortgageRecordObject.strstreetE + ", "
						+ mortgageRecordObject.strestateE + ", "
						+ mortgageRecordObject.strdistrictE + ", "
						+ mortgageRecordObject.strareaE).replace(", , ", ", ");
				mortgageRecordObject.strPropertyNameC = (mortgageRecordObject.strareaC
						+ mortgageRecordObject.strdistrictC
						+ mortgageRecordObject.strestateC
						+ mortgageRecordObject.strstreetC
						+ mortgageRecordObject.strblockC + getResources()
						.getString(R.string.valution_page_block_c));
				mortgageRecordObject.strPropertyNameS = (mortgageRecordObject.strareaS
						+ mortgageRecordObject.strdistrictS
						+ mortgageRecordObject.strestateS
						+ mortgageRecordObject.strstreetS
						+ mortgageRecordObject.strblockS + getResources()
						.getString(R.string.valution_page_block_s));
			}
		}

		try {

			// copy photos that are not yet stored in the app's own folder
			for (int i=0; i<propertyPhotoPaths.size(); i++){
				// A path containing the package name is taken to be in app storage already; empty
				// paths are skipped too.
				if (propertyPhotoPaths.get(i).contains(getApplicationInfo().packageName) || propertyPhotoPaths.get(i).equals("")) {
					continue;
				}

				String targetPath = FileUtil.getImagesPath(_self)
						+ "/IMG_" + System.currentTimeMillis() + ".jpg";
				copyFile(new File(propertyPhotoPaths.get(i)), new File(targetPath));
				propertyPhotoPaths.set(i, targetPath);
			}

			if (!agentPhotoPath.contains(getApplicationInfo().packageName) && !agentPhotoPath.equals("")){
				String targetPath = FileUtil.getImagesPath(_self)
						+ "/IMG_" + System.currentTimeMillis() + ".jpg";
				copyFile(new File(agentPhotoPath), new File(targetPath));
				agentPhotoPath = targetPath;
			}
			if (!staffPhotoPath.contains(getApplicationInfo().packageName) && !staffPhotoPath.equals("")){
				String targetPath = FileUtil.getImagesPath(_self)
						+ "/IMG_" + System.currentTimeMillis() + ".jpg";
				copyFile(new File(staffPhotoPath), new File(targetPath));
				staffPhotoPath = targetPath;
			}
		} catch (IOException e) {
			// A failed copy stops the remaining copies; the save goes on with the paths as they
			// stand.
			e.printStackTrace();
		}

			formatPropertyPrice();

			mortgageRecordObject.intPropertyPrice = propertyPrice;
			mortgageRecordObject.intEditDate = editDate;
			mortgageRecordObject.intValDate = valuationDate;
			// The first valuation date equals this one, and the last valuation date starts at 0.
			mortgageRecordObject.intFirstValDate = valuationDate;
			mortgageRecordObject.intLastValDate = 0L;
			// ArrayList.toString stores the list as one string, e.g. two photos become "[/a/1.jpg,
			// /a/2.jpg]".
			mortgageRecordObject.strPropertPhotoPath = propertyPhotoPaths.toString();
			mortgageRecordObject.strAgentPhotoPath = agentPhotoPath;
			mortgageRecordObject.strStaffPhotoPath = staffPhotoPath;
			mortgageRecordObject.strPropertRemark = remarksEdit.getText().toString();
			mortgageRecordObject.strAgentCompanyOther = agentCompanyOtherEdit.getText().toString();
			mortgageRecordObject.strAgentCompany = agentCompanySpinner.getText().toString();
			mortgageRecordObject.intAgentCompany = agentCompanySpinner.getSelectedIndex();
			mortgageRecordObject.strAgentName = agentNameEdit.getText().toString();
			mortgageRecordObject.strAgentPhone = agentTelEdit.getText().toString();
			mortgageRecordObject.strStaffCompany = staffBranchSpinner.getText().toString();
			mortgageRecordObject.intStaffCompany = staffBranchSpinner.getSelectedIndex();
			mortgageRecordObject.strStaffCompanyOther = bankStaffBranchOtherEdit.getText().toString();
			mortgageRecordObject.strStaffName = bankStaffNameEdit.getText().toString();
			mortgageRecordObject.strStaffPhone = bankStaffTelEdit.getText().toString();

		bookmark(mortgageRecordObject);
		getBookmark();
		// The detail page gets the last index of the reloaded list, or 0 when it is empty.
		intent.putExtra("position",
				MortgageRecordObjectList.size() > 0 ? MortgageRecordObjectList.size() - 1 : 0);
		intent.setClass(_self, PropertyNoteDetailActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the system image picker; requestCode 0, 2 or 4 returns to onActivityResult as a
	 * property, agent or staff pick.
	 */
	private void pickImageFromGallery(int requestCode){
		Intent gallery = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(gallery, requestCode);
	}

	/**
	 * Finds the most recently modified file in the media folder, taking the first in listing order
	 * on a tie, records its path for request 1, 3 or 5, and loads it into imgView through getFile.
	 * Only request 1 returns the path; the others return an empty string.
	 */
	private String loadLatestPhoto(ImageView imgView, int imgRequest){
		File path = new File(FileUtil.getMediaPath(_self));

		File[] files = path.listFiles();
		long maxTime = Long.MIN_VALUE;
		File lastestFile = null;
		for(File file : files){
			if(file.lastModified() > maxTime){
				maxTime = file.lastModified();
				lastestFile = file;
			}
		}

		String returnString = "";
		switch(imgRequest){
			case 1:
				propertyPhotoPaths.add(lastestFile.getAbsolutePath());
				returnString = lastestFile.getAbsolutePath();
				break;
			case 3:
				agentPhotoPath = lastestFile.getAbsolutePath();
				break;
			case 5:
				staffPhotoPath = lastestFile.getAbsolutePath();
				break;
		}
		getFile(lastestFile.getAbsolutePath(), imgView, Long.toString(System.currentTimeMillis()), true);

		return returnString;

	}

	/**
	 * Copies sourceFile to destFile in 1024-byte chunks, first making sure the images folder
	 * exists; if that folder cannot be made, only a log line is written and the copy is still
	 * tried.
	 */
	public void copyFile(File sourceFile, File destFile) throws IOException {

		Logger.logVerbose(TAG, "submit copy: "+sourceFile);
		File fileDir = new File(FileUtil.getImagesPath(_self));

		if (!fileDir.exists()) {
			if (!fileDir.mkdirs()) {
				Logger.logInfo(".iSPOTit", "failed to create directory");
			}
		}

			InputStream in = new FileInputStream(sourceFile);
			OutputStream out = new FileOutputStream(destFile);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

	}

	/**
	 * Returns at the first slot still false; once area, district and block or building are all
	 * loaded, preset replay ends. It is called only from preset branches, after onActivityResult
	 * created spinnerLoaded.
	 */
	public void onSpinnerLoadComplete(){
		for (int i=0; i<spinnerLoaded.length; i++){
			if (!spinnerLoaded[i]) return;
		}
		presetSelection = false;
	}

	/**
	 * Called by a spinner that a fetch left empty; shows the no-record message with a single OK.
	 */
	@Override
	public void handleNoContentEvent(MTELSpinner spinner) {

		new AlertDialog.Builder(AddPropertyNoteActivity.this)
				.setMessage(R.string.valution_property_no_record)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}
				).show();
	}

	/**
	 * stopped is read by worker threads to suppress the timeout dialog while the screen is
	 * stopped.
	 */
	@Override
	public void onStart(){
		super.onStart();
		stopped = false;
	}

	@Override
	public void onStop(){
		super.onStop();
		stopped = true;
	}
}

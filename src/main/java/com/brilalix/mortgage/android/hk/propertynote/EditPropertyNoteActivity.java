/*
 * Edits one saved property note. onCreate takes the record from the shared record list and fills
 * the form. For address-based notes it reloads every level of the address chain (area, district,
 * estate or building, street, block, floor, unit) from JSON endpoints. Each loader fetches on a
 * worker thread and posts back to mHandler to refill its spinner, and the pending-load flags let
 * the shared progress dialog close only when every load is done. Picking a unit enables a
 * valuation, whose market value drives the price-alert sliders and fields. Submit copies picked
 * photos into the app image folder, writes the form into mortgageRecordObject, saves it and
 * finishes with result 2.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.brilalix.mortgage.android.hk.CameraActivity;
import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk.ViewImageActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.mtel.jsonbean._estatephasestreets;
import com.mtel.jsonbean._estatphasedatas;
import com.mtel.jsonbean.addPropertyNoteBean;
import com.ncbhk.mortgage.android.hk.R;
import common.data.json.mapper.JsonMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements its own click, focus, seek-bar and spinner listener interfaces, so onClick,
 * onFocusChange, onProgressChanged and selceted each dispatch on the view id of whichever widget
 * fired. Spinners with nothing to offer report through handleNoContentEvent.
 */
public class EditPropertyNoteActivity  extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener{

	/**
	 * Unit code that the price alert is keyed to. onCreate takes the record's saved strunitcode,
	 * the valuation accept handler replaces it with the unit just valued, and the submit path
	 * passes it to postPushAlertOnOff or deletePushAlert.
	 */
	String 		pushAlertId = "";
	/**
	 * agentBitmap and bankStaffBitmap hold the last rotated gallery image for each name card, so a
	 * tap on that card can pass it to FileUtil.setBitmap before ViewImageActivity opens. The
	 * matching close buttons set them back to null.
	 */
	Bitmap 		bitmap, agentBitmap, bankStaffBitmap;
	/**
	 * Views bound in findView. The two percent labels show slider progress as text such as "12%",
	 * and the submit branch of onClick reads them to switch the alert off when both read "0%".
	 */
	TextView	valuationNameText, valuationRefText, resetButton, lowPercentLabel, onText, submitButton, addValuationButton,
				highPercentLabel, valuationDateText, yearsText, marketValueText, grossAreaText, saleableAreaText, 
				offText;
	/**
	 * The high and low price fields show "--" whenever their alert is off or their slider is at 0,
	 * and parseAmount turns that text into 0 when the values are saved.
	 */
	EditText	remarksEdit, propertyNameInput, amountEditText, lowPriceEdit, highPriceEdit, agentNameEdit, agentCompanyOtherEdit,
				agentPhoneEdit, bankStaffNameEdit, bankStaffTelEdit, bankStaffBranchOtherEdit;
	LinearLayout	addViewLayout, alertDetailLayout;
	ScrollView 	scrollView;
	ImageView 	topLeftButton, topRightButton, alertOnOffImage, nearByButton, agentImage, bankStaffImage, addImage;
	
	/**
	 * propertyPrice starts at 0 while editDate and valuationDate stay null until they are assigned.
	 */
	Long editDate, valuationDate, propertyPrice = 0L;
	/**
	 * recordIndex is the position of the edited record in MortgageRecordObjectList. highPercent
	 * and lowPercent mirror the two sliders' progress and are written only by onProgressChanged.
	 */
	int addViewResId, addViewMarginLeft, addViewMarginTOP, recordIndex, forcedSaleValue, highPercent = 0, lowPercent = 0;
	long fieldId;
	/**
	 * buildingSelected is true when the address was chosen through the building spinner instead of
	 * estate and block, and it decides the name layout in updatePropertyNames. hasValuation is
	 * true once a unit, or a whole block in block mode, is fixed; it gates both the valuation
	 * button and an address-based submit.
	 */
	boolean inited, buildingSelected = false, isFromPush = false, hasValuation = false, isUpdate;
	
	/**
	 * Estate response mapped by getEstateJson. The estate branch of selceted reads its datas entry
	 * at the picked estate index to get that phase's streets.
	 */
	addPropertyNoteBean propertyNoteBean;
	/**
	 * propertyAddress is the display address built in the valuation accept handler and shown as
	 * the valuation name. ccDate comes from the valuation response or the saved record, and
	 * resetRecordFields copies it back unchanged.
	 */
	String 	propertyAddress = "", ccDate;
	
	RelativeLayout 	districtLayout, areaLayout, buildingLayout, streetLayout, estateLayout,
					blockLayout, unitLayout, floorLayout, addPropertyImgLayout, addAgentImgLayout, addBankStaffImgLayout;
	/**
	 * The address spinners form a chain: each selection clears the levels below it and calls the
	 * loader for the next level, whose list then fills the next spinner.
	 */
	MTELSpinner 	districtSpinner, areaSpinner, buildingSpinner, streetSpinner, estateSpinner,
					blockSpinner, floorSpinner, unitSpinner, agentCompanySpinner, staffCompanySpinner;
	SeekBar 		highPriceSeekBar, lowPriceSeekBar;
	
	/**
	 * Pending-load flags. Each loader sets its flag false before fetching and true in the runnable
	 * it posts back. The progress dialog is dismissed only in a posted runnable that finds all six
	 * flags true, buildingLoaded and unitLoaded included.
	 */
	boolean areaLoaded = true, districtLoaded = true, estateLoaded = true,
			blockLoaded = true;
	
	/**
	 * isBlockMode is set by getUnitJson when a block's only unit record has floor "000" and unit
	 * "0000"; the whole block is then valued without a floor or unit. isBlockStreetMode is set by
	 * the estate branch of selceted when the phase has exactly one street, and it drops the block
	 * label from the built names.
	 */
	boolean isBlockMode = false, isBlockStreetMode = false;
	/**
	 * Computed in onCreate from the saved record's paths and used only to decide whether
	 * loadPhotos runs.
	 */
	private boolean hasPropertyPhotos, hasAgentPhoto, hasStaffPhoto;
	/**
	 * Property photo paths in display order. The record stores them with ArrayList.toString, e.g.
	 * "[a, b]", and onCreate and the loadPhotos close handler take that text apart again by
	 * stripping the brackets and splitting on ", ".
	 */
	private ArrayList<String> photoPaths = new ArrayList<String>();
	/**
	 * An empty string means no agent name-card photo. submitPropertyNote copies a non-empty path
	 * into the app image folder before saving it.
	 */
	private String agentPhotoPath = "";
	private String bankStaffPhotoPath = "";
	/**
	 * The area lists are parallel: index i in each describes the same area, and the area spinner
	 * index maps straight into them. areaNameEnList is shown for en_US and areaNameCList for
	 * zh_TW.
	 */
	ArrayList<String> areaCodeList = new ArrayList<String>();
	ArrayList<String> areaNameEnList = new ArrayList<String>();
	ArrayList<String> areaNameCList = new ArrayList<String>();
	
	ArrayList<String> areaNameSList = new ArrayList<String>();
	
	/**
	 * District lists filled by getDistrictJson, parallel and indexed by the district spinner
	 * position.
	 */
	ArrayList<String> districtCodes = new ArrayList<String>();
	ArrayList<String> districtNamesEn = new ArrayList<String>();
	ArrayList<String> districtNamesTc = new ArrayList<String>();
	ArrayList<String> districtNamesSc = new ArrayList<String>();
	
	/**
	 * Building lists filled by getBuildingJson. A building's code is read from strblockcode, so it
	 * serves as the block code when its units are loaded.
	 */
	ArrayList<String> buildingCodes = new ArrayList<String>(), buildingNamesEn = new ArrayList<String>();
	ArrayList<String> buildingNamesTc = new ArrayList<String>();
	ArrayList<Double> buildingLatitudes = new ArrayList<Double>();
	ArrayList<Double> buildingLongitudes = new ArrayList<Double>();
	ArrayList<String> buildingNamesSc = new ArrayList<String>();
	ArrayList<Boolean> buildingIsStreet = new ArrayList<Boolean>();
	
	/**
	 * Estate-phase lists filled by getEstateJson, one entry per phase record. The estate spinner
	 * index selects an estate code and phase code pair.
	 */
	ArrayList<String> estateCodes = new ArrayList<String>();
	ArrayList<String> estatePhaseCodes = new ArrayList<String>();
	ArrayList<String> estateNamesEn = new ArrayList<String>();
	ArrayList<String> estateNamesTc = new ArrayList<String>();
	ArrayList<String> estateNamesSc = new ArrayList<String>();
	ArrayList<String> estateLatitudes = new ArrayList<String>();
	ArrayList<String> estateLongitudes = new ArrayList<String>();
	
	ArrayList<String> blockNames = new ArrayList<String>();
	ArrayList<String> estateBlockNamesEn = new ArrayList<String>();
	ArrayList<String> estateBlockNamesZh = new ArrayList<String>();
	ArrayList<String> blockNameList = new ArrayList<String>();
	ArrayList<String> estateDistrictCodes = new ArrayList<String>();
	ArrayList<String> estateDistrictNamesEn = new ArrayList<String>();
	ArrayList<String> estateDistrictNamesZh = new ArrayList<String>();
	ArrayList<String> estateDistrictNamesSc = new ArrayList<String>();
	ArrayList<Boolean> estateHasStreets = new ArrayList<Boolean>();
	
	/**
	 * Block lists filled by getBlockJson and indexed by the block spinner position, including each
	 * block's WGS84 latitude and longitude.
	 */
	ArrayList<String> blockCodeList = new ArrayList<String>();
	ArrayList<String> blockNameEnList = new ArrayList<String>();
	ArrayList<String> blockNameCList = new ArrayList<String>();
	ArrayList<String> blockNameSList = new ArrayList<String>();
	ArrayList<Double> blockLatitudeList = new ArrayList<Double>();
	ArrayList<Double> blockLongitudeList = new ArrayList<Double>();
	
	/**
	 * Unit-response lists filled by getUnitJson, one entry per unit record. After the fill loop,
	 * floorCodes is replaced by its unique sorted floors, so it alone no longer lines up with the
	 * records.
	 */
	ArrayList<String> districtCodes2 = new ArrayList<String>();
	ArrayList<String> estateCodes2 = new ArrayList<String>();
	ArrayList<String> streetCodes = new ArrayList<String>();
	ArrayList<String> buildingCodes2 = new ArrayList<String>();
	ArrayList<String> blockCodes = new ArrayList<String>();
	ArrayList<String> unitCodeList = new ArrayList<String>();
	ArrayList<String> floorCodes = new ArrayList<String>();
	ArrayList<String> floorNumbers = new ArrayList<String>();
	ArrayList<String> unitCodes = new ArrayList<String>();
	/**
	 * Areas per unit record. The unit branch of selceted finds the record through
	 * unitCodeList.indexOf and reads both areas at that index.
	 */
	ArrayList<Long> grossFloorAreas = new ArrayList<Long>();
	ArrayList<Long> saleableFloorAreas = new ArrayList<Long>();
	ArrayList<String> unitNames = new ArrayList<String>();
	ArrayList<String> deletedFlags = new ArrayList<String>();
	ArrayList<String> addDates = new ArrayList<String>();
	ArrayList<String> unitNamesSc = new ArrayList<String>();

	HashMap<String, ArrayList<String>> unitListByFloor, unitIdListByFloor;
	
	/**
	 * apiSuccessFlag holds the success field of the last valuation entry; the result is shown only
	 * when it is "Y" and marketValue is positive. valuationRef is the returned reference.
	 */
	String apiSuccessFlag = "", valuationRef = "";
	String mobileDeviceLatestPhotoPath = "";
	/**
	 * Valuation figures from the latest response or from the saved record. The alert slider and
	 * field calculations all scale from marketValue.
	 */
	int grossFloorArea = 0;
	int marketValue = 0, years = 0, saleableFloorArea = 0;
	/**
	 * True between onStop and onStart. A worker whose fetch times out in that window returns
	 * without sending error message 2.
	 */
	private boolean isActivityDestroyed = false;

	ImageView				addAgentImgCloseImage, addBankStaffImgCloseImage;
	/**
	 * alertOn follows the on/off switch and the record's isValAlertOn. isValuationEnabled is set
	 * when a valuation succeeds.
	 */
	boolean					alertOn=false, isValuationEnabled;
	/**
	 * buildingLoaded and unitLoaded complete the six pending-load flags checked before the
	 * progress dialog is dismissed.
	 */
	boolean buildingLoaded=true, unitLoaded=true;
	RelativeLayout			valuationResultLayout;

	/**
	 * Bitmap of the most recent gallery property photo, handed to FileUtil.setBitmap when a
	 * property thumbnail is tapped.
	 */
	Bitmap bitmapFirst;
	ArrayList<String> phaseCodes = new ArrayList<String>();
	ArrayList<String> unitLabels = new ArrayList<String>();
	ArrayList<String> showFlags = new ArrayList<String>();
	ArrayList<String> updateDates = new ArrayList<String>();
	/**
	 * Built fresh by each getUnitJson call. They map a floor code to that floor's unit codes and
	 * unit names in response order, so a floor index and a unit index together pick one unit code.
	 */
	HashMap<String, ArrayList<String>> floorToUnitCodes;
	HashMap<String, ArrayList<String>> floorToUnitNames;

	/**
	 * floorIndex is the floor spinner position into floorCodes, and unitIndex is the position
	 * within that floor's unit list. onCreate restores both from the saved record so a valuation
	 * can run without reselecting.
	 */
	int floorIndex, unitIndex;

	/**
	 * Path of the last JPEG that onActivityResult wrote for a gallery pick. The album branches
	 * store it as that photo's path.
	 */
	String photoPath = "";

	boolean isFromLastTen;

	/**
	 * presetSelection is raised by a map result. The area and district loaders select the preset
	 * code when their lists arrive, as does the estate loader for a unit pick and the building
	 * loader for a building pick. The block loader, or the building loader, clears it after
	 * applying the last level.
	 */
	boolean presetSelection = false, isBuildingFromIntent = false;
	String initialAreaCode = "", initialDistrictCode = "", initialEstateCode = "", initialPhaseCode = "", initialBlockCode = "";

	/**
	 * Estate spinner index, kept so the street branch can send that estate's estate and phase
	 * codes with the chosen street.
	 */
	int estateSelectIndex;
	/**
	 * Street lists for the chosen phase, rebuilt from propertyNoteBean in the estate branch of
	 * selceted and indexed by the street spinner position.
	 */
	ArrayList<String> streetAreaCodeList = new ArrayList<>();
	ArrayList<String> streetDistrictCodeList = new ArrayList<>();
	ArrayList<String> streetCodeList = new ArrayList<>();
	ArrayList<String> streetNameListEN = new ArrayList<>();
	ArrayList<String> streetNameListTW = new ArrayList<>();
	ArrayList<String> streetNameListSC = new ArrayList<>();
	ArrayList<String> streetShowList = new ArrayList<>();
	ArrayList<String> streetDeletedList = new ArrayList<>();
	ArrayList<String> streetAddDateList = new ArrayList<>();
	ArrayList<String> streetUpdateDateList = new ArrayList<>();

	/**
	 * The no-argument Handler binds to the looper of the thread creating the activity, so worker
	 * threads send empty messages here to show dialogs on the UI thread. Message 1 follows a fetch
	 * that returned no JSON without a timeout, 2 follows timeouts and parse failures, and 3
	 * finishes a submit.
	 */
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what)
        	{
        		case 1:
        			// Non-cancelable, so the only way out is the button. It clears back to
        			// MainActivity and closes this screen without saving.
        			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
	            	builder.setMessage(R.string.remind_certPinning);
	            	builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	Intent intent = new Intent(EditPropertyNoteActivity.this, MainActivity.class);
	                    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    	startActivity(intent);
	                    	
	                    	EditPropertyNoteActivity.this.finish();
	                    	return;
	                    }
	                });
	            	
	            	builder.setCancelable(false);
	            	Dialog dialog = builder.show();	            	
	            	// The message TextView is looked up on the dialog returned by show(), so
	            	// centring it has to follow that call.
	            	TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
        		break;	
        		case 2:
    				AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(_self);
    	            alertDialog2.setMessage(R.string.error_msg6);	
    	            alertDialog2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int whichButton) {
    	                	dialog.cancel();
    	                	// Closing the error also closes the progress dialog, which a failed
    	                	// load would otherwise leave showing.
    	                	if(pd.isShowing())
    	                		pd.dismiss();
    	                    return;
    	                }});
    	            alertDialog2.setCancelable(false);
    	            Dialog errorMsgAlertdialog = alertDialog2.show();     
    	        	TextView errorMsgText = (TextView) errorMsgAlertdialog.findViewById(android.R.id.message);
    	        	errorMsgText.setGravity(Gravity.CENTER);
        		break;
        		case 3:

					// Message 3 ends a submit the same way as the alert-off branch of onClick,
					// rebuilding the names and then saving, after first storing UnitIdforAlertPush
					// as the record's push id. This handler is the one handed to
					// postPushAlertOnOff.
					mortgageRecordObject.UnitPushId = UnitIdforAlertPush;
					updatePropertyNames();
					submitPropertyNote();

        		break;
        	}
        };
	};

	/**
	 * Rebuilds the English, traditional and simplified names from the per-level name parts already
	 * stored in mortgageRecordObject, so the level setters in selceted must have run first.
	 * buildingSelected chooses between the estate layout and the building layout, and block mode
	 * then overwrites whichever one was built.
	 */
	private void updatePropertyNames() {
		if(!buildingSelected)
		{
			mortgageRecordObject.intchooseBuilding = 0;
			// English lists the smallest part first (unit, floor, block, street, estate, district,
			// area), joined with ", ". The XXX placeholder in each resource string takes the floor
			// or unit.
			mortgageRecordObject.strPropertyNameE = getResources().getString(R.string.valution_page_room_e).replace("XXX", replaceZeroString(mortgageRecordObject.strunit)) + ", " + 
						getResources().getString(R.string.valution_page_floor_e).replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) + ", " + 
						getResources().getString(R.string.valution_page_block_e)+ " " + mortgageRecordObject.strblockE + ", " + 
						mortgageRecordObject.strstreetE + ", " + 
						mortgageRecordObject.strestateE + ", " + 
						mortgageRecordObject.strdistrictE + ", " + 
						mortgageRecordObject.strareaE;
			// The replace is a single left-to-right pass: one empty part, as in "E, , D",
			// collapses to "E, D".
			mortgageRecordObject.strPropertyNameE = mortgageRecordObject.strPropertyNameE.replace(", , ", ", ");
			
			// The Chinese forms run from the largest part to the smallest with no separators, so
			// an empty part simply vanishes.
			mortgageRecordObject.strPropertyNameC = mortgageRecordObject.strareaC + 
					mortgageRecordObject.strdistrictC + 
					mortgageRecordObject.strestateC + 
					mortgageRecordObject.strstreetC +
					mortgageRecordObject.strblockC + " " + 
					getResources().getString(R.string.valution_page_floor_c).replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) + 
					getResources().getString(R.string.valution_page_room_c).replace("XXX", replaceZeroString(mortgageRecordObject.strunit));
			mortgageRecordObject.strPropertyNameS = mortgageRecordObject.strareaS + 
					mortgageRecordObject.strdistrictS + 
					mortgageRecordObject.strestateS + 
					mortgageRecordObject.strstreetS +
					mortgageRecordObject.strblockS + " " +
					getResources().getString(R.string.valution_page_floor_s).replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) +
					getResources().getString(R.string.valution_page_room_s).replace("XXX", replaceZeroString(mortgageRecordObject.strunit));
		}else
		{
			// intchooseBuilding is saved with the record. onCreate reads it back to decide whether
			// to restore the building spinner or the estate, street and block spinners.
			mortgageRecordObject.intchooseBuilding = 1;
			
			// the street name is left out of the building address
			mortgageRecordObject.strPropertyNameE = getResources().getString(R.string.valution_page_room_e).replace("XXX", replaceZeroString(mortgageRecordObject.strunit)) + ", " + 
					getResources().getString(R.string.valution_page_floor_e).replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) + ", " + 
					mortgageRecordObject.strblockE + ", " + 
					mortgageRecordObject.strdistrictE + ", " + 
					mortgageRecordObject.strareaE;
			mortgageRecordObject.strPropertyNameE = mortgageRecordObject.strPropertyNameE.replace(", , ", ", ");
			
			mortgageRecordObject.strPropertyNameC = mortgageRecordObject.strareaC + 
					mortgageRecordObject.strdistrictC + 					
					mortgageRecordObject.strblockC + " "+
					getResources().getString(R.string.valution_page_floor_c).replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) + 
					getResources().getString(R.string.valution_page_room_c).replace("XXX", replaceZeroString(mortgageRecordObject.strunit));
			
			mortgageRecordObject.strPropertyNameS = mortgageRecordObject.strareaS + 
					mortgageRecordObject.strdistrictS +						
					mortgageRecordObject.strblockS + " "+
					getResources().getString(R.string.valution_page_floor_s).replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) + 
					getResources().getString(R.string.valution_page_room_s).replace("XXX", replaceZeroString(mortgageRecordObject.strunit));
		}
		
		// Block mode leaves out floor and unit, and intchooseBuilding keeps the value set above.
		if(isBlockMode)
		{
			// With a single street, the block name is used bare, without the block label.
			if(isBlockStreetMode)
			{
				mortgageRecordObject.strPropertyNameE = (	
						mortgageRecordObject.strblockE + ", " + 
						mortgageRecordObject.strstreetE + ", " + 
						mortgageRecordObject.strestateE + ", " +
						mortgageRecordObject.strdistrictE + ", " +
						mortgageRecordObject.strareaE).replace(", , ", ", ");

				mortgageRecordObject.strPropertyNameC = mortgageRecordObject.strareaC + 
						mortgageRecordObject.strdistrictC + 
						mortgageRecordObject.strestateC + 
						mortgageRecordObject.strstreetC +
						mortgageRecordObject.strblockC;
				
				mortgageRecordObject.strPropertyNameS = mortgageRecordObject.strareaS + 
						mortgageRecordObject.strdistrictS + 
						mortgageRecordObject.strestateS + 
						mortgageRecordObject.strstreetS +
						mortgageRecordObject.strblockS;
			}else
			{
				mortgageRecordObject.strPropertyNameE = (	
						getResources().getString(R.string.valution_page_block_e) + " " + mortgageRecordObject.strblockE + ", " + 
						mortgageRecordObject.strstreetE + ", " + 
						mortgageRecordObject.strestateE + ", " +
						mortgageRecordObject.strdistrictE + ", " +
						mortgageRecordObject.strareaE).replace(", , ", ", ");

				mortgageRecordObject.strPropertyNameC = mortgageRecordObject.strareaC + 
						mortgageRecordObject.strdistrictC + 
						mortgageRecordObject.strestateC + 
						mortgageRecordObject.strstreetC +
						mortgageRecordObject.strblockC + 
						getResources().getString(R.string.valution_page_block_c);
				
				mortgageRecordObject.strPropertyNameS = mortgageRecordObject.strareaS + 
						mortgageRecordObject.strdistrictS + 
						mortgageRecordObject.strestateS + 
						mortgageRecordObject.strstreetS +
						mortgageRecordObject.strblockS + 
						getResources().getString(R.string.valution_page_block_s);
			}
		}
	}

	/**
	 * Takes the most recently modified file in the media folder as the photo just taken and shows
	 * it in imageView. Index 1 appends it to photoPaths and returns the path; 3 and 5 store it as
	 * the agent or staff path and return an empty string. The folder must exist and hold a file,
	 * since files and latestFile are used without null checks.
	 */
	private String loadLatestPhoto(ImageView imageView, int index){
		File folder= new File(FileUtil.getMediaPath(EditPropertyNoteActivity.this._self));	        		      
        File[] files = folder.listFiles();

        long lastMod = Long.MIN_VALUE;
       
        File latestFile = null;
        for (File file : files) {
            // The strict comparison keeps the first file in listing order when two files share a
            // timestamp.
            if (file.lastModified() > lastMod) {
                lastMod = file.lastModified();
                latestFile = file;
            }
        }	        

        String path = "";
		switch (index) {
		case 1:
			photoPaths.add(latestFile.getAbsolutePath());
			path = latestFile.getAbsolutePath();
			break;
		case 3:
			agentPhotoPath = latestFile.getAbsolutePath();
			break;
		case 5:
			bankStaffPhotoPath = latestFile.getAbsolutePath();
			break;
		}
		getFile(latestFile.getAbsolutePath(), imageView, Long.toString(System.currentTimeMillis()), true);	        
		return path;
	}

	/**
	 * Asks the server for the valuation of one unit on a worker thread. It then shows the result
	 * on the UI thread through mHandler, or an error dialog when the figures are not usable. When
	 * offline, it shows a no-network dialog instead and returns.
	 */
	private void fetchUnitEvaluatePrice(final String unitId)
	{
		pd.show();
		if	(isInternetConnection()==false)
		{
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6)
				.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if	(pd.isShowing())
						{
							pd.cancel();
						}

						dialog.cancel();
					}
				});
			builder.setCancelable(false);

			// CoreData.isNoNetworkDialogShow is shared app-wide, and this method only ever sets
			// it. When it is already true, the progress dialog is cancelled without a message.
			if	(CoreData.isNoNetworkDialogShow==false)
			{
				CoreData.isNoNetworkDialogShow = true;

				AlertDialog alertDialog = builder.show();
				((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(
                        Gravity.CENTER);
			}
			else
			if	(pd.isShowing())
			{
				pd.cancel();
			}
			return;
		}

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String  str;
				
				
				// The unit id is URL-encoded, and the base constant supplies everything before it.
				str = CoreData.HTTPDOMAIN_UNITS_EVALUATE_PRICE + "&unitId=" + Uri.encode(unitId);

				JSONObject	jsonobj = jsonclass.fetchJson(str);

				// A timeout while the activity is stopped posts nothing, and a timeout while it is
				// running sends message 2. No JSON without a timeout sends message 1.
				if	(CoreData.isTimeout==false)
				{
					if	(jsonobj!=null)
					{
						try
						{
							// isAPIStatusOK is given the request URL. On a false result the worker
							// returns without posting anything.
							if	(isAPIStatusOK(str)==false)
							{
								return;
							}

							// Every entry in "datas" overwrites the same fields, so the last entry
							// wins. An empty array leaves the previous values in place, but the
							// success flag is cleared first so they do not count as a result.
							apiSuccessFlag = "";
							for	(int i=0; i < jsonobj.getJSONArray("datas").length(); i++)
							{
								// A missing key in any entry throws JSONException, which lands in
								// the catch and sends message 2.
								forcedSaleValue 		= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("forcedSaleValue");
								apiSuccessFlag 			= jsonobj.getJSONArray("datas").getJSONObject(i).getString("success");
	
								valuationRef 		= jsonobj.getJSONArray("datas").getJSONObject(i).getString("ref");
								grossFloorArea 			= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("grossFloorArea");
								ccDate 					= jsonobj.getJSONArray("datas").getJSONObject(i).getString("ccDate");
								marketValue 			= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("marketValue");
								years 					= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("years");
								saleableFloorArea 		= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("saleAbleFloorArea");
							}

							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									if	(pd.isShowing())
									{
										pd.dismiss();
									}

									// The valuation date is stamped on every parsed response, even
									// when an error follows.
									valuationDate = getCurrentDate();
									// For example, a response with success "Y" but marketValue 0
									// still gets error_msg4.
									if	(marketValue>0 && apiSuccessFlag.equals("Y"))
									{
										isValuationEnabled = true;
										showValuationResult();
									}
									else
									{
										showErrorDialog(getResources().getString(R.string.error_msg4));
									}

								}
							});
						}
						catch (JSONException e)
						{
							Logger.logDebug(TAG, "getUnitEvaluatePriceJson JSONException" + e.getMessage());
							handler.sendEmptyMessage(2);
						}
					}
					else
					{
						handler.sendEmptyMessage(1);
					}
				}
				else
				if	(isActivityDestroyed==false)
				{
					handler.sendEmptyMessage(2);
				}
			}
		});

		thread.start();
	}


	/**
	 * Enables or disables both alert sliders and both price fields. Disabling also resets each
	 * slider to 0 and each field to "--". setProgress reaches onProgressChanged only if the
	 * progress actually changes, and that call then stores 0 as the record's alert price and
	 * percent.
	 */
	private void setPriceFieldsEnabled(boolean isEnabled_)
	{
		highPriceSeekBar.setEnabled(isEnabled_);
		highPriceEdit.setEnabled(isEnabled_);
		lowPriceSeekBar.setEnabled(isEnabled_);
		lowPriceEdit.setEnabled(isEnabled_);

		if	(isEnabled_==false)
		{
			highPriceSeekBar.setProgress(0);
			highPriceEdit.setText("--");
			lowPriceSeekBar.setProgress(0);
			lowPriceEdit.setText("--");
		}
	}

	/**
	 * Rebuilds the property thumbnails from the saved path array, then the agent and staff name
	 * cards from the record at recordIndex. Blank entries are skipped, and each thumbnail's close
	 * button removes its own path from photoPaths.
	 */
	private void loadPhotos(final String[] tempPropertyPhotoPath)
	{
		for	(int i=0; i<tempPropertyPhotoPath.length; i++)
		{
			if (tempPropertyPhotoPath[i].trim().equals("")==false)
			{
				Logger.logDebug("tempPropertyPhotoPath",tempPropertyPhotoPath[i]);
	
				photoPaths.add(tempPropertyPhotoPath[i]);
	
				if  ((photoPaths.get(i).trim().equals("") == false &&
					  photoPaths.get(i).trim() != null))
				{
					LayoutInflater inflater = getLayoutInflater();
					final View estateImageView = inflater.inflate(R.layout.addimageview, null);
					final ImageView addedImageView = (ImageView)estateImageView.findViewById(R.id.imgView);

					ImageView imageCloseBtn = (ImageView)estateImageView.findViewById(R.id.imgClose);
					final int photoIndex = i;
					imageCloseBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Logger.logDebug("org strPropertPhotoPath",""+photoPaths.size());
		
							// Removes this photo by editing the list's text form. Example: "[a,
							// b]" minus "a" gives "[, b]", then ", b", which splits into "" and
							// "b", and only "b" is kept.
							String[] tempPathAarry = photoPaths.toString().replace(tempPropertyPhotoPath[photoIndex],
                                                                                   "").replace(
                                    "[",
                                    "").replace("]", "").split(", ");
		
							photoPaths.clear();
		
							for (int i=0 ; i < tempPathAarry.length; i++)
							{
								if(tempPathAarry[i].trim().equals("") == false)
								{
									photoPaths.add(tempPathAarry[i]);
								}
							}
		
							addedImageView.setImageDrawable(null);

							addViewLayout.removeView(estateImageView);

							// With no thumbnails left, the large add area returns and the small
							// add icon hides.
							if (addViewLayout.getChildCount() < 1)
							{
								addPropertyImgLayout.setVisibility(View.VISIBLE);
								addImage.setVisibility(View.GONE);
							}
							else
							{
								addImage.setVisibility(View.VISIBLE);
							}
						}
					});

					getFileNeedStorePermission(tempPropertyPhotoPath[i].trim(), addedImageView, null, true);

					// While fewer than 14 thumbnails exist, a new one is added and the add icon
					// stays. The 15th is added as the last one.
					if (addViewLayout.getChildCount() < 14)
					{
						addViewLayout.addView(estateImageView);
						addImage.setVisibility(View.VISIBLE);
						addPropertyImgLayout.setVisibility(View.VISIBLE);
					}
					else
					if	(addViewLayout.getChildCount() < 15)
					{
						// the last allowed photo hides the add buttons
						addViewLayout.addView(estateImageView);
						addImage.setVisibility(View.GONE);
						addPropertyImgLayout.setVisibility(View.GONE);
					}
				}
			}
		}

		// The agent and staff paths come from the saved record, not from the array argument.
		if (hasAgentPhoto == true)
		{
			agentPhotoPath =  MortgageRecordObjectList.get(recordIndex).strAgentPhotoPath;
			getFileNeedStorePermission(agentPhotoPath, agentImage, null, true);
			addAgentImgCloseImage.setVisibility(View.VISIBLE);
			addAgentImgLayout.setVisibility(View.GONE);
		}

		if (hasStaffPhoto == true)
		{
			bankStaffPhotoPath =  MortgageRecordObjectList.get(recordIndex).strStaffPhotoPath;
			getFileNeedStorePermission(bankStaffPhotoPath, bankStaffImage, null, true);
			addBankStaffImgCloseImage.setVisibility(View.VISIBLE);
			addBankStaffImgLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the valuation panel for a fresh result. Any price alert is switched off and its
	 * sliders reset, because the alert prices were measured against the previous market value. The
	 * new figures are copied into mortgageRecordObject so a later submit saves them.
	 */
	private void showValuationResult()
	{
		addValuationButton.setVisibility(View.GONE);
		valuationResultLayout.setVisibility(View.VISIBLE);

		alertDetailLayout.setVisibility(View.VISIBLE);
		alertOn = false;
		setPriceFieldsEnabled(false);

		alertOnOffImage.setImageResource(R.drawable.btn_off);
		mortgageRecordObject.isValAlertOn = 0l;
		onText.setTextColor(getResources().getColor(R.color.deep_gray));
		offText.setTextColor(getResources().getColor(R.color.red));

		// An area of 0 or less is shown as "--" rather than a number.
		if	(grossFloorArea<=0)
		{
			grossAreaText.setText("--");
		}
		else
		{
			grossAreaText.setText(grossFloorArea+"");
		}
		if	(saleableFloorArea<=0)
		{
			saleableAreaText.setText("--");
		}
		else
		{
			saleableAreaText.setText(saleableFloorArea+"");
		}
		valuationNameText.setText(propertyAddress);
		marketValueText.setText(nf.format(marketValue));
		valuationRefText.setText(valuationRef);
		valuationDateText.setText(dateFormat.format(valuationDate));
		yearsText.setText(years+"");

		if	(highPercent>0)
		{
			highPriceEdit.setText(nf.format((marketValue*1)));
		}
		if	(lowPercent>0)
		{
			lowPriceEdit.setText(nf.format((marketValue*1)));
		}

		mortgageRecordObject.ref 				= valuationRef;
		mortgageRecordObject.grossFloorArea 	= grossFloorArea;
		mortgageRecordObject.ccDate				= ccDate;
		mortgageRecordObject.marketValue 		= marketValue;
		mortgageRecordObject.years 				= years;
		mortgageRecordObject.saleAbleFloorArea 	= saleableFloorArea;

		// Posted so the scroll runs after the panel made visible above has been laid out; before
		// that, getTop would not yet reflect it.
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.smoothScrollTo(0, valuationResultLayout.getTop());
			}
		});
	}

	/**
	 * Saves the form into mortgageRecordObject and persists it. First, every non-empty photo path
	 * that does not contain the app's package name is copied into the app image folder, so the
	 * saved paths point at the app's own copies. An IOException stops the remaining copies, but
	 * saving still goes ahead with whatever paths the fields then hold.
	 */
	private void submitPropertyNote()
	{
		try
		{
			for(int i = 0; i < photoPaths.size(); i++)
			{
				if  (photoPaths.get(i).contains(getApplicationInfo().packageName) == false &&
					 photoPaths.get(i).equals("") == false)
				{
					// Copies are named IMG_ plus the current time in milliseconds.
					String tempPath = FileUtil.getImagesPath(_self) + "/IMG_" + System.currentTimeMillis()
                            + ".jpg";
					
					Logger.logInfo(TAG,"submit tempPath: "+tempPath);
					
					copyFile(new File(photoPaths.get(i)), new File(tempPath));
	
					// The list entry is replaced in place, so thumbnail order and saved order stay
					// the same.
					photoPaths.set(i, tempPath);
				}
			}

			if  (agentPhotoPath.contains(getApplicationInfo().packageName) == false &&
                 agentPhotoPath.equals("") == false)
			{
				String tempPath = FileUtil.getImagesPath(_self) + "/IMG_" + System.currentTimeMillis()
                        + ".jpg";

				Logger.logInfo(TAG,"submit tempPath: "+tempPath);

				copyFile(new File(agentPhotoPath), new File(tempPath));

				agentPhotoPath = tempPath;
			}

			if  (bankStaffPhotoPath.contains(getApplicationInfo().packageName) == false &&
                 bankStaffPhotoPath.equals("") == false)
			{
				String tempPath =FileUtil.getImagesPath(_self) + "/IMG_" + System.currentTimeMillis()
                        + ".jpg";

				Logger.logInfo(TAG,"submit tempPath: "+tempPath);

				copyFile(new File(bankStaffPhotoPath), new File(tempPath));
				bankStaffPhotoPath = tempPath;
			}
		}
		catch (IOException ex)
		{
			Logger.logDebug(TAG, "submit IOException" + ex.getMessage());
		}

			// The amount input is normalised before propertyPrice is stored as the property price.
			formatAmountInput();
			mortgageRecordObject.intPropertyPrice 	= propertyPrice;
			Logger.logDebug("lgPropertyPrice", "" + mortgageRecordObject.intPropertyPrice);
			mortgageRecordObject.intEditDate 		= editDate;
			mortgageRecordObject.intValDate 		= valuationDate;
			mortgageRecordObject.strPropertPhotoPath= photoPaths.toString();

			mortgageRecordObject.strAgentPhotoPath  = agentPhotoPath;
			mortgageRecordObject.strStaffPhotoPath  = bankStaffPhotoPath;

			mortgageRecordObject.strPropertRemark 	= remarksEdit.getText().toString();
			// The last entry of arrAgentCompany is the free-text option. Only then is the typed
			// company saved; otherwise strAgentCompanyOther keeps its earlier value.
			if(agentCompanySpinner.getSelectedIndex() == getResources()
					.getStringArray(R.array.arrAgentCompany).length - 1)
			{
				mortgageRecordObject.strAgentCompanyOther = agentCompanyOtherEdit.getText()
                        .toString();
			}
			mortgageRecordObject.strAgentCompany 	= agentCompanySpinner.getText().toString();
			mortgageRecordObject.intAgentCompany 	= agentCompanySpinner.getSelectedIndex();
			mortgageRecordObject.strAgentName 		= agentNameEdit.getText().toString();
			mortgageRecordObject.strAgentPhone 		= agentPhoneEdit.getText().toString();

			if	(staffCompanySpinner.getSelectedIndex() == getResources()
					.getStringArray(R.array.arrBankStaffCompany).length - 1)
			{
				mortgageRecordObject.strStaffCompanyOther 	= bankStaffBranchOtherEdit.getText().toString();
			}
			mortgageRecordObject.strStaffCompany 	= staffCompanySpinner.getText().toString();
			mortgageRecordObject.intStaffCompany 	= staffCompanySpinner.getSelectedIndex();
			mortgageRecordObject.strStaffName 		= bankStaffNameEdit.getText().toString();
			mortgageRecordObject.strStaffPhone 		= bankStaffTelEdit.getText().toString();

			// A field showing "--" parses to 0, so a switched-off alert saves prices of 0
			// alongside the slider percents.
			mortgageRecordObject.intValHighPrice 	= parseAmount(highPriceEdit.getText().toString());
			mortgageRecordObject.intValHighPercent 	= highPriceSeekBar.getProgress();
			mortgageRecordObject.intValLowPrice 	= parseAmount(lowPriceEdit.getText().toString());
			mortgageRecordObject.intValLowPercent 	= lowPriceSeekBar.getProgress();

		// Cleared on every save.
		mortgageRecordObject.UnitPushIndicator = 0L;

		Logger.logDebug("intPropertyPrice",""+mortgageRecordObject.intPropertyPrice);
		Logger.logDebug("saleAbleFloorArea",""+mortgageRecordObject.saleAbleFloorArea);
		Logger.logDebug("grossFloorArea",""+mortgageRecordObject.grossFloorArea);
		Logger.logDebug("years",""+mortgageRecordObject.years);
		Logger.logDebug("intValDate",""+mortgageRecordObject.intValDate);
		Logger.logDebug("marketValue",""+mortgageRecordObject.marketValue);
		Logger.logDebug("ref",""+mortgageRecordObject.ref);

		// updateBookmark persists the record. finish runs last, so the screen closes only after
		// the save and the filter reset, and it returns result 2.
		updateBookmark(mortgageRecordObject);
		resetPropertNoteFilter();
		finish();
	}

	/**
	 * The request code (0, 2 or 4) comes back to onActivityResult and tells it which photo slot
	 * the picked image fills.
	 */
	private void pickImageFromGallery(int reqCode)
	{
		Intent intentGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intentGallery, reqCode);
	}

	/**
	 * Offers the camera or the gallery for one photo slot. The camera opens CameraActivity with
	 * camReqCode. The gallery needs storage read permission; without it, a permission request is
	 * made instead, and onPermissionsGranted then opens the gallery.
	 */
	private void showPhotoSourceDialog(final Intent intent, final int camReqCode, final int gallReqCode)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(_self);
		dialog.setPositiveButton(getResources().getString(R.string.add_property_record_page_camera_btn),
                                 new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent();
				// isCaptured is passed to CameraActivity as false.
				intent.putExtra("isCaptured", false);
				intent.setClass(_self, CameraActivity.class);

				startActivityForResult(intent, camReqCode);
				dialog.cancel();
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.add_property_record_page_gallery_btn),
                                 new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if	(PermissionHelper.isGranted(EditPropertyNoteActivity.this, AppPermission.getStorageReadPermission().getPermissionName())==true)
				{
					pickImageFromGallery(gallReqCode);
				}
				else
				{
					// ask for the storage permission, keyed by the gallery request code
					switch (gallReqCode)
					{
						case 0:
							// onPermissionsGranted decodes 4113, 4114 and 4115 back to gallery
							// codes 0, 2 and 4. Any other gallery code requests nothing.
							PermissionHelper.requestPermissionWithCallback(EditPropertyNoteActivity.this, 4113, AppPermission.getStorageReadPermission(), EditPropertyNoteActivity.this, null);
							break;
						case 2:
							PermissionHelper.requestPermissionWithCallback(EditPropertyNoteActivity.this, 4114, AppPermission.getStorageReadPermission(), EditPropertyNoteActivity.this, null);
							break;
						case 4:
							PermissionHelper.requestPermissionWithCallback(EditPropertyNoteActivity.this, 4115, AppPermission.getStorageReadPermission(), EditPropertyNoteActivity.this, null);
							break;
					}
				}
			}
		});

		AlertDialog alertDialogAndroid = dialog.create();
		alertDialogAndroid.show();
	}

    /**
     * Binds every widget field to the layout. It must run after setContentView and before
     * setListener, which attaches listeners to these fields, and before the LtvTextWatcher objects
     * read them.
     */
    private void findView() {
        addValuationButton = (TextView) findViewById(R.id.btnValuation);
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        valuationNameText = (TextView) findViewById(R.id.txtValutionName);
        marketValueText = (TextView) findViewById(R.id.txtValutionPrice);
        valuationRefText = (TextView) findViewById(R.id.txtValutionRefNo);
        valuationDateText = (TextView) findViewById(R.id.txtValutionDate);
        saleableAreaText = (TextView) findViewById(R.id.txtSaleableArea);
        grossAreaText = (TextView) findViewById(R.id.txtGrossArea);
        yearsText = (TextView) findViewById(R.id.txtPropertyAge);
        highPercentLabel = (TextView) findViewById(R.id.txtPlusValue);
        lowPercentLabel = (TextView) findViewById(R.id.txtSubValue);
        onText = (TextView) findViewById(R.id.txtOn);
        offText = (TextView) findViewById(R.id.txtOff);
        alertOnOffImage = (ImageView) findViewById(R.id.imgAlertBtnOnOff);
        resetButton = (TextView) findViewById(R.id.btnReset);
        submitButton = (TextView) findViewById(R.id.btnSubmit);
        propertyNameInput = (EditText) findViewById(R.id.edtSearchProperty);
        amountEditText = (EditText) findViewById(R.id.edtPropertyPrice);
        highPriceEdit = (EditText) findViewById(R.id.edtPlusHinsPrice);
        lowPriceEdit = (EditText) findViewById(R.id.edtSubHinsPrice);
        remarksEdit = (EditText) findViewById(R.id.edtRemarks);
        agentCompanyOtherEdit = (EditText) findViewById(R.id.edtAgentCompanyOther);
        agentNameEdit = (EditText) findViewById(R.id.edtAgentName);
        agentPhoneEdit = (EditText) findViewById(R.id.edtAgentTel);
        bankStaffBranchOtherEdit = (EditText) findViewById(R.id.edtBankStaffBranchOther);
        bankStaffNameEdit = (EditText) findViewById(R.id.edtBankStaffName);
        bankStaffTelEdit = (EditText) findViewById(R.id.edtBankStaffTel);
        areaSpinner = (MTELSpinner) findViewById(R.id.spArea);
        districtSpinner = (MTELSpinner) findViewById(R.id.spDistrict);
        buildingSpinner = (MTELSpinner) findViewById(R.id.spBuilding);
        estateSpinner = (MTELSpinner) findViewById(R.id.spEstate);
        streetSpinner = (MTELSpinner) findViewById(R.id.spStreet);
        blockSpinner = (MTELSpinner) findViewById(R.id.spBlock);
        floorSpinner = (MTELSpinner) findViewById(R.id.spFloor);
        unitSpinner = (MTELSpinner) findViewById(R.id.spUnit);
        agentCompanySpinner = (MTELSpinner) findViewById(R.id.spAgentCompany);
        staffCompanySpinner = (MTELSpinner) findViewById(R.id.spBankStaffBranch);
        nearByButton = (ImageView) findViewById(R.id.btnNearBy);
        agentImage = (ImageView) findViewById(R.id.imgAgentNameCard);
        bankStaffImage = (ImageView) findViewById(R.id.imgBankStaffNameCard);
        addImage = (ImageView) findViewById(R.id.imgAdd);
        addAgentImgCloseImage = (ImageView) findViewById(R.id.imgAddAgentImgClose);
        addBankStaffImgCloseImage = (ImageView) findViewById(R.id.imgAddBankStaffImgClose);
        addPropertyImgLayout = (RelativeLayout) findViewById(R.id.LayoutAddPropertyImg);
        addAgentImgLayout = (RelativeLayout) findViewById(R.id.LayoutAddAgentImg);
        addBankStaffImgLayout = (RelativeLayout) findViewById(R.id.LayoutAddBankStaffImg);
        valuationResultLayout = (RelativeLayout) findViewById(R.id.LayoutValutionResult);
        areaLayout = (RelativeLayout) findViewById(R.id.LayoutArea);
        districtLayout = (RelativeLayout) findViewById(R.id.LayoutDistrict);
        buildingLayout = (RelativeLayout) findViewById(R.id.LayoutBuilding);
        estateLayout = (RelativeLayout) findViewById(R.id.LayoutEstate);
        streetLayout = (RelativeLayout) findViewById(R.id.LayoutStreet);
        blockLayout = (RelativeLayout) findViewById(R.id.LayoutBlock);
        floorLayout = (RelativeLayout) findViewById(R.id.LayoutFloor);
        unitLayout = (RelativeLayout) findViewById(R.id.LayoutUnit);
        addViewLayout = (LinearLayout) findViewById(R.id.LayoutAddView);
        alertDetailLayout = (LinearLayout) findViewById(R.id.LayoutPriceHins);
        highPriceSeekBar = (SeekBar) findViewById(R.id.seekBarPlus);
        lowPriceSeekBar = (SeekBar) findViewById(R.id.seekBarSub);

    }

    /**
     * Loads the area list. On success the lists are refilled and the spinner gets the names for
     * the current language. A map preset then selects its area, and that selection starts the
     * district load through selceted.
     */
    private void getAreaJson() {
        pd.show();

        areaLoaded = false;
        if (!isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(
                    R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            if (pd.isShowing()) {
                                pd.cancel();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView albox = (TextView) alert
                        .findViewById(android.R.id.message);
                albox.setGravity(Gravity.CENTER);
            } else {
                if (pd
                        .isShowing()) {
                    pd.cancel();
                }
            }

            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String strjson = CoreData.HTTPDOMAIN_UNITS_AREA
                        + "lang="
                        + LanguageManager
                        .getLanguage(_self);
                JSONObject jsonObject = jsonclass
                        .fetchJson(strjson);

                // A timeout while stopped returns silently. A timeout while running falls out of
                // this if-chain to message 2 at the end.
                if (CoreData.isTimeout == true) {
                    if (isActivityDestroyed) {
                        return;
                    }
                } else if (jsonObject == null) {
                    handler.sendEmptyMessage(1);
                    return;
                } else {
                    try {
                        // A JSONException from any read below skips the return and reaches message
                        // 2. Both an OK and a not-OK status return before that.
                        if (isAPIStatusOK(strjson)) {

                            areaCodeList.clear();
                            areaNameEnList.clear();
                            areaNameCList.clear();
                            areaNameSList.clear();

                            for (int i = 0; i < jsonObject
                                    .getJSONArray("datas").length(); i++) {
                                areaCodeList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strareacode").trim());
                                areaNameEnList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strareaE"));
                                areaNameCList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strareaC"));
                                // areaNameSList holds the strareaS names. It is the fallback
                                // name list for any language other than en_US and zh_TW.
                                areaNameSList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strareaS"));
                            }

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    areaLoaded = true;
                                    // Dismiss the progress dialog only once every pending request has finished
                                    if (pd
                                            .isShowing()) {
                                        if (areaLoaded
                                                && districtLoaded
                                                && buildingLoaded
                                                && estateLoaded
                                                && blockLoaded
                                                && unitLoaded) {
                                            pd
                                                    .dismiss();
                                        }
                                    }

                                    // en_US shows the English names, zh_TW the C names, and any
                                    // other language the S names.
                                    ArrayList<String> strAreaStringArray = new ArrayList<String>();
                                    strAreaStringArray
                                            .addAll(LanguageManager
                                                    .getLanguage(_self)
                                                    .equals("en_US") ? areaNameEnList
                                                    : (LanguageManager
                                                    .getLanguage(
                                                            _self)
                                                    .equals("zh_TW") ? areaNameCList
                                                    : areaNameSList));
                                    ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(
                                            _self,
                                            android.R.layout.simple_spinner_dropdown_item,
                                            strAreaStringArray);
                                    areaAdapter
                                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    areaSpinner
                                            .setContentList(strAreaStringArray);
                                    areaSpinner
                                            .setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
                                    // A unit picked on the map (result code 6) presets the chain: each level selects
                                    // the picked code once its list arrives, and the selection loads the next level.
                                    if (presetSelection && areaCodeList.indexOf(initialAreaCode) >= 0) {
                                        areaSpinner.setSelected(areaCodeList.indexOf(initialAreaCode));
                                    }
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    areaLoaded = true;
                                }
                            });
                        }
                        return;
                    } catch (JSONException e) {
                        Logger.logError(TAG, "getAreaJson JSONException"
                                + e.getMessage());
                    }
                }
                handler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Loads blocks. The first argument is sent as estateId and the second as phaseId. With an
     * empty third argument, phaseId is the second argument alone; otherwise phaseId is the second
     * and streetId is the second and third joined, e.g. phase "P1" and street "S2" give streetId
     * "P1S2".
     */
    private void getBlockJson(final String areacode,
                              final String districtcode, final String estatescode) {
        pd.show();

        blockLoaded = false;

        if (!isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(
                    R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            if (pd.isShowing()) {
                                pd.cancel();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView albox = (TextView) alert
                        .findViewById(android.R.id.message);
                albox.setGravity(Gravity.CENTER);
            } else {
                if (pd
                        .isShowing()) {
                    pd.cancel();
                }
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                String strjson = "";
                // An empty street code adds nothing when concatenated, so phaseId is the phase
                // code alone.
                if (estatescode.equals("")) {
                    strjson = CoreData.HTTPDOMAIN_UNITS_BLOCK
                            + "lang="
                            + LanguageManager
                            .getLanguage(_self)
                            + "&estateId="
                            + Uri.encode(areacode)
                            + "&phaseId="
                            + Uri.encode(districtcode
                            + estatescode);

                } else {
                    strjson = CoreData.HTTPDOMAIN_UNITS_BLOCK
                            + "lang="
                            + LanguageManager
                            .getLanguage(_self)
                            + "&estateId="
                            + Uri.encode(areacode)
                            + "&phaseId="
                            + Uri.encode(districtcode)
                            + "&streetId="
                            + Uri.encode(districtcode
                            + estatescode);
                }
                JSONObject jsonObject = jsonclass
                        .fetchJson(strjson);

                if (CoreData.isTimeout == true) {
                    if (isActivityDestroyed) {
                        return;
                    }
                } else if (jsonObject == null) {
                    handler.sendEmptyMessage(1);
                    return;
                } else {
                    try {
                        if (isAPIStatusOK(strjson)) {

                            blockCodeList.clear();
                            blockNameEnList.clear();
                            blockNameCList.clear();
                            blockNameSList.clear();
                            blockLatitudeList.clear();
                            blockLongitudeList.clear();

                            // One pass per block record; a missing key or a non-numeric coordinate
                            // throws JSONException and ends in message 2.
                            for (int i = 0; i < jsonObject
                                    .getJSONArray("datas").length(); i++) {
                                blockCodeList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strblockcode").trim());
                                blockNameEnList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strblockE"));
                                blockNameCList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strblockC"));
                                blockNameSList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strblockS"));

                                blockLatitudeList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i)
                                        .getDouble("fltwgs84latitude"));
                                blockLongitudeList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i)
                                        .getDouble("fltwgs84longitude"));
                            }

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    blockLoaded = true;
                                    // Dismiss the progress dialog only once every pending request has finished
                                    if (pd
                                            .isShowing()) {
                                        if (areaLoaded
                                                && districtLoaded
                                                && buildingLoaded
                                                && estateLoaded
                                                && blockLoaded
                                                && unitLoaded) {
                                            pd
                                                    .dismiss();
                                        }
                                    }

                                    ArrayList<String> blockStringArray = new ArrayList<String>();
                                    blockStringArray
                                            .addAll(LanguageManager
                                                    .getLanguage(_self)
                                                    .equals("en_US") ? blockNameEnList
                                                    : (LanguageManager
                                                    .getLanguage(
                                                            _self)
                                                    .equals("zh_TW") ? blockNameCList
                                                    : blockNameSList));
                                    ArrayAdapter<String> blockAdapter = new ArrayAdapter<String>(
                                            _self,
                                            android.R.layout.simple_spinner_dropdown_item,
                                            blockStringArray);
                                    blockAdapter
                                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    blockSpinner
                                            .setContentList(blockStringArray);
                                    blockSpinner
                                            .setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
                                    // The block level ends a non-building preset, so the flag is
                                    // dropped here and later block loads behave normally.
                                    if (presetSelection && blockCodeList.indexOf(initialBlockCode) >= 0) {
                                        presetSelection = false;
                                        blockSpinner.setSelected(blockCodeList.indexOf(initialBlockCode));
                                    }
                                }
                            });

                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    blockLoaded = true;
                                }
                            });
                        }
                        return;
                    } catch (JSONException e) {
                        Logger.logError(TAG, "getBlockJson JSONException"
                                + e.getMessage());
                    }
                }
                handler.sendEmptyMessage(2);
            }
        }).start();

    }

	/**
	 * Loads the buildings of a district, sent as districtId with a language= parameter where the
	 * other loaders use lang=. A timeout while running sends message 2, and no JSON sends message
	 * 1.
	 */
	private void getBuildingJson(final String districtId) {
		pd.show();
		buildingLoaded = false;
		if (!isInternetConnection()) {
			AlertDialog.Builder b = new AlertDialog.Builder(_self);
			b.setMessage(R.string.error_msg6);
			b.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (pd.isShowing())
						pd.cancel();

					dialog.cancel();
				}
			});
			b.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog ad = b.show();
				TextView textView = (TextView) ad.findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}

			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = CoreData.HTTPDOMAIN_UNITS_BUILDING + "language="
						+ LanguageManager.getLanguage(_self)
						+ "&districtId=" + Uri.encode(districtId);

				JSONObject jso = jsonclass.fetchJson(url);
				if (CoreData.isTimeout) {
					if (isActivityDestroyed)
						return;
					handler.sendEmptyMessage(2);
					return;
				}

				if (jso == null) {
					handler.sendEmptyMessage(1);
					return;
				}

				try {

					if (isAPIStatusOK(url)) {

						// All building lists are cleared and refilled together so they stay
						// index-aligned with the building spinner.
						buildingCodes.clear();
						buildingNamesEn.clear();
						buildingNamesTc.clear();
						buildingLatitudes.clear();
						buildingLongitudes.clear();
						buildingNamesSc.clear();
						buildingIsStreet.clear();

						for (int i = 0; i < jso.getJSONArray("datas").length(); i++) {
							buildingCodes.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strblockcode")
									.trim());
							buildingNamesEn.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strblockE"));
							buildingNamesTc.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strblockC"));
							buildingNamesSc.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strblockS"));
							buildingLatitudes.add(jso.getJSONArray("datas")
									.getJSONObject(i)
									.getDouble("fltwgs84latitude"));
							buildingLongitudes.add(jso.getJSONArray("datas")
									.getJSONObject(i)
									.getDouble("fltwgs84longitude"));
							// A missing isStreet key throws JSONException, and the whole load ends
							// in message 2.
							buildingIsStreet.add(jso.getJSONArray("datas")
									.getJSONObject(i).getBoolean("isStreet"));
						}

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								buildingLoaded = true;
								if (pd.isShowing()
										&& areaLoaded
										&& districtLoaded
										&& buildingLoaded
										&& estateLoaded
										&& blockLoaded
										&& unitLoaded) {
									pd.dismiss();
								}

								ArrayList<String> list = new ArrayList<String>();
								list.addAll(LanguageManager
										.getLanguage(_self).equals(
												"en_US") ? buildingNamesEn
														: LanguageManager.getLanguage(
																_self).equals(
																		"zh_TW") ? buildingNamesTc
																				: buildingNamesSc);
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										list);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								buildingSpinner.setContentList(list);
								buildingSpinner
								.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
								// A building picked on the map is the last level preset; floor and unit are left
								// to the user.
								if (presetSelection && isBuildingFromIntent && buildingCodes.indexOf(initialBlockCode) >= 0) {
									presetSelection = false;
									buildingSpinner.setSelected(buildingCodes.indexOf(initialBlockCode));
								}
								// With an empty list the row is left as it is. If nothing is
								// chosen yet, the no-content listener lets the spinner report the
								// empty state through handleNoContentEvent.
								if (list.size() > 0) {
									buildingLayout
									.setVisibility(View.VISIBLE);
								} else {
									if (buildingSpinner.getText()
											.toString()
											.equals(""))
										buildingSpinner
										.setMTELSpinnerNoContentListener(EditPropertyNoteActivity.this);

								}

							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								buildingLoaded = true;
							}
						});
					}
					return;

				} catch (JSONException e) {
					Logger.logError(TAG, "getBuildingJson JSONException"
							+ e.getMessage());
				}
				handler.sendEmptyMessage(2);
			}
		}).start();
	}

	/**
	 * Loads the districts of an area; the area id is appended as given. Success refills the
	 * district lists, and a map preset then selects its district, which starts the estate and
	 * building loads through selceted.
	 */
	private void getDistrictJson(final String areaId) {
		pd.show();
		districtLoaded = false;
		if (!isInternetConnection()) {
			AlertDialog.Builder b = new AlertDialog.Builder(_self);
			b.setMessage(R.string.error_msg6);
			b.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (pd.isShowing())
						pd.cancel();
					dialog.cancel();
				}
			});
			b.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog ad = b.show();
				TextView textView = (TextView) ad.findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}

			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = CoreData.HTTPDOMAIN_UNITS_DISTRICT + "lang="
						+ LanguageManager.getLanguage(_self)
						+ "&areaId=" + areaId;

				JSONObject jso = jsonclass.fetchJson(url);

				if (CoreData.isTimeout) {
					if (isActivityDestroyed)
						return;
					handler.sendEmptyMessage(2);
					return;
				}

				if (jso == null) {
					handler.sendEmptyMessage(1);
					return;
				}

				try {

					if (isAPIStatusOK(url)) {
						JsonMapper.getRawData(url);
						// The parallel district lists are indexed together. districtNamesTc
						// holds the strdistrictC names here, and it is the list shown for zh_TW.
						districtCodes.clear();
						districtNamesEn.clear();

						districtNamesTc.clear();
						districtNamesSc.clear();


						// The district code is trimmed so it matches the trimmed preset code from
						// the map result.
						for (int i = 0; i < jso.getJSONArray("datas").length(); i++) {
							districtCodes.add(jso.getJSONArray("datas")
									.getJSONObject(i)
									.getString("strdistrictcode").trim());
							districtNamesEn.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strdistrictE"));

							districtNamesTc.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strdistrictC"));

							districtNamesSc.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strdistrictS"));

						}

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								districtLoaded = true;
								if (pd.isShowing()
										&& areaLoaded
										&& districtLoaded
										&& buildingLoaded
										&& estateLoaded
										&& blockLoaded
										&& unitLoaded) {
									pd.dismiss();
								}

								ArrayList<String> list = new ArrayList<String>();
								list.addAll(LanguageManager
										.getLanguage(_self).equals(
												"en_US") ? districtNamesEn
														: LanguageManager.getLanguage(
																_self).equals(
																		"zh_TW") ? districtNamesTc
																				: districtNamesSc);
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										list);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								districtSpinner.setContentList(list);
								districtSpinner
								.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
								if (presetSelection && districtCodes.indexOf(initialDistrictCode) >= 0) {
									districtSpinner.setSelected(districtCodes.indexOf(initialDistrictCode));
								}

							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								districtLoaded = true;
							}
						});
					}
					return;

				} catch (JSONException e) {
					Logger.logError(
							TAG,
							"getDistrictJson JSONException"
									+ e.getMessage());
				}
				handler.sendEmptyMessage(2);
			}
		}).start();
	}
	/**
	 * Loads the estate phases of a district. The response is read again as text through
	 * JsonMapper.getRawData for the same URL and mapped into addPropertyNoteBean, whose entries
	 * also carry each phase's streets for the estate branch of selceted. This loader has no
	 * JSONException handler.
	 */
	private void getEstateJson(final String districtId) {
		pd.show();
		estateLoaded = false;
		if (!isInternetConnection()) {
			AlertDialog.Builder b = new AlertDialog.Builder(_self);
			b.setMessage(R.string.error_msg6);
			b.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (pd.isShowing())
						pd.cancel();
					dialog.cancel();
				}
			});
			b.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog ad = b.show();
				TextView textView = (TextView) ad.findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}

			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = CoreData.HTTPDOMAIN_UNITS_ESTATE + "lang="
						+ LanguageManager.getLanguage(_self)
						+ "&districtId=" + Uri.encode(districtId);

				JSONObject jso = jsonclass.fetchJson(url);

				if (CoreData.isTimeout) {
					if (isActivityDestroyed)
						return;
					handler.sendEmptyMessage(2);
					return;
				}

				if (jso == null) {
					handler.sendEmptyMessage(1);
					return;
				}

				if (isAPIStatusOK(url)) {
					String jsonStr = JsonMapper.getRawData(url);

					// All estate lists are cleared together so they stay index-aligned with
					// propertyNoteBean.datas.
					estateCodes.clear();
					estatePhaseCodes.clear();
					estateNamesEn.clear();
					estateNamesTc.clear();
					estateNamesSc.clear();
					estateLatitudes.clear();
					estateLongitudes.clear();
					blockNames.clear();
					estateBlockNamesEn.clear();
					estateBlockNamesZh.clear();
					blockNameList.clear();

					estateDistrictCodes.clear();
					estateDistrictNamesEn.clear();
					estateDistrictNamesZh.clear();
					estateDistrictNamesSc.clear();

					estateHasStreets.clear();

					if (jsonStr != null || jsonStr != "") {
						propertyNoteBean = JsonMapper.fromJson(jsonStr,
								new addPropertyNoteBean());
						// A null mapping leaves every estate list empty, and the spinner then
						// shows nothing.
						if (propertyNoteBean != null) {
							for (int i = 0; i < propertyNoteBean.datas
									.size(); i++) {
								_estatphasedatas tempstr = propertyNoteBean.datas
										.get(i);
								// estateCodes, estatePhaseCodes, estateNamesEn, estateNamesTc,
								// estateNamesSc and estateHasStreets stay index-aligned, one entry
								// per phase record. estateNamesTc holds the strestatephaseC names
								// shown for zh_TW.
								estateCodes.add(tempstr.strestatecode
										.trim());
								estatePhaseCodes.add(tempstr.strphasecode
										.trim());
								estateNamesEn
								.add(tempstr.strestatephaseE);
								estateNamesTc
								.add(tempstr.strestatephaseC);
								estateNamesSc
								.add(tempstr.strestatephaseS);
								estateHasStreets.add(tempstr.isStreet);
							}
						}
					}

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							estateLoaded = true;
							if (pd.isShowing()
									&& areaLoaded
									&& districtLoaded
									&& buildingLoaded
									&& estateLoaded
									&& blockLoaded
									&& unitLoaded) {
								pd.dismiss();
							}

							ArrayList<String> list = new ArrayList<String>();
							list.addAll(LanguageManager.getLanguage(_self).equals("en_US") ? estateNamesEn : LanguageManager.getLanguage(_self).equals("zh_TW") ? estateNamesTc : estateNamesSc);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_spinner_dropdown_item, list);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							estateSpinner.setContentList(list);
							estateSpinner.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
							// A unit picked on the map (result code 6) selects its estate and phase by code.
							if (presetSelection && !isBuildingFromIntent) {
								for (int i = 0; i < estateCodes.size(); i++) {
									// The list has one row per estate and phase pair, so both
									// codes are compared, and the first matching row is selected.
									if (estateCodes.get(i).equals(initialEstateCode) && estatePhaseCodes.get(i).equals(initialPhaseCode)) {
										estateSpinner.setSelected(i);
										break;
									}
								}
							}
							if (list.size() > 0) {
								estateLayout.setVisibility(View.VISIBLE);
							} else {
								if (estateSpinner.getText().toString().equals(""))
									estateSpinner.setMTELSpinnerNoContentListener(EditPropertyNoteActivity.this);

							}

						}
					});
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							estateLoaded = true;
						}
					});
				}
			}
		}).start();
	}

	// Loads the units of the given block and fills the floor / unit selections.
	private void getUnitJson(final String blockCode) {
		// Requests the unit records of one block or building by its code, then groups the units by
		// floor for the floor and unit spinners. When the block is a single whole-block record, it
		// switches to block mode instead.
		pd.show();
		unitLoaded = false;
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
				JSONObject json = jsonclass.fetchJson(url);

				// A timeout while stopped returns quietly; a timeout while running sends message
				// 2.
				if (CoreData.isTimeout && isActivityDestroyed) {
					return;
				} else if (CoreData.isTimeout) {
					handler.sendEmptyMessage(2);
					return;
				}

				if (json == null) {

					handler.sendEmptyMessage(1);
					return;
				}

				try {
					if (isAPIStatusOK(url)) {
						districtCodes2.clear();
						estateCodes2.clear();
						phaseCodes.clear();
						streetCodes.clear();
						blockCodes.clear();
						unitCodeList.clear();
						floorCodes.clear();
						floorNumbers.clear();
						unitLabels.clear();
						grossFloorAreas.clear();
						saleableFloorAreas.clear();
						showFlags.clear();
						deletedFlags.clear();
						addDates.clear();
						updateDates.clear();
						// New map objects replace the old ones, so the unit branch of selceted
						// always reads the latest grouping.
						floorToUnitCodes = new HashMap<String, ArrayList<String>>();
						floorToUnitNames = new HashMap<String, ArrayList<String>>();

						// Every list gets exactly one entry per record, in response order, so
						// index i refers to the same unit in each of them.
						for (int i = 0; i < json.getJSONArray("datas").length(); i++) {
							districtCodes2.add(json.getJSONArray("datas").getJSONObject(i).getString("strdistrictcode").trim());
							estateCodes2.add(json.getJSONArray("datas").getJSONObject(i).getString("strestatecode").trim());
							phaseCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strphasecode").trim());
							streetCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strstreetcode").trim());
							blockCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strblockcode").trim());
							// The block-mode branch stores entry 0 of unitCodeList as the record's
							// unit code.
							unitCodeList.add(json.getJSONArray("datas").getJSONObject(i).getString("strunitcode").trim());
							floorCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strfloor"));
							floorNumbers.add(json.getJSONArray("datas").getJSONObject(i).getString("intfloor"));
							unitLabels.add(json.getJSONArray("datas").getJSONObject(i).getString("strunit"));
							grossFloorAreas.add(json.getJSONArray("datas").getJSONObject(i).getLong("ftgrossfloorarea"));
							saleableFloorAreas.add(json.getJSONArray("datas").getJSONObject(i).getLong("ftsaleablefloorarea"));
							showFlags.add(json.getJSONArray("datas").getJSONObject(i).getString("intshow"));
							deletedFlags.add(json.getJSONArray("datas").getJSONObject(i).getString("intdeleted"));
							addDates.add(json.getJSONArray("datas").getJSONObject(i).getString("dtadd"));
							updateDates.add(json.getJSONArray("datas").getJSONObject(i).getString("dtupdate"));
						}

						// Duplicate floors are removed through a HashSet, which loses the order,
						// so the result is sorted again by sortFloorCodes. For floors "01", "02",
						// "02" the list becomes "001", "002".
						HashSet<String> hs = new HashSet<String>();
						hs.addAll(floorCodes);
						floorCodes.clear();
						ArrayList<String> uniqueFloors = new ArrayList<String>();
						uniqueFloors.addAll(hs);
						floorCodes.addAll(sortFloorCodes(uniqueFloors));

						// For each unique floor, every record is scanned again, and its code and
						// unit name are collected when its strfloor matches, keeping response
						// order within the floor.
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
						// Any record count other than one means normal floor and unit selection.
						if (json.getJSONArray("datas").length() != 1)
							isBlockMode = false;
						else {
							// Reached only when "datas" has exactly one record.
							if (json.getJSONArray("datas").getJSONObject(0).getString("strfloor").equals("000")
									&& json.getJSONArray("datas").getJSONObject(0).getString("strunit").equals("0000"))
								isBlockMode = true;
							else
								isBlockMode = false;
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								unitLoaded = true;
								if (pd.isShowing() && areaLoaded && districtLoaded && buildingLoaded && estateLoaded && blockLoaded
										&& unitLoaded) {
									pd.dismiss();
								}
								// hasValuation is true here only if it was set earlier, as
								// onCreate does before restoring. A restore therefore keeps the
								// valuation button usable, while a fresh block pick disables it
								// until a unit is chosen.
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
									floorLayout.setVisibility(View.GONE);
									unitLayout.setVisibility(View.GONE);
									hasValuation = true;

									floorSpinner.setText("");
									floorSpinner.setSelected(-1);

									unitSpinner.setText("");
									unitSpinner.setSelected(-1);

									mortgageRecordObject.strfloor = floorCodes.get(0);
									mortgageRecordObject.intfloor = 0;
									mortgageRecordObject.ftgrossfloorarea = grossFloorAreas.get(0);
									mortgageRecordObject.ftsaleablefloorarea = saleableFloorAreas.get(0);
									mortgageRecordObject.strunitcode = unitCodeList.get(0);
									mortgageRecordObject.intunitcode = 0;
									mortgageRecordObject.strunit = unitLabels.get(0);
								}
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								unitLoaded = true;
							}
						});
					}
					// A response whose API status is not OK marks the unit load finished; the
					// error dialog from isAPIStatusOK has already closed the progress dialog.
					return;
				} catch (JSONException e) {
					Logger.logError(TAG, "getUnitJson JSONException" + e.getMessage());
				}

				handler.sendEmptyMessage(2);
			}
		}).start();

	}

	/**
	 * Routes clicks, seek-bar changes and focus changes for the form to this activity, and adds
	 * one LtvTextWatcher per price field. findView must have run first, because the watchers
	 * capture the widget fields when they are built.
	 */
	private void setListener() {

		submitButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		addValuationButton.setOnClickListener(this);
		nearByButton.setOnClickListener(this);
		addImage.setOnClickListener(this);
		addPropertyImgLayout.setOnClickListener(this);
		addAgentImgLayout.setOnClickListener(this);
		addBankStaffImgLayout.setOnClickListener(this);
		alertOnOffImage.setOnClickListener(this);
		addAgentImgCloseImage.setOnClickListener(this);
		addBankStaffImgCloseImage.setOnClickListener(this);

		highPriceSeekBar.setOnSeekBarChangeListener(this);
		lowPriceSeekBar.setOnSeekBarChangeListener(this);

		amountEditText.setOnFocusChangeListener(this);

		highPriceEdit.setOnFocusChangeListener(this);
		lowPriceEdit.setOnFocusChangeListener(this);

		highPriceEdit.addTextChangedListener(new LtvTextWatcher(this, true));
		lowPriceEdit.addTextChangedListener(new LtvTextWatcher(this, false));

	}

	/**
	 * Copies the file byte for byte in 1 KB chunks. The images folder is created first if it is
	 * missing; a failed mkdirs is only logged, and the stream constructors then throw to the
	 * caller if the destination cannot be opened.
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

		// read returns -1 at the end of the stream, which ends the loop.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Turns display text into a whole amount: commas are removed, and the text must then pass
	 * isNumeric. For example, "1,200,000" gives 1200000, while "--" and "" give 0.
	 */
	public long parseAmount(String amt) {
		if (amt.contains(",")) {
			amt = amt.replace(",", "");
		}
		if (isNumeric(amt)) {
			return Long.parseLong(amt);
		}

		return 0;
	}

	/**
	 * Distance of extractedValue from amount as a percentage of amount, non-negative for a
	 * positive amount. Example: amount 1,000,000 and 1,100,000 give 10.0. With amount 0 the double
	 * division yields Infinity, or NaN when both are 0, instead of throwing.
	 */
	public double percentChange(long amount, long extractedValue) {
		return (Math.abs((double) (extractedValue - amount)) / ((double) amount)) * 100.0;
	}

	/**
	 * True for any text Double.parseDouble accepts. The exception is the signal for false, as with
	 * "--" or "".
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
	 * Runs after the reset confirmation. Spinners get index -1 and empty text, every address row
	 * below the area is hidden, thumbnails and name-card images are removed from view, and the
	 * valuation panel is hidden and blanked.
	 */
	public void clearForm() {
		hasValuation = false;
		alertOn = false;

		alertDetailLayout.setVisibility(View.GONE);
		alertOnOffImage.setImageResource(R.drawable.btn_off);
		propertyNameInput.setText("");
		amountEditText.setText("");
		remarksEdit.setText("");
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
		floorLayout.setVisibility(View.GONE);
		unitLayout.setVisibility(View.GONE);
		
		addViewLayout.removeAllViews();

		bitmapFirst = null;
		agentBitmap = null;
		bankStaffBitmap = null;

		valuationResultLayout.setVisibility(View.GONE);
		valuationNameText.setText("");
		marketValueText.setText("");
		valuationDateText.setText("");

		saleableAreaText.setText("");
		grossAreaText.setText("");
		yearsText.setText("");

		highPriceEdit.setText("");
		lowPriceEdit.setText("");

		// Set after the fields are blanked. If a slider moves from a non-zero value,
		// onProgressChanged writes "--" into its field and 0 into the record's alert price.
		highPriceSeekBar.setProgress(0);
		lowPriceSeekBar.setProgress(0);

	}

	/**
	 * Called after each address-level selection. It zeroes the held valuation and the record's
	 * valuation fields so a figure for the old unit cannot be saved with the new address.
	 */
	public void resetRecordFields() {
		valuationResultLayout.setVisibility(View.GONE);
		grossFloorArea = 0;
		saleableFloorArea = 0;
		propertyAddress = "";
		marketValue = 0;
		valuationRef = "";
		valuationDate = 0L;
		years = 0;

		grossAreaText.setText("" + grossFloorArea);

		saleableAreaText.setText("" + saleableFloorArea);
		valuationNameText.setText("");

		marketValueText.setText(nf.format(marketValue));

		valuationRefText.setText(valuationRef);

		// A valuationDate of 0 formats as the epoch date rather than an empty text.
		valuationDateText.setText(dateFormat.format(valuationDate));
		yearsText.setText("" + years);

		// The high and low fields show the formatted market value only when highPercent or
		// lowPercent is positive, and "--" otherwise.
		if (highPercent > 0) {
			highPriceEdit.setText(nf.format(marketValue * 1));
		} else {
			highPriceEdit.setText("--");
		}
		if (lowPercent > 0) {
			lowPriceEdit.setText(nf.format(marketValue * 1));
		} else {
			lowPriceEdit.setText("--");
		}

		mortgageRecordObject.ref = valuationRef;
		mortgageRecordObject.grossFloorArea = grossFloorArea;
		mortgageRecordObject.ccDate = ccDate;
		mortgageRecordObject.marketValue = marketValue;
		mortgageRecordObject.years = years;
		mortgageRecordObject.saleAbleFloorArea = saleableFloorArea;

	}

	/**
	 * Shows the valuation terms. isValutionTNCAccepted is raised as the dialog is built and
	 * consumed by the first accept; decline and cancel lower it. Accept builds the display address
	 * for the current language and mode, then requests the valuation for the chosen unit code,
	 * which also becomes pushAlertId.
	 */
	protected void showValuationTncDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_self);
		LayoutInflater inflater = (LayoutInflater) _self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tncdialog, null);

		TextView textView = (TextView) view.findViewById(R.id.text_valution_property_tnc_content);
		TncObjectList tncObjectList = _AbstractActivity.tncObjectList;
		if (tncObjectList != null)
			textView.setText(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.TNCPropertyValuation));

		isValutionTNCAccepted = true;

		builder.setPositiveButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_accept), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// If the flag is already lowered, accept shows error_msg2 instead of requesting a
				// valuation.
				if (isValutionTNCAccepted) {
					isValutionTNCAccepted = false;
					
					if (isBlockMode) {
						if (isBlockStreetMode) {
							if (LanguageManager.getLanguage(_self).equals("en_US")) {
								// The estate and building texts are joined without a separator
								// because the estate and building branches of selceted clear each
								// other's text, so normally only one contributes.
								propertyAddress = blockSpinner.getText().toString() + ", " + streetSpinner.getText().toString() + ", " + estateSpinner.getText().toString() + buildingSpinner.getText().toString() + ", " + districtSpinner.getText().toString() + ", " + areaSpinner.getText().toString();

								propertyAddress = propertyAddress.replace(", , ", ", ");
							} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
								propertyAddress = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString();
							} else {
								propertyAddress = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString();
							}
						} else {
							if (LanguageManager.getLanguage(_self).equals("en_US")) {
								propertyAddress = getResources().getString(R.string.valution_page_block_e) + " " + blockSpinner.getText().toString() + ", " + streetSpinner.getText().toString() + ", " + estateSpinner.getText().toString() + buildingSpinner.getText().toString() + ", " + districtSpinner.getText().toString() + ", " + areaSpinner.getText().toString();

								propertyAddress = propertyAddress.replace(", , ", ", ");
							} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
								propertyAddress = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString() + getResources().getString(R.string.valution_page_block_c);
							} else {
								propertyAddress = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString() + getResources().getString(R.string.valution_page_block_s);
							}
						}
						// Block mode always prices and tracks the first unit code, so unitCodeList
						// must hold at least one entry here or get(0) throws.
						fetchUnitEvaluatePrice(unitCodeList.get(0));
						pushAlertId = unitCodeList.get(0);
					} else {
						if (LanguageManager.getLanguage(_self).equals("en_US")) {
							propertyAddress = getResources().getString(R.string.valution_page_room_e).replace("XXX", unitSpinner.getText().toString() + ", " + getResources().getString(R.string.valution_page_floor_e).replace("XXX", floorSpinner.getText().toString()) + ", " + getResources().getString(R.string.valution_page_block_e) + " " + blockSpinner.getText().toString() + ", " + streetSpinner.getText().toString() + ", " + estateSpinner.getText().toString() + buildingSpinner.getText().toString() + ", " + districtSpinner.getText().toString() + ", " + areaSpinner.getText().toString());

							propertyAddress = propertyAddress.replace(", , ", ", ");
						} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
							// The room text is built first and then appended after the
							// area-to-floor part.
							propertyAddress = getResources().getString(R.string.valution_page_room_c).replace("XXX", unitSpinner.getText().toString());
							propertyAddress = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString() + " " + getResources().getString(R.string.valution_page_floor_c).replace("XXX", floorSpinner.getText().toString()) + propertyAddress;
						} else {
							propertyAddress = getResources().getString(R.string.valution_page_room_s).replace("XXX", unitSpinner.getText().toString());
							propertyAddress = areaSpinner.getText().toString() + districtSpinner.getText().toString() + buildingSpinner.getText().toString() + estateSpinner.getText().toString() + streetSpinner.getText().toString() + blockSpinner.getText().toString() + " " + getResources().getString(R.string.valution_page_floor_s).replace("XXX", floorSpinner.getText().toString()) + propertyAddress;
						}

						// The unit code is resolved from floorIndex and unitIndex through
						// floorToUnitCodes, the same lookup the unit branch of selceted uses.
						fetchUnitEvaluatePrice(floorToUnitCodes.get(floorCodes.get(floorIndex)).get(unitIndex));
						pushAlertId = floorToUnitCodes.get(floorCodes.get(floorIndex)).get(unitIndex);
					}
				} else {
					showErrorDialog(getResources().getString(R.string.error_msg2));
				}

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

	/**
	 * Every close that goes through finish, submit included, reports result code 2 to the caller.
	 */
	@Override
	public void finish() {
		setResult(2);
		super.finish();
	}

	/**
	 * Reads the price field without commas. A non-empty value is shown again through nf and stored
	 * in propertyPrice; an empty field stores 0.
	 */
	public void formatAmountInput() {
		Long amount;
		if (!amountEditText.getText().toString().replace(",", "").equals("")) {
			amount = Long.valueOf(amountEditText.getText().toString().replace(",", ""));
			amountEditText.setText(nf.format(amount));
		} else
			amount = 0L;
		propertyPrice = amount;
	}

	/**
	 * Shown when a spinner that registered the no-content listener has nothing to offer. It only
	 * informs the user and dismisses.
	 */
	@Override
	public void handleNoContentEvent(MTELSpinner view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.valution_property_no_record);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Handles three kinds of return: a map pick (result code 6), a gallery image (request codes 0,
	 * 2, 4) and a camera shot (1, 3, 5). A gallery image is decoded, turned upright from its EXIF
	 * orientation and saved as a new JPEG before the request-code switch places it.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 6) {
			// The map page returns the picked unit's codes; the address chain is reloaded from the
			// area list and preset level by level.
			presetSelection = true;
			initialAreaCode = data.getStringExtra("strareacode").trim();
			initialDistrictCode = data.getStringExtra("strdistrictcode").trim();
			initialEstateCode = data.getStringExtra("strestatecode").trim();
			initialPhaseCode = data.getStringExtra("strphasecode").trim();
			initialBlockCode = data.getStringExtra("strblockcode").trim();
			isBuildingFromIntent = data.getBooleanExtra("isBuilding", false);
			getAreaJson();
			return;
		}
		// CoreData.isImageCapture decides whether the camera branches act. The gallery branches
		// depend on brotated instead.
		boolean isPhotoPick = CoreData.isImageCapture;
		Bitmap takenbitmap = null;
		Bitmap brotated = null;
		LayoutInflater layoutInflater = this.getLayoutInflater();
		boolean isStorageReadPermissionGranted = PermissionHelper
				.isGranted(this, AppPermission
						.getStorageReadPermission().getPermissionName());

		// The decode, rotate and save run for any RESULT_OK with data, whatever the request code,
		// as long as storage read permission is held.
		if (isStorageReadPermissionGranted) {
			if (resultCode == RESULT_OK) {

				if (data != null) {
					Uri uri = data.getData();
					takenbitmap = getSelectedBitmapImage(uri);
					int roatation = 0;
					try {
						// EXIF is read from the URI's path. If that read fails, the IOException is
						// logged and the rotation stays 0.
						ExifInterface exif = new ExifInterface(
								uri.getPath());
						String orientation = exif
								.getAttribute(ExifInterface.TAG_ORIENTATION);

						int orientationNumber;
						if (orientation != null) {

							orientationNumber = Integer.parseInt(orientation);
						} else {
							orientationNumber = ExifInterface.ORIENTATION_NORMAL;
						}

						// Only 90, 180 and 270 degree rotations are applied; other orientation
						// values, flips included, leave the image as decoded.
						if (orientationNumber == ExifInterface.ORIENTATION_ROTATE_90) {
							roatation = 90;
						}
						if (orientationNumber == ExifInterface.ORIENTATION_ROTATE_180) {
							roatation = 180;
						}
						if (orientationNumber == ExifInterface.ORIENTATION_ROTATE_270) {
							roatation = 270;
						}

						Logger.logDebug(this.getClass().getName(),
								"roatation:" + roatation);

					} catch (IOException e) {
						Logger.logError(TAG, "onActivityResult IOException" + e.getMessage());
					}

					brotated = rotateImage(takenbitmap, roatation);
					if (brotated != null) {
						String path = FileUtil.getImagesPath(_self);
						File f = new File(path);

						FileOutputStream fout = null;

						if (!f.exists()) {
							f.mkdirs();
						}

						String fileName = imageDateFormat
								.format(new java.util.Date());
						f = new File(f, fileName + ".jpg");
						try {
							// Saved as JPEG at quality 50. photoPath is set only once the file has
							// been opened and written, so a failure to open leaves the previous
							// path in place.
							fout = new FileOutputStream(f);
							brotated.compress(Bitmap.CompressFormat.JPEG, 50,
									fout);
							photoPath = f.getAbsolutePath();
							fout.flush();
							fout.close();

						} catch (FileNotFoundException e1) {
							Logger.logError(TAG, "onActivityResult FileNotFoundException" + e1.getMessage());
						} catch (IOException e) {
							Logger.logError(TAG, "onActivityResult IOException" + e.getMessage());
						}
					}
				}
			}
		}

		switch (requestCode) {
		case 0: // property photo from the album
			if (isStorageReadPermissionGranted) {
				if(brotated  != null){

					bitmapFirst = brotated;

					// Each gallery property photo gets its own row inflated from addimageview,
					// with an image view and a close view.
					final View addImageView = layoutInflater.inflate(
							R.layout.addimageview, null);

					final ImageView photoView = (ImageView) addImageView
							.findViewById(R.id.imgView);
					final ImageView closeView = (ImageView) addImageView
							.findViewById(R.id.imgClose);
					// The close button's tag carries this photo's path so its handler can find and
					// remove the matching photoPaths entry.
					closeView.setTag(photoPath);
					photoView.setImageBitmap(bitmapFirst);
					photoView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							FileUtil.setBitmap(bitmapFirst);
							intent.putExtra("img", data.getData().toString());
							intent.setClass(_self,
									ViewImageActivity.class);
							startActivity(intent);
						}
					});
					photoPaths.add(photoPath);
					closeView.setVisibility(View.VISIBLE);
					closeView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Logger.logError("org strPropertPhotoPath", "" + photoPaths.size());
							photoPaths.remove(photoPaths.indexOf(v
									.getTag().toString()));
							photoView.setImageDrawable(null);
							addViewLayout.removeView(addImageView);
							if (addViewLayout.getChildCount() < 1) {
								addPropertyImgLayout
										.setVisibility(View.VISIBLE);
								addImage.setVisibility(View.GONE);
							} else {
								addImage.setVisibility(View.VISIBLE);
							}
						}
					});
					// Same cap as loadPhotos: while fewer than 14 thumbnails exist a new one is
					// added, and the 15th hides both add controls.
					if (addViewLayout.getChildCount() < 14) {
						addViewLayout.addView(addImageView);
						addImage.setVisibility(View.VISIBLE);
						addPropertyImgLayout.setVisibility(View.GONE);
					} else if (addViewLayout.getChildCount() < 15) {
						addViewLayout.addView(addImageView);
						addImage.setVisibility(View.GONE);
						addPropertyImgLayout.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 1: // property photo from the camera
			if (isPhotoPick) {
				final View addImageView = layoutInflater.inflate(
						R.layout.addimageview, null);

				final ImageView photoView = (ImageView) addImageView
						.findViewById(R.id.imgView);
				final ImageView closeView = (ImageView) addImageView
						.findViewById(R.id.imgClose);
				// loadLatestPhoto with index 1 has already appended the path to photoPaths.
				final String strPropertPhotoPath = loadLatestPhoto(photoView, 1);
				closeView.setTag(strPropertPhotoPath);
				closeView.setVisibility(View.VISIBLE);
				closeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						photoPaths.remove(photoPaths.indexOf(v.getTag()
								.toString()));
						photoView.setImageDrawable(null);
						addViewLayout.removeView(addImageView);
						if (addViewLayout.getChildCount() < 1) {
							addPropertyImgLayout.setVisibility(View.VISIBLE);
							addImage.setVisibility(View.GONE);
						} else {
							addImage.setVisibility(View.VISIBLE);
						}
					}
				});
				if (addViewLayout.getChildCount() < 14) {
					addViewLayout.addView(addImageView);
					addImage.setVisibility(View.VISIBLE);
					addPropertyImgLayout.setVisibility(View.VISIBLE);
				} else if (addViewLayout.getChildCount() < 15) {
					addViewLayout.addView(addImageView);
					addImage.setVisibility(View.GONE);
					addPropertyImgLayout.setVisibility(View.GONE);
				}
			}
			break;
		case 2: // agent photo from the album
			if (isStorageReadPermissionGranted) {
				if (brotated != null) {
					addAgentImgCloseImage.setVisibility(View.VISIBLE);
					agentImage.setVisibility(View.VISIBLE);
					addAgentImgLayout.setVisibility(View.GONE);
					// The agent slot holds one photo, so the new path simply replaces the old one.
					agentPhotoPath = photoPath;
					agentBitmap = brotated;
					agentImage.setImageBitmap(brotated);
					agentImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							FileUtil.setBitmap(agentBitmap);
							intent.putExtra("img", data.getData().toString());
							intent.setClass(_self,
									ViewImageActivity.class);
							startActivity(intent);
						}
					});
				}
			}
			break;
		case 3: // agent photo from the camera
			// The camera branches do not use the decoded bitmap; loadLatestPhoto finds and shows
			// the newest file instead.
			if (isPhotoPick) {
				addAgentImgCloseImage.setVisibility(View.VISIBLE);
				addAgentImgLayout.setVisibility(View.GONE);
				loadLatestPhoto(agentImage, 3);
			}
			break;
		case 4: // bank staff photo from the album
			if (isStorageReadPermissionGranted) {
				if (brotated != null) {
					addBankStaffImgCloseImage.setVisibility(View.VISIBLE);
					bankStaffImage.setVisibility(View.VISIBLE);
					addBankStaffImgLayout.setVisibility(View.GONE);
					bankStaffPhotoPath = photoPath;
					bankStaffBitmap = brotated;
					bankStaffImage.setImageBitmap(brotated);
					bankStaffImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							FileUtil.setBitmap(bankStaffBitmap);
							intent.putExtra("img", data.getData().toString());
							intent.setClass(_self,
									ViewImageActivity.class);
							startActivity(intent);
						}
					});
				}
			}
			break;
		case 5: // bank staff photo from the camera
			if (isPhotoPick) {
				addBankStaffImgCloseImage.setVisibility(View.VISIBLE);
				addBankStaffImgLayout.setVisibility(View.GONE);
				loadLatestPhoto(bankStaffImage, 5);
			}
			break;

		}

		// Asks the VM to reclaim the bitmaps dropped above; this is only a hint.
		System.gc();
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		int cameraRequestCode;
		int albumRequestCode;

		switch (v.getId()) {

		case R.id.imgAlertBtnOnOff:
			// alertOn mirrors isValAlertOn (1 when on, 0 when off) and toggles the price
			// fields and the label colours together.
			if (!alertOn) {
				alertOn = true;
				setPriceFieldsEnabled(true);
				alertOnOffImage.setImageResource(R.drawable.btn_on);

				this.mortgageRecordObject.isValAlertOn = 1L;

				onText.setTextColor(getResources().getColor(R.color.red));

				offText.setTextColor(getResources().getColor(
						R.color.deep_gray));
			} else {
				alertOn = false;
				setPriceFieldsEnabled(false);
				alertOnOffImage.setImageResource(R.drawable.btn_off);
				this.mortgageRecordObject.isValAlertOn = 0L;
				onText.setTextColor(getResources().getColor(
						R.color.deep_gray));

				offText.setTextColor(getResources().getColor(R.color.red));
			}

			break;

		// Valuation first logs the hit, then requires the terms dialog to be accepted before any
		// request is sent.
		case R.id.btnValuation:
			HitRateManager.getInstance().logHit(_self, HitRateType.property_note.property_note.name(),
					HitRateType.property_note.valuation.name());

			showValuationTncDialog();

			break;

		case R.id.btnNearBy:

			// The map page in "addproperty" mode answers with result code 6 and the picked unit.
			this.intent.putExtra("frompage", "addproperty");
			this.intent.setClass(_self, AddPropertyNoteNearByActivity.class);
			this.startActivityForResult(this.intent, 6);

			break;
		// Submit needs a connection and either a typed property name or a chosen unit. A typed
		// name saves the note as manual input, with that name in all three languages. Otherwise
		// the address names are rebuilt, and the alert is posted or deleted before saving.
		case R.id.btnSubmit:
			String errMsg;
			String strPropertyNameE = _AbstractActivity.MortgageRecordObjectList
					.get(recordIndex).strPropertyNameE;

			if (!this.isInternetConnection()) {
				errMsg = getResources().getString(R.string.error_msg3);
				showErrorDialog(errMsg);
			} else {
				if (!(propertyNameInput.getText().toString().trim().equals("")) || hasValuation == true) {
					if (!propertyNameInput.getText().toString().equals("")) {

						// updatePropertyNames is not called on this path, so the typed name set
						// here is what gets saved.
						this.mortgageRecordObject.isManualInput = 1L;
						editDate = getCurrentDate();
						final String org = mortgageRecordObject.strPropertyNameE;

						mortgageRecordObject.strPropertyNameE = propertyNameInput
								.getText().toString();
						mortgageRecordObject.strPropertyNameC = propertyNameInput
								.getText().toString();
						mortgageRecordObject.strPropertyNameS = propertyNameInput
								.getText().toString();
						// manually entered properties have no area
						mortgageRecordObject.grossFloorArea = 0L;
						mortgageRecordObject.saleAbleFloorArea = 0L;
						// intPropertyPrice takes propertyPrice, which stays 0 unless changed
						// elsewhere.
						mortgageRecordObject.intPropertyPrice = propertyPrice;

						submitPropertyNote();

					} else {
						this.mortgageRecordObject.isManualInput = 0L;
						editDate = getCurrentDate();

						// Both sliders at 0% leave nothing to alert on, so the alert is saved as
						// off.
						if(highPercentLabel.getText().toString().equals("0%") && lowPercentLabel.getText().toString().equals("0%")){
							alertOn = false;
							this.mortgageRecordObject.isValAlertOn = 0L;
						}

						if (alertOn) {
							// This path does not save directly. The handler given to
							// postPushAlertOnOff is the one whose message 3 rebuilds the names and
							// saves.
							postPushAlertOnOff(this, pushAlertId,
									highPriceEdit.getText().toString(),
									lowPriceEdit.getText().toString(),
									alertOn, true,
									_AbstractActivity.MortgageRecordObjectList.get(recordIndex).UnitPushId,
									handler);
						} else {
							// With the alert off, any alert for pushAlertId is removed and the
							// note is saved at once.
							deletePushAlert(this, pushAlertId);
							updatePropertyNames();
							submitPropertyNote();
						}
					}
				} else {
					errMsg = getString(R.string.mortgage_select_unit);
					showErrorDialog(errMsg);
				}
			}

			break;
		case R.id.btnReset:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(
					getString(R.string.apply_now_aip_alert_reset))
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(
									R.string.normal_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

										// clearForm resets only the screen and the held values;
										// nothing is saved until submit.
										clearForm();
								}
							})
					.setNegativeButton(
							getResources().getString(
									R.string.normal_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create().show();

			break;
		case R.id.LayoutAddPropertyImg:
		case R.id.imgAdd:

			// Request codes come in camera/gallery pairs per slot: property 1/0, agent 3/2, bank
			// staff 5/4, each matched by the switch in onActivityResult.
			cameraRequestCode = 1;
			albumRequestCode = 0;

			showPhotoSourceDialog(intent, cameraRequestCode, albumRequestCode);

			break;
		case R.id.LayoutAddAgentImg:

			cameraRequestCode = 3;
			albumRequestCode = 2;

			showPhotoSourceDialog(intent, cameraRequestCode, albumRequestCode);
			break;
		case R.id.LayoutAddBankStaffImg:

			cameraRequestCode = 5;
			albumRequestCode = 4;

			showPhotoSourceDialog(intent, cameraRequestCode, albumRequestCode);

			break;

		case R.id.imgAddAgentImgClose:

			// Closing the agent card restores the add area and forgets the path and bitmap, so
			// submit saves the card as removed.
			addAgentImgLayout.setVisibility(View.VISIBLE);

			addAgentImgCloseImage.setVisibility(View.GONE);

			agentImage.setVisibility(View.GONE);

			agentPhotoPath = "";
			agentBitmap = null;
			agentImage.setImageDrawable(null);

			break;

		case R.id.imgAddBankStaffImgClose:

			addBankStaffImgLayout.setVisibility(View.VISIBLE);

			addBankStaffImgCloseImage.setVisibility(View.GONE);

			bankStaffImage.setVisibility(View.GONE);

			bankStaffPhotoPath = "";
			bankStaffBitmap = null;
			bankStaffImage.setImageDrawable(null);

			break;

		default:

			break;
		}
	}

	/**
	 * Builds the screen for the record chosen by the intent extras. Address notes (isManualInput
	 * 0) start every address loader with the saved codes and restore the spinners, valuation
	 * figures and alert state from the record. Manual notes show the typed name and load only the
	 * area list. Photos and the agent and bank staff details are restored in both cases.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView, findView and setListener must stay in this order, since the listeners
		// and watchers need the bound widgets.
		setContentView(R.layout.activity_editpropertynote);
		findView();
		setListener();

		// The assignment sets isFromLastTen from the extra and tests it in one step. When true,
		// the record is fetched by id and sits at index 0 of the reloaded list. Otherwise the
		// "position" extra indexes the full list.
		if (isFromLastTen = getIntent().getBooleanExtra("isFromLastTen", false)) {
			// fieldId is 0 when the extra is missing.
			fieldId = getIntent().getLongExtra("fieldId", 0);
			getBookmarkId(fieldId);

			recordIndex = 0;
			mortgageRecordObject = MortgageRecordObjectList.get(recordIndex);
		} else {
			getBookmark();
			recordIndex = getIntent().getIntExtra("position", 0);
			mortgageRecordObject = MortgageRecordObjectList.get(recordIndex);
		}

		HitRateManager.getInstance().logHit(_self, HitRateType.property_note.property_note.name(), HitRateType.property_note.edit.name());
		// Set before the loaders start, so the unit loader keeps the valuation button enabled
		// during a restore instead of waiting for a new unit pick.
		hasValuation = true;

		ArrayAdapter<CharSequence> agentCompanyAdapter = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, R.array.arrAgentCompany);
		agentCompanyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agentCompanySpinner.setContentList(getResources().getStringArray(R.array.arrAgentCompany));
		agentCompanySpinner.setMTELSpinnerSelectedListener(this);

		ArrayAdapter<CharSequence> staffCompanyAdapter = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, R.array.arrBankStaffCompany);
		staffCompanyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		staffCompanySpinner.setContentList(getResources().getStringArray(R.array.arrBankStaffCompany));
		staffCompanySpinner.setMTELSpinnerSelectedListener(this);

		// A saved price of 0 leaves the field empty.
		if (MortgageRecordObjectList.get(recordIndex).intPropertyPrice > 0) {
			amountEditText.setText(nf.format((MortgageRecordObjectList.get(recordIndex).intPropertyPrice)));
		}
		// marketValue is restored up front because the alert slider and price calculations all
		// scale from it.
		valuationDate = MortgageRecordObjectList.get(recordIndex).intValDate;
		marketValue = (int) MortgageRecordObjectList.get(recordIndex).marketValue;
		valuationRef = MortgageRecordObjectList.get(recordIndex).ref;
		grossFloorArea = (int) MortgageRecordObjectList.get(recordIndex).grossFloorArea;
		saleableFloorArea = (int) MortgageRecordObjectList.get(recordIndex).saleAbleFloorArea;
		years = (int) MortgageRecordObjectList.get(recordIndex).years;
		long nForcedSaleValue = MortgageRecordObjectList.get(recordIndex).forcedSaleValue;
		ccDate = MortgageRecordObjectList.get(recordIndex).ccDate;
		pushAlertId = MortgageRecordObjectList.get(recordIndex).strunitcode;

		if (MortgageRecordObjectList.get(recordIndex).isManualInput == 0) {
			addValuationButton.setClickable(true);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation);
			// All six loaders start at once with the saved codes, and the shared pending flags
			// close the progress dialog only after the last one answers.
			getAreaJson();
			getDistrictJson(MortgageRecordObjectList.get(recordIndex).strareacode);
			getEstateJson(MortgageRecordObjectList.get(recordIndex).strdistrictcode);
			getBuildingJson(MortgageRecordObjectList.get(recordIndex).strdistrictcode);
			// The arguments follow getBlockJson's order: estate code, phase code, street code.
			getBlockJson(MortgageRecordObjectList.get(recordIndex).strestatecode, MortgageRecordObjectList
					.get(recordIndex).strphasecode, MortgageRecordObjectList.get(recordIndex).strstreetcode);
			getUnitJson(MortgageRecordObjectList.get(recordIndex).strblockcode);
			// Restore the saved property selection
			areaSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intareacode);
			districtSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intdistrictcode);

			// A building-based note hides the street and block rows, which the building path does
			// not use.
			if (MortgageRecordObjectList.get(recordIndex).intchooseBuilding == 1) {
				buildingSelected = true;
				streetLayout.setVisibility(View.GONE);
				blockLayout.setVisibility(View.GONE);

				buildingSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intblockcode);
				if (LanguageManager.getLanguage(_self).equals("en_US")) {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaE);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictE);
					buildingSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockE);
				} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaC);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictC);
					buildingSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockC);
				} else {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaS);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictS);
					buildingSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockS);
				}
			} else {
				buildingSelected = false;

				estateSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intestatecode);
				blockSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intblockcode);

				if (LanguageManager.getLanguage(_self).equals("en_US")) {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaE);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictE);
					estateSpinner.setText(MortgageRecordObjectList.get(recordIndex).strestateE);
					blockSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockE);
				} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaC);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictC);
					estateSpinner.setText(MortgageRecordObjectList.get(recordIndex).strestateC);
					blockSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockC);
				} else {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaS);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictS);
					estateSpinner.setText(MortgageRecordObjectList.get(recordIndex).strestateS);
					blockSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockS);
				}

				// A note with no street name in any language hides the street row.
				if (MortgageRecordObjectList.get(recordIndex).strstreetE.equals("") && MortgageRecordObjectList
						.get(recordIndex).strstreetC.equals("") && MortgageRecordObjectList.get(recordIndex)
						.strstreetS.equals("")) {
					streetLayout.setVisibility(View.GONE);
				} else {
					streetSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intstreetcode);
					if (LanguageManager.getLanguage(_self).equals("en_US")) {
						streetSpinner.setText(MortgageRecordObjectList.get(recordIndex).strstreetE);
					} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
						streetSpinner.setText(MortgageRecordObjectList.get(recordIndex).strstreetC);
					} else {
						streetSpinner.setText(MortgageRecordObjectList.get(recordIndex).strstreetS);
					}
				}
			}

			// The saved floor and unit codes are shown through replaceZeroString, the same
			// formatting used in the built names.
			floorSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intfloor);
			floorSpinner.setText(replaceZeroString(MortgageRecordObjectList.get(recordIndex).strfloor));

			unitSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intunitcode);
			unitSpinner.setText(replaceZeroString(MortgageRecordObjectList.get(recordIndex).strunit));

			// Restored so the valuation accept handler can resolve the saved unit code without a
			// new floor and unit pick.
			floorIndex = (int) MortgageRecordObjectList.get(recordIndex).intfloor;
			unitIndex = (int) MortgageRecordObjectList.get(recordIndex).intunitcode;

			if (MortgageRecordObjectList.get(recordIndex).saleAbleFloorArea > 0) {
				saleableAreaText.setText(MortgageRecordObjectList.get(recordIndex).saleAbleFloorArea + "");
			} else {
				saleableAreaText.setText("--");
			}

			if (MortgageRecordObjectList.get(recordIndex).grossFloorArea > 0) {
				grossAreaText.setText(MortgageRecordObjectList.get(recordIndex).grossFloorArea + "");
			} else {
				grossAreaText.setText("--");
			}

			if (MortgageRecordObjectList.get(recordIndex).marketValue > 0) {
				marketValueText.setText(nf.format((MortgageRecordObjectList.get(recordIndex).marketValue)));
			} else {
				marketValueText.setText("--");
			}

			if (!MortgageRecordObjectList.get(recordIndex).ref.equals("")) {
				valuationRefText.setText(MortgageRecordObjectList.get(recordIndex).ref);
			} else {
				valuationRefText.setText("");
			}

			if (MortgageRecordObjectList.get(recordIndex).intValDate > 0) {
				valuationDateText.setText(dateFormat.format(MortgageRecordObjectList.get(recordIndex).intValDate));
			} else {
				valuationDateText.setText("--");
			}

			if (LanguageManager.getLanguage(_self).equals("en_US")) {
				valuationNameText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameE);
			} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
				valuationNameText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameC);
			} else {
				valuationNameText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameS);
			}

			// In this branch, lowPercentLabel displays the low valuation percentage.
			yearsText.setText(MortgageRecordObjectList.get(recordIndex).years + "");
			highPercentLabel.setText(MortgageRecordObjectList.get(recordIndex).intValHighPercent + "%");
			lowPercentLabel.setText(MortgageRecordObjectList.get(recordIndex).intValLowPercent + "%");

			// Only positive saved alert prices are written back into the fields.
			if (parseAmount(MortgageRecordObjectList.get(recordIndex).intValHighPrice + "") > 0) {
				highPriceEdit.setText(nf.format(MortgageRecordObjectList.get(recordIndex).intValHighPrice));
				highPriceEdit.requestFocus();
			}

			if (parseAmount(MortgageRecordObjectList.get(recordIndex).intValLowPrice + "") > 0) {
				lowPriceEdit.setText(nf.format(MortgageRecordObjectList.get(recordIndex).intValLowPrice));
				lowPriceEdit.requestFocus();
			}

			alertDetailLayout.setVisibility(View.VISIBLE);
			// An isValAlertOn of 1 means on. Any other value is treated as off, which also resets
			// the price fields.
			if (MortgageRecordObjectList.get(recordIndex).isValAlertOn == 1) {
				alertOn = true;
				alertOnOffImage.setImageResource(R.drawable.btn_on);
				onText.setTextColor(getResources().getColor(R.color.red));
				offText.setTextColor(getResources().getColor(R.color.deep_gray));
			} else {
				alertOn = false;
				setPriceFieldsEnabled(false);
				alertOnOffImage.setImageResource(R.drawable.btn_off);
				onText.setTextColor(getResources().getColor(R.color.deep_gray));
				offText.setTextColor(getResources().getColor(R.color.red));
			}

			// This test depends on valuationRefText being set to "" and the date to "--" above. The
			// valuation block is hidden only when there is neither a reference nor a date.
			if (valuationRefText.getText().toString().equals("") && valuationDateText.getText().toString().equals("--")) {
				valuationResultLayout.setVisibility(View.GONE);
			} else {
				valuationResultLayout.setVisibility(View.VISIBLE);
			}
		} else {
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			if (LanguageManager.getLanguage(_self).equals("en_US")) {
				propertyNameInput.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameE);
				valuationNameText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameE);
			} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
				propertyNameInput.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameC);
				valuationNameText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameC);
			} else {
				propertyNameInput.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameS);
				valuationNameText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameS);
			}
			valuationResultLayout.setVisibility(View.GONE);

			addValuationButton.setVisibility(View.GONE);
			getAreaJson();

			hasValuation = false;
			alertOn = false;

			alertDetailLayout.setVisibility(View.GONE);

			areaSpinner.setSelected(-1);
			areaSpinner.setText("");

			areaLayout.setVisibility(View.GONE);
			buildingLayout.setVisibility(View.GONE);
			estateLayout.setVisibility(View.GONE);
			streetLayout.setVisibility(View.GONE);
			blockLayout.setVisibility(View.GONE);

			floorLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
		}

		// The photo paths are stored in list form, e.g. "[a, b, c]"
		String propertPhotoPathStr = MortgageRecordObjectList.get(recordIndex).strPropertPhotoPath.replace("[", "").replace("]", "").trim();
		// An empty saved string splits into one empty entry, which the loop below treats as no
		// photo.
		String[] propertPhotoPathStringArray = propertPhotoPathStr.split(", ");

		for (int index = 0; index < propertPhotoPathStringArray.length; index++) {
			if (!propertPhotoPathStringArray[index].trim().equals("") && !(propertPhotoPathStringArray[index].trim() == null)) {
				hasPropertyPhotos = true;
				break;
			}
		}

		// A path of "" means no photo was saved for that slot.
		hasAgentPhoto = !MortgageRecordObjectList.get(recordIndex).strAgentPhotoPath.equals("") && !(MortgageRecordObjectList.get(recordIndex).strAgentPhotoPath == null);
		hasStaffPhoto = !MortgageRecordObjectList.get(recordIndex).strStaffPhotoPath.equals("") && !(MortgageRecordObjectList.get(recordIndex).strStaffPhotoPath == null);

		// loadPhotos also restores the name cards, so it runs when any slot has a photo; blank
		// property entries are skipped inside it.
		if (hasPropertyPhotos || hasAgentPhoto || hasStaffPhoto) {
			loadPhotos(propertPhotoPathStringArray);
		}

		agentCompanySpinner.setText(MortgageRecordObjectList.get(recordIndex).strAgentCompany);
		agentCompanySpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intAgentCompany);
		// The typed company is editable and restored only when the last list entry, the free-text
		// option, is selected.
		if (agentCompanySpinner.getSelectedIndex() == getResources().getStringArray(R.array.arrAgentCompany).length - 1) {
			agentCompanyOtherEdit.setEnabled(true);
			agentCompanyOtherEdit.setText(MortgageRecordObjectList.get(recordIndex).strAgentCompanyOther);
		} else {
			agentCompanyOtherEdit.setEnabled(false);
		}

		staffCompanySpinner.setText(MortgageRecordObjectList.get(recordIndex).strStaffCompany);
		staffCompanySpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intStaffCompany);
		if (staffCompanySpinner.getSelectedIndex() == getResources().getStringArray(R.array.arrBankStaffCompany).length - 1) {
			bankStaffBranchOtherEdit.setEnabled(true);
			bankStaffBranchOtherEdit.setText(MortgageRecordObjectList.get(recordIndex).strStaffCompanyOther);
		} else {
			bankStaffBranchOtherEdit.setEnabled(false);
		}

		remarksEdit.setText(MortgageRecordObjectList.get(recordIndex).strPropertRemark);
		agentNameEdit.setText(MortgageRecordObjectList.get(recordIndex).strAgentName);
		agentPhoneEdit.setText(MortgageRecordObjectList.get(recordIndex).strAgentPhone);
		bankStaffNameEdit.setText(MortgageRecordObjectList.get(recordIndex).strStaffName);
		bankStaffTelEdit.setText(MortgageRecordObjectList.get(recordIndex).strStaffPhone);
	}

	/**
	 * Re-syncs a price field with its slider whenever the field gains or loses focus; the property
	 * price field is only reformatted. Fields showing "--" are left alone, and any parse failure
	 * is caught and logged.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int i = v.getId();
		if (i == R.id.edtPlusHinsPrice) {
			if (highPriceEdit.getText().toString().equals("--")) return;
			try {
				if (!highPriceEdit.getText().toString().replace(",", "").equals("")) {
					Long highPriceLong;
					highPriceLong = Long.valueOf(highPriceEdit.getText().toString().replace(",", ""));
					highPriceEdit.setText(nf.format(highPriceLong));
					// The high price range runs from marketValue to 1.5 times marketValue and maps
					// onto slider progress 0 to 50.
					Long highValueLong = (1 * Long.valueOf(marketValue)) + 50 * Long.valueOf(marketValue) / 100;
					Long incrementedLong = Long.valueOf(highPriceEdit.getText().toString().replace(",", "")) - (1 * Long.valueOf(marketValue));
					Long maximumLong = highValueLong - (1 * Long.valueOf(marketValue));
					double incrementedProgress;
					// Example: marketValue 1,000,000 and a typed 1,123,000 give 123,000 / 500,000
					// x 50 = 12.3, which the step below rounds up to 13.
					incrementedProgress = (Double.valueOf(incrementedLong) / Double.valueOf(maximumLong)) * 50;
					// round any fractional progress up
					if (incrementedProgress - Double.valueOf((int) incrementedProgress) > 0) {
						incrementedProgress += 1;
					}

					// The slider moves only when the typed price's percent differs from
					// highPercent by at least 1, so a price that already matches the slider is not
					// nudged.
					if (Math.abs(highPercent - percentChange(marketValue, parseAmount(highPriceEdit.getText().toString()))) >= 1) {
						highPriceSeekBar.setProgress((int) (incrementedProgress));
					}
					if (highPriceEdit.getText().toString().equals("--")) {
						highPriceEdit.setText(nf.format(mortgageRecordObject.marketValue));
					}

					// On leaving the field the price is clamped: anything above 1.5 times
					// marketValue becomes that cap at 50%, and anything below marketValue becomes
					// marketValue at 0%.
					if (!hasFocus) {
						if (Long.valueOf(highPriceEdit.getText().toString().replace(",", "")) > highValueLong) {
							highPriceEdit.setText(nf.format(highValueLong));
							highPriceSeekBar.setProgress(50);
						} else if (Long.valueOf(highPriceEdit.getText().toString().replace(",", "")) < (1 * Long.valueOf(marketValue))) {
							highPriceEdit.setText(nf.format(1 * Long.valueOf(marketValue)));
							highPriceSeekBar.setProgress(0);
						}
					}
					// A price equal to the market value means no change, so it is shown as "--".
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
					// The low price range runs from half of marketValue up to marketValue and maps
					// onto progress 50 down to 0.
					Long lowValueLong = 1 * Long.valueOf(marketValue) - (50 * Long.valueOf(marketValue) / 100);
					Long lowPriceLong;
					lowPriceLong = Long.valueOf(lowPriceEdit.getText().toString().replace(",", ""));
					lowPriceEdit.setText(nf.format(lowPriceLong));

					Long valueReducedLong = (1 * Long.valueOf(marketValue)) - Long.valueOf(lowPriceEdit.getText().toString().replace(",", ""));
					Long maximumLong = (1 * Long.valueOf(marketValue)) - lowValueLong;
					// Example: marketValue 1,000,000 and a typed 900,000 give 100,000 / 500,000 x
					// 50 = 10, so progress 10. Unlike the high field, this slider is always set.
					double amountReducedProgress = (Double.valueOf(valueReducedLong) / Double.valueOf(maximumLong)) * 50;

					// round any fractional progress up
					if (amountReducedProgress - Double.valueOf((int) amountReducedProgress) > 0) {
						amountReducedProgress += 1;
					}

					lowPriceSeekBar.setProgress((int) amountReducedProgress);
					if (lowPriceEdit.getText().toString().equals("--")) {
						lowPriceEdit.setText(nf.format(mortgageRecordObject.marketValue));
					}

					// On leaving the field, a price at or under half the market value becomes that
					// floor at 50%, and one above the market value becomes the market value at 0%.
					if (!hasFocus) {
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

	/**
	 * Maps the permission request codes from showPhotoSourceDialog back to gallery request codes
	 * and opens the gallery. Other request codes are ignored.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		super.onPermissionsGranted(requestCode, perms);
		if (PermissionHelper.isGranted(this, AppPermission.getStorageReadPermission().getPermissionName())) {
			int targetId = -1;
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

	/**
	 * Turns a slider position into a price using integer division: high is marketValue plus
	 * progress percent of it, low is marketValue minus it. The computed price replaces the field
	 * text only when the field shows "--" or its text is at least 1 percent away from the slider,
	 * which stops the slider and LtvTextWatcher from overwriting each other's values. Progress 0
	 * shows "--".
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
			case R.id.seekBarPlus:
				String plusHinsDone = String.valueOf(progress) + "%";
				highPercent = progress;
				highPercentLabel.setText(plusHinsDone);
				// Example: marketValue 1,234,567 at 7% gives 1,234,567 + 8,641,969 / 100 =
				// 1,234,567 + 86,419 = 1,320,986.
				Long highPriceLong = (1 * Long.valueOf(marketValue)) + (Long.valueOf(marketValue) * progress / 100);
				if (progress == 0) {
					highPriceEdit.setText("--");
				} else {
					if (highPriceEdit.getText().toString().equals("--")) {
						highPriceEdit.setText(nf.format(highPriceLong));
					} else {
						if (Math.abs(highPercent - percentChange(marketValue, parseAmount(highPriceEdit.getText().toString()))) >= 1) {
							highPriceEdit.setText(nf.format(highPriceLong));
						}
					}
				}
				// The record always takes the field's value, so "--" is saved as 0.
				mortgageRecordObject.intValHighPrice = parseAmount(highPriceEdit.getText().toString());
				mortgageRecordObject.intValHighPercent = progress;
				break;
			case R.id.seekBarSub:
				String minusHinsDone = String.valueOf(progress) + "%";
				lowPercentLabel.setText(minusHinsDone);
				// Example: marketValue 1,000,000 at 15% gives 1,000,000 - 150,000 = 850,000.
				Long lowPriceLong = (1 * Long.valueOf(marketValue)) - (Long.valueOf(marketValue) * progress / 100);
				lowPercent = progress;
				if (progress == 0) {
					lowPriceEdit.setText("--");
					Logger.logDebug("power9", "power9");
				} else {
					if (lowPriceEdit.getText().toString().equals("--")) {
						lowPriceEdit.setText(nf.format(lowPriceLong));
						Logger.logDebug("power2", "power2");
					} else {
						if (Math.abs(lowPercent - percentChange(marketValue, parseAmount(lowPriceEdit.getText().toString()))) >= 1) {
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

	/**
	 * Marks the screen as stopped so timed-out workers skip their error message.
	 */
	@Override
	public void onStop() {
		super.onStop();
		isActivityDestroyed = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		isActivityDestroyed = false;
	}

	/** Keeps a percentage slider and its label in step with a typed price. */
	public class LtvTextWatcher implements TextWatcher {
		/**
		 * The field this watcher serves: the high field with its label and slider when isPrimary
		 * is true, the low ones otherwise.
		 */
		private boolean isPrimary;
		private EditText input;
		private TextView percentLabel;
		private SeekBar seekBar;

		/**
		 * Reads the widget fields at construction, so it must be built after findView.
		 */
		public LtvTextWatcher(Activity activity, boolean primary) {
			isPrimary = primary;
			if (primary) {
				input = highPriceEdit;
				percentLabel = highPercentLabel;
				seekBar = highPriceSeekBar;
			} else {
				input = lowPriceEdit;
				percentLabel = lowPercentLabel;
				seekBar = lowPriceSeekBar;
			}
		}

		/**
		 * Scans percents 0 to 50 for the smallest (100 + i)% of value that is still at or above
		 * loanAmount; the >= comparison lets a later i win a tie. Example: value 1,000,000 and
		 * loanAmount 1,125,000 give 13, since 1,130,000 is the closest value not below it. With no
		 * such percent, the result is 0.
		 */
		private int findPercentAbove(long value, long loanAmount) {
			long minDiff = Long.MAX_VALUE;
			int closestPercent = 0;
			for (int i = 0; i <= 50; i++) {
				long adjusted = (100 + i) * value / 100;
				long diff = adjusted - loanAmount;
				if (minDiff >= diff && diff >= 0) {
					closestPercent = i;
					minDiff = diff;
				}
			}
			return closestPercent;
		}

		/**
		 * Mirror of findPercentAbove for lower prices: it returns the percent whose (100 - i)% of
		 * value lies closest at or below loanAmount. Example: value 1,000,000 and loanAmount
		 * 875,000 give 13, since 870,000 is the nearest value not above it.
		 */
		private int findPercentBelow(long value, long loanAmount) {
			long minDiff = Long.MAX_VALUE;
			int closestPercent = 0;
			for (int i = 0; i <= 50; i++) {
				long adjusted = (100 - i) * value / 100;
				long diff = -(adjusted - loanAmount);
				if (minDiff >= diff && diff >= 0) {
					closestPercent = i;
					minDiff = diff;
				}
			}
			return closestPercent;
		}

		/**
		 * Moves the low slider to match a typed price. A price at or below half the market value,
		 * or a market value of 0, leaves the slider alone, and so does a result above 50.
		 */
		public void applyLoanBelowValue(long loanAmount) {
			int percent = 0;
			long higherBound = marketValue * 50 / 100;
			if (higherBound >= loanAmount || marketValue == 0)
				return;
			if (Math.abs(marketValue - loanAmount) != 0) {
				percent = findPercentBelow(marketValue, loanAmount);
				// Steps up one percent when the found percent still lands above the typed price.
				if (marketValue * (100 - percent) / 100 > loanAmount) {
					percent += 1;
				}
				if (percent <= 50) {
					seekBar.setProgress(percent);
					percentLabel.setText(percent + "%");
					Logger.logDebug("power56", "power56");
				}
			}
		}

		/**
		 * Acts only when the current focus is this watcher's field, so text set by the slider or
		 * by another view's handling does not feed back. "--", empty text and a price equal to
		 * marketValue are ignored.
		 */
		@Override
		public void afterTextChanged(Editable input) {
			if (!this.input.getText().toString().equals("--")&& this.input.length() > 0) {
				long loanAmount = parseAmount(this.input.getText().toString());
				if (loanAmount == marketValue)
					return;
				if (isPrimary) {
					if (getCurrentFocus() == highPriceEdit) {
						applyLoanAboveValue(loanAmount);
					}
				} else {
					if (getCurrentFocus() == lowPriceEdit) {
						applyLoanBelowValue(loanAmount);
					}
				}
			}
		}

		/**
		 * Moves the high slider to match a typed price. A price below the market value, or a
		 * market value of 0, is ignored, and only results up to 50 are applied. Example:
		 * marketValue 1,000,000 and 1,125,000 give 13, and since 1,130,000 is not below the price,
		 * no step is added.
		 */
		public void applyLoanAboveValue(long loanAmount) {
			int percent;
			if (marketValue > loanAmount || marketValue == 0)
				return;
			if (Math.abs(marketValue - loanAmount) != 0) {
				percent = findPercentAbove(marketValue, loanAmount);
				Logger.logDebug("closestPer", "closestPer" + percent);
				if (marketValue * (100 + percent) / 100 < loanAmount) {
					percent += 1;
				}
				if (percent <= 50) {
					seekBar.setProgress(percent);
					percentLabel.setText(percent + "%");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
	}

	/**
	 * Spinner selection callback. Each address level stores its code, index and three names in
	 * mortgageRecordObject, clears the levels below, and calls the loader for the next level; the
	 * company spinners only toggle their free-text field.
	 */
	@Override
	public void selceted(MTELSpinner mtelSpinner, int index) {
		addValuationButton.setVisibility(View.VISIBLE);
		switch (mtelSpinner.getId()) {
		// District: estates and buildings both load for the district, since the address continues
		// through either an estate or a building.
		case R.id.spDistrict:
			hasValuation = false;
			buildingSelected = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			estateLayout.setVisibility(View.VISIBLE);
			buildingLayout.setVisibility(View.VISIBLE);
			streetLayout.setVisibility(View.GONE);
			estateSpinner.setText("");
			estateSpinner.setSelected(-1);
			buildingSpinner.setText("");
			buildingSpinner.setSelected(-1);
			blockLayout.setVisibility(View.GONE);
			floorLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
			getEstateJson(districtCodes.get(index));
			getBuildingJson(districtCodes.get(index));
			mortgageRecordObject.strdistrictcode = districtCodes.get(index);
			mortgageRecordObject.intdistrictcode = index;
			mortgageRecordObject.strdistrictE = districtNamesEn.get(index); // return en value
			mortgageRecordObject.strdistrictC = districtNamesTc.get(index); // return tw value
			mortgageRecordObject.strdistrictS = districtNamesSc.get(index); // return cn value
			break;

		// Estate: the phase's streets come from propertyNoteBean at the same index. A phase with
		// one street goes straight to blocks and saves empty street names, and a phase with
		// several streets shows the street spinner. A phase with no streets loads blocks with an
		// empty street code.
		case R.id.spEstate:
			hasValuation = false;
			buildingSelected = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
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
			streetAreaCodeList.clear();
			streetDistrictCodeList.clear();
			streetCodeList.clear();
			streetNameListEN.clear();
			streetNameListTW.clear();
			streetNameListSC.clear();
			streetShowList.clear();
			streetDeletedList.clear();
			streetAddDateList.clear();
			streetUpdateDateList.clear();
			estateSelectIndex = index;
			// propertyNoteBean.datas and estateHasStreets are read by the same index as estateCodes
			// and estatePhaseCodes, so these lists must be filled in the same order.
			_estatphasedatas phaseInfo = propertyNoteBean.datas.get(index);
			if (estateHasStreets.get(index)) {
				for (int i = 0; i < phaseInfo.streets.size(); i++) {
					_estatephasestreets streetInfo = phaseInfo.streets.get(i);
					streetAreaCodeList.add(streetInfo.strareacode);
					streetDistrictCodeList.add(streetInfo.strdistrictcode);
					streetCodeList.add(streetInfo.strstreetcode);
					streetNameListEN.add(streetInfo.strstreetE);
					streetNameListTW.add(streetInfo.strstreetC);
					streetNameListSC.add(streetInfo.strstreetS);
					streetShowList.add(streetInfo.intshow);
					streetDeletedList.add(streetInfo.intdeleted);
					streetAddDateList.add(streetInfo.dtadd);
					streetUpdateDateList.add(streetInfo.dtupdate);
				}

				ArrayList<String> arrStreetName = new ArrayList<String>();
				if (LanguageManager.getLanguage(_self).equals("en_US")) {
					arrStreetName.addAll(streetNameListEN);
				} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
					arrStreetName.addAll(streetNameListTW);
				} else {
					arrStreetName.addAll(streetNameListSC);
				}
				if (phaseInfo.streets.size() == 1) { // a single street: go straight to the blocks
					streetSpinner.setSelected(0);
					blockLayout.setVisibility(View.GONE);
					blockSpinner.setText("");
					blockSpinner.setSelected(-1);
					floorLayout.setVisibility(View.GONE);
					unitLayout.setVisibility(View.GONE);
					blockLayout.setVisibility(View.VISIBLE);
					// The single street's code is still sent, and getBlockJson joins it to the
					// phase code.
					getBlockJson(estateCodes.get(estateSelectIndex),estatePhaseCodes.get(estateSelectIndex), streetCodeList.get(0));
					mortgageRecordObject.strstreetcode = streetCodeList.get(0);
					mortgageRecordObject.intstreetcode = 0;
					mortgageRecordObject.strstreetE = ""; // return en value
					mortgageRecordObject.strstreetC = ""; // return tw value
					mortgageRecordObject.strstreetS = ""; // return cn value
					isBlockStreetMode = true;
				} else {
					isBlockStreetMode = false;
					streetLayout.setVisibility(View.VISIBLE);
					ArrayAdapter<String>streetAdapter = new ArrayAdapter<String>(_self,android.R.layout.simple_spinner_dropdown_item, arrStreetName);
					streetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					streetSpinner.setContentList(arrStreetName);
					streetSpinner
							.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
					if (arrStreetName.size() > 0) {
						streetLayout.setVisibility(View.VISIBLE);
						if (arrStreetName.size() == 1)
						{
							streetSpinner.setSelected(0);
							hasValuation = false;
							blockLayout.setVisibility(View.GONE);
							blockSpinner.setText("");
							blockSpinner.setSelected(-1);
							floorLayout.setVisibility(View.GONE);
							unitLayout.setVisibility(View.GONE);
							blockLayout.setVisibility(View.VISIBLE);
							getBlockJson(estateCodes.get(estateSelectIndex),estatePhaseCodes.get(estateSelectIndex), streetCodeList.get(0));
							mortgageRecordObject.strstreetcode = streetCodeList.get(index);
							mortgageRecordObject.intstreetcode = index;
							mortgageRecordObject.strstreetE = streetNameListEN.get(index); // return en value
							mortgageRecordObject.strstreetC = streetNameListTW.get(index); // return tw value
							mortgageRecordObject.strstreetS = streetNameListSC.get(index); // return cn value
						}
					}
				}
			} else {
				// No streets: the street fields are blanked in the record, and blocks load for the
				// estate and phase alone.
				isBlockStreetMode = false;
				mortgageRecordObject.strstreetcode = "";
				mortgageRecordObject.strstreetE = "";
				mortgageRecordObject.strstreetC = "";
				mortgageRecordObject.strstreetS = "";
				blockLayout.setVisibility(View.VISIBLE);
				getBlockJson(estateCodes.get(index),estatePhaseCodes.get(index), "");
			}
			mortgageRecordObject.strestatecode = estateCodes.get(index);
			mortgageRecordObject.intestatecode = index;
			mortgageRecordObject.strestateE = estateNamesEn.get(index); // return en value
			mortgageRecordObject.strestateC = estateNamesTc.get(index); // return tw value
			mortgageRecordObject.strestateS = estateNamesSc.get(index); // return cn value
			mortgageRecordObject.strphasecode = estatePhaseCodes.get(index);
			break;

		// Block: loads the block's units and stores its map coordinates.
		case R.id.spBlock:
			hasValuation = false;
			floorLayout.setVisibility(View.GONE);
			floorSpinner.setText("");
			floorSpinner.setSelected(-1);
			unitLayout.setVisibility(View.GONE);
			floorLayout.setVisibility(View.VISIBLE);
			getUnitJson(blockCodeList.get(index));
			mortgageRecordObject.strblockcode = blockCodeList.get(index);
			mortgageRecordObject.intblockcode = index;
			mortgageRecordObject.strblockE = blockNameEnList.get(index); // return en value
			mortgageRecordObject.strblockC = blockNameCList.get(index); // return tw value
			mortgageRecordObject.strblockS = blockNameSList.get(index); // return cn value
			mortgageRecordObject.fltwgs84latitude = blockLatitudeList.get(index);
			mortgageRecordObject.fltwgs84longitude = blockLongitudeList.get(index);
			break;

		// Street: blocks reload using the estate and phase saved in estateSelectIndex plus the
		// chosen street.
		case R.id.spStreet:
			hasValuation = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			blockLayout.setVisibility(View.GONE);
			blockSpinner.setText("");
			blockSpinner.setSelected(-1);
			floorLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
			blockLayout.setVisibility(View.VISIBLE);
			getBlockJson(estateCodes.get(estateSelectIndex),estatePhaseCodes.get(estateSelectIndex), streetCodeList.get(index));
			mortgageRecordObject.strstreetcode = streetCodeList.get(index);
			mortgageRecordObject.intstreetcode = index;
			mortgageRecordObject.strstreetE = streetNameListEN.get(index); // return en value
			mortgageRecordObject.strstreetC = streetNameListTW.get(index); // return tw value
			mortgageRecordObject.strstreetS = streetNameListSC.get(index); // return cn value
			break;

		// Building: the building code goes into strblockcode and its units load directly, skipping
		// estate, street and block. The estate text is cleared, so address text uses only the
		// building.
		case R.id.spBuilding:
			hasValuation = false;
			buildingSelected = true;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			estateSpinner.setText("");
			estateSpinner.setSelected(-1);
			floorSpinner.setText("");
			floorSpinner.setSelected(-1);
			streetLayout.setVisibility(View.GONE);
			blockLayout.setVisibility(View.GONE);
			floorLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
			floorLayout.setVisibility(View.VISIBLE);
			getUnitJson(buildingCodes.get(index));
			mortgageRecordObject.strblockcode = buildingCodes.get(index);
			mortgageRecordObject.intblockcode = index;
			mortgageRecordObject.strblockE = buildingNamesEn.get(index);
			mortgageRecordObject.strblockC = buildingNamesTc.get(index);
			mortgageRecordObject.strblockS = buildingNamesSc.get(index);
			mortgageRecordObject.fltwgs84latitude = buildingLatitudes.get(index);
			mortgageRecordObject.fltwgs84longitude = buildingLongitudes.get(index);
			break;

		// Floor: the unit spinner is filled from floorToUnitNames for the chosen floor, and
		// floorIndex is kept for the unit lookup.
		case R.id.spFloor:
			hasValuation = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);

			unitLayout.setVisibility(View.GONE);
			unitSpinner.setText("");
			unitSpinner.setSelected(-1);
			unitLayout.setVisibility(View.VISIBLE);
			ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(_self,
					android.R.layout.simple_spinner_dropdown_item,
					replaceArrZeroString(floorToUnitNames.get(floorCodes
							.get(index))));
			unitAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			unitSpinner.setContentList(replaceArrZeroString(floorToUnitNames
					.get(floorCodes.get(index))));
			unitSpinner.setMTELSpinnerSelectedListener(this);
			floorIndex = index;
			mortgageRecordObject.strfloor = floorCodes.get(index);
			mortgageRecordObject.intfloor = floorIndex;
			break;

		case R.id.spUnit:
			hasValuation = true;
			addValuationButton.setClickable(true);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation);
			unitIndex = index;
			// floorIndex must still point at the floor whose units fill the unit spinner;
			// the floor case sets it before units are shown.
			mortgageRecordObject.strunitcode = floorToUnitCodes.get(
					floorCodes.get(floorIndex)).get(unitIndex);
			mortgageRecordObject.intunitcode = unitIndex;
			mortgageRecordObject.strunit = floorToUnitNames.get(
					floorCodes.get(floorIndex)).get(unitIndex);
			// The areas are kept per unit record, so they are taken from the chosen unit's record.
			int unitRecord = unitCodeList.indexOf(mortgageRecordObject.strunitcode.trim());
			mortgageRecordObject.ftgrossfloorarea = grossFloorAreas.get(unitRecord);
			mortgageRecordObject.ftsaleablefloorarea = saleableFloorAreas.get(unitRecord);
			break;

		// Agent company: the last entry enables the free-text field, and any other entry disables
		// and empties it.
		case R.id.spAgentCompany:
			if (index == getResources().getStringArray(R.array.arrAgentCompany).length - 1) {
				agentCompanyOtherEdit.setEnabled(true);
			} else {
				agentCompanyOtherEdit.setEnabled(false);
				agentCompanyOtherEdit.setText("");
			}
			break;

		case R.id.spBankStaffBranch:
			if (index == getResources().getStringArray(R.array.arrBankStaffCompany).length - 1) {
				bankStaffBranchOtherEdit.setEnabled(true);
			} else {
				bankStaffBranchOtherEdit.setEnabled(false);
				bankStaffBranchOtherEdit.setText("");
			}
			break;

		case R.id.spArea:
			hasValuation = false;
			buildingSelected = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			// The area case hides the district row and shows it again after the district spinner
			// is cleared, then loads districts for the new area.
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
			// The area is the first level, so the whole chain below restarts from the district
			// list.
			getDistrictJson(areaCodeList.get(index));
			mortgageRecordObject.strareacode = areaCodeList.get(index);
			mortgageRecordObject.intareacode = index;
			mortgageRecordObject.strareaE = areaNameEnList.get(index); // return en value
			mortgageRecordObject.strareaC = areaNameCList.get(index); // return tw value
			mortgageRecordObject.strareaS = areaNameSList.get(index); // return cn value
			break;
		}
		if (hasValuation) {
			addValuationButton.setVisibility(View.VISIBLE);
		}
		// Any address level selection makes the earlier valuation stale, so the dependent fields
		// are reset.
		if (mtelSpinner != agentCompanySpinner && mtelSpinner != staffCompanySpinner) {
			resetRecordFields();
		}
	}
}

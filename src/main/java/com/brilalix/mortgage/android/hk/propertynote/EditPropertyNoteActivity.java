package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.mtel.jsonbean.addPropertyNoteBean;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class EditPropertyNoteActivity  extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener{

	String 		pushAlertId = "";
	Bitmap 		bitmap, agentBitmap, bankStaffBitmap;
	TextView	headerText, labelArea, labelDate, labelPhoto, alertLabel, cancelButton, addValuationButton,
				highPercentLabel, valuationDateText, yearsText, marketValueText, grossAreaText, saleableAreaText, 
				alertLabelText;
	EditText	areaText, propertyNameInput, amountEditText, lowPriceEdit, highPriceEdit, agentNameEdit, agentCompanyOtherEdit,
				agentPhoneEdit, bankStaffNameEdit, bankStaffTelEdit, bankStaffBranchOtherEdit;
	LinearLayout	addViewLayout, alertDetailLayout;
	ScrollView 	scrollView;
	ImageView 	topLeftButton, topRightButton, alertOnOffImage, addPhoto1Button, agentImage, bankStaffImage, addImage;
	
	/**
	 * idCounter starts at 0 while propertyId and unitId stay null until they are assigned.
	 */
	Long propertyId, unitId, idCounter = 0L;
	int addViewResId, addViewMarginLeft, addViewMarginTOP, recordIndex, currentPhotoIndex, highPercent = 0, amountEnabled = 0;
	long fieldId;
	boolean inited, buildingSelected = false, isFromPush = false, hasValuation = false, isUpdate;
	
	addPropertyNoteBean propertyNoteBean;
	String 	currentFloorCode = "", ccDate;
	
	RelativeLayout 	districtLayout, areaLayout, buildingLayout, streetLayout, estateLayout,
					blockLayout, unitLayout, buildingRowLayout, addPropertyImgLayout, addAgentImgLayout, addBankStaffImgLayout;
	MTELSpinner 	districtSpinner, areaSpinner, buildingSpinner, streetSpinner, estateSpinner,
					blockSpinner, floorSpinner, unitSpinner, agentCompanySpinner, staffCompanySpinner;
	SeekBar 		grossAreaSeekBar, lowPriceSeekBar;
	
	/**
	 * These flags start true and are read as "finished loading" for each address level.
	 */
	boolean areaLoaded = true, districtLoaded = true, estateLoaded = true, buildingLoaded =  true,
			blockLoaded = true, floorLoaded = true;
	
	boolean isBlockMode = false, isBlockStreetMode = false;
	private boolean hasPropertyPhotos, hasAgentPhoto, hasStaffPhoto;
	private ArrayList<String> photoPaths = new ArrayList<String>();
	private String agentPhotoPath = "";
	private String bankStaffPhotoPath = "";
	ArrayList<String> areaCodeList = new ArrayList<String>();
	ArrayList<String> areaNameEnList = new ArrayList<String>();
	ArrayList<String> areaNameCList = new ArrayList<String>();
	
	ArrayList<String> agentCompanyOptions = new ArrayList<String>();
	
	ArrayList<String> districtCodes = new ArrayList<String>();
	ArrayList<String> districtNamesEn = new ArrayList<String>();
	ArrayList<String> deletedImagePaths = new ArrayList<String>();
	ArrayList<String> districtNamesSc = new ArrayList<String>();
	
	ArrayList<String> buildingCodes = new ArrayList<String>(), buildingNamesEn = new ArrayList<String>();
	ArrayList<String> buildingNamesTc = new ArrayList<String>();
	ArrayList<Double> buildingLatitudes = new ArrayList<Double>();
	ArrayList<Double> buildingLongitudes = new ArrayList<Double>();
	ArrayList<String> buildingNamesSc = new ArrayList<String>();
	ArrayList<Boolean> buildingIsStreet = new ArrayList<Boolean>();
	
	ArrayList<String> estateCodes = new ArrayList<String>();
	ArrayList<String> estateNames = new ArrayList<String>();
	ArrayList<String> estateNamesEn = new ArrayList<String>();
	ArrayList<String> buildingNames = new ArrayList<String>();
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
	
	ArrayList<String> blockCodeList = new ArrayList<String>();
	ArrayList<String> blockNameEnList = new ArrayList<String>();
	ArrayList<String> blockNameCList = new ArrayList<String>();
	ArrayList<String> blockNameSList = new ArrayList<String>();
	ArrayList<Double> blockLatitudeList = new ArrayList<Double>();
	ArrayList<Double> blockLongitudeList = new ArrayList<Double>();
	
	ArrayList<String> districtCodes2 = new ArrayList<String>();
	ArrayList<String> estateCodes2 = new ArrayList<String>();
	ArrayList<String> streetCodes = new ArrayList<String>();
	ArrayList<String> buildingCodes2 = new ArrayList<String>();
	ArrayList<String> blockCodes = new ArrayList<String>();
	ArrayList<String> blockIdList = new ArrayList<String>();
	ArrayList<String> floorCodes = new ArrayList<String>();
	ArrayList<String> floorCodes2 = new ArrayList<String>();
	ArrayList<String> unitCodes = new ArrayList<String>();
	ArrayList<Long> grossFloorAreas = new ArrayList<Long>();
	ArrayList<Long> saleableFloorAreas = new ArrayList<Long>();
	ArrayList<String> unitNames = new ArrayList<String>();
	ArrayList<String> deletedFlags = new ArrayList<String>();
	ArrayList<String> addDates = new ArrayList<String>();
	ArrayList<String> unitNamesSc = new ArrayList<String>();

	/**
	 * Keyed by floor code; each value is the list of unit names or unit ids on that floor.
	 */
	HashMap<String, ArrayList<String>> unitListByFloor, unitIdListByFloor;
	
	String apiSuccessFlag = "", photoPathSecondary = "";
	String mobileDeviceLatestPhotoPath = "";
	int grossFloorArea = 0;
	int marketValue = 0, years = 0, saleableFloorArea = 0;
	private boolean isActivityDestroyed = false;

	/**
	 * Runs on the thread that created this handler. Message 1 offers only a return to
	 * MainActivity, message 2 shows an error and closes the progress dialog, and message 3 saves
	 * the note.
	 */
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what)
        	{
        		case 1:
        			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
	            	builder.setMessage(R.string.remind_certPinning);
	            	builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	Intent intent = new Intent(EditPropertyNoteActivity.this, MainActivity.class);
	                    	// CLEAR_TOP closes the activities above MainActivity on the back
	                    	// stack, so the user cannot come back to this screen.
	                    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    	startActivity(intent);
	                    	
	                    	EditPropertyNoteActivity.this.finish();
	                    	return;
	                    }
	                });
	            	
	            	// Not cancellable, so the only way out is the button, which always leaves this
	            	// screen.
	            	builder.setCancelable(false);
	            	Dialog dialog = builder.show();	            	
	            	TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					// Centres the message text. This relies on the dialog already being shown,
					// since findViewById on the message view is done after show().
					messageText.setGravity(Gravity.CENTER);
        		break;	
        		case 2:
    				AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(_self);
    	            alertDialog2.setMessage(R.string.error_msg6);	
    	            alertDialog2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int whichButton) {
    	                	dialog.cancel();
    	                	// The progress dialog is closed only after the user dismisses the
    	                	// error, so it stays up behind the alert until then.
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

					// The push id must be set before the names are rebuilt and the note is
					// submitted, so the saved record carries it.
					mortgageRecordObject.UnitPushId = UnitIdforAlertPush;
					// Names are refreshed before submitting so the saved record reflects the
					// current address selection.
					updatePropertyNames();
					submitPropertyNote();

        		break;
        	}
        };
	};

	/**
	 * Builds the English, Traditional and Simplified property names on mortgageRecordObject from
	 * its address parts, and sets intchooseBuilding to 1 when a building was chosen and 0
	 * otherwise.
	 */
	private void updatePropertyNames() {
		if(!buildingSelected)
		{
			mortgageRecordObject.intchooseBuilding = 0;
			// English address runs from the smallest unit to the largest (room, floor, block,
			// street, estate, district, area), while the Chinese forms below run from largest to
			// smallest.
			mortgageRecordObject.strPropertyNameE = getResources().getString(R.string.valution_page_room_e).replace("XXX", replaceZeroString(mortgageRecordObject.strunit)) + ", " + 
						getResources().getString(R.string.valution_page_floor_e).replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) + ", " + 
						getResources().getString(R.string.valution_page_block_e)+ " " + mortgageRecordObject.strblockE + ", " + 
						mortgageRecordObject.strstreetE + ", " + 
						mortgageRecordObject.strestateE + ", " + 
						mortgageRecordObject.strdistrictE + ", " + 
						mortgageRecordObject.strareaE;
			// Collapses the double separator left when one part is empty, e.g. an empty street
			// gives "..., Block A, , Estate, ..." which becomes "..., Block A, Estate, ...". Only
			// one pass is made, so two empty parts in a row still leave a ", , " fragment behind.
			mortgageRecordObject.strPropertyNameE = mortgageRecordObject.strPropertyNameE.replace(", , ", ", ");
			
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
			// The building branch builds the address from block, district and area only, without
			// estate or street.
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
		
		// Block mode runs after the branches above and overwrites all three names, so room and
		// floor never appear in a block-level address.
		if(isBlockMode)
		{
			// Street-style blocks use the block name on its own, while other blocks add the block
			// label in each language.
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
	 * Picks the most recently modified file in the media folder as the new photo, records its path
	 * in the slot chosen by index, and shows it in imageView.
	 */
	private String loadLatestPhoto(ImageView imageView, int index){
		File folder= new File(FileUtil.getMediaPath(EditPropertyNoteActivity.this._self));	        		      
        File[] files = folder.listFiles();

        // Starting at Long.MIN_VALUE lets the first file always win the comparison, whatever its
        // modification time.
        long lastMod = Long.MIN_VALUE;
       
        File lastMod2Chooice = null;
        for (File file : files) {
            // Strict greater-than keeps the first file found when several share the same newest
            // time, so the choice depends on the order listFiles returns.
            if (file.lastModified() > lastMod) {
                lastMod = file.lastModified();
                lastMod2Chooice = file;
            }
        }	        

        String path = "";
		// Maps the caller's index to a branch: 1 adds to the property photo list, 3 sets the agent
		// photo, 5 sets the bank staff photo, and any other index records nothing but still shows
		// the image.
		int tag = index != 1 ? index != 3 ? index != 5 ? -1 : 1945 : 1015 : 193;
		switch (tag) {
		case 193:
			// Property photos accumulate, so each call with index 1 appends another path and keeps
			// the earlier ones.
			photoPaths.add(lastMod2Chooice.getAbsolutePath());
			// Only the property photo branch returns the path; the agent and bank staff branches,
			// and unmatched indexes, return an empty string.
			path = lastMod2Chooice.getAbsolutePath();
			break;
		case 1015:
			agentPhotoPath = lastMod2Chooice.getAbsolutePath();
			break;
		case 1945:
			bankStaffPhotoPath = lastMod2Chooice.getAbsolutePath();
			break;
		}
		// The current time is passed as the third argument, so each load gets a distinct value
		// even when the same file is shown again.
		getFile(lastMod2Chooice.getAbsolutePath(), imageView, Long.toString(System.currentTimeMillis()), true);	        
		return path;
	}
}

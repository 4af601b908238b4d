package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.CameraActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	EditPropertyNoteActivity.java
 *		- Class for add/edit property note
 *
 */
public class EditPropertyNoteActivity extends _AbstractActivity implements View.OnClickListener, 
		View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, MTELSpinner.MTELSpinnerSelcetedListener,
		MTELSpinner.MTELSpinnerNoContentListener
{

	// property note main content
	MTELSpinner				agentCompanySpinner, staffCompanySpinner;
	Long					cachedLongValueA, cachedLongValueB, idCounter=0l;
	EditText				agentNameEdit, agentPhoneEdit, bankStaffNameEdit, bankStaffTelEdit, lowPriceEdit, highPriceEdit;
	EditText				agentCompanyOtherEdit, bankStaffBranchOtherEdit;
	SeekBar					grossAreaSeekBar, lowPriceSeekBar;
	RelativeLayout			addPropertyImgLayout, addAgentImgLayout, addBankStaffImgLayout;
	ImageView				addAgentImgCloseImage, addBankStaffImgCloseImage;
	boolean					fieldsEnabled=false, isValuationEnabled;
	private boolean 		hasAgentPhoto, hasStaffPhoto;
	private ArrayList<String> photoPaths = new ArrayList<String>();
	private String			agentPhotoPath="", bankStaffPhotoPath="";
	int						highPercent=0, amountEnabled=0;
	String					currentFloorCode="";

    TextView addValuationButton;
    EditText areaText;
    boolean
            areaLoaded=true, autoFocusEnabled=true, isEnabled=true;

	ArrayList<String>		nameList = new ArrayList<String>();
	ArrayList<String>		codeList = new ArrayList<String>();
	ArrayList<String>		labelList = new ArrayList<String>();
	ArrayList<String>		valueList = new ArrayList<String>();
	ArrayList<String>		keyList = new ArrayList<String>();
	ArrayList<String>		idList = new ArrayList<String>();
	ArrayList<String>		titleList = new ArrayList<String>();
	ArrayList<String>		textList = new ArrayList<String>();
	ArrayList<String>		entryList = new ArrayList<String>();

	// valuation alert
	TextView				alertLabel, alertLabelText;
	ImageView				alertOnOffImage;
	LinearLayout			alertDetailLayout;

	// valuation information
	ImageView				agentImage, bankStaffImage;
	TextView				yearsText, grossAreaText, saleableAreaText, valuationDateText, labelArea, marketValueText, headerText;

	// valuation result returned by the server
	String					apiSuccessFlag, photoPathSecondary, ccDate;
	int						grossFloorArea, marketValue, years, saleableFloorArea;

	// valuation panel
	LinearLayout			addViewLayout;
	int						currentPhotoIndex, recordIndex;
	ImageView				addImage;
	RelativeLayout			valuationResultLayout;
	ScrollView				scrollView;

	private boolean			isActivityDestroyed;
	Handler					handler;


	/**
	 * Starts a background fetch of the valuation for the given unit. The progress dialog is shown
	 * first, so every exit path below has to dismiss or cancel it.
	 */
	private void fetchUnitEvaluatePrice(final String currentFloorCode_)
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

			// The no-network dialog appears only while CoreData.isNoNetworkDialogShow is false.
			// The flag is set here and never cleared in this method, so later offline calls just
			// cancel the progress dialog.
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
				
				
				// The unit id is URI-encoded because it is appended to a query string.
				str = CoreData.HTTPDOMAIN_UNITS_EVALUATE_PRICE + "&unitId=" + Uri.encode(currentFloorCode_);

				JSONObject	jsonobj = new JSONObject();
				jsonobj = jsonclass.fetchJson(str);

				if	(CoreData.isTimeout==false)
				{
					if	(jsonobj!=null)
					{
						try
						{
							if	(isAPIStatusOK(str)==false)
							{
								return;
							}

							// Every entry in "datas" overwrites the same fields, so the last entry
							// wins. An empty array leaves the previous values in place, and they
							// are what the success check below reads.
							for	(int i=0; i < jsonobj.getJSONArray("datas").length(); i++)
							{
								currentPhotoIndex 		= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("forcedSaleValue");
								apiSuccessFlag 			= jsonobj.getJSONArray("datas").getJSONObject(i).getString("success");
	
								photoPathSecondary 		= jsonobj.getJSONArray("datas").getJSONObject(i).getString("ref");
								grossFloorArea 			= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("grossFloorArea");
								ccDate 					= jsonobj.getJSONArray("datas").getJSONObject(i).getString("ccDate");
								marketValue 			= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("marketValue");
								years 					= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("years");
								saleableFloorArea 		= jsonobj.getJSONArray("datas").getJSONObject(i).getInt("saleAbleFloorArea");
							}

							// UI work is posted to the main thread because this code runs on a
							// worker thread.
							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									if	(pd.isShowing())
									{
										pd.dismiss();
									}

									// The valuation date is the time the response was handled, not
									// a date from the server.
									cachedLongValueB = getCurrentDate();
									// A result counts only when marketValue is positive and
									// "success" is exactly "Y". Anything else shows the error
									// dialog.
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
							// A JSON parse error and a timeout both send message 2. A null
							// response sends message 1.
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
	 * Enables or disables the price controls together. Disabling also resets both seek bars to 0
	 * and both price fields to "--".
	 */
	private void setPriceFieldsEnabled(boolean isEnabled_)
	{
		grossAreaSeekBar.setEnabled(isEnabled_);
		highPriceEdit.setEnabled(isEnabled_);
		lowPriceSeekBar.setEnabled(isEnabled_);
		lowPriceEdit.setEnabled(isEnabled_);

		if	(isEnabled_==false)
		{
			grossAreaSeekBar.setProgress(0);
			highPriceEdit.setText("--");
			lowPriceSeekBar.setProgress(0);
			lowPriceEdit.setText("--");
		}
	}

	/**
	 * Adds one thumbnail per non-blank stored path, then shows the agent and staff photos of the
	 * record at recordIndex. Blank or whitespace-only entries are skipped.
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
		
							// Removal rebuilds the list from its toString form. For example,
							// removing "a.jpg" from "[a.jpg, b.jpg]" gives ", b.jpg", which splits
							// into "" and "b.jpg". The blank piece is dropped by the loop below.
							// Every occurrence of the removed path text is cut out.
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

							// Once no thumbnails remain, the add-photo layout is shown again and
							// the small add button is hidden.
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

					// Up to 15 thumbnails are kept. The 15th one hides both add controls. When 15
					// are already present, further photos get no view at all.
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

		// The agent and staff photo paths come from the stored record, not from the array passed
		// in.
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

	private void showValuationResult()
	{
		addValuationButton.setVisibility(View.GONE);
		valuationResultLayout.setVisibility(View.VISIBLE);

		alertDetailLayout.setVisibility(View.VISIBLE);
		fieldsEnabled = false;
		setPriceFieldsEnabled(false);

		alertOnOffImage.setImageResource(R.drawable.btn_off);
		mortgageRecordObject.isValAlertOn = 0l;
		alertLabel.setTextColor(getResources().getColor(R.color.deep_gray));
		alertLabelText.setTextColor(getResources().getColor(R.color.red));

		// A non-positive area is shown as "--" instead of a number.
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
		headerText.setText(currentFloorCode);
		marketValueText.setText(nf.format(marketValue));
		labelArea.setText(photoPathSecondary);
		valuationDateText.setText(dateFormat.format(cachedLongValueB));
		yearsText.setText(years+"");

		// When a percentage is set, the high and low price fields start at the full market value.
		if	(highPercent>0)
		{
			highPriceEdit.setText(nf.format((marketValue*1)));
		}
		if	(amountEnabled>0)
		{
			lowPriceEdit.setText(nf.format((marketValue*1)));
		}

		// The server result is copied into the record here, so it is saved even if the user
		// changes nothing else.
		mortgageRecordObject.ref 				= photoPathSecondary;
		mortgageRecordObject.grossFloorArea 	= grossFloorArea;
		mortgageRecordObject.ccDate				= ccDate;
		mortgageRecordObject.marketValue 		= marketValue;
		mortgageRecordObject.years 				= years;
		mortgageRecordObject.saleAbleFloorArea 	= saleableFloorArea;

		// The scroll is posted so it runs after layout, when getTop() of the result panel is
		// valid.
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
	 * Copies outside photos into the app's image folder, gathers every field into the record,
	 * saves it and closes the screen.
	 */
	private void submitPropertyNote()
	{
		try
		{
			for(int i = 0; i < photoPaths.size(); i++)
			{
				// Paths that already contain the package name are treated as app-owned and kept.
				// Other paths are copied, and the list entry is replaced so the saved record
				// points to the copy.
				if  (photoPaths.get(i).contains(getApplicationInfo().packageName) == false &&
					 photoPaths.get(i).equals("") == false)
				{
					String tempPath = FileUtil.getImagesPath(_self) + "/IMG_" + System.currentTimeMillis()
                            + ".jpg";
					
					Logger.logInfo(TAG,"submit tempPath: "+tempPath);
					
					copyFile(new File(photoPaths.get(i)), new File(tempPath));
	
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

			// The amount input is normalised before idCounter is stored as the property price.
			formatAmountInput();
			mortgageRecordObject.intPropertyPrice 	= idCounter;
			Logger.logDebug("lgPropertyPrice", "" + mortgageRecordObject.intPropertyPrice);
			mortgageRecordObject.intEditDate 		= cachedLongValueA;
			mortgageRecordObject.intValDate 		= cachedLongValueB;
			// Photo paths are stored in list toString form, for example "[a.jpg, b.jpg]", which
			// the close handler above also relies on.
			mortgageRecordObject.strPropertPhotoPath= photoPaths.toString();

			mortgageRecordObject.strAgentPhotoPath  = agentPhotoPath;
			mortgageRecordObject.strStaffPhotoPath  = bankStaffPhotoPath;

			mortgageRecordObject.strPropertRemark 	= areaText.getText().toString();
			// The free-text "other" company is saved only when the last spinner item is selected.
			// Otherwise the previously stored value is left unchanged.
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

			mortgageRecordObject.intValHighPrice 	= parseAmount(highPriceEdit.getText().toString());
			mortgageRecordObject.intValHighPercent 	= grossAreaSeekBar.getProgress();
			mortgageRecordObject.intValLowPrice 	= parseAmount(lowPriceEdit.getText().toString());
			mortgageRecordObject.intValLowPercent 	= lowPriceSeekBar.getProgress();
		}
		catch (IOException ex)
		{
			Logger.logDebug(TAG, "submit IOException" + ex.getMessage());
		}

		// The push indicator is reset to 0 on every save.
		mortgageRecordObject.UnitPushIndicator = 0L;

		Logger.logDebug("intPropertyPrice",""+mortgageRecordObject.intPropertyPrice);
		Logger.logDebug("saleAbleFloorArea",""+mortgageRecordObject.saleAbleFloorArea);
		Logger.logDebug("grossFloorArea",""+mortgageRecordObject.grossFloorArea);
		Logger.logDebug("years",""+mortgageRecordObject.years);
		Logger.logDebug("intValDate",""+mortgageRecordObject.intValDate);
		Logger.logDebug("marketValue",""+mortgageRecordObject.marketValue);
		Logger.logDebug("ref",""+mortgageRecordObject.ref);

		updateBookmark(mortgageRecordObject);
		resetPropertNoteFilter();
		finish();
	}

	private void pickImageFromGallery(int reqCode)
	{
		Intent intentGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intentGallery, reqCode);
	}

	/**
	 * Offers a choice of camera or gallery. The camera request code and the gallery request code
	 * are passed through separately.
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
				// The camera screen always starts with "isCaptured" set to false.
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
				// The gallery opens directly only when the storage read permission is already
				// granted.
				if	(PermissionHelper.isGranted(EditPropertyNoteActivity.this, AppPermission.getStorageReadPermission().getPermissionName())==true)
				{
					pickImageFromGallery(gallReqCode);
				}
				else
				{
					// ask for the storage permission, keyed by the gallery request code
					switch (gallReqCode)
					{
						// Gallery codes 0, 2 and 4 map to permission requests 4113, 4114 and 4115.
						// Any other code requests nothing, so the gallery does not open.
						case 0:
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
}

package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk.ViewImageActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EditPropertyNoteActivity extends _AbstractActivity implements
		View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener,
		MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener {


	LinearLayout addViewLayout;
	ImageView addImage;
	ImageView alertOnOffImage;

	ImageView agentImage;
	ImageView addAgentImgCloseImage;
	ImageView bankStaffImage;
	ImageView addBankStaffImgCloseImage;
	RelativeLayout addPropertyImgLayout;
	RelativeLayout addAgentImgLayout;
	RelativeLayout addBankStaffImgLayout;

	Long idCounter = 0L;

	TextView headerText;
	EditText propertyNameInput;
	EditText highPriceEdit;
	EditText lowPriceEdit;
	TextView alertLabel;
	TextView alertLabelText;

	TextView labelPhoto;
	TextView highPercentLabel;
	TextView labelDate;
	TextView valuationDateText;

	EditText bankStaffNameEdit;

	String photoPath = "";
	boolean hasValuation = false;
	boolean fieldsEnabled = false;

	private ArrayList<String> photoPaths = new ArrayList<String>();
	private String agentPhotoPath = "";
	private String bankStaffPhotoPath = "";

	String pushAlertId;

	Bitmap bitmapFirst;
	Bitmap agentBitmap;
	Bitmap bankStaffBitmap;
	Long cachedLongValueA;

	boolean districtLoaded = true;
	boolean blockLoaded = true;

	ArrayList<String> areaNameEnList = new ArrayList<String>();

	ArrayList<String> agentCompanyOptions = new ArrayList<String>();

	ArrayList<String> deletedImagePaths = new ArrayList<String>();

	ArrayList<String> buildingNames = new ArrayList<String>();
	ArrayList<String> estateBlockNamesZh = new ArrayList<String>();
	ArrayList<String> blockNameEnList = new ArrayList<String>();

	int recordIndex;

	Handler handler;
	
	RelativeLayout contentLayout;

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Snapshot taken before any handling; the camera cases (1, 3, 5) act only when this flag
		// is set, independent of resultCode.
		boolean isPhotoPick = CoreData.isImageCapture;
		Bitmap takenbitmap = null;
		Bitmap brotated = null;
		LayoutInflater layoutInflater = this.getLayoutInflater();
		boolean isStorageReadPermissionGranted = PermissionHelper
				.isPermissionGranted(this, AppPermission
						.getStorageReadPermission().getPermissionName());

		// Album decoding runs for every request code once storage read is granted and the result
		// is OK; camera results also pass through here whenever data carries a Uri.
		if (isStorageReadPermissionGranted) {
			if (resultCode == RESULT_OK) {

				if (data != null) {
					Uri uri = data.getData();
					takenbitmap = getSelectedBitmapImage(uri);
					int roatation = 0;
					try {
						// EXIF is read from the Uri path, so a content Uri whose path is not a
						// real file throws IOException, and rotation stays 0.
						ExifInterface exif = new ExifInterface(
								uri.getPath());
						String orientation = exif
								.getAttribute(ExifInterface.TAG_ORIENTATION);

						int orientationNumber;
						if (orientation != null) {

							// A non-numeric orientation tag throws NumberFormatException, which
							// the IOException handler does not catch.
							orientationNumber = Integer.parseInt(orientation);
						} else {
							orientationNumber = ExifInterface.ORIENTATION_NORMAL;
						}

						// Only the three pure rotations are mapped; mirrored orientations fall
						// through as 0 degrees.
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

					// Rotation runs even when no EXIF was read, so brotated is non-null whenever
					// rotateImage returns a bitmap; later cases key off brotated, not takenbitmap.
					brotated = rotateImage(takenbitmap, roatation);
					if (brotated != null) {
						String path = FileUtil.getImagesPath(_self);
						File f = new File(path);

						FileOutputStream fout = null;

						if (!f.exists()) {
							f.mkdirs();
						}

						// The file name comes from the current time, so two saves within the
						// format's resolution overwrite the same file.
						String fileName = imageDateFormat
								.format(new java.util.Date());
						f = new File(f, fileName + ".jpg");
						try {
							fout = new FileOutputStream(f);
							// Quality 50 of 100 trades size for fidelity; photoPath is set only if
							// compress returned without throwing, before flush and close.
							brotated.compress(Bitmap.CompressFormat.JPEG, 50,
									fout);
							// photoPath keeps its previous value when writing fails, so a stale
							// path may be recorded by the cases below.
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

					final View addImageView = layoutInflater.inflate(
							R.layout.addimageview, null);

					final ImageView photoView = (ImageView) addImageView
							.findViewById(R.id.imgView);
					final ImageView closeView = (ImageView) addImageView
							.findViewById(R.id.imgClose);
					// The close button's tag holds the path so the removal handler can find this
					// entry in photoPaths.
					closeView.setTag(photoPath);
					photoView.setImageBitmap(bitmapFirst);
					photoView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							FileUtil.setBitmap(bitmapFirst);
							// The shared activity intent is reused; the extra is overwritten on
							// each open.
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
							// indexOf returns -1 if the path is absent, and remove(-1) throws; the
							// tag and the list entry must stay in step.
							photoPaths.remove(photoPaths.indexOf(v
									.getTag().toString()));
							photoView.setImageDrawable(null);
							addViewLayout.removeView(addImageView);
							// When the last photo is removed, the placeholder returns and the add
							// button hides.
							if (addViewLayout.getChildCount() < 1) {
								addPropertyImgLayout
										.setVisibility(View.VISIBLE);
								addImage.setVisibility(View.GONE);
							} else {
								addImage.setVisibility(View.VISIBLE);
							}
						}
					});
					// Fourteen is the threshold: at most 15 photo views fit in the strip. Below 14
					// the add button stays visible; adding the 15th hides it, and once 15 are
					// present a further photo is not added to the strip (its path is still in
					// photoPaths).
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
				// Request code 1 tells loadLatestPhoto which slot the photo is for; its returned
				// path becomes the close tag.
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
				// Same 15-photo limit as the album case, but here the add-photo placeholder stays
				// visible after adding when fewer than 14 are present.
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

		// Bitmaps from decoding can be large; a collection is requested once every case has run.
		System.gc();
	}

	@Override
	public void onClick(View v) {

		// One pick intent is built per click and used only by the photo-source cases.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		// Request codes pair as camera = album + 1, using 0/1 for the property, 2/3 for the agent
		// and 4/5 for the bank staff; onActivityResult switches on these exact values.
		int cameraRequestCode;
		int albumRequestCode;

		switch (v.getId()) {

		case R.id.imgAlertBtnOnOff:
			// fieldsEnabled mirrors isValAlertOn (1 when on, 0 when off) and toggles the price
			// fields and the label colours together.
			if (!fieldsEnabled) {
				fieldsEnabled = true;
				setPriceFieldsEnabled(true);
				alertOnOffImage.setImageResource(R.drawable.btn_on);

				this.mortgageRecordObject.isValAlertOn = 1L;

				alertLabel.setTextColor(getResources().getColor(R.color.red));

				alertLabelText.setTextColor(getResources().getColor(
						R.color.deep_gray));
			} else {
				fieldsEnabled = false;
				setPriceFieldsEnabled(false);
				alertOnOffImage.setImageResource(R.drawable.btn_off);
				this.mortgageRecordObject.isValAlertOn = 0L;
				alertLabel.setTextColor(getResources().getColor(
						R.color.deep_gray));

				alertLabelText.setTextColor(getResources().getColor(R.color.red));
			}

			break;

		case R.id.btnValuation:
			HitRateManager.getInstance().logHit(_self, HitRateType.property_note.property_note.name(),
					HitRateType.property_note.valuation.name());

			showValuationTncDialog();

			break;

		case R.id.btnNearBy:

			this.intent.setClass(_self, AddPropertyNoteNearByActivity.class);
			this.startActivity(this.intent);

			break;
		case R.id.btnSubmit:
			String errMsg;
			// Read but not used below; get throws if recordIndex is out of range for the list.
			String strPropertyNameE = _AbstractActivity.MortgageRecordObjectList
					.get(recordIndex).strPropertyNameE;

			if (!this.isInternetConnection()) {
				errMsg = getResources().getString(R.string.error_msg3);
				showErrorDialog(errMsg);
			} else {
				// Submission needs either a typed property name or a completed valuation.
				if (!(propertyNameInput.getText().toString().trim().equals("")) || hasValuation == true) {
					// The trim-based check above differs from this untrimmed check, so a
					// whitespace-only name passes here and is taken as a manual input.
					if (!propertyNameInput.getText().toString().equals("")) {

						this.mortgageRecordObject.isManualInput = 1L;
						cachedLongValueA = getCurrentDate();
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
						// intPropertyPrice takes idCounter, which stays 0 unless changed
						// elsewhere.
						mortgageRecordObject.intPropertyPrice = idCounter;

						submitPropertyNote();

					} else {
						this.mortgageRecordObject.isManualInput = 0L;
						cachedLongValueA = getCurrentDate();

						// The alert is forced off when both percentage labels show exactly "0%".
						if(highPercentLabel.getText().toString().equals("0%") && labelPhoto.getText().toString().equals("0%")){
							fieldsEnabled = false;
							this.mortgageRecordObject.isValAlertOn = 0L;
						}

						if (fieldsEnabled) {
							// With the alert on, the posted result is delivered through handler
							// and no submit happens here; with the alert off, the push alert is
							// deleted and the note is submitted straight away.
							postPushAlertOnOff(this, pushAlertId,
									highPriceEdit.getText().toString(),
									lowPriceEdit.getText().toString(),
									fieldsEnabled, true,
									_AbstractActivity.MortgageRecordObjectList.get(recordIndex).UnitPushId,
									handler);
						} else {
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

			// Clearing the agent photo restores the placeholder and drops both path and bitmap, so
			// a later submit sees no agent photo.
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

}

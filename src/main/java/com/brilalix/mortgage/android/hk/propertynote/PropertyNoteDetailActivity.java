/*
 * Shows one saved property note from the shared MortgageRecordObjectList and lets the user edit,
 * share, delete or value it, or open the calculator and the nearby search. showRecordDetails picks
 * the record by position or fieldId and fills every view from it, and refresh repeats that after
 * changes. A valuation request runs PriceEvaluationTask on a worker thread, which stores the reply
 * in this activity's package-visible fields. PriceEvaluationUpdater then calls
 * applyValuationResult on the UI thread, which may move the old value into the first or last
 * history slot and passes the record to updateBookmark. A launch from a price-alert push sets
 * fromReceivedPush, which makes back, the title bar back button and delete go to MainActivity.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.CameraActivity;
import com.brilalix.mortgage.android.hk.MainActivity;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.calc.CalculatorActivity;
import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;
import com.brilalix.mortgage.android.hk.share.ChooserDialog;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;
import com.capricorn.ArcMenu;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class PropertyNoteDetailActivity extends _AbstractActivity implements View.OnClickListener {
	TextView lastValPercentView;
	TextView firstValPercentView;
	TextView row2FirstValPercentView;
	ImageView nearByButton;
	ImageView agentPhoneImage;
	ImageView staffPhoneImage;
	ImageView agentCardImage;
	ImageView staffCardImage;
	ImageView editButton;
	ImageView blankImage;
	ImageView valuationButton;
	TextView firstMarketValueView;
	TextView lastMarketValueView;
	TextView refView;
	TextView firstRefView;
	TextView lastRefView;
	TextView grossFloorAreaView;
	TextView yearsView;
	TextView saleableAreaView;
	TextView priceView;
	TextView remarkView;
	TextView editDateView;
	TextView marketValueView;
	TextView propertyNameView;
	TextView agentCompanyView;
	TextView agentNameView;
	TextView agentPhoneView;
	TextView staffCompanyView;
	TextView staffNameView;
	TextView staffPhoneView;
	TextView alertView;
	TextView firstValDateView;
	TextView lastValDateView;
	TextView valDateView;
	TextView calcButton;
	TextView alertStatusView;
	ArcMenu arcMenu;
	LinearLayout addPhotoLayout;
	LinearLayout formLayout;
	LinearLayout lastFormLayout;
	LinearLayout valuationLayout;
	RelativeLayout propertyDetailLayout;
	RelativeLayout agentDetailLayout;
	RelativeLayout staffDetailLayout;
	AlertDialog alertDialog;
	Bitmap propertyBitmap;
	Bitmap agentBitmap;
	Bitmap staffBitmap;
	/**
	 * Index into MortgageRecordObjectList of the shown record. showRecordDetails sets it to 0 for
	 * a last-ten launch and to the "position" extra otherwise, and the share, delete and edit
	 * paths index the list with it.
	 */
	int position;
	/**
	 * Record id read from the "fieldId" extra, only on a last-ten launch, and passed on to the
	 * edit screen. Otherwise it keeps its default of 0.
	 */
	long fieldId;
	double latitude;
	double longitude;
	/**
	 * Set in onStop. PriceEvaluationTask checks it before posting the timeout message, so no
	 * timeout dialog is built for a stopped screen.
	 */
	boolean stopped = false;
	/**
	 * Read once in onCreate from the "isFromLastTen" extra, before showRecordDetails uses it to
	 * choose between loading by fieldId and loading by position.
	 */
	boolean fromLastTen;
	private boolean hasAgentPhoto;
	private boolean hasStaffPhoto;
	private String[] propertyPhotoPaths;
	private boolean hasPropertyPhotos;
	/**
	 * True only after showRecordDetails has handled a launch carrying the "ReceivedAlertPush"
	 * extra. The back key, the title bar back button and delete then open MainActivity instead of
	 * only closing this screen.
	 */
	boolean fromReceivedPush = false;
	/**
	 * These seven fields are filled by PriceEvaluationTask on its worker thread and read on the UI
	 * thread by applyValuationResult, which copies them into the record. Until a reply arrives
	 * they hold these zero or empty defaults.
	 */
	int forcedSaleValue = 0;
	String ref = "";
	int grossFloorArea = 0;
	String ccDate = "";
	int marketValue = 0;
	int years = 0;
	int saleAbleFloorArea = 0;

	/**
	 * The array order is the item index in addMenuItems: 0 edit, 1 share, 2 delete.
	 */
	private static final int[] menuIconIds = new int[] {
		R.drawable.watchlist_edit, 
		R.drawable.watchlist_share, 
		R.drawable.watchlist_del
	};

	// 1: the valuation request returned nothing, 2: the request timed out
	Handler handler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds this activity.
		// These dialogs are therefore shown on the UI thread, although PriceEvaluationTask sends
		// the messages from its worker thread.
		public void handleMessage(Message msg) {
			AlertDialog.Builder alertDialog;
			TextView textView;
			switch (msg.what) {
				case 2:
					alertDialog = new AlertDialog.Builder(PropertyNoteDetailActivity.this._self);
					alertDialog.setMessage(R.string.error_msg6);
					alertDialog.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// The progress dialog is dismissed here because the timeout path
							// returns before PriceEvaluationUpdater, which is the other place that
							// dismisses it.
							if (pd.isShowing())
								pd.dismiss();
						}
					});
					alertDialog.setCancelable(false);
					textView = (TextView)alertDialog.show().findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
					break;
				case 1:
					alertDialog = new AlertDialog.Builder(PropertyNoteDetailActivity.this._self);
					alertDialog.setMessage(R.string.remind_certPinning);
					alertDialog.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// CLEAR_TOP brings an existing MainActivity forward and closes the
							// activities above it, and finish() also closes this screen.
							Intent intent = new Intent(PropertyNoteDetailActivity.this, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}
							);
					alertDialog.setCancelable(false);
					textView = (TextView)alertDialog.show().findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Shows the change from firstValuation to latestVal as a whole percent rounded away from zero.
	 * Growth uses the up template in green, a drop uses the down template in red, and no change
	 * shows gray "0 %". The division is done in double, so a firstValuation of 0 gives Infinity or
	 * NaN instead of throwing. NaN fails both comparisons and falls through to "0 %".
	 */
	private void setPercentChange(TextView percentView, long firstValuation, long latestVal) {
		double percentChange = (latestVal - (double)firstValuation) / (double)firstValuation * 100.0D;
		int firstValPercentInt = (int)percentChange;
		// The cast truncates toward zero, so for a positive change this step raises the value to
		// its ceiling. For example 10.2 becomes 10 and then 11, while an exact 10.0 stays 10.
		if ((double)firstValPercentInt < percentChange) firstValPercentInt++;
		if (percentChange > 0.0D) {
			percentView.setText(String.format(getResources().getString(R.string.add_property_record_page_valution_up), firstValPercentInt + "%"));
			percentView.setTextColor(getResources().getColor(R.color.green));
		} else if (percentChange < 0.0D) {
			// For a negative change the cast has already moved the value toward zero (-10.2 to
			// -10), so any leftover fraction steps it down to -11. The replace then drops the
			// minus sign. Example: first 1000000 and latest 898000 give -10.2, shown with the down
			// template as 11%.
			if (Math.abs(percentChange) - (double)Math.abs(firstValPercentInt) > 0.0D) firstValPercentInt--;
			percentView.setText(String.format(getResources().getString(R.string.add_property_record_page_valution_down), firstValPercentInt + "%").replace("-", ""));
			percentView.setTextColor(getResources().getColor(R.color.red));
		} else {
			percentView.setText("0 %");
			percentView.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	private void loadLatestPhoto(ImageView imageView) {
		// Picks the file in the media directory with the greatest lastModified time. Starting from
		// Long.MIN_VALUE means the first file always replaces the null. With equal times, the file
		// that comes first in listFiles order is kept.
		long lastModify = Long.MIN_VALUE;
		File mediaPath = new File(FileUtil.getMediaPath(this._self));
		File[] files = mediaPath.listFiles();
		File latestFile = null;
		for (File file : files) {
			if (file.lastModified() > lastModify) {
				lastModify = file.lastModified();
				latestFile = file;
			}
		}
		getFile(latestFile.getAbsolutePath(), imageView, Long.toString(System.currentTimeMillis()), true);
	}

	/**
	 * Builds the HTML body for sharePropertyNote from the texts now on screen, so placeholders
	 * such as "--" are shared as displayed. It reads the photo paths from the list entry at
	 * position, which is the record showRecordDetails picked while the list is unchanged.
	 */
	private String buildShareText() {
		String propertyName = this.propertyNameView.getText().toString();
		String propertyPrice = this.priceView.getText().toString();
		String propertySaleableArea = this.saleableAreaView.getText().toString();
		String propertyGrossFloorArea = this.grossFloorAreaView.getText().toString();
		String propertyYears = this.yearsView.getText().toString();
		String propertyValDate = this.valDateView.getText().toString();
		String propertyMarketValue = this.marketValueView.getText().toString();
		String propertyRef = this.refView.getText().toString();
		String propertyRemarks = this.remarkView.getText().toString();
		String agentCompany = this.agentCompanyView.getText().toString();
		String agentName = this.agentNameView.getText().toString();
		String agentPhone = this.agentPhoneView.getText().toString();
		String staffCompany = this.staffCompanyView.getText().toString();
		String staffName = this.staffNameView.getText().toString();
		String staffPhone = this.staffPhoneView.getText().toString();
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type1) + "</u><br/><br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type2) + propertyName + "<br/><br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type3) + propertyPrice + "<br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type4) + propertyGrossFloorArea + "<br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type5) + propertySaleableArea + "<br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type6) + propertyYears + "<br/><br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type7) + propertyValDate + "<br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type8) + propertyMarketValue + "<br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type9) + propertyRef + "<br/>");
		// The storage prefix is stripped from each property photo so that only file names appear.
		// Agent and staff photos below keep their full stored paths.
		String prefixStoragePath = FileUtil.getExternalStoragePath(this._self) + "/";
		int startPosition = 1;
		int position = 0;
		// list each ".jpg" file name of the stored photo path list
		if (!_AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.isEmpty())
			while (position != -1) {
				// Walks the bracketed path list by its ".jpg" endings. For "[P/a.jpg, P/b.jpg]"
				// with prefix "P/", the first cut is substring(1, end of a.jpg), "P/a.jpg", which
				// becomes "a.jpg". The next cut starts right after it, ", P/b.jpg", and removing
				// the prefix and ", " leaves "b.jpg". Each cut ends at ".jpg", so the closing
				// bracket is never included.
				position = _AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.indexOf(".jpg", position);
				if (position != -1) {
					String filePathOriginal = _AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath;
					position += 4;
					String filename = filePathOriginal.substring(startPosition, position).replaceAll(prefixStoragePath, "").replaceAll(", ", "");
					stringBuilder.append("[" + filename + "]<br/>");
					startPosition = position;
				}
			}
		stringBuilder.append(getStringRes(R.string.share_property_page_detail_type10) + propertyRemarks + "<br/><br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_agent_type1) + agentCompany + "<br/>");
		// An empty agent path adds no line. Otherwise the whole stored path is shown in brackets,
		// and the staff path below follows the same rule.
		if (!_AbstractActivity.MortgageRecordObjectList.get(this.position).strAgentPhotoPath.isEmpty()) {
			String agentPhotoPath = "[" + _AbstractActivity.MortgageRecordObjectList.get(this.position).strAgentPhotoPath + "]<br/>";
			stringBuilder.append(agentPhotoPath);
		}
		stringBuilder.append(getStringRes(R.string.share_property_page_agent_type2) + agentName + "<br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_agent_type3) + agentPhone + "<br/><br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_bank_type1) + staffCompany + "<br/>");
		if (!_AbstractActivity.MortgageRecordObjectList.get(this.position).strStaffPhotoPath.isEmpty()) {
			String staffPhotoPath = "[" + _AbstractActivity.MortgageRecordObjectList.get(this.position).strStaffPhotoPath + "]<br/>";
			stringBuilder.append(staffPhotoPath);
		}
		stringBuilder.append(getStringRes(R.string.share_property_page_bank_type2) + staffName + "<br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_bank_type3) + staffPhone + "<br/><br/>");
		stringBuilder.append(getStringRes(R.string.share_property_page_tnc));
		String emailContent = stringBuilder.toString();
		return emailContent;
	}

	private String getStringRes(int resId) {
		return getResources().getString(resId);
	}

	private void fetchValuation(String unitCode, String source) {
		// The progress dialog is shown before the connection check. On the connected path it is
		// hidden later by PriceEvaluationUpdater or by the timeout dialog's button. On the offline
		// path it is hidden by the code below.
		pd.show();
		if (isInternetConnection()) {
			// The task does the network call and the JSON parsing off the UI thread. source
			// travels with it unchanged to applyValuationResult, where only "btnValution" moves
			// the old value into history.
			Thread priceEvaluationthread = new Thread(new PriceEvaluationTask(this, unitCode, source));
			priceEvaluationthread.start();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this._self);
			alertDialog.setMessage(R.string.error_msg6);
			alertDialog.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (pd.isShowing())
						pd.cancel();
					dialog.cancel();
				}
			});
			alertDialog.setCancelable(false);
			// CoreData.isNoNetworkDialogShow is a shared static flag. Only an offline attempt that
			// finds it false shows the dialog and sets it. While it is true the dialog is skipped
			// and the progress dialog is cancelled at once.
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				TextView textView = (TextView)alertDialog.show().findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			} else if (pd.isShowing()) {
				pd.cancel();
			}
		}
	}

	/**
	 * Adds one ImageView per drawable to the arc menu, in array order, each with a listener that
	 * dispatches on that item's index.
	 */
	private void addMenuItems(ArcMenu arcMenu, int[] itemDrawables) {
		int len = itemDrawables.length;
		for (int i = 0; i < len; i++) {
			ImageView item = new ImageView(this);
			item.setImageResource(itemDrawables[i]);
			// The anonymous listener can only capture a final copy of the loop index. This copy
			// hides the position field, which the listener reaches through
			// PropertyNoteDetailActivity.this.
			final int position = i;
			arcMenu.addItem(item, new View.OnClickListener() {
				public void onClick(View view) {
					switch (position) {
						case 0:
							// this.intent is a field reused across clicks, so extras put by
							// earlier actions stay on it unless they are overwritten here.
							PropertyNoteDetailActivity.this.intent.putExtra("position", PropertyNoteDetailActivity.this.position);
							PropertyNoteDetailActivity.this.intent.putExtra("isFromLastTen", PropertyNoteDetailActivity.this.fromLastTen);
							PropertyNoteDetailActivity.this.intent.putExtra("fieldId", PropertyNoteDetailActivity.this.fieldId);
							PropertyNoteDetailActivity.this.intent.setClass(PropertyNoteDetailActivity.this._self, EditPropertyNoteActivity.class);
							PropertyNoteDetailActivity.this.startActivityForResult(PropertyNoteDetailActivity.this.intent, 0);
							break;
						case 1:
							HitRateManager.getInstance().logHit(PropertyNoteDetailActivity.this._self, HitRateType.property_note.property_note.name(), HitRateType.property_note.share.name());
							PropertyNoteDetailActivity.this.sharePropertyNote();
							break;
						case 2:
							HitRateManager.getInstance().logHit(PropertyNoteDetailActivity.this._self, HitRateType.property_note.property_note.name(), HitRateType.property_note.delete.name());
							PropertyNoteDetailActivity.this.confirmDelete();
							break;
					}
				}
			});
		}
	}

	/**
	 * PriceEvaluationUpdater calls this after applyValuationResult. It runs showRecordDetails
	 * again, which re-fetches the record through getBookmark or getBookmarkId and repaints every
	 * view from it.
	 */
	final void refresh() {
		showRecordDetails();
	}

	private void showPhotoImages() {
		// Clears the photo strip, then adds one preview per non-blank entry of propertyPhotoPaths,
		// which showRecordDetails fills before calling this method.
		addPhotoLayout.removeAllViews();
		int i = 0;
		while (i < this.propertyPhotoPaths.length) {
			LayoutInflater l1 = getLayoutInflater();
			if (!this.propertyPhotoPaths[i].trim().equals("") && this.propertyPhotoPaths[i].trim() != null) {
				View addImage = l1.inflate(R.layout.addimageview, null);
				ImageView imgView = (ImageView)addImage.findViewById(R.id.imgView);
				ImageView imgClose = (ImageView)addImage.findViewById(R.id.imgClose);
				imgClose.setVisibility(View.GONE);
				getFileNeedStorePermission(this.propertyPhotoPaths[i].trim(), imgView, null, true);
				// At most 15 previews are kept. An entry past that is still loaded into its
				// inflated view, but the view is not added.
				if (this.addPhotoLayout.getChildCount() < 15)
					this.addPhotoLayout.addView(addImage);
				this.blankImage.setVisibility(View.GONE);
			} else {
				this.blankImage.setVisibility(View.VISIBLE);
			}
			++i;
		}
		// Agent and staff card images load from their stored paths when a path is present;
		// otherwise they show the watchlist_img placeholder.
		if (this.hasAgentPhoto) {
			getFileNeedStorePermission(this.mortgageRecordObject.strAgentPhotoPath, this.agentCardImage, null, true);
		} else {
			this.staffCardImage.setVisibility(View.VISIBLE);
			this.agentCardImage.setImageResource(R.drawable.watchlist_img);
		}
		if (this.hasStaffPhoto) {
			getFileNeedStorePermission(this.mortgageRecordObject.strStaffPhotoPath, this.staffCardImage, null, true);
		} else {
			this.staffCardImage.setVisibility(View.VISIBLE);
			this.staffCardImage.setImageResource(R.drawable.watchlist_img);
		}
	}

	private void showRecordDetails() {
		// A last-ten launch reloads by fieldId and always shows list entry 0. Otherwise the list
		// is reloaded with getBookmark and the entry at the "position" extra is shown.
		if (this.fromLastTen) {
			this.fieldId = getIntent().getLongExtra("fieldId", 0L);
			getBookmarkId(this.fieldId);
			this.position = 0;
			this.mortgageRecordObject = _AbstractActivity.MortgageRecordObjectList.size() > 0 ? _AbstractActivity.MortgageRecordObjectList.get(0) : null;
		} else {
			getBookmark();
			this.position = getIntent().getIntExtra("position", 0);
			Logger.logDebug("getPosition", this.position + "");
			Logger.logDebug("MortgageRecordObjectList", _AbstractActivity.MortgageRecordObjectList.size() + "");
			// A position of 0 or below takes entry 0. An empty list leaves the record null, so the
			// first read of its fields throws. When called from onCreate, that exception is caught
			// and reported through showErrorDialog.
			this.mortgageRecordObject = this.position > 0 ? _AbstractActivity.MortgageRecordObjectList.get(this.position) : (_AbstractActivity.MortgageRecordObjectList.size() > 0 ? _AbstractActivity.MortgageRecordObjectList.get(0) : null);
		}
		// The static flag is cleared first so the push handling runs once, although refresh calls
		// this method again after a valuation.
		if (CoreData.ComeFromReceivedPush) {
			CoreData.ComeFromReceivedPush = false;
			// callOnClick goes through onClick and starts a valuation with source "btnValution"
			// right away. This needs setListener to have run before this method.
			this.valuationButton.callOnClick();
			if (getIntent().getBooleanExtra("ReceivedAlertPush", false)) {
				this.fromReceivedPush = true;
				getIntent().removeExtra("isPriceUpdated");
				// A push launch turns the value alert off and clears the push indicator, then
				// passes the record to updateBookmark before the dialog appears.
				this.mortgageRecordObject.isValAlertOn = 0L;
				this.mortgageRecordObject.UnitPushIndicator = 0L;
				updateBookmark(this.mortgageRecordObject);
				this.alertDialog = new AlertDialog.Builder(this._self).create();
				this.alertDialog.setCancelable(false);
				this.alertDialog.setMessage(getResources().getString(R.string.property_record_detail_receive_push_dialog_txt));
				// The update button requests a valuation with source "alReceivePushDialog". That
				// reply replaces the current value without moving the old one into first or last
				// history.
				this.alertDialog.setButton(getResources().getString(R.string.property_record_detail_receive_push_dialog_update_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						fetchValuation(mortgageRecordObject.strunitcode, "alReceivePushDialog");
						dialog.dismiss();
					}
				});
				this.alertDialog.setButton2(getResources().getString(R.string.property_record_detail_receive_push_dialog_cancel_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				this.alertDialog.show();
			}
		}
		this.addPhotoLayout.removeAllViews();
		// The stored form is a bracketed list separated by ", ". For example "[a.jpg, b.jpg]"
		// becomes "a.jpg, b.jpg" and splits into "a.jpg" and " b.jpg", each trimmed when used. An
		// empty path gives one empty entry, so hasPropertyPhotos is not set.
		String propertPhotoPath = this.mortgageRecordObject.strPropertPhotoPath.replace("[", "").replace("]", "");
		this.propertyPhotoPaths = propertPhotoPath.trim().split(",");
		for (int i = 0; i < this.propertyPhotoPaths.length; i++) {
			if (!this.propertyPhotoPaths[i].trim().equals("") && this.propertyPhotoPaths[i].trim() != null) {
				this.hasPropertyPhotos = true;
				break;
			}
		}
		// An empty agent or staff path counts as no photo. These two flags and hasPropertyPhotos
		// decide whether showPhotoImages runs at all.
		this.hasAgentPhoto = !this.mortgageRecordObject.strAgentPhotoPath.equals("") && this.mortgageRecordObject.strAgentPhotoPath != null;
		this.hasStaffPhoto = !this.mortgageRecordObject.strStaffPhotoPath.equals("") && this.mortgageRecordObject.strStaffPhotoPath != null;
		if (this.hasPropertyPhotos || this.hasAgentPhoto || this.hasStaffPhoto) {
			showPhotoImages();
		}
		// An isManualInput of 0 marks a record with coordinates and valuation data, and each
		// valuation field below shows its value or "--". Any other value takes the else branch,
		// which hides the nearby, form and valuation controls.
		if (this.mortgageRecordObject.isManualInput == 0L) {
			this.latitude = this.mortgageRecordObject.fltwgs84latitude;
			this.longitude = this.mortgageRecordObject.fltwgs84longitude;
			// Zero means no stored value and shows "--". The numeric fields below follow the same
			// rule, and an empty ref does too.
			if (this.mortgageRecordObject.intPropertyPrice > 0L) {
				this.priceView.setText("" + this.nf.format(this.mortgageRecordObject.intPropertyPrice));
			} else {
				this.priceView.setText("--");
			}
			if (this.mortgageRecordObject.intEditDate > 0L) {
				this.editDateView.setText("" + this.dateFormat.format(Long.valueOf(this.mortgageRecordObject.intEditDate)));
			} else {
				this.editDateView.setText("--");
			}
			// Only "en_US" and "zh_TW" are matched. Any other language string shows the S name.
			if (LanguageManager.getLanguage(this._self).equals("en_US")) {
				this.propertyNameView.setText("" + this.mortgageRecordObject.strPropertyNameE);
			} else if (LanguageManager.getLanguage(this._self).equals("zh_TW")) {
				this.propertyNameView.setText("" + this.mortgageRecordObject.strPropertyNameC);
			} else {
				this.propertyNameView.setText("" + this.mortgageRecordObject.strPropertyNameS);
			}
			if (this.mortgageRecordObject.marketValue > 0L) {
				this.marketValueView.setText("" + this.nf.format(this.mortgageRecordObject.marketValue));
			} else {
				this.marketValueView.setText("--");
			}
			if (!this.mortgageRecordObject.ref.equals("")) {
				this.refView.setText("" + this.mortgageRecordObject.ref);
			} else {
				this.refView.setText("--");
			}
			if (this.mortgageRecordObject.grossFloorArea > 0L) {
				this.grossFloorAreaView.setText("" + this.mortgageRecordObject.grossFloorArea);
			} else {
				this.grossFloorAreaView.setText("--");
			}
			if (this.mortgageRecordObject.years > 0L) {
				this.yearsView.setText("" + this.mortgageRecordObject.years);
			} else {
				this.yearsView.setText("--");
			}
			if (this.mortgageRecordObject.saleAbleFloorArea > 0L) {
				this.saleableAreaView.setText("" + this.mortgageRecordObject.saleAbleFloorArea);
			} else {
				this.saleableAreaView.setText("--");
			}
			if (this.mortgageRecordObject.intValDate > 0L) {
				this.valDateView.setText("" + this.dateFormat.format(Long.valueOf(this.mortgageRecordObject.intValDate)));
			} else {
				this.valDateView.setText("--");
			}
			// The comparison rows start hidden and are only shown when a last or first valuation
			// exists. A later block, after the alert text, repeats the same texts and percentages.
			if (this.mortgageRecordObject.lastMarketValue > 0L) {
				findViewById(R.id.ll_compare_last_valution_precent).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_last_Valution).setVisibility(View.VISIBLE);
				Logger.logWarn("marketValue", "marketValue" + marketValue + " ");
				this.lastMarketValueView.setText("" + this.nf.format(this.mortgageRecordObject.lastMarketValue));
				this.lastValDateView.setText(this.dateFormat.format(Long.valueOf(this.mortgageRecordObject.intLastValDate)));
				this.lastRefView.setText(this.mortgageRecordObject.lastRef);
				// The last row compares the last valuation with the current one, and the second
				// row compares the first valuation with the last one.
				setPercentChange(this.lastValPercentView, this.mortgageRecordObject.lastMarketValue, this.mortgageRecordObject.marketValue);
				setPercentChange(this.row2FirstValPercentView, this.mortgageRecordObject.firstMarketValue, this.mortgageRecordObject.lastMarketValue);
			}
			if (this.mortgageRecordObject.firstMarketValue > 0L) {
				findViewById(R.id.ll_compare_first_valution_precent).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_first_Valution).setVisibility(View.VISIBLE);
				this.firstMarketValueView.setText("" + this.nf.format(this.mortgageRecordObject.firstMarketValue));
				this.firstValDateView.setText(this.dateFormat.format(Long.valueOf(this.mortgageRecordObject.intFirstValDate)));
				this.firstRefView.setText(this.mortgageRecordObject.firstRef);
				setPercentChange(this.firstValPercentView, this.mortgageRecordObject.firstMarketValue, this.mortgageRecordObject.marketValue);
			}
			// This default stays when the alert is off, and also when neither limit lies on its
			// side of the market value.
			String alertHkd = "--\n--";
			if (this.mortgageRecordObject.isValAlertOn != 0L) {
				this.alertStatusView.setText(getResources().getString(R.string.edit_property_page_alert_on));
				// Each limit is shown only when it lies strictly on the correct side of the
				// current market value. Any other combination leaves "--\n--". A limit left at "--"
				// on the add / edit screens is saved as 0: no limit, like one at the market value.
				long valHighPrice = this.mortgageRecordObject.intValHighPrice > 0L ? this.mortgageRecordObject.intValHighPrice : this.mortgageRecordObject.marketValue;
				long valLowPrice = this.mortgageRecordObject.intValLowPrice > 0L ? this.mortgageRecordObject.intValLowPrice : this.mortgageRecordObject.marketValue;
				// Example with a market value of 5000000: high 6000000 and low 4000000 show both
				// lines. High 6000000 and low 0 make valLowPrice 5000000 and show the high line
				// over "--". High 4500000 matches no case and leaves "--\n--".
				if (valHighPrice - this.mortgageRecordObject.marketValue > 0L && this.mortgageRecordObject.marketValue - valLowPrice > 0L) {
					alertHkd = getResources().getString(R.string.add_property_record_page_property_hkd) + "$" + this.nf.format(this.mortgageRecordObject.intValHighPrice) + "\n" + getResources().getString(R.string.add_property_record_page_property_hkd) + "$" + this.nf.format(this.mortgageRecordObject.intValLowPrice);
				} else if (valHighPrice - this.mortgageRecordObject.marketValue > 0L && this.mortgageRecordObject.marketValue - valLowPrice == 0L) {
					alertHkd = getResources().getString(R.string.add_property_record_page_property_hkd) + "$" + this.nf.format(this.mortgageRecordObject.intValHighPrice) + "\n--";
				} else if (valHighPrice - this.mortgageRecordObject.marketValue == 0L && this.mortgageRecordObject.marketValue - valLowPrice > 0L) {
					alertHkd = "--\n" + getResources().getString(R.string.add_property_record_page_property_hkd) + "$" + this.nf.format(this.mortgageRecordObject.intValLowPrice);
				}
			} else {
				this.alertStatusView.setText(getResources().getString(R.string.edit_property_page_alert_off));
			}
			this.alertView.setText(alertHkd);
			if (this.mortgageRecordObject.lastMarketValue > 0L) {
				this.lastMarketValueView.setText("" + this.nf.format(this.mortgageRecordObject.lastMarketValue));
				this.lastValDateView.setText(this.dateFormat.format(Long.valueOf(this.mortgageRecordObject.intLastValDate)));
				this.lastRefView.setText(this.mortgageRecordObject.lastRef);
				setPercentChange(this.lastValPercentView, this.mortgageRecordObject.lastMarketValue, this.mortgageRecordObject.marketValue);
				setPercentChange(this.row2FirstValPercentView, this.mortgageRecordObject.firstMarketValue, this.mortgageRecordObject.lastMarketValue);
			}
			if (this.mortgageRecordObject.firstMarketValue > 0L) {
				this.firstMarketValueView.setText("" + this.nf.format(this.mortgageRecordObject.firstMarketValue));
				this.firstValDateView.setText(this.dateFormat.format(Long.valueOf(this.mortgageRecordObject.intFirstValDate)));
				this.firstRefView.setText(this.mortgageRecordObject.firstRef);
				setPercentChange(this.firstValPercentView, this.mortgageRecordObject.firstMarketValue, this.mortgageRecordObject.marketValue);
			}
			// Visibility is set in both branches, so each call leaves these four controls matching
			// the current record.
			this.nearByButton.setVisibility(View.VISIBLE);
			this.formLayout.setVisibility(View.VISIBLE);
			this.lastFormLayout.setVisibility(View.VISIBLE);
			this.valuationButton.setVisibility(View.VISIBLE);
		} else {
			if (LanguageManager.getLanguage(this._self).equals("en_US")) {
				this.propertyNameView.setText("" + this.mortgageRecordObject.strPropertyNameE);
			} else if (LanguageManager.getLanguage(this._self).equals("zh_TW")) {
				this.propertyNameView.setText("" + this.mortgageRecordObject.strPropertyNameC);
			} else {
				this.propertyNameView.setText("" + this.mortgageRecordObject.strPropertyNameS);
			}
			if (this.mortgageRecordObject.intPropertyPrice > 0L) {
				this.priceView.setText("" + this.nf.format(this.mortgageRecordObject.intPropertyPrice));
			} else {
				this.priceView.setText("--");
			}
			// Manual records get empty strings here rather than "--". The all-"--" test further
			// down is therefore false for them, and valuationLayout stays visible.
			this.grossFloorAreaView.setText("");
			this.saleableAreaView.setText("");
			this.yearsView.setText("");
			this.nearByButton.setVisibility(View.GONE);
			this.formLayout.setVisibility(View.GONE);
			this.lastFormLayout.setVisibility(View.GONE);
			this.valuationButton.setVisibility(View.GONE);
		}
		if (!this.mortgageRecordObject.strPropertRemark.trim().equals("")) {
			this.remarkView.setText(this.mortgageRecordObject.strPropertRemark);
		} else {
			this.remarkView.setText("--");
		}
		// The last index of arrAgentCompany selects the free-text strAgentCompanyOther; with a
		// five-entry array, index 4 shows it. Any other index shows strAgentCompany, or "--" when
		// that is blank. The staff company below works the same way with arrBankStaffCompany.
		if (this.mortgageRecordObject.intAgentCompany == this.getResources().getStringArray(R.array.arrAgentCompany).length - 1) {
			this.agentCompanyView.setText(this.mortgageRecordObject.strAgentCompanyOther);
		} else if (this.mortgageRecordObject.strAgentCompany.trim().equals(""))
			this.agentCompanyView.setText("--");
		else
			this.agentCompanyView.setText(this.mortgageRecordObject.strAgentCompany);
		if (!this.mortgageRecordObject.strAgentName.trim().equals("")) {
			this.agentNameView.setText(this.mortgageRecordObject.strAgentName);
		} else {
			this.agentNameView.setText("--");
		}
		// The dial icon is shown only when there is a number, because its click dials
		// strAgentPhone directly.
		if (!this.mortgageRecordObject.strAgentPhone.trim().equals("")) {
			this.agentPhoneView.setText(this.mortgageRecordObject.strAgentPhone);
			this.agentPhoneImage.setVisibility(View.VISIBLE);
		} else {
			this.agentPhoneView.setText("--");
			this.agentPhoneImage.setVisibility(View.GONE);
		}
		if (this.mortgageRecordObject.intStaffCompany == this.getResources().getStringArray(R.array.arrBankStaffCompany).length - 1) {
			this.staffCompanyView.setText(this.mortgageRecordObject.strStaffCompanyOther);
		} else if (this.mortgageRecordObject.strStaffCompany.trim().equals(""))
			this.staffCompanyView.setText("--");
		else
			this.staffCompanyView.setText(this.mortgageRecordObject.strStaffCompany);
		if (!this.mortgageRecordObject.strStaffName.trim().equals("")) {
			this.staffNameView.setText(this.mortgageRecordObject.strStaffName);
		} else {
			this.staffNameView.setText("--");
		}
		if (!this.mortgageRecordObject.strStaffPhone.trim().equals("")) {
			this.staffPhoneView.setText(this.mortgageRecordObject.strStaffPhone);
			this.staffPhoneImage.setVisibility(View.VISIBLE);
		} else {
			this.staffPhoneView.setText("--");
			this.staffPhoneImage.setVisibility(View.GONE);
		}
		// The valuation section is hidden only when all seven valuation texts are "--"; a single
		// real value keeps it visible.
		if (this.priceView.getText().toString().equals("--") && this.saleableAreaView.getText().toString().equals("--") && this.grossFloorAreaView.getText().toString().equals("--") && this.yearsView.getText().toString().equals("--") && this.valDateView.getText().toString().equals("--") && this.marketValueView.getText().toString().equals("--") && this.refView.getText().toString().equals("--")) {
			this.valuationLayout.setVisibility(View.GONE);
		} else {
			this.valuationLayout.setVisibility(View.VISIBLE);
		}
		// The property section is shown only when there is at least one photo preview or a remark.
		if (this.addPhotoLayout.getChildCount() == 0 && this.remarkView.getText().toString().equals("--")) {
			this.propertyDetailLayout.setVisibility(View.GONE);
		} else {
			this.propertyDetailLayout.setVisibility(View.VISIBLE);
		}
		// The agent and staff sections are hidden only when the stored photo path is empty and all
		// three texts show "--".
		if (this.mortgageRecordObject.strAgentPhotoPath.equals("") && this.agentCompanyView.getText().toString().equals("--") && this.agentNameView.getText().toString().equals("--") && this.agentPhoneView.getText().toString().equals("--")) {
			this.agentDetailLayout.setVisibility(View.GONE);
		} else {
			this.agentDetailLayout.setVisibility(View.VISIBLE);
		}
		if (this.mortgageRecordObject.strStaffPhotoPath.equals("") && this.staffCompanyView.getText().toString().equals("--") && this.staffNameView.getText().toString().equals("--") && this.staffPhoneView.getText().toString().equals("--")) {
			this.staffDetailLayout.setVisibility(View.GONE);
		} else {
			this.staffDetailLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the UI thread from PriceEvaluationUpdater, using the values PriceEvaluationTask
	 * stored in this activity's fields. It shows the new figures with today's date and may copy
	 * the record's old valuation into its first or last slot. It then copies the new values into
	 * the record and passes the record to updateBookmark; refresh runs next and repaints from the
	 * reloaded record.
	 */
	final void applyValuationResult(String source) {
		this.saleableAreaView.setText(saleAbleFloorArea + "");
		this.grossFloorAreaView.setText(grossFloorArea + "");
		this.valDateView.setText(dateFormat.format(getCurrentDate()));
		this.marketValueView.setText("" + nf.format((long)marketValue));
		this.refView.setText("" + ref);
		// History moves only for a valuation requested with the button. It has to happen before
		// the record's marketValue, ref and intValDate are overwritten below. With no first
		// valuation yet, the old value becomes the first one if the price changed or the value is
		// from another day. Otherwise, an old value from another day becomes the last one. Days
		// are compared as dateFormat strings.
		if (source.equals("btnValution"))
			if (this.mortgageRecordObject.firstMarketValue == 0L && (this.mortgageRecordObject.marketValue != (long)marketValue || !this.dateFormat.format(Long.valueOf(this.mortgageRecordObject.intValDate)).equals(this.dateFormat.format(new Date())))) {
				this.mortgageRecordObject.firstMarketValue = this.mortgageRecordObject.marketValue;
				this.mortgageRecordObject.firstRef = this.mortgageRecordObject.ref;
				this.mortgageRecordObject.intFirstValDate = this.mortgageRecordObject.intValDate;
			} else if (!this.dateFormat.format(Long.valueOf(this.mortgageRecordObject.intValDate)).equals(this.dateFormat.format(new Date()))) {
				this.mortgageRecordObject.lastRef = this.mortgageRecordObject.ref;
				this.mortgageRecordObject.lastMarketValue = this.mortgageRecordObject.marketValue;
				this.mortgageRecordObject.intLastValDate = this.mortgageRecordObject.intValDate;
			}
		// The record still holds the earlier marketValue at this point. The percentages are drawn
		// again from the updated record when refresh runs right after.
		if (this.mortgageRecordObject.lastMarketValue > 0L) {
			this.lastMarketValueView.setText("" + this.nf.format(this.mortgageRecordObject.lastMarketValue));
			this.lastValDateView.setText(this.dateFormat.format(this.mortgageRecordObject.intLastValDate));
			this.lastRefView.setText(this.mortgageRecordObject.lastRef);
			this.setPercentChange(this.lastValPercentView, this.mortgageRecordObject.lastMarketValue, this.mortgageRecordObject.marketValue);
			setPercentChange(this.row2FirstValPercentView, this.mortgageRecordObject.firstMarketValue, this.mortgageRecordObject.lastMarketValue);
		}
		if (this.mortgageRecordObject.firstMarketValue > 0L) {
			this.firstMarketValueView.setText("" + this.nf.format(this.mortgageRecordObject.firstMarketValue));
			this.firstValDateView.setText(this.dateFormat.format(this.mortgageRecordObject.intFirstValDate));
			this.firstRefView.setText(this.mortgageRecordObject.firstRef);
			this.setPercentChange(this.firstValPercentView, (int)this.mortgageRecordObject.firstMarketValue, marketValue);
		}
		// The reply replaces the current valuation and the valuation date becomes
		// getCurrentDate(). The push id and indicator are cleared before the record goes to
		// updateBookmark.
		this.mortgageRecordObject.forcedSaleValue = forcedSaleValue;
		this.mortgageRecordObject.ref = ref;
		this.mortgageRecordObject.grossFloorArea = grossFloorArea;
		this.mortgageRecordObject.ccDate = ccDate;
		this.mortgageRecordObject.marketValue = marketValue;
		this.mortgageRecordObject.years = years;
		this.mortgageRecordObject.saleAbleFloorArea = saleAbleFloorArea;
		this.mortgageRecordObject.intValDate = this.getCurrentDate();
		this.mortgageRecordObject.UnitPushId = "";
		this.mortgageRecordObject.UnitPushIndicator = 0L;
		this.updateBookmark(this.mortgageRecordObject);
	}

	/**
	 * The camera result comes back under cameraRequestCode, the gallery pick under
	 * galleryRequestCode, and onActivityResult tells the two apart by them.
	 */
	private void showPhotoSourceDialog(final android.content.Intent galleryIntent, final int cameraRequestCode, final int galleryRequestCode) {
		// Both buttons start an activity for a result. The camera button also cancels this dialog
		// and tells CameraActivity, through the isCaptured extra, that no image has been captured
		// yet.
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(_self);
		alertDialog.setPositiveButton("CAMERA", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				intent.putExtra("isCaptured", false);
				intent.setClass(_self, CameraActivity.class);
				startActivityForResult(intent, cameraRequestCode);
				dialog.cancel();
			}
		});
		alertDialog.setNegativeButton("GALLERY", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent galleryIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, galleryRequestCode);
			}
		});
		alertDialog.create().show();
	}

	/**
	 * Binds every view field that showRecordDetails and setListener use, so onCreate must call
	 * this first. It also sets the arc menu padding and adds the menu items.
	 */
	private void findView() {
		this.nearByButton = ((ImageView)findViewById(R.id.btnNearBy));
		this.agentCardImage = ((ImageView)findViewById(R.id.imgAgentNameCard));
		this.staffCardImage = ((ImageView)findViewById(R.id.imgBankStaffNameCard));
		this.editButton = ((ImageView)findViewById(R.id.btnEdit));
		this.blankImage = ((ImageView)findViewById(R.id.imgBlank));
		this.addPhotoLayout = ((LinearLayout)findViewById(R.id.LayoutAddView));
		this.formLayout = ((LinearLayout)findViewById(R.id.LayoutForm));
		this.lastFormLayout = ((LinearLayout)findViewById(R.id.LastLayoutForm));
		this.editDateView = ((TextView)findViewById(R.id.txt_intEditDate));
		this.propertyNameView = ((TextView)findViewById(R.id.txt_strPropertyName));
		this.marketValueView = ((TextView)findViewById(R.id.txt_MarketValue));
		this.firstMarketValueView = ((TextView)findViewById(R.id.txt_firstMarketValue));
		this.lastMarketValueView = ((TextView)findViewById(R.id.txt_lastMarketValue));
		this.refView = ((TextView)findViewById(R.id.txt_ref));
		this.firstRefView = ((TextView)findViewById(R.id.txt_firstRef));
		this.lastRefView = ((TextView)findViewById(R.id.txt_lastRef));
		this.grossFloorAreaView = ((TextView)findViewById(R.id.txt_grossFloorArea));
		this.priceView = ((TextView)findViewById(R.id.txt_intPropertyPrice));
		this.valDateView = ((TextView)findViewById(R.id.txt_intValDate));
		this.firstValDateView = ((TextView)findViewById(R.id.txt_intFirstValDate));
		this.lastValDateView = ((TextView)findViewById(R.id.txt_intLastValDate));
		this.yearsView = ((TextView)findViewById(R.id.txt_years));
		this.saleableAreaView = ((TextView)findViewById(R.id.txt_saleAbleFloorArea));
		this.remarkView = ((TextView)findViewById(R.id.txt_strPropertRemark));
		this.agentCompanyView = ((TextView)findViewById(R.id.txt_strAgentCompany));
		this.agentNameView = ((TextView)findViewById(R.id.txt_strAgentName));
		this.agentPhoneView = ((TextView)findViewById(R.id.txt_strAgentPhone));
		this.staffCompanyView = ((TextView)findViewById(R.id.txt_strStaffCompany));
		this.staffNameView = ((TextView)findViewById(R.id.txt_strStaffName));
		this.staffPhoneView = ((TextView)findViewById(R.id.txt_strStaffPhone));
		this.alertView = ((TextView)findViewById(R.id.txt_intPropertyAlert));
		this.lastValPercentView = ((TextView)findViewById(R.id.tv_last_valution_precent));
		this.firstValPercentView = ((TextView)findViewById(R.id.tv_compare_first_valution_precent));
		this.row2FirstValPercentView = ((TextView)findViewById(R.id.tv_row2_first_valution_precent));
		this.alertStatusView = ((TextView)findViewById(R.id.txtIsValAlertOn));
		this.agentPhoneImage = ((ImageView)findViewById(R.id.img_strAgentPhone));
		this.staffPhoneImage = ((ImageView)findViewById(R.id.img_strStaffPhone));
		this.calcButton = ((TextView)findViewById(R.id.txt_Cal));
		this.valuationButton = ((ImageView)findViewById(R.id.btnValution));
		this.arcMenu = ((ArcMenu)findViewById(R.id.arc_menu));
		this.valuationLayout = ((LinearLayout)findViewById(R.id.LayoutValuation));
		LinearLayout ValPriceMaxMinView = (LinearLayout)findViewById(R.id.LayoutValPriceMaxMin);
		this.propertyDetailLayout = ((RelativeLayout)findViewById(R.id.LayoutPropertyDetail));
		this.agentDetailLayout = ((RelativeLayout)findViewById(R.id.LayoutAgentDetail));
		this.staffDetailLayout = ((RelativeLayout)findViewById(R.id.LayoutBankStaffDetail));
		// negative padding pushes the arc menu partly off screen, by screen size
		int screenSize = this.detectScreenSize();
		// Screen size 1 gives -160, 2 gives -120 and anything else -75, in dp. The compound
		// multiply truncates to int, so -75 at density 1.5 gives -112 px.
		int radius = screenSize == 1 ? -160 : (screenSize == 2 ? -120 : -75);
		radius *= getResources().getDisplayMetrics().density;
		arcMenu.setPadding(0, 0, radius, radius);
		this.addMenuItems(arcMenu, PropertyNoteDetailActivity.menuIconIds);
	}

	/**
	 * Registers this activity as the click listener for these views; onClick then dispatches on
	 * the view id.
	 */
	private void setListener() {
		this.nearByButton.setOnClickListener(this);
		this.agentPhoneImage.setOnClickListener(this);
		this.staffPhoneImage.setOnClickListener(this);
		this.editButton.setOnClickListener(this);
		this.calcButton.setOnClickListener(this);
		this.valuationButton.setOnClickListener(this);
	}

	/**
	 * Builds a SEND_MULTIPLE intent with the HTML body from buildShareText, an empty recipient
	 * list and the record's photos as stream URIs, then hands it to
	 * ChooserDialog.showEMailChooser.
	 */
	public void sharePropertyNote() {
		Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
		intent.setType("application/octet-stream");
		String[] email = new String[]{""};
		intent.putExtra("android.intent.extra.EMAIL", email);
		intent.putExtra("android.intent.extra.SUBJECT", getStringRes(R.string.share_property_page_title1));
		intent.putExtra("android.intent.extra.TEXT", Html.fromHtml(this.buildShareText()));
		ArrayList uris = new ArrayList();
		uris.clear();
		// A path of length 2 or less, such as "[]", adds no property photos.
		if (!_AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.isEmpty() && _AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.length() > 2) {
			int startPosition = 1;
			// Splits on ", ": each comma ends one path, and the next path starts two characters
			// later. For "[/p/a.jpg, /p/b.jpg]", the comma at index 9 gives substring(1, 9) =
			// "/p/a.jpg" and the start moves to 11. The final cut, substring(11, 19), stops before
			// the closing bracket and gives "/p/b.jpg".
			for (int i = 0; i != _AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.length(); i++) {
				if (_AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.charAt(i) == ',') {
					uris.add(getFileUri(new File(_AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.substring(startPosition, i))));
					startPosition = i + 2;
				}
			}
			uris.add(getFileUri(new File(_AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.substring(startPosition, _AbstractActivity.MortgageRecordObjectList.get(this.position).strPropertPhotoPath.length() - 1))));
		}
		// Agent and staff photos are single paths and are attached whole, after the property
		// photos.
		if (!_AbstractActivity.MortgageRecordObjectList.get(this.position).strAgentPhotoPath.isEmpty()) {
			uris.add(getFileUri(new File(_AbstractActivity.MortgageRecordObjectList.get(this.position).strAgentPhotoPath)));
		}
		if (!_AbstractActivity.MortgageRecordObjectList.get(this.position).strStaffPhotoPath.isEmpty()) {
			uris.add(getFileUri(new File(_AbstractActivity.MortgageRecordObjectList.get(this.position).strStaffPhotoPath)));
		}
		intent.putExtra("android.intent.extra.STREAM", uris);
		ChooserDialog.showEMailChooser(this._self, intent, "", 1);
	}

	public void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.edit_property_page_comfirm_delete_dialog_txt));
		builder.setPositiveButton(getResources().getString(R.string.normal_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// position indexes the list this screen loaded (a filtered list, or the one record
				// from last ten), so the record is deleted first; deleteBookmark then clears the
				// filter and reloads the list.
				ArrayList positionList = new ArrayList();
				positionList.add(Integer.valueOf(position));
				deleteBookmarkByPostion(positionList);
				// The push alert registered under this record's unit code is removed as well.
				deletePushAlert(_self, mortgageRecordObject.strunitcode);
				// A push launch clears the push extras and opens MainActivity before closing; any
				// other launch just closes.
				if (fromReceivedPush) {
					CoreData.ComeFromReceivedPush = false;
					_self.getIntent().removeExtra("isPriceUpdated");
					_self.getIntent().removeExtra("ReceiveUnitId");
					Intent intent = new Intent(PropertyNoteDetailActivity.this._self, MainActivity.class);
					startActivity(intent);
					_self.finish();
				} else {
					_self.finish();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.normal_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Handles results from the edit screen and from the camera and gallery pickers. Request codes
	 * come in pairs from onClick: 0 and 1 for property photos, 2 and 3 for the agent card, 4 and 5
	 * for the staff card. The even code is the gallery and the odd one the camera.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Object bitmap = null;
		super.onActivityResult(requestCode, resultCode, data);
		// finish() only marks this screen for closing, so the code below still runs for this
		// result.
		if (resultCode == 3) {
			finish();
		}
		// Result code 2 only redraws the record. Every other code goes on to image handling, which
		// needs data.
		if (resultCode == 2) {
			this.showRecordDetails();
		} else {
			if (data == null) {
				return;
			}
			// For the camera codes 1, 3 and 5, isImageCapture decides whether the newest media
			// file is loaded.
			boolean imageCapture = data.getExtras().getBoolean("isImageCapture", false);
			LayoutInflater inflater = getLayoutInflater();
			String filePath = "";
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri imgUri = data.getData();
				// The document id has the form "type:number", and the part after the colon is the
				// MediaStore _ID used to look up the DATA column; "image:42" queries _ID 42. The
				// else branch queries the returned URI for DATA directly.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || isMediaDocument(imgUri)) {
					String wholeID = DocumentsContract.getDocumentId(imgUri);
					String id = wholeID.split(":")[1];
					String[] column = {MediaStore.Images.Media.DATA};
					String sel = MediaStore.Images.Media._ID + "=?";
					Cursor cursor = getContentResolver().
							query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									column, sel, new String[]{ id }, null);
					int columnIndex = cursor.getColumnIndex(column[0]);
					if (cursor.moveToFirst()) {
						filePath = cursor.getString(columnIndex);
					}
					cursor.close();
				} else {
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = this.getContentResolver().query(imgUri, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					filePath = cursor.getString(columnIndex);
					cursor.close();
				}

				// The EXIF orientation tag maps to a clockwise rotation of 90, 180 or 270 degrees.
				// A missing tag or any other value gives 0, and a file that cannot be read keeps
				// 0.
				int orientation = 0;
				try {
					ExifInterface exifInterface = new ExifInterface(filePath);
					String orientationString = exifInterface.getAttribute("Orientation");
					int orientationValue = orientationString != null ? Integer.parseInt(orientationString) : ExifInterface.ORIENTATION_NORMAL;
					orientation = orientationValue == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : 0;
					orientation = orientationValue == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation;
					orientation = orientationValue == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : orientation;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The first pass decodes only the bounds. The second decodes the pixels at a
				// reduced sample size so a large photo comes out near 500 by 500.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;
				int targetWidth = 500;
				int targetHeight = 500;
				int scaleFactor = 1;
				// The integer ratios against 500 are taken, the larger is kept, and one is added.
				// A 4000 by 3000 photo gives 8 and 6, so inSampleSize is 9. A photo under 500
				// pixels on both sides gives 0 + 1 = 1, a full-size decode.
				int widthRatio = imageWidth / targetWidth;
				int heightRatio = imageHeight / targetHeight;
				if (widthRatio > heightRatio)
					scaleFactor = widthRatio;
				else {
					scaleFactor = heightRatio;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = (scaleFactor + 1);
				options.inPurgeable = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					options.inMutable = true;
				}
				bitmap = new WeakReference(BitmapFactory.decodeFile(filePath, options)).get();
				Matrix matrix = new Matrix();
				// Rotates about the centre by the EXIF angle. createBitmap with filter set to true
				// makes the rotated copy that the gallery cases below use.
				matrix.setRotate((float) orientation, ((Bitmap)bitmap).getWidth() / 2.0F, ((Bitmap)bitmap).getHeight() / 2.0F);
				bitmap = new WeakReference(Bitmap.createBitmap((Bitmap) bitmap, 0, 0, ((Bitmap)bitmap).getWidth(), ((Bitmap)bitmap).getHeight(), matrix, true)).get();
			}
			if (filePath == null || filePath.equals("")) {
				return;
			}
			View addImage;
			// Gallery codes show the decoded bitmap. Camera codes ignore it and load the newest
			// media file instead, and only when isImageCapture is set. Property previews share the
			// 15-view cap used by showPhotoImages.
			switch (requestCode) {
				case 0:
					this.propertyBitmap = ((Bitmap)bitmap);
					addImage = inflater.inflate(R.layout.addimageview, null);
					ImageView imgView = (ImageView)addImage.findViewById(R.id.imgView);
					imgView.setImageBitmap(this.propertyBitmap);
					if (this.addPhotoLayout.getChildCount() < 15)
						this.addPhotoLayout.addView(addImage);
					break;
				case 1:
					if (imageCapture) {
						addImage = inflater.inflate(R.layout.addimageview, null);
						ImageView capturedImgView = (ImageView)addImage.findViewById(R.id.imgView);
						loadLatestPhoto(capturedImgView);
						if (this.addPhotoLayout.getChildCount() < 15)
							this.addPhotoLayout.addView(addImage);
					}
					break;
				case 2:
					this.agentBitmap = ((Bitmap)bitmap);
					this.agentCardImage.setImageBitmap(this.agentBitmap);
					break;
				case 3:
					if (imageCapture) {
						loadLatestPhoto(this.agentCardImage);
					}
					break;
				case 4:
					this.staffBitmap = ((Bitmap)bitmap);
					this.staffCardImage.setImageBitmap(this.staffBitmap);
					break;
				case 5:
					if (imageCapture) {
						loadLatestPhoto(this.staffCardImage);
					}
					break;
			}
			// Requests a garbage collection after decoding; the VM may ignore the request.
			System.gc();
		}
	}

	/**
	 * Dispatches clicks by view id. The gallery intent is built on every click, though only the
	 * photo-source cases pass it on.
	 */
	public void onClick(View v) {
		Intent galleryIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		switch (v.getId()) {
			case R.id.btnNearBy:
				// The nearby search gets position 0, the on-screen property name and the
				// coordinates as strings. The coordinates are the ones showRecordDetails set for a
				// non-manual record.
				this.intent.putExtra("position", 0);
				this.intent.putExtra("propertyname", this.propertyNameView.getText().toString());
				this.intent.putExtra("propertytel", "");
				this.intent.putExtra("propertyfax", "");
				this.intent.putExtra("frompage", "propertydetails");
				this.intent.putExtra("latitude", String.valueOf(this.latitude));
				this.intent.putExtra("longitude", String.valueOf(this.longitude));
				this.intent.setClass(this._self, AddPropertyNoteNearByActivity.class);
				startActivity(this.intent);
				break;
			case R.id.LayoutAddPropertyImg:
				this.showPhotoSourceDialog(galleryIntent, 1, 0);
				break;
			case R.id.LayoutAddAgentImg:
				this.showPhotoSourceDialog(galleryIntent, 3, 2);
				break;
			case R.id.LayoutAddBankStaffImg:
				this.showPhotoSourceDialog(galleryIntent, 5, 4);
				break;
			case R.id.img_strAgentPhone:
				// Removes "%20" and spaces before dialing, so "9123%204567" and "9123 4567" both
				// dial "91234567".
				PhoneDialer.dialNumber(this._self, mortgageRecordObject.strAgentPhone.replaceAll("%20", "").replaceAll(" ", ""));
				break;
			case R.id.img_strStaffPhone:
				PhoneDialer.dialNumber(this._self, mortgageRecordObject.strStaffPhone.replaceAll("%20", "").replaceAll(" ", ""));
				break;
			case R.id.btnEdit:
				this.intent.putExtra("position", this.position);
				this.intent.putExtra("isFromLastTen", this.fromLastTen);
				this.intent.putExtra("fieldId", this.fieldId);
				this.intent.setClass(this._self, EditPropertyNoteActivity.class);
				startActivityForResult(this.intent, 0);
				break;
			case R.id.btnValution:
				// Only this source makes applyValuationResult move the old value into first or
				// last history.
				fetchValuation(this.mortgageRecordObject.strunitcode, "btnValution");
				break;
			case R.id.txt_Cal:
				// A new Intent replaces the shared field here, so extras left by the nearby or
				// edit actions are not sent to the calculator.
				this.intent = new Intent();
				CoreData.mainpagetabinPosition = 2;
				this.intent.putExtra("propertyprice", this.mortgageRecordObject.intPropertyPrice);
				// valuationprice carries the record's current marketValue, which
				// applyValuationResult updates after each reply.
				this.intent.putExtra("valuationprice", this.mortgageRecordObject.marketValue);
				this.intent.putExtra("propertygrossarea", this.mortgageRecordObject.grossFloorArea);
				this.intent.putExtra("fromperviospage", true);
				if (LanguageManager.getLanguage(this._self).equals("en_US")) {
					this.intent.putExtra("propertyname", this.mortgageRecordObject.strPropertyNameE);
				} else if (LanguageManager.getLanguage(this._self).equals("zh_TW")) {
					this.intent.putExtra("propertyname", this.mortgageRecordObject.strPropertyNameC);
				} else {
					this.intent.putExtra("propertyname", this.mortgageRecordObject.strPropertyNameS);
				}
				// For one bank id, the English property name is also stored in the static
				// Constants.PROPERTY_NAME_E.
				if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
					Constants.PROPERTY_NAME_E = this.mortgageRecordObject.strPropertyNameE;
				}
				this.intent.putExtra("TAB", 3);
				Logger.logInfo("jordan", "years" + this.mortgageRecordObject.years);
				this.intent.putExtra("propertyyears", this.mortgageRecordObject.years);
				this.intent.putExtra("refcode", this.mortgageRecordObject.ref);
				this.intent.putExtra("valuationdate", this.mortgageRecordObject.intEditDate);
				this.intent.setClass(this._self, CalculatorActivity.class);
				startActivity(this.intent);
				break;
			default:
				return;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_propertynotedetail);
		// fromLastTen must be read before showRecordDetails. findView and setListener must also
		// run first, because showRecordDetails reads the views and may click the valuation button.
		this.fromLastTen = this.getIntent().getBooleanExtra("isFromLastTen", false);
		findView();
		setListener();
		// Only errors from the first display are caught here. The stack trace text goes to
		// showErrorDialog instead of propagating.
		try {
			showRecordDetails();
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			showErrorDialog(writer.toString());
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Back from a push launch clears the push extras, opens MainActivity and finishes. Other
		// back presses return true and other keys return false, after the superclass has seen
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.fromReceivedPush) {
				this._self.getIntent().removeExtra("isPriceUpdated");
				this._self.getIntent().removeExtra("ReceiveUnitId");
				Intent intent = new Intent(PropertyNoteDetailActivity.this._self, MainActivity.class);
				startActivity(intent);
				this._self.finish();
				return false;
			}
			return true;
		}
		return false;
	}

	public void onStop() {
		super.onStop();
		this.stopped = true;
	}

	/**
	 * _AbstractActivity.onResume gives the title bar's back button a handler that only closes
	 * this screen, so a detail opened from a price-alert push sets its own after it.
	 */
	public void onResume() {
		// super.onResume runs first, so the listener set here replaces the one it installed.
		// FLAG_ACTIVITY_NO_HISTORY keeps that MainActivity out of the back stack once the user
		// leaves it, and CLEAR_TOP closes what is above an existing one.
		super.onResume();
		if (this.fromReceivedPush) {
			this.btnBack = ((ImageView)findViewById(R.id.btnBack));
			this.btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					_self.getIntent().removeExtra("isPriceUpdated");
					_self.getIntent().removeExtra("ReceiveUnitId");
					Intent intent = new Intent(PropertyNoteDetailActivity.this._self, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					PropertyNoteDetailActivity.this._self.finish();
				}
			});
		}
	}
}

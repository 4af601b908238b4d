/*
 * Shows one mortgage plan, picked by index from the shared plan list, with its title, description,
 * detail, terms, phone and banner in the current language, and handles four buttons. onCreate
 * finds the views and wires the listeners. It then fills the content only when the title extra and
 * the plan list are both present. Each later click reads the same plan through TNCMortgagePlanUtil
 * using the stored position. Apply and detail reuse the inherited intent to open another screen,
 * and dial strips the phone text before dialing. Share saves the banner and detail images to
 * external storage and attaches them to an email.
 */
package com.brilalix.mortgage.android.hk.mortgageplaninfo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import common.image.loader.ImageLoader;
import common.data.json.mapper.JsonMapper;

import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowBOCActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.share.ChooserDialog;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.util.ClickableLinkHelper;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;
import com.ncbhk.mortgage.android.hk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MortgagePlanInfoDetailsActivity extends _AbstractActivity implements View.OnClickListener {

	SlidingDrawer tncDrawer;
	ImageView dialButton;
	ImageView shareButton;
	ImageView arrowImage;
	TextView planTitleView;
	TextView descriptionView1;
	TextView descriptionView2;
	TextView applyButton;
	TextView tncView;
	TextView detailButton;
	ImageView bannerImage;
	TextView telView;
	private TextView kfsTipsView;
	/**
	 * Index into tncObjectList.MortagagePlan, taken from the "position" extra and 0 if that extra
	 * is absent; every plan lookup in this class uses it.
	 */
	int position;
	/**
	 * Rebuilt on every share: shareFiles holds the saved PNG files with the banner first, and
	 * imageUris holds their URIs in the same order.
	 */
	ArrayList<Uri> imageUris = new ArrayList<Uri>();
	ArrayList<File> shareFiles = new ArrayList<File>();
	String planTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On restore, the plan list is parsed again from the locally stored TNC JSON if it is
		// null; on a fresh start it is left as it is.
		if(savedInstanceState!=null){
		if (tncObjectList == null){
			tncObjectList = JsonMapper.fromJson(getTNCFromLocal(),
					new TncObjectList());}
		}
		setContentView(R.layout.activity_mortgageplaninfodetails);
		findView();
		setListener();
		initKfsTipsView();
		position = getIntent().getIntExtra("position", 0);
		planTitle = getIntent().getStringExtra("planInfoTitle");
		// Content is filled only when both the title extra and the plan list exist; otherwise the
		// views keep their layout text and no hit is logged.
		if (planTitle != null && tncObjectList != null) {
			Logger.logDebug("planInfoTitle", planTitle);
			HitRateManager.getInstance().logMortgageHit(_self, HitRateType.mortgage_plan_info.mortgage_plan_info.name(), HitRateType.mortgage_plan_info.mortgage_plan_info_detail.name(), planTitle);
			planTitleView.setText(TNCMortgagePlanUtil.getTitle(_self, tncObjectList.MortagagePlan.get(position)));
			descriptionView1.setText(TNCMortgagePlanUtil.getDescription(_self, tncObjectList.MortagagePlan.get(position)));
			Logger.logDebug("txt1", TNCMortgagePlanUtil.getDescription(_self, tncObjectList.MortagagePlan.get(position)));
			descriptionView2.setText(TNCMortgagePlanUtil.getDetail(_self, tncObjectList.MortagagePlan.get(position)));
			Logger.logDebug("txtStr2", TNCMortgagePlanUtil.getDetail(_self, tncObjectList.MortagagePlan.get(position)));
			tncView.setText(TNCMortgagePlanUtil.getTnc(_self, tncObjectList.MortagagePlan.get(position)));
			// The check and the text shown both follow the current language, whose number may be
			// null.
			if (TNCMortgagePlanUtil.getTel(_self, tncObjectList.MortagagePlan.get(position)) != null) {
				// Pipes are removed, so a stored number "1234|5678" shows as the phone header
				// followed by "12345678".
				String phone = getResources().getString(R.string.mortgage_info_page_details_phone_header)+TNCMortgagePlanUtil.getTel(_self, tncObjectList.MortagagePlan.get(position)).replace("|", "");
				telView.setText(phone);
			}
			ImageLoader.displayImage(bannerImage, TNCMortgagePlanUtil.getTopBanner(_self, tncObjectList.MortagagePlan.get(position)));
			// The arrow points down while the terms drawer is open and up once it closes.
			tncDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					arrowImage.setImageResource(R.drawable.main_arrow_down);
				}
			});
			tncDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

				@Override
				public void onDrawerClosed() {
					arrowImage.setImageResource(R.drawable.main_arrow_up);
				}
			});
			// Only plans at indexes 1, 2 and 3 show the detail button; for other plans it keeps
			// the visibility set in the layout.
			if (position == 1 || position == 2 || position == 3) {
				detailButton.setVisibility(View.VISIBLE);
			}

		}

	}

	private void findView() {
		planTitleView = (TextView) findViewById(R.id.txtPlanTitle);
		descriptionView1 = (TextView) findViewById(R.id.txtStr1);
		descriptionView2 = (TextView) findViewById(R.id.txtStr2);
		applyButton = (TextView) findViewById(R.id.btnApply);
		tncView = (TextView) findViewById(R.id.txtTNC);
		detailButton = (TextView) findViewById(R.id.btnDetail);
		bannerImage = (ImageView) findViewById(R.id.imgBanner);
		dialButton = (ImageView) findViewById(R.id.btnDial);
		shareButton = (ImageView) findViewById(R.id.btnShare);
		arrowImage = (ImageView) findViewById(R.id.imgArrow);
		tncDrawer = (SlidingDrawer) findViewById(R.id.sdTNC);
		telView = (TextView) findViewById(R.id.txtTel);
		kfsTipsView = (TextView) findViewById(R.id.tvKfsTips);
	}

	private void initKfsTipsView() {
		int color = getResources().getColor(R.color.kfs_color);
		ClickableLinkHelper.setClickableLink(this,kfsTipsView,color);
	}

	private void setListener() {
		applyButton.setOnClickListener(this);
		dialButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		detailButton.setOnClickListener(this);
	}

	/**
	 * The share hit is logged first, so it is counted even when a missing or empty banner ends the
	 * method without an email.
	 */
	private void shareByEmail() {
		HitRateManager.getInstance().logMortgageHit(_self, HitRateType.mortgage_plan_info.mortgage_plan_info.name(), HitRateType.mortgage_plan_info.mortgage_plan_info_detail_share.name(), planTitle);
		if (tncObjectList.MortagagePlan.get(position).banner == null
				|| tncObjectList.MortagagePlan.get(position).banner
						.equals(""))
			return;

		Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// Both lists are cleared so that a second share does not attach the previous files again.
		shareFiles.clear();
		imageUris.clear();
		String email = "";
		try {
			// Attachments are built only when the current language has a detail image list. The
			// banner is saved first, then each image under the text after its last slash, so
			// ".../plans/a.png" becomes "a.png".
			List<String> imageStrList = TNCMortgagePlanUtil.getDetailImageList(_self, tncObjectList.MortagagePlan.get(position));
			if (imageStrList != null) {
				shareFiles
						.add(saveBitmap(
								ImageLoader.loadBitmap(tncObjectList.MortagagePlan
										.get(position).banner),
								ImageLoader.getFileName(tncObjectList.MortagagePlan
										.get(position).banner)));
				for (int i = 0; i < imageStrList.size(); i++) {
					shareFiles.add(saveBitmap(ImageLoader.loadBitmap(imageStrList.get(i)),
							imageStrList.get(i).substring(
									imageStrList.get(i).lastIndexOf("/") + 1)));
				}
				// transfer file to uri and attached into email
				for (int i = 0; i < shareFiles.size(); i++) {
					imageUris.add(getFileUri(shareFiles.get(i)));
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		//set email content
		it.setType("application/octet-stream");
		it.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		it.putExtra(android.content.Intent.EXTRA_SUBJECT, planTitleView.getText().toString());// set subject
		String telStr = TNCMortgagePlanUtil.getTel(_self, tncObjectList.MortagagePlan.get(position));
		if(telStr!=null) telStr = telStr.replace("|", "");
		// The body is HTML: the formatted title line with the app's Android path, then both
		// descriptions in one paragraph with line breaks turned into <br/>, then the phone header
		// and the number with pipes removed.
		it.putExtra(
				android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(String.format(
						getResources().getString(
								R.string.mortgage_info_page_plan_email_title),
						tncObjectList.mainAppPath.androidPath)
						+ "<p>"
						+ descriptionView1.getText().toString()
								.replace("\n", "<br/>")
						+ descriptionView2.getText().toString()
								.replace("\n", "<br/>")
						+ "</p><p>"
						+ getResources()
								.getString(
										R.string.mortgage_info_page_details_phone_header)
						+ telStr + "</p>"));

		if (imageUris != null) {
			it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		}

		ChooserDialog.showEMailChooser(_self, it, "", 1);

	}

	/**
	 * Writes the bitmap as a PNG into the app's external storage path under bitName, replacing any
	 * file of that name; the quality value 80 has no effect for PNG. Write errors are only logged,
	 * and the File is returned whether or not the write succeeded.
	 */
	public File saveBitmap(Bitmap bitmap, String bitName) {
		String extPath = FileUtil.getExternalStoragePath(_self);
		File saveFile = new File(extPath, bitName);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(saveFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			Logger.logError(TAG, "FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			Logger.logError(TAG, "IOException: " + e.getMessage());
		}
		return saveFile;
	}

	@Override
	public void onClick(View v) {

		// The inherited intent is reused by the apply and detail cases, so extras set by one click
		// stay on it for the next.
		switch (v.getId()) {
		case R.id.btnApply:
			HitRateManager.getInstance().logMortgageHit(_self, HitRateType.mortgage_plan_info.mortgage_plan_info.name(), HitRateType.mortgage_plan_info.mortgage_plan_info_detail_apply.name(), planTitle);
			// Before apply-now opens, the main page tab index is set to 3 and the "TAB" extra to
			// 4. The BOC bank ID selects ApplyNowBOCActivity; any other ID selects
			// ApplyNowActivity.
			CoreData.mainpagetabinPosition = 3;
			intent.putExtra("TAB", 4);
			if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID))
				intent.setClass(_self, ApplyNowBOCActivity.class);
			else
				intent.setClass(_self, ApplyNowActivity.class);
			startActivity(intent);
			break;

		case R.id.btnDetail:
			// The image list for the current language is checked for null before it is used.
			List<String> detailImageList = TNCMortgagePlanUtil.getDetailImageList(_self, tncObjectList.MortagagePlan.get(position));
			if (detailImageList == null)
				return;
			// The image URLs go to the image viewer as a String array under "imgArr", the key that
			// MortgagePlanInfoDetailsImageActivity reads.
			String[] imageArray = detailImageList.toArray(new String[detailImageList.size()]);
			intent.putExtra("imgArr", imageArray);
			intent.setClass(_self, MortgagePlanInfoDetailsImageActivity.class);
			startActivity(intent);
			break;

		case R.id.btnDial:
			HitRateManager.getInstance().logMortgageHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.call_phone.name(), planTitle);
			String phoneStr = TNCMortgagePlanUtil.getTel(_self, tncObjectList.MortagagePlan.get(position));
			if(phoneStr != null) {
				// Text from "| (" onward is dropped before the pipes are removed, so "1234|5678|
				// (note)" becomes "1234|5678" and then "12345678".
				if (phoneStr.contains("| ("))
					phoneStr = phoneStr.substring(0, phoneStr.indexOf("| ("));
				PhoneDialer.dialNumber(_self, phoneStr.replace("|", ""));
			}
			break;

		case R.id.btnShare:
			shareByEmail();
			break;
		}
	}
}

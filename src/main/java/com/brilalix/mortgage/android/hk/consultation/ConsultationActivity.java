/*
 * Shows a two-tab screen: an enquiry form that posts a mortgage question to a server, and an FAQ
 * list fetched from the server and built into sections of faqLayout. onCreate binds the views,
 * runs a network and certificate-pinning check that can force an app update, wires listeners,
 * starts the FAQ download and restores form values from customSavedInstanceState. Network work
 * runs on plain threads, and results reach the main thread through mHandler posts or through the
 * local handler. In that handler, message 1 shows the certificate-pinning dialog and message 2
 * shows the no-network dialog. isStop, toggled by onStart and onStop, keeps most background
 * results from raising dialogs after the screen is stopped.
 */
package com.brilalix.mortgage.android.hk.consultation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import base.common.http.request.Financial;
import common.data.json.mapper.JsonMapper;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.ForceUpdateData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.SectionLayout;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.VersionNumber;
import com.ncbhk.mortgage.android.hk.R;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so a single onClick switch on the view id serves the two
 * tab headers, the submit and reset buttons, and the client and enquiry-type checkboxes.
 */
public class ConsultationActivity extends _AbstractActivity
		implements View.OnClickListener {
	TextView txt_header1, txt_header2;
	SectionLayout faqLayout;
	/**
	 * Salutation sent with the form: 0 Mr, 1 Miss, 2 Mrs, 3 Ms. Only the radio group listener in
	 * setListener writes it, and it starts at 0.
	 */
	int salutationIndex;
	CheckBox cbPropertyProcedures, cbPropertyValution, cbPropertyApply,
			cbPropertyCal, cbOtherEnquiry, cbClientYes, cbClientNo;
	EditText edtEnquiry, edtNameEng, edtEmail, edtTel;
	/**
	 * These groupings are built in findView. onSaveInstanceState and fillSavedValue both address
	 * their elements by position, so the order of each array must stay the same for saved values
	 * to land on the right widget.
	 */
	CheckBox[] cTypebox, cClientbox;
	RadioButton[] rbox;
	EditText[] editTexts;
	RadioButton cbMr, cbMiss, cbMrs, cbMs;
	RadioGroup cbGroup;
	/**
	 * True between onStop and the next onStart. Background callbacks check it and skip showing
	 * their dialogs while the activity is stopped.
	 */
	private boolean isStop = false;

	@Override
	public void onStart() {
		super.onStart();
		isStop = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		isStop = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consultation);
		// findView must run first, because every later step here reads the widget fields and
		// arrays it fills.
		findView();
		checkIsForceUpdate();
		setListener();
		getCategories();
		setCurrentView();
		// Logs one visit hit for this section on each onCreate.
		HitRateManager
				.getInstance()
				.logHit(_self,
						HitRateType.ask_the_expert.ask_the_expert.name(),
						HitRateType.ask_the_expert.ask_the_expert_section.name());

		// Restores form values only when a snapshot kept by onSaveInstanceState is still present.
		// It runs after findView and setListener, so the widgets it writes already exist.
		if(customSavedInstanceState!=null){
			Logger.logDebug("not null","savedInstanceState not null");
			fillSavedValue(customSavedInstanceState);
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		customSavedInstanceState = null;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Four arrays are saved under fixed keys that fillSavedValue reads back. The bundle is
		// also kept in customSavedInstanceState, which onCreate checks instead of its own
		// savedInstanceState argument.
		savedInstanceState.putBooleanArray("type",getCheckedType());
		savedInstanceState.putBooleanArray("title",getCheckedTitle());
		savedInstanceState.putBooleanArray("client",getCheckedClient());
		savedInstanceState.putStringArray("editText",getEditTextString());
		Logger.logDebug("savedInstanceState","savedInstanceState");
		customSavedInstanceState = savedInstanceState;
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Copies each enquiry-type checkbox state into a parallel array, with index i matching
	 * cTypebox[i]. getCheckedTitle and getCheckedClient do the same for rbox and cClientbox.
	 */
	private boolean[] getCheckedType(){
		boolean[] result = new boolean[cTypebox.length];

		for(int i=0;i<cTypebox.length;i++){
			if(cTypebox[i].isChecked()){
				result[i]=true;
			}else{
				result[i]=false;
			}
		}
		return result;
	}
	private boolean[] getCheckedTitle(){
		boolean[] result = new boolean[rbox.length];

		for(int i=0;i<rbox.length;i++){
			if(rbox[i].isChecked()){
				result[i]=true;
			}else{
				result[i]=false;
			}
		}
		return result;
	}
	private boolean[] getCheckedClient(){
		boolean[] result = new boolean[cClientbox.length];

		for(int i=0;i<cClientbox.length;i++){
			if(cClientbox[i].isChecked()){
				result[i]=true;
			}else{
				result[i]=false;
			}
		}
		return result;
	}


	/**
	 * Snapshot of the four text fields in editTexts order: enquiry, name, email, phone.
	 */
	private String[] getEditTextString(){
		String[] result = new String[editTexts.length];

		for(int i=0;i<editTexts.length;i++){
			result[i] = editTexts[i].getText().toString();
		}
		return result;
	}



	/**
	 * Writes saved values back by position, and a missing key leaves that group untouched. Each
	 * loop runs over the current array length and reads the saved array at the same index, so the
	 * saved and current arrays are expected to have equal lengths.
	 */
	private void fillSavedValue(Bundle savedInstanceState){
		int i=0;
		boolean[] boolValue = null;
		/* type */
		boolValue = savedInstanceState.getBooleanArray("type");
		if(boolValue!=null){
			for(i=0;i<cTypebox.length;i++){
				cTypebox[i].setChecked(boolValue[i]);
			}
		}
		/* title */
		boolValue = savedInstanceState.getBooleanArray("title");
		if(boolValue!=null){
			for(i=0;i<rbox.length;i++){
				rbox[i].setChecked(boolValue[i]);
			}
		}
		/* client */
		boolValue = savedInstanceState.getBooleanArray("client");
		if(boolValue!=null){
			for(i=0;i<cClientbox.length;i++){
				cClientbox[i].setChecked(boolValue[i]);
			}
		}
		/* editText */
		String[] stringArray = savedInstanceState.getStringArray("editText");
		//set saved value to editText
		if(stringArray!=null){
			for(i=0;i<editTexts.length;i++){
				editTexts[i].setText(stringArray[i]);
			}
		}
	}
	/**
	 * Without a connection this method only shows the no-network dialog and returns.
	 * CoreData.isNoNetworkDialogShow is a shared flag; once it is set, the dialog is skipped.
	 */
	private void checkIsForceUpdate() {

		final String forceUpdateUrl = CoreData.HTTPDOMAIN_FORCEUPDATE;
		
		if(!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// In onCreate, getCategories runs right after this method and, finding the
					// flag already set, cancels pd itself. This check covers pd still showing when
					// the user confirms.
					if(pd.isShowing()) {
						pd.cancel();
					}
					dialog.cancel();

				}});
			builder.setCancelable(false);
			if(!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog alert = builder.show();
				TextView messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}
			return;
		}
		
		// getIsCertPinning reports through the callback. On true, the response body is read from
		// the shared CoreData.url_result rather than passed in, and a null or empty body skips the
		// update check.
		CoreData.getIsCertPinning(forceUpdateUrl, new CoreData.certCheckingResultCallback() {
			@Override
			public void sendResult(boolean result) {
				if (isStop) {
					return;
				}
				if (result) {
					if (CoreData.url_result == null || CoreData.url_result.equals("")) {
					}else
					{
						try {							
							JSONObject mJSONObject = new JSONObject(CoreData.url_result);
							
							JSONArray mJSONArray = mJSONObject.getJSONArray("datas");
							
							// The force-update record is taken from element 1 of the datas array.
							// A shorter array makes get(1) throw a JSONException, which is only
							// logged.
							ForceUpdateData forceUpdateData = JsonMapper.fromJson(mJSONArray.get(1).toString(), new ForceUpdateData());
							
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							
							VersionNumber versionNumberLocal = new VersionNumber(pInfo.versionName);
							VersionNumber versionNumberServer = new VersionNumber(forceUpdateData.version);
							
							// Only a comparison result of exactly -1 shows the update dialog; any
							// other result shows nothing.
							if(versionNumberLocal.compareNumeric(versionNumberServer) == -1){
								AlertDialog.Builder builder = new AlertDialog.Builder(_self); 
								builder.setMessage(R.string.remind_forceUpdate);
								builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Opens the store page for this package through the
										// market: scheme, then finishes. Because the dialog is not
										// cancelable, this button is the only way out.
										final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
										startActivity(intent);
										finish();
									}});
								builder.setCancelable(false);
								if (!isStop) {
									AlertDialog alert = builder.show();
									TextView messageText = (TextView) alert.findViewById(android.R.id.message);
									messageText.setGravity(Gravity.CENTER);
								}
							}							
						} catch (JSONException e) {
							// Parse failures and package lookup failures are only logged; no
							// dialog appears and the screen stays usable.
							e.printStackTrace();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
					}
				}
				else {
					// A false result means certificate pinning failed. The non-cancelable dialog's
					// only button finishes the activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(_self);
					builder.setMessage(R.string.remind_certPinning);
					builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}});
					builder.setCancelable(false);
					if (!isStop) {
						AlertDialog alert = builder.show();
						TextView messageText = (TextView) alert.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
					}
				}
			}

			// Timeout results from the pinning check are ignored on this screen.
			@Override
			public void sendTimeOutResult(boolean result) {
			}
         });
	}
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and can show
	 * dialogs for worker threads. Code 1 covers server, parsing and pinning failures and ends with
	 * finish(). Code 2 covers timeouts and unknown hosts and shows a notice that also closes pd.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			int errorCode = msg.what;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			switch (errorCode) {
			case 1:
				builder.setMessage(R.string.remind_certPinning);
				builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}});
				builder.setCancelable(false);
				// Unlike case 2, this dialog is shown without checking isStop.
				AlertDialog alert = builder.show();
				TextView messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				break;
			case 2:
				builder.setMessage(R.string.error_msg6);
				builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						if(pd.isShowing()) {
							pd.dismiss();
						}

					}});
				builder.setCancelable(false);
				if (!isStop) {
					builder.create().show();
				}
				break;
			}
			
		}
	};
	private void findView() {
		faqLayout = (SectionLayout) findViewById(R.id.faq_layout);
		txt_header1 = (TextView) findViewById(R.id.txt_header1);
		txt_header2 = (TextView) findViewById(R.id.txt_header2);
		
		cbGroup = (RadioGroup) findViewById(R.id.cbGroup);
		cbMr = (RadioButton) findViewById(R.id.cbMr);
		cbMiss = (RadioButton) findViewById(R.id.cbMiss);
		cbMrs = (RadioButton) findViewById(R.id.cbMrs);
		cbMs = (RadioButton) findViewById(R.id.cbMs);
		
		cbClientYes = (CheckBox) findViewById(R.id.cbClientYes);
		cbClientNo = (CheckBox) findViewById(R.id.cbClientNo);
		
		edtEnquiry = (EditText) findViewById(R.id.edtEnquiry);
		edtNameEng = (EditText) findViewById(R.id.edtNameEng);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtTel = (EditText) findViewById(R.id.edtTel);
		
		cbPropertyProcedures = (CheckBox) findViewById(R.id.cbPropertyProcedures);
		cbPropertyValution = (CheckBox) findViewById(R.id.cbPropertyValution);
		cbPropertyApply = (CheckBox) findViewById(R.id.cbPropertyApply);
		cbPropertyCal = (CheckBox) findViewById(R.id.cbPropertyCal);
		cbOtherEnquiry = (CheckBox) findViewById(R.id.cbOtherEnquiry);
		
		// Holds the five enquiry-type boxes in the order of codes 0 to 4 that getPropertyType
		// sends.
		cTypebox = new CheckBox[]{
				cbPropertyProcedures,cbPropertyValution,cbPropertyApply,cbPropertyCal,cbOtherEnquiry
		};
		// Client yes and no are checkboxes, not radio buttons. onClick keeps at most one of them
		// ticked, but both may be empty, which vaildForm rejects.
		cClientbox = new CheckBox[]{ cbClientYes, cbClientNo
		};
		
		rbox = new RadioButton[]{cbMr, cbMiss, cbMrs, cbMs
		};
		editTexts = new EditText[]{edtEnquiry,edtNameEng,edtEmail,edtTel
		};

	}
	/**
	 * Checkboxes get click listeners only, so states set in code by restore or reset do not run
	 * the yes/no exclusion in onClick.
	 */
	private void setListener() {
		txt_header1.setOnClickListener(this);
		txt_header2.setOnClickListener(this);
		((TextView) findViewById(R.id.btnSubmit)).setOnClickListener(this);
		((TextView) findViewById(R.id.btnReset)).setOnClickListener(this);
		
		cbPropertyProcedures.setOnClickListener(this);
		cbPropertyValution.setOnClickListener(this);
		cbPropertyApply.setOnClickListener(this);
		cbPropertyCal.setOnClickListener(this);
		cbOtherEnquiry.setOnClickListener(this);
		
		cbClientYes.setOnClickListener(this);
		cbClientNo.setOnClickListener(this);
		
		cbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button id to salutationIndex; any other id returns and leaves
				// the index unchanged.
				switch(checkedId){
				case R.id.cbMr:
					salutationIndex=0;
					break;
				case R.id.cbMiss:
					salutationIndex=1;
					break;
				case R.id.cbMrs:
					salutationIndex=2;
					break;
				case R.id.cbMs:
					salutationIndex=3;
					break;
				default:
					return;
				}
			}
		});
	}
	
	
	/**
	 * Reopens the FAQ tab by simulating a header click when two things hold: the recorded
	 * currentLang differs from LanguageManager's current language, and the last selected section
	 * was 2. The click also logs an FAQ hit. setCurrentLang is then called on every path.
	 */
	private void setCurrentView() {
		if (!currentLang.equals(LanguageManager.getCurrentLanguage())) {
			if (_AbstractActivity.currentSection == 2) {
				txt_header2.callOnClick();
			}		
		}
		setCurrentLang();
	}
	
	/**
	 * Non-cancelable message dialog with a single OK button, used by vaildForm to report the first
	 * validation error.
	 */
	public void alert(String msg){
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).show();
	}


	protected void getCategories() {
		
		// pd is shown before the connection check. The paths below close it through the no-network
		// dialog button, the else branch, the success post or handler case 2.
		pd.show();
		if(!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					if(pd.isShowing()) {
						pd.cancel();
					}
					dialog.cancel();

				}});
			builder.setCancelable(false);
			// If the shared flag is already set, for example by checkIsForceUpdate earlier in
			// onCreate, the dialog is skipped and pd is cancelled directly so it does not stay up.
			if(!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog alert = builder.show();
				TextView messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}else {
				if(pd.isShowing()) {
					pd.cancel();
				}
			}
			return;
		}
		
		// Fetching and parsing run on a worker thread. Views are only built inside the mHandler
		// post, since Android views must be changed on the main thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String url = CoreData.HTTPDOMAIN_FAQ_CATEGORIES;
				JSONObject json = jsonclass.fetchJson(url);
				// CoreData.isTimeout is a shared flag read after fetchJson returns. A timeout
				// shows the no-network notice unless the activity is stopped.
				if (CoreData.isTimeout) {
					if (isStop) {
						return;
					}
					handler.sendEmptyMessage(2);
				}else {
					
					if (json != null) {
						try {
							// If the status is not OK, isAPIStatusOK shows its error dialog, which also
							// closes pd, and no list is built.
							if(isAPIStatusOK(url)) {
								final JSONArray jsonArr = json.getJSONArray("datas");
								
								Logger.logDebug("result", jsonArr.toString());
								
								// The whole response, not just the datas array, is mapped into
								// FaqQuestionObject.
								final FaqQuestionObject mFaqCatergoryObject = JsonMapper.fromJson(json.toString(), new FaqQuestionObject());
								
								mHandler.post(new Runnable() {
									public void run() {
										if(pd.isShowing()) {
											pd.dismiss();
										}
										if(mFaqCatergoryObject != null) {
											makeFaqView(mFaqCatergoryObject);
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1);
						}
					}else {
						// A null result from fetchJson is handled like a server failure: case 1,
						// which ends the activity.
						handler.sendEmptyMessage(1);
					}
				}
			}
		}).start();
		
	}

	/**
	 * Picks the category name by LanguageManager.LanguageIndex: 0 gives nameEn, 1 gives nameSc and
	 * any other value nameTc. makeSection chooses question text by the language string instead.
	 */
	public String getCategoryTitle(FaqQuestionObject.datas data) {
		switch(LanguageManager.LanguageIndex){
		case 1:
			return data.nameSc;
		case 0:
			return data.nameEn;
		default:
			return data.nameTc;
		}
	}
	
	/**
	 * Adds one faqLayout section per category, titled by getCategoryTitle with that category's
	 * questions as its body. It then calls addFloatingView once after the last section, so an
	 * empty datas list adds only the floating view.
	 */
	public void makeFaqView(FaqQuestionObject mFaqCatergoryObject){
		for(int a = 0; a < mFaqCatergoryObject.datas.size(); a++) {
			faqLayout.addSection(getCategoryTitle(mFaqCatergoryObject.datas.get(a)), makeSection(mFaqCatergoryObject.datas.get(a).questions), null, R.drawable.consultation_section);
		}
		faqLayout.addFloatingView();
	}

	/**
	 * Inflates one faq_section row per question into a vertical LinearLayout. en_US takes the En
	 * texts, zh_TW the Tc texts and any other language the Sc texts. An empty list returns an
	 * empty layout.
	 */
	public View makeSection(List<FaqQuestionObject.questions> questions){
		LinearLayout mLinearlayout = new LinearLayout(this);
        mLinearlayout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0;i < questions.size(); i++) {
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.faq_section, null);
            TextView mTxtTitle = (TextView) layout.findViewById(R.id.txtTitle);
            TextView mTxtDate = (TextView) layout.findViewById(R.id.txtDate);
            TextView mTxtContent = (TextView) layout.findViewById(R.id.txtContent);
            
            if (LanguageManager.getLanguage(_self).equals("en_US")) {
                mTxtTitle.setText(questions.get(i).titleEn);
            	mTxtContent.setText(questions.get(i).messageEn);
            }else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
            	mTxtTitle.setText(questions.get(i).titleTc);
            	mTxtContent.setText(questions.get(i).messageTc);
            }else {
                mTxtTitle.setText(questions.get(i).titleSc);
            	mTxtContent.setText(questions.get(i).messageSc);
            }
            mLinearlayout.addView(layout);
        }
        return mLinearlayout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Reset asks for confirmation first. Only Yes calls resetForm; No or back leaves the form
		// as it is.
		case R.id.btnReset:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getString(R.string.apply_now_aip_alert_reset);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(
					R.string.normal_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							resetForm();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.normal_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		
		// Tab 1 shows the enquiry form and its buttons and hides the FAQ. currentSection records
		// the choice on _AbstractActivity, where setCurrentView reads it.
		case R.id.txt_header1:
			findViewById(R.id.LayoutBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.scrollview_inquiry).setVisibility(View.VISIBLE);
			findViewById(R.id.faq_layout).setVisibility(View.GONE);
			txt_header1.setBackgroundResource(R.drawable.calculator_each_installment_2);
			txt_header2.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			txt_header1.setTextColor(getResources().getColor(R.color.white));
			txt_header2.setTextColor(getResources().getColor(R.color.red));
			_AbstractActivity.currentSection = 1;
			break;

		// Tab 2 mirrors tab 1: the FAQ is visible, the form and buttons are hidden, the colours
		// are swapped, and an FAQ hit is logged on every click.
		case R.id.txt_header2:
			HitRateManager
					.getInstance()
					.logHit(_self,
							HitRateType.ask_the_expert.ask_the_expert.name(),
							HitRateType.ask_the_expert.faq.name());
			findViewById(R.id.LayoutBtn).setVisibility(View.GONE);
			findViewById(R.id.scrollview_inquiry).setVisibility(View.GONE);
			findViewById(R.id.faq_layout).setVisibility(View.VISIBLE);
			txt_header1.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			txt_header2.setBackgroundResource(R.drawable.calculator_each_installment_2);
			txt_header1.setTextColor(getResources().getColor(R.color.red));
			txt_header2.setTextColor(getResources().getColor(R.color.white));
			_AbstractActivity.currentSection = 2;
			break;

		case R.id.btnSubmit:
			vaildForm();
			// The submit hit is logged after vaildForm returns, whether or not validation passed
			// and a request was started.
			HitRateManager
					.getInstance()
					.logHit(_self,
							HitRateType.ask_the_expert.ask_the_expert.name(),
							HitRateType.ask_the_expert.enquiry_submit.name());

			break;
		// Ticking one client box unticks the other. Clicking the ticked box unticks it, leaving
		// neither.
		case R.id.cbClientYes:
			cbClientNo.setChecked(false);
			break;
		case R.id.cbClientNo:
			cbClientYes.setChecked(false);
			break;
		}
	}
	
	/**
	 * The radio buttons are cleared one by one, but salutationIndex keeps its value.
	 */
	private void resetForm(){
		customSavedInstanceState = null;

		edtEnquiry.setText("");
		edtNameEng.setText("");
		edtEmail.setText("");
		edtTel.setText("");
		
		cbClientYes.setChecked(false);
		cbClientNo.setChecked(false);
		
		cbPropertyProcedures.setChecked(false);
		cbPropertyValution.setChecked(false);
		cbPropertyApply.setChecked(false);
		cbPropertyCal.setChecked(false);
		cbOtherEnquiry.setChecked(false);
		
		cbMr.setChecked(false);
		cbMiss.setChecked(false);
		cbMrs.setChecked(false);
		cbMs.setChecked(false);
	}
	
	/**
	 * Runs the checks in a fixed order and reports only the first failure. The order is enquiry
	 * type, enquiry text, name, at least one of email or phone, email format when an email is
	 * given, then the client answer. For example, an empty email with phone 12345678 passes the
	 * contact check and skips the format check. isClient is set only in the last branch, just
	 * before submitting.
	 */
	public void vaildForm(){
		int errorMsgID = 0;
		if(!isAnyEnquiryTypeChecked()){//cbPropertyProcedures cbPropertyValution cbPropertyApply cbPropertyCal cbOtherEnquiry
			errorMsgID = R.string.mortgage_consultation_errormsg_1_empty;
		}else if(edtEnquiry.getText().toString().isEmpty()){
			errorMsgID = R.string.mortgage_consultation_errormsg_2_empty;
		}else if(edtNameEng.getText().toString().isEmpty()){
			errorMsgID = R.string.mortgage_consultation_errormsg_4_empty;
		}else if(edtEmail.getText().toString().isEmpty() && edtTel.getText().toString().isEmpty()){
			errorMsgID = R.string.mortgage_consultation_errormsg_8_empty;
		
		}else if(!edtEmail.getText().toString().equals("") && !isValidEmail(edtEmail.getText().toString())){
		errorMsgID = R.string.apply_now_aip_errormsg_1_7_emailformat;
		}else {
			if(cbClientYes.isChecked()|| cbClientNo.isChecked()){//cbClientYes cbClientNo
				isClient = cbClientYes.isChecked();
			}else{
				errorMsgID = R.string.mortgage_consultation_errormsg_7_empty;
			}
		}
		
		// errorMsgID 0 means no check failed, since an Android string resource id is never 0.
		if(errorMsgID == 0){
			submitEnquiryForm();
		}else{
			alert(getString(errorMsgID));
		}
		
	}
	/**
	 * Yes/no client answer captured by vaildForm and sent as the customer parameter, true or
	 * false.
	 */
	boolean isClient;
	/**
	 * Shows its own non-cancelable progress dialog, separate from pd, then posts the form from a
	 * worker thread. The no-network handling follows getCategories but closes this dialog instead.
	 */
	public void submitEnquiryForm() {
		final ProgressDialog progressDialog = new ProgressDialog(_self, R.style.Theme_Dialog);
				
		progressDialog.setMessage(getString(R.string.apply_now_aip_alert_pleasewait));
		progressDialog.setCancelable(false);
		progressDialog.show();

		if(!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					if(progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					dialog.cancel();

				}});
			builder.setCancelable(false);
			if(!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog alert = builder.show();
				TextView messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}else {
				if(progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
			return;
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Uses the SSL client from CoreData. When CoreData.isUAT is set, Financial
				// prepares the request before the body is added.
				final HttpClient client = CoreData.MygetSSLHttpClient();
				final String url_apply = CoreData.HTTPDOMAIN_ENQUIRY;
				HttpPost post = new HttpPost(url_apply);
				if (CoreData.isUAT) {
					Financial.prepareUatRequest(post);
				}

				try {
					// Sends the form URL-encoded as UTF-8. type is the comma list from
					// getPropertyType, customer is isClient as text, and language comes from
					// getLanguage.
					final List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userToken",CoreData.getRegistrationId(_self)));
					params.add(new BasicNameValuePair("fcmToken",CoreData.getFcmToken(_self)));
					params.add(new BasicNameValuePair("type", getPropertyType()));
					// salutationIndex is written only by the radio group listener and is never cleared by
					// resetForm, so after a reset with no title chosen it still sends the last
					// chosen index, or 0 if none was ever chosen.
					params.add(new BasicNameValuePair("salutation", salutationIndex+""));
					params.add(new BasicNameValuePair("message", edtEnquiry.getText().toString()));
					params.add(new BasicNameValuePair("name", edtNameEng.getText().toString()));
					params.add(new BasicNameValuePair("email", edtEmail.getText().toString()));
					params.add(new BasicNameValuePair("phone", edtTel.getText().toString()));
					params.add(new BasicNameValuePair("customer", isClient+""));
					params.add(new BasicNameValuePair("language", getLanguage()));
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

					HttpResponse response = client.execute(post);

					String response_str = EntityUtils.toString(response.getEntity(), "UTF-8");					
					if (response_str == null) {
						handler.sendEmptyMessage(1);
					}else
					{
						JSONObject json;
						try {
							json = new JSONObject(response_str);
							final JSONObject status = json.getJSONObject("status");
							// Only a status.status of success shows the confirmation. Any other
							// value ends with just the progress dialog dismissed in finally, and a
							// missing status object throws into case 1.
							if (status.getString("status").equals("success")) {
								mHandler.post(new Runnable() {
												public void run() {
													AlertDialog.Builder builder = new AlertDialog.Builder(_self);
													builder.setCancelable(false);
													builder.setMessage(getResources().getString(R.string.mortgage_consultation_success));
													builder.setPositiveButton(getString(R.string.normal_yes),new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,int which) {
														dialog.cancel();
															
														// The form is reset only after the user acknowledges
														// the success dialog.
														resetForm();	
														}
													});
													builder.create().show();
												}
											});
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1);
						}
					}
				} catch (ConnectTimeoutException e) {
					// Connect timeouts and unknown hosts count as network trouble and show the
					// case 2 notice unless the activity is stopped. Any other exception below
					// shows case 1, which finishes the activity.
					if (isStop) {
						return;
					}
					handler.sendEmptyMessage(2);
				} catch (UnknownHostException e) {
					if (isStop) {
						return;
					}
					handler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);

				} finally {
					// Runs on every path, including the early returns when stopped, so this
					// progress dialog is closed however the request ends.
					progressDialog.dismiss();
				}
			}
		}).start();

	}

	/**
	 * Maps the app language to the code the server receives: en_US becomes en, zh_TW is kept, and
	 * anything else becomes zh_CN.
	 */
	private String getLanguage() {
		if(LanguageManager.getLanguage(_self).equals("en_US")) {
			return "en";
		}else if(LanguageManager.getLanguage(_self).equals("zh_TW")){
			return "zh_TW";
		}else {
			return "zh_CN";
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs and defers to the superclass; nothing on the screen is rebuilt here.
		Logger.logDebug("language changed","language changed");
	    super.onConfigurationChanged(newConfig);
	}
	private String getPropertyType(){
		String propertyType = "";
		if(cbPropertyProcedures.isChecked()){
			propertyType+="0,";
		}
		if(cbPropertyValution.isChecked()){
			propertyType+="1,";
		}
		if(cbPropertyApply.isChecked()){
			propertyType+="2,";
		}
		if(cbPropertyCal.isChecked()){
			propertyType+="3,";
		}
		if(cbOtherEnquiry.isChecked()){
			propertyType+="4,";
		}
		
		// Strips the trailing comma, so ticking Procedures and Apply sends "0,2". With no box
		// ticked the string is empty and substring(0, -1) throws; vaildForm runs
		// isAnyEnquiryTypeChecked first so the submit path never reaches that case.
		return propertyType.substring(0,propertyType.length()-1);
	}
	
	/**
	 * Checks the same five boxes that getPropertyType encodes and returns true as soon as one is
	 * ticked.
	 */
	private boolean isAnyEnquiryTypeChecked(){
		if(cbPropertyProcedures.isChecked()) return true;
		if(cbPropertyValution.isChecked()) return true;
		if(cbPropertyApply.isChecked()) return true;
		if(cbPropertyCal.isChecked()) return true;
		if(cbOtherEnquiry.isChecked()) return true;
		return false;
	}
	
}

/*
 * Settings screen that switches the display language, the push-alert flag and calendar sync, and
 * opens the terms, data-policy and privacy pages in SettingsTNCActivity. The push flag is sent to
 * the server on a worker thread. It is written to the "user_setting" preferences, and the toggle
 * is redrawn, only after a success status comes back through mHandler. The sync flag, by contrast,
 * is saved as soon as it changes. Turning sync on reads the saved events and needs calendar
 * permissions, so it may resume from onPermissionsGranted or onActivityResult. Worker failures
 * post code 1 or 2 to messageHandler, which shows a dialog unless the screen is finishing.
 */
package com.brilalix.mortgage.android.hk.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.calendar.CalendarEvent;
import com.brilalix.mortgage.android.hk.calendar.CalendarManager;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.ncbhk.mortgage.android.hk.R;

import lib.common.net.http.JsonFetcher;
import common.data.json.mapper.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view registered in setListener reports to the single onClick below, which switches on the
 * view id.
 */
public class SettingsActivity extends _AbstractActivity implements View.OnClickListener{
	TextView zhLangButton, cnLangButton, enLangButton;
	TextView pushOffText, pushOnText;
	TextView syncOffText, syncOnText;
	TextView tncButton, policyStatementButton, policyButton;
	/**
	 * Set in initUi to the private "user_setting" file; the editor writes "PushAlertisOn" and
	 * "CalSyncisOn" and commits each change at once.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	ImageView syncToggleImage, pushToggleImage;
	/**
	 * Filled by checkCalendarAndSync; null or empty means there is nothing to sync, and both
	 * permission callbacks call addEventsToCalendar only while it is non-null.
	 */
	private ArrayList<CalendarEvent> calendarEvents;
	/**
	 * Flipped in onClick before the request is sent; the toggle view and the stored value follow
	 * it only after the server reports success.
	 */
	boolean pushAlertOn;
	LanguageManager languageManager;
	/**
	 * Set in onStop; worker threads check it on timeout so they post no dialog message for a
	 * screen that has stopped.
	 */
	private boolean isStopped = false;

	/**
	 * Sends the current language with both device tokens and the bank id to the language endpoint
	 * on a new thread. Offline, it shows the no-network dialog instead, or only cancels the
	 * progress dialog when that dialog is already flagged as shown. A success status has no
	 * visible effect, a null response posts 1 and a timeout posts 2 to messageHandler.
	 */
	private void updateLanguageOnServer() {
		if (isInternetConnection() == false) {
			AlertDialog.Builder alert = new AlertDialog.Builder(_self);
			alert.setMessage(R.string.error_msg6);
			alert.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			alert.setCancelable(false);
			// CoreData.isNoNetworkDialogShow is shared across screens and is set before showing,
			// so a later offline call that finds it true only cancels pd.
			if(!CoreData.isNoNetworkDialogShow){
				CoreData.isNoNetworkDialogShow = true;
				TextView message = (TextView) alert.show().findViewById(
						android.R.id.message);
				message.setGravity(Gravity.CENTER);
			}else{
				if (pd.isShowing()) {
					pd.cancel();
				}
			}

			return;
		}
		new Thread(new Runnable() {
			public void run() {
				JSONObject response;
				Map<String, String> accountDataKey = new HashMap<String, String>();
				accountDataKey.put("userToken", CoreData.getRegistrationId(_self));
				accountDataKey.put("fcmToken", CoreData.getFcmToken(_self));
				// Callers run changeLanguage just before this method, so this reads the language
				// after that change.
				accountDataKey.put("language", LanguageManager.getLanguage(_self));
				accountDataKey.put("bankId", CoreData.BANK_ID);
				response = JsonFetcher.fetchJson(CoreData.HTTPDOMAIN_PUSH_SETTING_CHANGE_LANGUAGE, accountDataKey);

				// The shared timeout flag is checked before the response, so a timeout is reported
				// even when a response object was returned.
				if (CoreData.isTimeout) {
					if(isStopped){
						return;
					}
					messageHandler.sendEmptyMessage(2);
					return;
				}

				if (response != null) {
					try {
						// A missing "status" object or key throws JSONException, which is printed
						// and ends the thread without any dialog.
						if (response.getJSONObject("status").getString("status")
								.equals("success")) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					return;
				} else {
					messageHandler.sendEmptyMessage(1);
					return;
				}

			}
		}).start();
	}

	/**
	 * Redraws the sync toggle and commits the field isCalSync under "CalSyncisOn", so callers must
	 * set isCalSync before calling.
	 */
	private void saveCalSyncState(Boolean on){
		updateSyncToggleView();
		prefsEditor.putBoolean("CalSyncisOn", isCalSync);
		prefsEditor.commit();
	}

	/**
	 * Clears the saved copy and saves a null list even without read permission; only the refresh
	 * from the device depends on READ_CALENDAR.
	 */
	private void removeCalendarEvents(){
		// The list is filled only by the calendar screens, so the device's events are read first.
		if (PermissionHelper.isGranted(this, AppPermission.READ_CALENDAR.getPermissionName())) {
			CalendarManager.getInstance().refreshEvents(this, null);
		}
		CalendarManager.getInstance().clearSavedEvents(getApplicationContext());
		CalendarManager.getInstance().saveEventList(SettingsActivity.this, null);
	}

	/**
	 * With no saved events (empty string, null parse or empty list), sync is simply marked on and
	 * stored. Otherwise the events are written to the device calendar when READ_CALENDAR is
	 * granted. If it is not granted, that permission is requested and the sync continues in
	 * onPermissionsGranted or onActivityResult.
	 */
	private void checkCalendarAndSync(){
		String jsonString = CalendarManager.getInstance().readSavedEvents(getApplicationContext());
		calendarEvents = null;
		if(!jsonString.equals("")){
			calendarEvents = JsonMapper.parseArray(jsonString, CalendarEvent.class);
			String sToken = "Settings: mAppsCalendarEventList  == " + calendarEvents.toString();
		}

		if(calendarEvents==null||calendarEvents.size()<=0){
			isCalSync = true;
			saveCalSyncState(isCalSync);
		}else{
            if (PermissionHelper.isGranted(SettingsActivity.this,
                    AppPermission.READ_CALENDAR.getPermissionName())) {
			    addEventsToCalendar();
            } else {
                PermissionHelper.requestPermissionByName(SettingsActivity.this, AppPermission.READ_CALENDAR, SettingsActivity.this, null);
            }
		}
	}

	/**
	 * Finds the app's calendar id and writes calendarEvents into it, then marks sync on and stores
	 * it, and sets result code 5 for the caller.
	 */
	private void addEventsToCalendar(){
		int calId = CalendarManager.getInstance().queryCalendarId(getApplicationContext());
		Logger.logDebug("cal_id", calId +"");
		// A negative id skips clearing the app calendar, but the sync call below still runs with that id.
		if(calId > -1){
			CalendarManager.getInstance().deleteAppCalendarEvents(SettingsActivity.this);
		}
		CalendarManager.getInstance().syncEventsToCalendar(getApplicationContext(), calId, calendarEvents);
		isCalSync = true;
		saveCalSyncState(isCalSync);

		setResult(5);
	}

	/**
	 * Must run after setContentView in initUi, since every lookup reads the inflated layout.
	 */
	private void findView() {
		zhLangButton = (TextView) findViewById(R.id.btnLangZH);
		cnLangButton = (TextView) findViewById(R.id.btnLangCN);
		enLangButton = (TextView) findViewById(R.id.btnLangEN);

		pushOffText = (TextView) findViewById(R.id.txtOff);
		pushOnText = (TextView) findViewById(R.id.txtOn);
		syncOffText = (TextView) findViewById(R.id.txtSyncOff);
		syncOnText = (TextView) findViewById(R.id.txtSyncOn);

		tncButton = (TextView) findViewById(R.id.btnTNC);
		policyButton = (TextView) findViewById(R.id.btnPolicy);
		policyStatementButton = (TextView) findViewById(R.id.btnPolicyStatement);

		pushToggleImage = (ImageView) findViewById(R.id.imgAlertBtnOnOff);
		syncToggleImage = (ImageView) findViewById(R.id.imgSyncBtnOnOff);
	}

	/**
	 * Depends on findView having run; a view id missing from the layout would leave a null field
	 * and make its call here throw.
	 */
	private void setListener() {
		zhLangButton.setOnClickListener(this);
		cnLangButton.setOnClickListener(this);
		enLangButton.setOnClickListener(this);

		pushToggleImage.setOnClickListener(this);
		syncToggleImage.setOnClickListener(this);

		tncButton.setOnClickListener(this);
		policyButton.setOnClickListener(this);
		policyStatementButton.setOnClickListener(this);
	}

	/**
	 * Inflates and wires the views, logs a settings hit, loads the push flag and redraws both
	 * toggles. It then sends the push flag to the server on every open and highlights the button
	 * of the active language.
	 */
	private void initUi() {
		setContentView(R.layout.activity_settings);

		findView();
		setListener();
        HitRateManager.getInstance().logHit(_self, HitRateType.settings_tnc.settings_tnc.name(),
                HitRateType.settings_tnc.settings_section.name());

		prefs = _self.getSharedPreferences("user_setting", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Defaults to true when the flag has never been stored.
		pushAlertOn = prefs.getBoolean("PushAlertisOn", true);

		updateAlertToggleView();
		updateSyncToggleView();
		// The stored value is sent again on each open; on success that same value is committed
		// back.
		updatePushAlertOnServer(pushAlertOn);

		languageManager = new LanguageManager(_self);

		// At most one of these three checks matches; the active button gets white text and the
		// selected background. A language other than these three leaves the layout defaults.
		if (LanguageManager.getLanguage(_self).equals("en_US")) {
			zhLangButton.setTextColor(getResources().getColor(R.color.red));
			cnLangButton.setTextColor(getResources().getColor(R.color.red));
			enLangButton.setTextColor(getResources().getColor(R.color.white));
			zhLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			cnLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			enLangButton.setBackgroundResource(R.drawable.calculator_each_installment_2);
		}

		if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
			zhLangButton.setTextColor(getResources().getColor(R.color.white));
			cnLangButton.setTextColor(getResources().getColor(R.color.red));
			enLangButton.setTextColor(getResources().getColor(R.color.red));
			zhLangButton.setBackgroundResource(R.drawable.calculator_each_installment_2);
			cnLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			enLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
		}

		if (LanguageManager.getLanguage(_self).equals("zh_CN")) {
			zhLangButton.setTextColor(getResources().getColor(R.color.red));
			cnLangButton.setTextColor(getResources().getColor(R.color.white));
			enLangButton.setTextColor(getResources().getColor(R.color.red));
			zhLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			cnLangButton.setBackgroundResource(R.drawable.calculator_each_installment_2);
			enLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
		}
	}

	/**
	 * Same offline handling and worker flow as updateLanguageOnServer. The flag is posted as the
	 * text form of the Boolean, so for example a false argument sends "false" under "allow".
	 */
	private void updatePushAlertOnServer(final Boolean allow) {
		if (isInternetConnection() == false) {
			AlertDialog.Builder alert = new AlertDialog.Builder(_self);
			alert.setMessage(R.string.error_msg6);
			alert.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			alert.setCancelable(false);

			if(!CoreData.isNoNetworkDialogShow){
				CoreData.isNoNetworkDialogShow = true;
				TextView message = (TextView) alert.show().findViewById(
						android.R.id.message);
				message.setGravity(Gravity.CENTER);
			}else{
				if (pd.isShowing()) {
					pd.cancel();
				}
			}
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				JSONObject response;
				Map<String, String> accountDataKey = new HashMap<String, String>();
				accountDataKey.put("userToken", CoreData.getRegistrationId(_self));
				accountDataKey.put("fcmToken", CoreData.getFcmToken(_self));
				accountDataKey.put("allow", String.valueOf(allow));
				response = JsonFetcher.fetchJson(CoreData.HTTPDOMAIN_PUSH_SETTING, accountDataKey);

				if (CoreData.isTimeout) {
					if(isStopped){
						return;
					}
					messageHandler.sendEmptyMessage(2);
					return;
				}else if (response != null) {
					try {
						if (response.getJSONObject("status").getString("status")
								.equals("success")) {
							// On success the toggle and the stored flag come from the field
							// pushAlertOn as it is when the posted runnable runs, not from the
							// allow argument.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									updateAlertToggleView();
									prefsEditor.putBoolean("PushAlertisOn", pushAlertOn);
									prefsEditor.commit();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					messageHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * Dismisses the progress dialog, then shows a message whose only button closes the screen. A
	 * language change made offline uses this, so the screen closes only after the user confirms.
	 */
	public void showMessageAndFinish(String message){
		if (pd.isShowing()) {
			pd.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.normal_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_self.finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		// Dialog.setCancelable still applies after show, so the back key cannot dismiss this
		// dialog.
		dialog.setCancelable(false);
	}

	/**
	 * Asks to cancel sync when isCalSync is true and to start it otherwise. Yes on a cancel
	 * removes the events, stores false and sets result 5. Yes on a start runs checkCalendarAndSync
	 * if WRITE_CALENDAR is granted, or requests it first. No only closes the dialog.
	 */
	public void showCalendarSyncDialog(){
		String content = getString(isCalSync?R.string.calendar_cancel_sync_calendar:R.string.calendar_confirm_sync_calendar);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content);
		builder.setCancelable(true);
		builder.setPositiveButton(getResources().getString(R.string.normal_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isCalSync){
							removeCalendarEvents();
							isCalSync = false;
							saveCalSyncState(isCalSync);
							setResult(5);
						}else{
                            if (PermissionHelper.isGranted(SettingsActivity.this,
                                    AppPermission.WRITE_CALENDAR.getPermissionName())) {
								checkCalendarAndSync();
                            } else {
                                PermissionHelper.requestPermissionByName(SettingsActivity.this, AppPermission.WRITE_CALENDAR, SettingsActivity.this, null);
                            }
						}
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.normal_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog calDialog = builder.create();
		calDialog.show();
	}

	// 1: no response from the server, 2: request timed out; none once the screen has finished
	Handler messageHandler = new Handler() {
		// The case 1 dialog's only button closes the screen, while the case 2 dialog only
		// dismisses pd and itself; other codes are ignored.
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder alert;
			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
			case 1:
				alert = new AlertDialog.Builder(_self);
				alert.setMessage(R.string.remind_certPinning);
				alert.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alert.setCancelable(false);
				// show() returns the dialog, and its built-in message view is looked up so the
				// text can be centred.
				TextView message = (TextView) alert.show().findViewById(
						android.R.id.message);
				message.setGravity(Gravity.CENTER);

				break;
			case 2:
				alert = new AlertDialog.Builder(_self);
				alert.setMessage(R.string.error_msg6);
				alert.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (pd.isShowing()) {
							pd.dismiss();
						}
						dialog.dismiss();
					}
				});
				alert.setCancelable(false);
				TextView message2 = (TextView) alert.show().findViewById(
						android.R.id.message);
				message2.setGravity(Gravity.CENTER);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * WRITE_CALENDAR granted with request code 4096 restarts checkCalendarAndSync. READ_CALENDAR
	 * is checked only when WRITE_CALENDAR is not granted, and with 4097 it writes events that are
	 * already loaded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (PermissionHelper.isGranted(SettingsActivity.this,
                AppPermission.WRITE_CALENDAR.getPermissionName())) {
            if(requestCode == 4096){
                checkCalendarAndSync();
            }
        } else if (PermissionHelper.isGranted(SettingsActivity.this,
                AppPermission.READ_CALENDAR.getPermissionName())) {
            if(requestCode == 4097){
                if(calendarEvents!=null){
                    addEventsToCalendar();
                }
            }
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUi();
	}

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
    }

    /**
     * Same routing as onActivityResult, keyed on the permissions just granted. For example, a
     * WRITE_CALENDAR grant under 4096 reruns checkCalendarAndSync, which may then request
     * READ_CALENDAR in turn.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (perms.contains(AppPermission.WRITE_CALENDAR.getPermissionName())) {
            if (requestCode == 4096) {
                checkCalendarAndSync();
            }
        } else if (perms.contains(AppPermission.READ_CALENDAR.getPermissionName())) {
            if (requestCode == 4097 &&
                    calendarEvents != null) {
                addEventsToCalendar();
            }
        }
    }

	@Override
	public void onStop() {
		super.onStop();
		// Worker threads read this flag to skip their timeout dialog.
		isStopped= true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// Each language case does nothing if that language is already active. Otherwise it
			// repaints the three buttons and changes the language. It then sends the new language
			// and closes the screen, or, when offline, shows error_msg3 and closes after the user
			// confirms.
			case R.id.btnLangEN:
				if (!LanguageManager.getLanguage(_self).equals("en_US")) {
					enLangButton.setTextColor(getResources().getColor(R.color.white));
					cnLangButton.setTextColor(getResources().getColor(R.color.red));
					zhLangButton.setTextColor(getResources().getColor(R.color.red));
					enLangButton.setBackgroundResource(R.drawable.calculator_each_installment_2);
					zhLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
					cnLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
					languageManager.changeLanguage(LanguageManager.ENG);

					if(isInternetConnection()){
						updateLanguageOnServer();
						finish();
					} else {
						showMessageAndFinish(getResources().getString(R.string.error_msg3));
					}
				}
				break;

			case R.id.btnLangCN:
				if (!LanguageManager.getLanguage(_self).equals("zh_CN")) {
					enLangButton.setTextColor(getResources().getColor(R.color.red));
					cnLangButton.setTextColor(getResources().getColor(R.color.white));
					zhLangButton.setTextColor(getResources().getColor(R.color.red));
					enLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
					zhLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
					cnLangButton.setBackgroundResource(R.drawable.calculator_each_installment_2);
					languageManager.changeLanguage(LanguageManager.CHS);

					 if(isInternetConnection()){
						 updateLanguageOnServer();
						 finish();
					 } else {
						 showMessageAndFinish(getResources().getString(R.string.error_msg3));
					 }
				}
				break;

			case R.id.btnLangZH:
				if (!LanguageManager.getLanguage(_self).equals("zh_TW")) {
					enLangButton.setTextColor(getResources().getColor(R.color.red));
					cnLangButton.setTextColor(getResources().getColor(R.color.red));
					zhLangButton.setTextColor(getResources().getColor(R.color.white));
					enLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);
					zhLangButton.setBackgroundResource(R.drawable.calculator_each_installment_2);
					cnLangButton.setBackgroundResource(R.drawable.calculator_calculators_two_2);

					languageManager.changeLanguage(LanguageManager.CHT);

					if(isInternetConnection()){
						updateLanguageOnServer();
						finish();
					} else {
						showMessageAndFinish(getResources().getString(R.string.error_msg3));
					}
				}
				break;

			case R.id.btnTNC:
				// Opens the page only after the shared tncObjectList has loaded; the
				// language-specific text of GeneralTNC is passed as the "url" extra that
				// SettingsTNCActivity reads.
				if (tncObjectList != null) {

					HitRateManager.getInstance().logHit(_self, HitRateType.settings_tnc.settings_tnc.name(),
							HitRateType.settings_tnc.general_tnc.name());

					intent.putExtra("url",
						TNCMortgagePlanUtil.getLanguageText(_self, _AbstractActivity.tncObjectList.GeneralTNC));
					intent.setClass(_self, SettingsTNCActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.imgSyncBtnOnOff:
				showCalendarSyncDialog();
				break;
			case R.id.btnPolicy:
				if (tncObjectList != null) {
					HitRateManager.getInstance().logHit(_self, HitRateType.settings_tnc.settings_tnc.name(),
							HitRateType.settings_tnc.data_policy.name());

					intent.putExtra("url",
							TNCMortgagePlanUtil.getLanguageText(_self, _AbstractActivity.tncObjectList.DataPolicy));
						intent.setClass(_self, SettingsTNCActivity.class);
						startActivity(intent);
					}
				break;

			case R.id.btnPolicyStatement:
				if (tncObjectList != null) {
					HitRateManager.getInstance().logHit(_self, HitRateType.settings_tnc.settings_tnc.name(),
							HitRateType.settings_tnc.privacy_policy.name());

					intent.putExtra("url",
							TNCMortgagePlanUtil.getLanguageText(_self, _AbstractActivity.tncObjectList.PrivacyPlicy));
						intent.setClass(_self, SettingsTNCActivity.class);
						startActivity(intent);
					}
				break;


			case R.id.imgAlertBtnOnOff:
				// The press is refused with error_msg3 when there is neither a registration id nor
				// an FCM token, or when offline. Because && binds tighter than ||, a device with
				// both tokens but no connection is also refused.
				boolean isHaveRegistrationId = !TextUtils.isEmpty(CoreData.getRegistrationId(_self));
				boolean isHaveFcmToken = !TextUtils.isEmpty(CoreData.getFcmToken(_self));
				if (!isHaveRegistrationId && !isHaveFcmToken || !isInternetConnection()) {
					showErrorDialog(getResources().getString(R.string.error_msg3));
					return;
				}
				if (pushAlertOn) {
					pushAlertOn = false;
				} else {
					pushAlertOn = true;
				}
				updatePushAlertOnServer(pushAlertOn);

				break;
		}
	}

	/**
	 * Off shows the off image with a red Off label; on shows the on image with a red On label. The
	 * other label turns deep gray.
	 */
	public void updateSyncToggleView(){
		if(!isCalSync){
			syncToggleImage.setImageResource(R.drawable.btn_off);
			syncOffText.setTextColor(getResources().getColor(R.color.red));
			syncOnText.setTextColor(getResources().getColor(R.color.deep_gray));
		}else{
			syncToggleImage.setImageResource(R.drawable.btn_on);
			syncOffText.setTextColor(getResources().getColor(R.color.deep_gray));
			syncOnText.setTextColor(getResources().getColor(R.color.red));
		}
	}

	/**
	 * Same layout rule as updateSyncToggleView, driven by pushAlertOn.
	 */
	public void updateAlertToggleView(){
		if(!pushAlertOn){
			pushToggleImage.setImageResource(R.drawable.btn_off);
			pushOffText.setTextColor(getResources().getColor(R.color.red));
			pushOnText.setTextColor(getResources().getColor(R.color.deep_gray));
		}else{
			pushToggleImage.setImageResource(R.drawable.btn_on);
			pushOffText.setTextColor(getResources().getColor(R.color.deep_gray));
			pushOnText.setTextColor(getResources().getColor(R.color.red));
		}
	}
}

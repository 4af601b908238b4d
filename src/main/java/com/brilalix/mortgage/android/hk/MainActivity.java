/*
 * Drives the home screen. On the first creation in a process it runs a chained start-up sequence:
 * app notice (one bank only), root detection, force or soft update, OS blacklist, pinned
 * certificate download, and then loadMainContent. Each step starts the next from its network
 * callback or from a dialog button. Later creations skip the chain and call loadMainContent
 * directly, which rebuilds the pinned socket factory, fetches the terms on a worker thread, binds
 * the bookmark list and then routes push extras or registers for push. Network replies arrive
 * through CoreData statics (url_result, is404, isTimeout). Worker threads report failures through
 * the static eventHandler and post view updates to mHandler, and isStopped suppresses late
 * dialogs.
 */
package com.brilalix.mortgage.android.hk;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import common.data.json.mapper.JsonMapper;
import app.crypto.uri.UrlParamParser;

import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowBOCActivity;
import com.brilalix.mortgage.android.hk.calc.CalculatorActivity;
import com.brilalix.mortgage.android.hk.calendar.CalendarActivity;
import com.brilalix.mortgage.android.hk.consultation.ConsultationActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.MortgagePlanInfoActivity;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.propertynote.AddPropertyNoteActivity;
import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteActivity;
import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteDetailActivity;
import com.brilalix.mortgage.android.hk.properynews.PropertyNewsActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.ForceUpdateData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.util.PinnedSSLSocketFactory;
import com.brilalix.mortgage.android.hk.util.RootDetector;
import com.brilalix.mortgage.android.hk.util.VersionNumber;
import com.brilalix.mortgage.android.hk.valuation.ValuationActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick method serves every home-screen tile and the two
 * add buttons, dispatching on the clicked view's id.
 */
public class MainActivity extends _AbstractActivity implements View.OnClickListener {

    /**************************
     * Constant
     **************************/
    private final static int PINNING_ERROR = 1;
    /**
     * Message.what codes understood by eventHandler. Worker threads in fetchTncData,
     * checkPushAlertStatus and registerPriceAlert send these codes instead of building dialogs
     * themselves, because dialogs must be created on the main thread.
     */
    private final static int ERROR_MSG_6 = 2;
    /**************************
     * UI
     **************************/
    RelativeLayout addButton, propertyNoteIcon, valuationIcon, calculatorIcon, applyNowIcon, mortgagePlanIcon,
            consultationIcon, calendarIcon, propertyNewsIcon, tncLayout, firstAddLayout;
    /**
     * Shows the bookmarked properties through PropertyAdapter; onResume hides it when
     * MortgageRecordObjectList is empty and shows the first-add layout instead.
     */
    ListView propertyListView;
    /**
     * Null until loadMainContent creates it, so onResume and the push-status refresh check for
     * null before calling notifyDataSetChanged.
     */
    PropertyAdapter listAdapter;
    TextView firstAddButton;
    LinearLayout indicatorMsgLayout;
    ImageView arrowImage;
    /**
     * Bottom drawer holding the terms web view; its open and close listeners in onCreate flip
     * arrowImage between the down and up drawables, and onResume closes it if left open.
     */
    SlidingDrawer tncDrawer;
    /**************************
     * Variables
     **************************/
    SharedPreferences userSettings;
    /**
     * Editor for the "user_setting" preferences; the "first" and "firstinstall" flags are written
     * through it with commit(), which writes synchronously before returning.
     */
    SharedPreferences.Editor settingsEditor;
    /**
     * firstLaunch mirrors the "first" preference (default true) and is cleared only when the user
     * accepts the first-time terms dialog; isPriceUpdated comes from the boolean extra of a push
     * intent.
     */
    boolean firstLaunch, isPriceUpdated;
    /**
     * Both come from push intent extras and are set to "" when the extra is absent, so later
     * checks can compare against "" instead of testing only for null.
     */
    String receiveUnitId, receiveMessage;
    /**
     * Set true in onStop and false in onCreate and onResume; network callbacks and worker threads
     * test it so results that arrive after the activity stops do not open dialogs on a stopped
     * screen.
     */
    private boolean isStopped;
    private WebView tncWebView, dialogWebView;
    /**
     * Number of certificate paths returned by the certificate list; downloadCertificate compares
     * downloadedCertCount with it and calls loadMainContent on equality. Example: a list of 3
     * paths loads the main content on the third successful download.
     */
    private int expectedCertCount = 0;
    private int downloadedCertCount = 0;
    /**
     * Makes the download-failure dialog appear at most once even when several certificate
     * downloads fail, because every failed callback checks it before building the dialog.
     */
    private boolean certDownloadFailed = false;
    /**
     * Filled in findView and used to build the store link that pinning-failure dialogs open before
     * the process exits.
     */
    public String packageName;
    /**
     * Registered in onCreate for the "mortgage_notify_token_refresh" action and unregistered in
     * onDestroy; each broadcast fetches the Firebase token again and, because it passes true,
     * re-sends the push registration with the new token.
     */
    private BroadcastReceiver tokenRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug(TAG, "------------FCM BroadcastReceiver onReceive() --> getFcmToken");
            fetchFcmToken(true);
        }
    };

    /**
     * Requests the Firebase Messaging token asynchronously. The listener runs later, saves the
     * token through CoreData.setFcmToken and, when goToRegisterPush is true, calls registerPush.
     * The try/catch only covers exceptions thrown while starting the request, such as missing
     * Google Play services; a failed task is reported inside onComplete instead.
     */
    private void fetchFcmToken(final boolean goToRegisterPush) {
        // Get Token
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // An unsuccessful task returns before the save, so the token stored earlier in
                    // CoreData stays in place and push registration is skipped.
                    if (!task.isSuccessful()) {
                        Logger.logWarn(TAG, "Fetching FCM registration token failed");
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Logger.logDebug(TAG, "------------FCM onComplete()-->getToken");
                    CoreData.setFcmToken(MainActivity.this, token);

                    // onCreate passes false and only refreshes the stored token; the refresh
                    // receiver passes true so the server learns the new token.
                    if (goToRegisterPush) {
                        registerPush();
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(TAG, "Google Play Services Error");
        }
    }

    /**
     * Guards the PINNING_ERROR dialog so it opens once. checkAppNotice and checkForceUpdate also
     * set it on their own pinning failures, so later worker-thread pinning errors skip sending
     * PINNING_ERROR.
     */
    private boolean pinningErrorShown = false;
    /**
     * Keeps the ERROR_MSG_6 dialog to one per activity instance; nothing in this class sets it
     * back to false.
     */
    public boolean errorDialogShown = false;
    /**
     * Static and replaced on every onCreate. Handler's no-argument constructor binds it to the
     * looper of the creating thread, here the main thread, so messages sent from worker threads
     * are handled on the main thread.
     */
    public static Handler eventHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch through a link carries a data Uri; UrlParamParser turns its parameters into a
        // map and only the "callback" value is kept in CoreData.callback_url. A missing key or a
        // null map leaves the previous value untouched.
        Intent deepLinkIntent = getIntent();
        if (deepLinkIntent != null && deepLinkIntent.getData() != null) {
            Uri uri = deepLinkIntent.getData();
            HashMap<String, String> params = UrlParamParser.parseLaunchData(uri);
            if (params != null) {
                String callback = params.get("callback");
                if (callback != null) {
                    CoreData.callback_url = callback;
                }
            }
        }

        // The layout must be inflated before findView, because every findViewById lookup there
        // reads from it.
        setContentView(R.layout.activity_main);

        findView();
        isStopped = false;

        // Handles the two worker-thread error codes on the main thread. PINNING_ERROR opens a
        // non-cancelable dialog whose button finishes the activity and exits the process;
        // ERROR_MSG_6 opens a non-cancelable network-error dialog that only closes itself and pd.
        eventHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PINNING_ERROR:
                        AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                        builder.setMessage(R.string.remind_certPinning);

                        builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                                System.exit(0);
                            }
                        });
                        builder.setCancelable(false);

                        // The builder is prepared before this test, but only the first
                        // PINNING_ERROR shows it; repeats fall through to break with no dialog.
                        if (pinningErrorShown) {
                            break;
                        } else {
                            pinningErrorShown = true;
                            // show() returns the AlertDialog, whose android.R.id.message TextView
                            // is then centred; every dialog in this class uses this same
                            // show-then-centre step.
                            TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                            message.setGravity(android.view.Gravity.CENTER);
                        }
                        break;
                    case ERROR_MSG_6:
                        // Setting the flag before showing means a burst of ERROR_MSG_6 messages
                        // from several threads produces a single dialog.
                        if (!errorDialogShown) {
                            errorDialogShown = true;
                            AlertDialog.Builder errorMsg = new AlertDialog.Builder(_self);
                            errorMsg.setMessage(R.string.error_msg6);
                            errorMsg.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            });
                            errorMsg.setCancelable(false);
                            TextView message = ((TextView) errorMsg.show().findViewById(android.R.id.message));
                            message.setGravity(android.view.Gravity.CENTER);
                        }
                        break;
                }
            }
        };

        setListener();

        // ACCOUNT_NAME is a static on _AbstractActivity set from the calendar title string
        // resource, so every screen reading it after this point sees the localized value.
        _AbstractActivity.ACCOUNT_NAME = getResources().getString(R.string.calendar_title);
        Logger.logError("ACCOUNT_NAME", ACCOUNT_NAME);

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

        // Mode 0 is Context.MODE_PRIVATE; the editor is taken once here and reused by
        // showFirstTimeTnc, registerPush and registerPriceAlert.
        userSettings = this._self.getSharedPreferences("user_setting", 0);
        settingsEditor = userSettings.edit();
        // Defaults to true, so on a fresh install the first-time terms dialog opens after the
        // terms are fetched.
        firstLaunch = userSettings.getBoolean("first", true);

        IntentFilter intentFilter = new IntentFilter("mortgage_notify_token_refresh");
        // Passing a permission string means only senders holding that permission can deliver this
        // broadcast; the registration must be matched by unregisterReceiver in onDestroy.
        registerReceiver(tokenRefreshReceiver, intentFilter, "com.ncbhk.mortgage.android.hk.custom.push.permission", null);

        // CoreData.isFirstOpenApp is a process-wide static. Clearing it before starting the check
        // chain means a recreated MainActivity, for example after rotation, calls loadMainContent
        // directly instead of repeating the checks.
        if (CoreData.isFirstOpenApp) {
            CoreData.isFirstOpenApp = false;
            checkAppNotice();
        } else {
            loadMainContent();
        }

        //FCM
        Logger.logDebug(TAG, "------------FCM onCreate() --> getFcmToken");
        // Runs on both branches above: refresh the stored token without re-registering, then ask
        // for notification permission where the platform requires it.
        fetchFcmToken(false);
        requestNotificationPermission();
    }

    /**
     * First step of the start-up chain. It fetches a notice through CoreData.getIsCertPinning,
     * which reports back by callback and leaves the body in CoreData.url_result and a not-found
     * flag in CoreData.is404. Every path except takedown or pinning failure ends in
     * checkRootStatus.
     */
    private void checkAppNotice() {

        // The app notice applies only to bank 043
        if (!"043".equals(CoreData.BANK_ID)) {
            checkRootStatus();
            return;
        }

        pd.show();

        String noticeUrl = CoreData.HTTP_DOMAIN_APP_NOTICE;

        Logger.logError("requestAppNotice", noticeUrl);

        // When offline, the button of the error dialog moves on to checkRootStatus. The dialog
        // opens only while CoreData.isNoNetworkDialogShow is false; that static is shared by every
        // screen, so one no-network dialog is visible at a time.
        if (!isInternetConnection()) {
            if (pd.isShowing()) {
                pd.cancel();
            }
            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
            builder2.setMessage(R.string.error_msg6);
            builder2.setNegativeButton(R.string.normal_yes,
                    (dialog, which) -> {
                        dialog.cancel();
                        checkRootStatus();
                    });
            builder2.setCancelable(false);
            // Maintain only one dialog exist
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                message.setGravity(Gravity.CENTER);
            }
            return;
        }

        CoreData.getIsCertPinning(noticeUrl, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean isPinningSuccess) {
                // A reply that arrives after onStop is dropped without a dialog and without
                // continuing the chain.
                if (isStopped) {
                    return;
                }

                if (pd.isShowing()) {
                    pd.cancel();
                }

                if (isPinningSuccess) {
                    // Expected body: {"datas":[{...}]}. Only the first entry is used. If "datas"
                    // is empty, data stays an empty object, data.get("isTakedown") throws
                    // JSONException, and the catch continues with checkRootStatus, so an empty
                    // notice list means no notice.
                    if (CoreData.url_result != null && !CoreData.url_result.isEmpty() && CoreData.is404 == false) {
                        try {
                            JSONObject jsonObject = new JSONObject(CoreData.url_result);
                            Logger.logError("requestAppNotice", jsonObject.toString());
                            JSONArray jsonArray = jsonObject.getJSONArray("datas");
                            JSONObject data = new JSONObject();
                            if (jsonArray.length() > 0) {
                                data = jsonArray.getJSONObject(0);
                            }
                            // Picks the language block for the current locale; when no block
                            // matches, an empty object comes back and the "noticeText" lookup
                            // throws into the catch below.
                            JSONObject localized = getLocalizedJson(data);
                            // "Y" turns the notice button into an exit: finish() then
                            // System.exit(0). Any other value lets the button continue the chain
                            // with checkRootStatus.
                            boolean isTakedown = "Y".equals(data.get("isTakedown").toString());
                            String message = localized.get("noticeText").toString();
                            String buttonText = localized.get("btn").toString();

                            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                            builder.setMessage(message);
                            builder.setNegativeButton(buttonText, (dialog, which) -> {
                                if (isTakedown) {
                                    finish();
                                    System.exit(0);
                                } else {
                                    checkRootStatus();
                                }
                            });
                            builder.setCancelable(false);

                            TextView messageView = ((TextView) builder.show().findViewById(android.R.id.message));
                            messageView.setGravity(Gravity.CENTER);
                        } catch (JSONException e) {
                            checkRootStatus();
                            e.printStackTrace();
                        }
                    } else {
                        // is404 is reset before the dialog so the next request starts from false;
                        // an empty body without a 404 continues the chain silently.
                        if (CoreData.is404 == true) {

                            CoreData.is404 = false;

                            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                            builder2.setMessage(R.string.error_msg6);
                            builder2.setNegativeButton(R.string.normal_yes, (dialog, which) -> {
                                checkRootStatus();
                                dialog.cancel();
                            });
                            builder2.setCancelable(false);

                            CoreData.isNoNetworkDialogShow = true;
                            TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                            message.setGravity(Gravity.CENTER);
                        } else {
                            checkRootStatus();
                        }
                    }
                } else {
                    // A failed pinning check sends the user to the store listing for packageName,
                    // then ends the activity and exits the process; pinningErrorShown is set so
                    // worker threads do not raise a second pinning dialog.
                    pinningErrorShown = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.remind_certPinning);
                    builder.setNegativeButton(R.string.normal_yes, (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        startActivity(intent);
                        finish();
                        System.exit(0);
                    });
                    builder.setCancelable(false);
                    TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                    message.setGravity(Gravity.CENTER);
                }
            }

            @Override
            public void sendTimeOutResult(boolean isTimeoutException) {
                if (isStopped) {
                    return;
                }

                if (pd.isShowing()) {
                    pd.cancel();
                }

                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                builder2.setMessage(R.string.error_msg6);
                builder2.setNegativeButton(R.string.security_confirm,
                        (dialog, which) -> {
                            checkRootStatus();
                            dialog.dismiss();
                        });
                builder2.setCancelable(false);

                // Maintain only one dialog exist
                if (CoreData.isNoNetworkDialogShow == false) {
                    CoreData.isNoNetworkDialogShow = true;
                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                    message.setGravity(Gravity.CENTER);
                }
            }
        });
    }

    /**
     * Maps the current language to a key of the notice entry: a value containing zh_HK or zh_TW
     * gives "zh_TW", zh_CN gives "zh_CN", and one starting with "en" gives "en"; a later match
     * overrides an earlier one. Example: "en_US" reads jo's "en" value. The value is turned to
     * text and parsed again, so it may be stored as a nested object or as a JSON string. A missing
     * key throws JSONException to the caller.
     */
    private JSONObject getLocalizedJson(JSONObject jo) throws JSONException {
        JSONObject defaultJo = new JSONObject();
        String curlng = LanguageManager.getLanguage(this);
        if (curlng.contains("zh_HK") || curlng.contains("zh_TW")) {
            defaultJo = new JSONObject(jo.get("zh_TW").toString());
        }
        if (curlng.contains("zh_CN")) {
            defaultJo = new JSONObject(jo.get("zh_CN").toString());
        }
        if (curlng.startsWith("en")) {
            defaultJo = new JSONObject(jo.get("en").toString());
        }
        return defaultJo;
    }

    /**
     * Called last in loadMainContent. When CoreData.ComeFromReceivedPush is set it reads the push
     * extras and either routes a price update to the list or detail screen or shows the push text;
     * otherwise it runs registerPush.
     */
    private void handlePushIntent() {
        if (CoreData.ComeFromReceivedPush) {
            Bundle extras = _self.getIntent().getExtras();

            if (extras != null) {
                isPriceUpdated = extras.getBoolean("isPriceUpdated", false);

                if (extras.getString("ReceiveUnitId") != null) {
                    receiveUnitId = extras.getString("ReceiveUnitId");
                } else {
                    receiveUnitId = "";
                }

                if (extras.getString("message") != null) {
                    receiveMessage = extras.getString("message");
                } else {
                    receiveMessage = "";
                }
            }

            // Price-update pushes reset both CoreData position statics to 0, the same values the
            // property-note tile sets, before opening a property screen.
            if (isPriceUpdated) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }

                CoreData.scrollbarPosition = 0;
                CoreData.mainpagetabinPosition = 0;

                Intent intent = new Intent();

                // Reads the unit id again straight from the current intent, overriding the value
                // taken from extras above whenever the extra is present.
                if (_self.getIntent().getStringExtra("ReceiveUnitId") != null) {
                    receiveUnitId = _self.getIntent().getStringExtra("ReceiveUnitId");
                }

                boolean isUnitIdInBookmark = false;
                // Scans the bookmarks for one whose UnitPushId equals the pushed id; an empty or
                // null id skips the scan and leaves isUnitIdInBookmark false.
                if ((receiveUnitId != null) && (!receiveUnitId.equals(""))) {
                    for (int i = 0; i < MortgageRecordObjectList.size(); i++) {
                        if (receiveUnitId.equals(MortgageRecordObjectList.get(i).UnitPushId)) {
                            isUnitIdInBookmark = true;
                        }
                    }
                }

                // With no id or no matching bookmark, the list screen opens with isPriceUpdated
                // true; FLAG_ACTIVITY_NO_HISTORY keeps that screen out of the back stack once the
                // user leaves it.
                if ((receiveUnitId == null) || (receiveUnitId.equals("")) || (!isUnitIdInBookmark)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("isPriceUpdated", true);

                    intent.setClass(_self, PropertyNoteActivity.class);
                    startActivity(intent);
                } else {
                    // For a matching bookmark its list index is passed as "position", along with
                    // the pushed id and the ReceivedAlertPush flag, to PropertyNoteDetailActivity,
                    // and this activity finishes.
                    for (int i = 0; i < MortgageRecordObjectList.size(); i++) {
                        MortgageRecordObject mortgageRecord = new MortgageRecordObject();

                        String unitId = MortgageRecordObjectList.get(i).UnitPushId;
                        if (unitId != null && unitId.equals(receiveUnitId)) {
                            intent.putExtra("position", i);
                            intent.putExtra("ReceivedAlertPush", true);
                            intent.putExtra("ReceiveUnitId", receiveUnitId);

                            intent.setClass(_self, PropertyNoteDetailActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            } else {
                // Non-price pushes with text show it in a plain dialog; removing both extras on OK
                // keeps the same text from appearing again when the intent is read later.
                if ((receiveMessage != null) && (!receiveMessage.equals(""))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                    builder.setMessage(receiveMessage);
                    builder.setPositiveButton(getResources().getString(R.string.normal_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MainActivity.this.getIntent().removeExtra("ReceiveUnitId");
                            MainActivity.this.getIntent().removeExtra("message");
                            dialog.dismiss();
                        }
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            }
        } else {
            registerPush();
        }
    }

    /**
     * postRegPush runs first. On the first install each bookmark gets registerPriceAlert with its
     * list index, so the server reply can store a UnitPushId on that record; each reply clears
     * "firstinstall" and checks alert status. Example: 3 bookmarks start 3 worker threads with
     * indexes 0, 1 and 2.
     */
    private void registerPush() {
        Logger.logDebug(TAG, "------------FCM regPush()");
        postRegPush();

        this.bfirstinstall = this.userSettings.getBoolean("firstinstall", true);
        if (this.bfirstinstall) {
            if (MortgageRecordObjectList.size() > 0) {
                for (int i = 0; i < MortgageRecordObjectList.size(); i++) {
                    registerPriceAlert(CoreData.getRegistrationId(_self), MortgageRecordObjectList.get(i).strunitcode, MortgageRecordObjectList
                            .get(i).intValHighPrice, MortgageRecordObjectList.get(i).intValLowPrice, MortgageRecordObjectList
                            .get(i).isValAlertOn, i);
                }
            } else {
                // With no bookmarks there is nothing to register, so the first-install flag is
                // cleared and saved at once and the next call takes the status-check branch.
                bfirstinstall = false;

                settingsEditor.putBoolean("firstinstall", bfirstinstall);
                settingsEditor.commit();
            }
        } else {
            // Later launches only ask the server for the alert status of bookmarks whose
            // isManualInput is 0, identified by their UnitPushId values.
            ArrayList<String> arrIds = new ArrayList<String>();

            for (int i = 0; i < MortgageRecordObjectList.size(); i++) {
                MortgageRecordObject mortgageRecord = new MortgageRecordObject();
                if (MortgageRecordObjectList.get(i).isManualInput == 0) {
                    arrIds.add(MortgageRecordObjectList.get(i).UnitPushId);
                }
            }

            checkPushAlertStatus(_self, arrIds);
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The request is made
     * when the permission is neither granted nor reported as permanently denied by
     * PermissionHelper, so a user who refused for good is not asked again.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppPermission perm = AppPermission.POST_NOTIFICATIONS;
            boolean notGranted = !PermissionHelper.isPermanentlyDenied(perm)
                    && !PermissionHelper.isGranted(this, perm.getPermissionName());
            if (notGranted) {
                PermissionHelper.requestPermissionByName(this, perm, null, null);
            }
        }
    }

    /**
     * Every tile and both add buttons share this activity's onClick; this must run after findView,
     * otherwise the fields are still null.
     */
    private void setListener() {
        addButton.setOnClickListener(this);
        propertyNoteIcon.setOnClickListener(this);
        valuationIcon.setOnClickListener(this);
        calculatorIcon.setOnClickListener(this);
        applyNowIcon.setOnClickListener(this);
        mortgagePlanIcon.setOnClickListener(this);
        consultationIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
        propertyNewsIcon.setOnClickListener(this);
        tncLayout.setOnClickListener(this);
        firstAddButton.setOnClickListener(this);
    }

    /**
     * Step after the update check. It fetches a list of OS versions and compares
     * Build.VERSION.RELEASE with each entry's "version" through VersionNumber. When compareTo
     * returns exactly 1 for any entry, a warning opens whose button continues to
     * downloadCertificates; otherwise, or on a JSON error, the chain moves on directly.
     */
    private void checkBlackList() {
        Logger.logError("checkBlackList", "checkBlackList");
        String blackListUrl = CoreData.HTTPDOMAIN_BLACKLIST;
        if (!isInternetConnection()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
            builder2.setMessage(R.string.error_msg6);
            builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder2.setCancelable(false);

            // Maintain only one dialog exist
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                message.setGravity(Gravity.CENTER);
            }
            return;
        }
        CoreData.getIsCertPinning(blackListUrl, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean isPinningSuccess) {
                if (isPinningSuccess) {
                    if (CoreData.url_result != null || CoreData.url_result != "") {
                        if (CoreData.is404 == false) {
                            VersionNumber versionNumber1 = new VersionNumber(Build.VERSION.RELEASE);
                            try {
                                JSONObject jsonObject = new JSONObject(CoreData.url_result);
                                JSONArray jsonArray = jsonObject.getJSONArray("datas");
                                boolean isBlack = false;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    VersionNumber versionNumber2 = new VersionNumber(jsonArray.getJSONObject(i).getString("version"));
                                    // Only the first entry that matches opens a dialog, because
                                    // the loop breaks right after showing it; isBlack stops the
                                    // direct call below, so downloadCertificates runs once, from
                                    // the dialog button.
                                    if (versionNumber1.compareTo(versionNumber2) == 1) {
                                        isBlack = true;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                                        builder.setMessage(R.string.remind_blackList);

                                        builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                downloadCertificates();

                                            }
                                        });
                                        builder.setCancelable(false);
                                        TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                                        message.setGravity(android.view.Gravity.CENTER);
                                        break;
                                    }
                                }
                                if (!isBlack) {
                                    downloadCertificates();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                downloadCertificates();
                            }
                        } else {
                            // A 404 ends the chain at an error dialog whose button only closes it
                            // and pd; loadMainContent is not reached from here.
                            if (CoreData.is404 == true) {
                                CoreData.is404 = false;
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                                builder2.setMessage(R.string.error_msg6);
                                builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (pd.isShowing()) {
                                            pd.cancel();
                                        }
                                        dialog.cancel();
                                    }
                                });
                                builder2.setCancelable(false);

                                // Maintain only one dialog exist
                                if (CoreData.isNoNetworkDialogShow == false) {
                                    CoreData.isNoNetworkDialogShow = true;
                                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                                    message.setGravity(Gravity.CENTER);
                                }
                            }
                        }
                    }
                } else {
                    // A pinning failure here opens a warning whose button only closes it, so the
                    // chain stops at this step.
                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.remind_certPinning);

                    builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.setCancelable(false);
                    TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                    message.setGravity(android.view.Gravity.CENTER);
                }
            }

            @Override
            public void sendTimeOutResult(boolean isTimeoutException) {
                if (isStopped) {
                    return;
                }

                // The timeout dialog's button only closes it and pd; the chain does not go on to
                // the certificate download.
                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                builder2.setMessage(R.string.error_msg6);
                builder2.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
                builder2.setCancelable(false);

                // Maintain only one dialog exist
                if (CoreData.isNoNetworkDialogShow == false) {
                    CoreData.isNoNetworkDialogShow = true;
                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                    message.setGravity(Gravity.CENTER);
                }
            }
        });

    }

    /**
     * Step after root detection. The body's "datas" array holds the soft-update entry at index 0
     * and the hard-update entry at index 1, each mapped to ForceUpdateData with a version and a
     * url. The installed versionName is compared with both through VersionNumber.compareNumeric.
     */
    private void checkForceUpdate() {
        // force update
        String forceUpdateUrl = CoreData.HTTPDOMAIN_FORCEUPDATE;
        if (!isInternetConnection()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
            builder2.setMessage(R.string.error_msg6);
            builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder2.setCancelable(false);

            // Maintain only one dialog exist
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                message.setGravity(Gravity.CENTER);
            }
            return;
        }
        CoreData.getIsCertPinning(forceUpdateUrl, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean isPinningSuccess) {
                if (isStopped) {
                    return;
                }

                if (isPinningSuccess) {
                    if (CoreData.url_result != null || CoreData.url_result != "") {
                        if (CoreData.is404 == false) {
                            try {
                                JSONObject jsonObject = new JSONObject(CoreData.url_result);

                                ForceUpdateData softVersion = JsonMapper.fromJson(jsonObject.getJSONArray("datas").get(0).toString(), new ForceUpdateData());
                                ForceUpdateData forceVersion = JsonMapper.fromJson(jsonObject.getJSONArray("datas").get(1).toString(), new ForceUpdateData());

                                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                                VersionNumber appVersionNumber = new VersionNumber(pi.versionName);
                                VersionNumber hardVersionNumber = new VersionNumber(forceVersion.version);
                                VersionNumber softVersionNumber = new VersionNumber(softVersion.version);

                                TextView message;
                                // Below the hard version the only button opens forceVersion.url
                                // and exits, so the app cannot be used. Below the soft version,
                                // Yes does the same with softVersion.url and No continues with
                                // checkBlackList.
                                if (appVersionNumber.compareNumeric(hardVersionNumber) == -1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                                    builder.setMessage(R.string.remind_forceUpdate);

                                    builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forceVersion.url));
                                            startActivity(intent);
                                            MainActivity.this.finish();
                                            System.exit(0);
                                        }
                                    });
                                    builder.setCancelable(false);
                                    message = ((TextView) builder.show().findViewById(android.R.id.message));
                                } else if (appVersionNumber.compareNumeric(softVersionNumber) == -1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                                    builder.setMessage(R.string.remind_softUpdate);
                                    builder.setPositiveButton(R.string.apply_now_aip_general_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(softVersion.url));
                                            startActivity(intent);
                                            MainActivity.this.finish();
                                            System.exit(0);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.apply_now_aip_general_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.cancel();
                                            checkBlackList();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    message = ((TextView) builder.show().findViewById(android.R.id.message));
                                } else {
                                    checkBlackList();
                                    return;
                                }
                                message.setGravity(android.view.Gravity.CENTER);

                            } catch (JSONException e) {
                                // Malformed JSON, fewer than two entries or a missing package
                                // entry are only logged here, so the chain stops at this step.
                                e.printStackTrace();
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (CoreData.is404 == true) {
                                CoreData.is404 = false;
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                                builder2.setMessage(R.string.error_msg6);
                                builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (pd.isShowing()) {
                                            pd.cancel();
                                        }
                                        dialog.cancel();
                                    }
                                });
                                builder2.setCancelable(false);

                                // Maintain only one dialog exist
                                if (CoreData.isNoNetworkDialogShow == false) {
                                    CoreData.isNoNetworkDialogShow = true;
                                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                                    message.setGravity(Gravity.CENTER);
                                }
                                return;
                            }

                        }
                    }
                } else {
                    // Uses a dedicated message for pinning failures during the update check; the
                    // button opens the store listing for packageName and exits the process.
                    pinningErrorShown = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.remind_certPinning_inUpdate);

                    builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            startActivity(intent);
                            MainActivity.this.finish();
                            System.exit(0);
                        }
                    });
                    builder.setCancelable(false);
                    TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                    message.setGravity(android.view.Gravity.CENTER);
                }
            }

            @Override
            public void sendTimeOutResult(boolean isTimeoutException) {
                if (isStopped) {
                    return;
                }

                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                builder2.setMessage(R.string.error_msg6);
                builder2.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        dialog.dismiss();
                    }
                });
                builder2.setCancelable(false);

                // Maintain only one dialog exist
                if (CoreData.isNoNetworkDialogShow == false) {
                    CoreData.isNoNetworkDialogShow = true;
                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                    message.setGravity(Gravity.CENTER);
                }
                return;
            }
        });
    }

    /**
     * RootDetector.context must be set before isRooted is called. A rooted device gets a warning
     * that shows the detector's status text in parentheses, while the same status is reported to
     * the server without pinning; the warning's button still proceeds to checkForceUpdate, so root
     * detection informs but does not block.
     */
    private void checkRootStatus() {
        pd.show();
        RootDetector.context = this;

        if (RootDetector.isRooted()) {
            String status = RootDetector.getRootStatus();
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(_self.getString(R.string.remind_isroot) + "(" + status + ")");

            builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkForceUpdate();
                }
            });
            builder.setCancelable(false);
            TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
            message.setGravity(android.view.Gravity.CENTER);

            // The URL template gets three values in this order: current language, package name and
            // root status.
            String ROOT_URL = String.format(CoreData.HTTPDOMAIN_UPLOAD_ROOT_ERRORCODE, LanguageManager.getCurrentLanguage(), this.getPackageName(), status);
            CoreData.getWithoutCertPinning(ROOT_URL);


        } else {
            checkForceUpdate();
        }
    }

    /**
     * Fetches a list shaped as {"result":[{"path":...}]}. An empty list, or a JSON error, goes
     * straight to loadMainContent. Otherwise expectedCertCount is set before any download starts,
     * so each completion can compare its count against the final total.
     */
    private void downloadCertificates() {

        final String certListURL = CoreData.HTTPDOMAIN_CERTLIST;
        if (!isInternetConnection()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
            builder2.setMessage(R.string.error_msg6);
            builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder2.setCancelable(false);

            // Maintain only one dialog exist
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                message.setGravity(Gravity.CENTER);
            }
            return;
        }
        CoreData.getIsCertPinning(certListURL, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean isPinningSuccess) {
                if (isPinningSuccess) {
                    if (CoreData.is404 == false) {
                        try {
                            JSONObject jsonObject = new JSONObject(CoreData.url_result);

                            JSONArray jsonArray = jsonObject.getJSONArray("result");

                            if (jsonArray.length() == 0) {
                                expectedCertCount = 0;
                                loadMainContent();
                            } else {
                                expectedCertCount = jsonArray.length();
                                // One request per path; there is no ordering between them, and
                                // whichever success makes the count reach the total triggers
                                // loadMainContent.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String path = jsonArray.getJSONObject(i).getString("path");
                                    downloadCertificate(path);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadMainContent();
                        }
                    } else {
                        if (CoreData.is404 == true) {
                            CoreData.is404 = false;
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                            builder2.setMessage(R.string.error_msg6);
                            builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (pd.isShowing()) {
                                        pd.cancel();
                                    }
                                    dialog.cancel();
                                }
                            });
                            builder2.setCancelable(false);

                            // Maintain only one dialog exist
                            if (CoreData.isNoNetworkDialogShow == false) {
                                CoreData.isNoNetworkDialogShow = true;
                                TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                                message.setGravity(Gravity.CENTER);
                            }
                            return;
                        }
                    }
                } else {
                    // A pinning failure on the list itself warns, but its button still calls
                    // loadMainContent, so start-up continues without the downloaded certificates.
                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.remind_certPinning);

                    builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            loadMainContent();
                        }
                    });
                    builder.setCancelable(false);
                    TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                    message.setGravity(android.view.Gravity.CENTER);
                }

            }

            @Override
            public void sendTimeOutResult(boolean isTimeoutException) {
                if (isStopped) {
                    return;
                }

                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                builder2.setMessage(R.string.error_msg6);
                builder2.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });

                builder2.setCancelable(false);
                // Maintain only one dialog exist
                if (CoreData.isNoNetworkDialogShow == false) {

                    CoreData.isNoNetworkDialogShow = true;
                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                    message.setGravity(Gravity.CENTER);
                }
            }
        });

    }

    /**
     * Downloads one certificate with a pinned check. Each success adds one to downloadedCertCount
     * and the success that makes it equal to expectedCertCount calls loadMainContent. Example:
     * expected 2, two successes load the content; one success and one failure show the exit dialog
     * and never load. Only the first failure builds the dialog.
     */
    public void downloadCertificate(String certURL) {
        CoreData.getIsCertPinningForCertDownload(certURL, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean isPinningSuccess) {
                if (isPinningSuccess) {
                    downloadedCertCount++;
                    if (downloadedCertCount == expectedCertCount) loadMainContent();
                } else if (!certDownloadFailed) {
                    certDownloadFailed = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.remind_cert_download_fail);

                    builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                            System.exit(0);
                        }
                    });
                    builder.setCancelable(false);
                    TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                    message.setGravity(android.view.Gravity.CENTER);
                }

            }

            @Override
            public void sendTimeOutResult(boolean isTimeoutException) {
                if (isStopped) {
                    return;
                }

                // A timeout shows the shared network-error dialog; its button only closes it and
                // pd, so loadMainContent is not called for this download.
                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                builder2.setMessage(R.string.error_msg6);
                builder2.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });

                builder2.setCancelable(false);
                // Maintain only one dialog exist
                if (CoreData.isNoNetworkDialogShow == false) {

                    CoreData.isNoNetworkDialogShow = true;
                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                    message.setGravity(Gravity.CENTER);
                }

            }
        });

    }

    /**
     * Fetches the terms on a worker thread through jsonclass.fetchJson. CoreData.isTimeout leads
     * to ERROR_MSG_6 unless the activity has stopped, and a null result leads to PINNING_ERROR
     * unless one was already shown. Otherwise the first "datas" entry becomes tncObjectList and is
     * cached with saveTNCLocal; on a JSON error the cached text from getTNCFromLocal is parsed
     * instead.
     */
    protected void fetchTncData() {

        pd.show();
        if (!isInternetConnection()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
            builder2.setMessage(R.string.error_msg6);
            builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder2.setCancelable(false);

            // Maintain only one dialog exist
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                message.setGravity(Gravity.CENTER);
            }
            return;
        }
        // fetchJson blocks, so it runs off the main thread; every view update from here goes
        // through eventHandler or mHandler.
        new Thread(new Runnable() {

            @Override

            public void run() {
                String TNCURL = CoreData.HTTPDOMAIN_TNC;

                JSONObject json = jsonclass.fetchJson(TNCURL);

                if (CoreData.isTimeout) {
                    if (isStopped) {
                        return;
                    }
                    eventHandler.sendEmptyMessage(ERROR_MSG_6);
                    return;
                } else {
                    if (json != null) {

                        isAPIStatusOK(TNCURL);

                        String tmpTNCData = JsonMapper.getRawData(TNCURL);

                        if (tmpTNCData != null || tmpTNCData != "") {
                            try {

                                // Only the first element of "datas" is used and stored in the
                                // inherited tncObjectList field that the drawer and the first-time
                                // dialog read later.
                                tncObjectList = JsonMapper.fromJson((json.getJSONArray("datas").get(0).toString()), new TncObjectList());

                                if (tncObjectList != null) {

                                    saveTNCLocal(json.getJSONArray("datas").get(0).toString());

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                                // Fallback path: a cached copy from an earlier successful fetch
                                // keeps the terms available when today's response cannot be
                                // parsed.
                                if (getTNCFromLocal() != null && !getTNCFromLocal().equals("")) {
                                    tncObjectList = JsonMapper.fromJson(getTNCFromLocal(), new TncObjectList());
                                    Logger.logDebug("TNC", "cache data used");
                                    Logger.logDebug("TNC Data", getTNCFromLocal());
                                }

                            }
                        }

                        // Posted to the main thread because tncScrollDialog and showFirstTimeTnc
                        // touch views; when tncObjectList is still null, only pd is dismissed.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (tncObjectList != null) {

                                    tncScrollDialog();

                                    // firstLaunch stays true until the user accepts, so the
                                    // first-time dialog opens again on each content load before
                                    // acceptance.
                                    if (firstLaunch) {

                                        showFirstTimeTnc();

                                    }
                                }

                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });

                        return;
                    } else {
                        if (pinningErrorShown) return;
                        eventHandler.sendEmptyMessage(PINNING_ERROR);
                    }
                }

            }
        }).start();

    }

    /**
     * Builds the id part of the query starting from "&ids=" and appends "&ids=<id>" for each
     * non-empty id. Example: ["A", "", "B"] gives "&ids=&ids=A&ids=B". The registration id and
     * Firebase token are added, and the request runs on a worker thread with the same timeout and
     * null handling as fetchTncData.
     */
    public void checkPushAlertStatus(final Context context, final ArrayList<String> arrIds) {

        if (!isInternetConnection()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
            builder2.setMessage(R.string.error_msg6);
            builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder2.setCancelable(false);

            // Maintain only one dialog exist
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                message.setGravity(Gravity.CENTER);
            }
            return;
        }

        new Thread(new Runnable() {

            @Override

            public void run() {

                Logger.logError("arrids size", "" + arrIds.size());
                String strIds = "&ids=";

                for (int x = 0; x < arrIds.size(); x++) {

                    if ((arrIds.get(x) != null) && (!arrIds.get(x).equals(""))) {
                        strIds = strIds + "&ids=" + arrIds.get(x);
                    }

                }

                Logger.logError("ids", "" + strIds);

                String urltmp = CoreData.HTTPDOMAIN_PUAH_ALERT_CHECKING_NEW + strIds + "&token=" + CoreData.getRegistrationId(_self) + "&fcmToken=" + CoreData.getFcmToken(_self);

                JSONObject json = jsonclass.fetchJson(urltmp);

                if (CoreData.isTimeout) {

                    if (isStopped) {
                        return;
                    }

                    eventHandler.sendEmptyMessage(ERROR_MSG_6);
                    return;
                } else {

                    if (json != null) {
                        try {

                            // Each non-manual bookmark first gets UnitPushIndicator 0, then 1
                            // (with isValAlertOn set to 0) if any "datas" entry has indicator true
                            // and an id equal to its UnitPushId. Manual bookmarks keep their
                            // values, and every record is saved with updateBookmark.
                            for (int i = 0; i < MortgageRecordObjectList.size(); i++) {

                                MortgageRecordObject mortgageRecord = MortgageRecordObjectList.get(i);

                                if (mortgageRecord.isManualInput == 0) {
                                    mortgageRecord.UnitPushIndicator = 0;

                                    for (int k = 0; k < json.getJSONArray("datas").length(); k++) {
                                        if ((json.getJSONArray("datas").getJSONObject(k).getBoolean("indicator")) && (json.getJSONArray("datas")
                                                .getJSONObject(k).getString("id").equals(mortgageRecord.UnitPushId))) {
                                            mortgageRecord.UnitPushIndicator = 1;
                                            mortgageRecord.isValAlertOn = 0;
                                        }
                                    }

                                }

                                updateBookmark(mortgageRecord);

                                // The refresh is posted once per bookmark; each run hides the
                                // banner, shows it again if any record has indicator 1, scrolls to
                                // the first such row and refreshes the adapter.
                                if (isAPIStatusOK(urltmp)) {
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            indicatorMsgLayout.setVisibility(View.GONE);

                                            boolean moveto = false;
                                            for (int i = 0; i < MortgageRecordObjectList.size(); i++) {

                                                MortgageRecordObject mortgageRecord = MortgageRecordObjectList.get(i);
                                                if (mortgageRecord.UnitPushIndicator == 1 && MortgageRecordObjectList.size() > 0) {
                                                    indicatorMsgLayout.setVisibility(View.VISIBLE);

                                                }

                                                if (!moveto && mortgageRecord.UnitPushIndicator == 1) {
                                                    propertyListView.setSelectionFromTop(i, 0);
                                                    moveto = true;
                                                }
                                            }

                                            if (listAdapter != null) {

                                                listAdapter.notifyDataSetChanged();

                                            }

                                        }
                                    });
                                }
                            }

                            // Posted after the loop, so it runs after the per-bookmark refreshes
                            // already queued on mHandler.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }

                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    } else {
                        if (pinningErrorShown) return;
                        eventHandler.sendEmptyMessage(PINNING_ERROR);

                    }
                }
            }
        }).start();

    }

    /**
     * Maps one bookmark to a server-side price alert on a worker thread. The query carries the
     * registration token, the Uri-encoded unit code and the high and low values; position is the
     * bookmark's index in MortgageRecordObjectList, used to store the returned id on the right
     * record.
     */
    public void registerPriceAlert(final String token, final String unitId, final long valueHi, final long valueLow, final long status, final int position) {

        if (pd.isShowing()) {
            pd.show();
        }
        if (!isInternetConnection()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
            builder2.setMessage(R.string.error_msg6);
            builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });
            builder2.setCancelable(false);

            // Maintain only one dialog exist
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                message.setGravity(Gravity.CENTER);
            }
            return;
        }
        new Thread(new Runnable() {

            @Override

            public void run() {

                // unitId goes through Uri.encode because unit codes may hold characters that are
                // not valid in a query; the numeric and token values are appended as they are.
                String url = CoreData.HTTPDOMAIN_PUAH_ALERT_MAPPING + "token=" + token + "&unitId=" + Uri.encode(unitId) + "&maxValue=" + valueHi
                        + "&minValue=" + valueLow + "&fcmToken=" + CoreData.getFcmToken(_self);

                JSONObject json = jsonclass.fetchJson(url);


                if (CoreData.isTimeout) {

                    if (isStopped) {
                        return;
                    }

                    eventHandler.sendEmptyMessage(ERROR_MSG_6);
                    return;
                } else {
                    if (json != null) {
                        try {
                            if (isAPIStatusOK(url)) {

                                // The first "datas" value becomes the record's UnitPushId and the
                                // record is saved. Example: position 2 with datas ["U1"] stores
                                // "U1" on the third bookmark.
                                for (int i = 0; i < json.getJSONArray("datas").length(); i++) {
                                    MortgageRecordObject mortgageRecord = MortgageRecordObjectList.get(position);

                                    mortgageRecord.UnitPushId = json.getJSONArray("datas").getString(0);

                                    updateBookmark(mortgageRecord);

                                }

                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (pd.isShowing()) {
                                            pd.dismiss();
                                        }

                                        // The first-install flag is cleared only after a
                                        // successful reply, so a failed registration leaves
                                        // registerPriceAlert to run again on the next push
                                        // registration.
                                        bfirstinstall = false;

                                        settingsEditor.putBoolean("firstinstall", bfirstinstall);
                                        settingsEditor.commit();

                                        ArrayList<String> arrIds = new ArrayList<String>();

                                        for (int i = 0; i < MortgageRecordObjectList.size(); i++) {
                                            MortgageRecordObject mortgageRecord = new MortgageRecordObject();

                                            // The follow-up status check covers only non-manual
                                            // bookmarks whose alert is on, unlike the registerPush
                                            // branch, which includes every non-manual bookmark.
                                            if ((MortgageRecordObjectList.get(i).isManualInput == 0) && (MortgageRecordObjectList.get(i).isValAlertOn == 1)) {
                                                arrIds.add(MortgageRecordObjectList.get(i).UnitPushId);
                                            }
                                        }
                                        checkPushAlertStatus(_self, arrIds);
                                    }
                                });
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;

                    } else {
                        if (pinningErrorShown) return;
                        eventHandler.sendEmptyMessage(PINNING_ERROR);

                    }
                }
            }
        }).start();

    }

    /**
     * End of the start-up chain, and the direct entry when the chain is skipped. It discards the
     * cached PinnedSSLSocketFactory and builds a new one, so the factory is created after the
     * certificate downloads that come before this call, then loads the terms, logs the page hit,
     * binds a fresh adapter and handles push extras.
     */
    public void loadMainContent() {

        PinnedSSLSocketFactory.instance = null;
        PinnedSSLSocketFactory.buildFactory(MainApplication.appContext);

        if (pd.isShowing()) {
            pd.cancel();
        }

        // The property-note filter is reset only while no terms have been loaded yet.
        if (tncObjectList == null) {
            resetPropertNoteFilter();
        }

        fetchTncData();

        HitRateManager.getInstance().logHit(_self, HitRateType.main.main_page.name(), HitRateType.main.main_page.name());
        HitRateManager.getInstance().convertToHitRateData(_self);


        // A new adapter is created on every call; the list reads MortgageRecordObjectList live, so
        // it only needs notifyDataSetChanged when records change.
        listAdapter = new PropertyAdapter(this);

        propertyListView.setAdapter(listAdapter);
        propertyListView.setOnItemClickListener(listAdapter);

        handlePushIntent();
    }

    /**
     * Opens a non-cancelable dialog with a web view for the appointment introduction. Accept
     * writes "first" = false, so it does not open again. The URL shown and the accept label depend
     * on the language, and the page is either loaded directly or fetched through a pinned check
     * first.
     */
    protected void showFirstTimeTnc() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_self);
        LayoutInflater factory = (LayoutInflater) _self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) factory.inflate(R.layout.firsttimetncdialog, null);

        builder.setPositiveButton(getResources().getString(R.string.loading_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                firstLaunch = false;
                settingsEditor.putBoolean("first", firstLaunch);
                settingsEditor.commit();
                dialog.dismiss();
            }

        });

        builder.setCancelable(false);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        dialog.show();

        dialogWebView = (WebView) layout.findViewById(R.id.webMain);
        dialogWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // getButton is read only after show(), because the dialog's buttons do not exist before it
        // has been shown.
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        dialogWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Every link is loaded in the same view, and the button label follows the page: matching
        // the zh_TW, en or zh_CN URL of IntroOfAppointment picks the label in that language, and
        // any other URL resets it to the default accept text.
        dialogWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                okButton.setText(R.string.loading_accept);

                if (url.equalsIgnoreCase(tncObjectList.IntroOfAppointment.zh_TW)) {
                    okButton.setText(R.string.loading_accept_t);

                } else if (url.equalsIgnoreCase(tncObjectList.IntroOfAppointment.en)) {
                    okButton.setText(R.string.loading_accept_e);

                } else if (url.equalsIgnoreCase(tncObjectList.IntroOfAppointment.zh_CN)) {
                    okButton.setText(R.string.loading_accept_s);

                }

                view.loadUrl(url);
                return true;
            }
        });

        dialogWebView.getSettings().setJavaScriptEnabled(true);
        dialogWebView.getSettings().setUseWideViewPort(false);

        if (tncObjectList.IntroOfAppointment != null) {
            if (!isInternetConnection()) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                builder2.setMessage(R.string.error_msg6);
                builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
                builder2.setCancelable(false);

                // Maintain only one dialog exist
                if (CoreData.isNoNetworkDialogShow == false && isStopped == false) {
                    CoreData.isNoNetworkDialogShow = true;
                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                    message.setGravity(Gravity.CENTER);
                }
                return;
            }
            // CoreData.urllist holds domains that already passed a pinned check in this process. A
            // known domain is loaded directly; an unknown one is fetched with getIsCertPinning,
            // its domain is added, and the fetched body is shown with loadDataWithBaseURL so
            // relative links resolve against the original URL.
            CoreData.islist = false;
            for (String tmp : CoreData.urllist) {
                if (tmp.equals(CoreData.GeturlDomain(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.IntroOfAppointment)))) {
                    CoreData.islist = true;
                }
            }

            if (CoreData.islist) {

                dialogWebView.loadUrl(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.IntroOfAppointment));

            } else {
                CoreData.getIsCertPinning(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.IntroOfAppointment),
                        new CoreData.certCheckingResultCallback() {
                            @Override
                            public void sendResult(boolean isPinningSuccess) {
                                if (isStopped) {
                                    return;
                                }
                                if (isPinningSuccess) {

                                    CoreData.urllist.add(CoreData.GeturlDomain(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList
                                            .IntroOfAppointment)));

                                    dialogWebView.loadDataWithBaseURL(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.IntroOfAppointment),
                                            CoreData.url_result, "text/html", "utf-8", null);

                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                                    builder.setMessage(R.string.remind_certPinning);

                                    builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setCancelable(false);

                                    if (isStopped) {
                                        return;
                                    }
                                    TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                                    message.setGravity(android.view.Gravity.CENTER);
                                }
                            }

                            @Override
                            public void sendTimeOutResult(boolean isTimeoutException) {

                                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                                builder2.setMessage(R.string.error_msg6);
                                builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (pd.isShowing()) {
                                            pd.dismiss();
                                        }
                                    }
                                });
                                builder2.setCancelable(false);

                                // Maintain only one dialog exist
                                if (CoreData.isNoNetworkDialogShow == false && isStopped == false) {
                                    CoreData.isNoNetworkDialogShow = true;
                                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                                    message.setGravity(Gravity.CENTER);
                                }
                                return;
                            }
                        });
            }

        }

    }

    /**
     * Looks up every view field from activity_main and must run after setContentView and before
     * setListener, which dereferences these fields.
     */
    public void findView() {
        addButton = (RelativeLayout) findViewById(R.id.btnAdd);
        propertyNoteIcon = (RelativeLayout) findViewById(R.id.btnIcon1);
        valuationIcon = (RelativeLayout) findViewById(R.id.btnIcon2);
        calculatorIcon = (RelativeLayout) findViewById(R.id.btnIcon3);
        applyNowIcon = (RelativeLayout) findViewById(R.id.btnIcon4);
        mortgagePlanIcon = (RelativeLayout) findViewById(R.id.btnIcon5);
        consultationIcon = (RelativeLayout) findViewById(R.id.btnIcon6);
        calendarIcon = (RelativeLayout) findViewById(R.id.btnIcon7);
        propertyNewsIcon = (RelativeLayout) findViewById(R.id.btnIcon8);
        tncLayout = (RelativeLayout) findViewById(R.id.LayoutTNC);
        firstAddLayout = (RelativeLayout) findViewById(R.id.LayoutFirstAdd);
        propertyListView = (ListView) findViewById(R.id.listProperty);
        firstAddButton = (TextView) findViewById(R.id.btnFirstAdd);
        indicatorMsgLayout = (LinearLayout) findViewById(R.id.TxtIndicatorMsg);
        arrowImage = (ImageView) findViewById(R.id.imgArrow);
        tncDrawer = (SlidingDrawer) findViewById(R.id.sdTNC);

        packageName = getApplicationContext().getPackageName();
    }

    /**
     * currentSection is set to 1 for every click. The inherited intent object is reused for each
     * launch, so extras put on it, such as "position", stay on it for later launches unless they
     * are overwritten.
     */
    public void onClick(View v) {

        currentSection = 1;

        switch (v.getId()) {
            case R.id.btnAdd:

                // At most 20 bookmarks are allowed. The new record's position is the current size,
                // so it is appended at the end; with 5 bookmarks the add screen receives position
                // 5.
                if (MortgageRecordObjectList.size() >= 20) {
                    showErrorDialog(getResources().getString(R.string.main_page_max_error_msg));
                } else {
                    intent.putExtra("position", MortgageRecordObjectList.size());
                    intent.setClass(_self, AddPropertyNoteActivity.class);
                    startActivity(intent);
                }

                break;

            // This button is visible only while the list is empty (see onResume), so the
            // 20-bookmark limit is not checked here.
            case R.id.btnFirstAdd:
                intent.putExtra("position", MortgageRecordObjectList.size());
                intent.setClass(_self, AddPropertyNoteActivity.class);
                startActivity(intent);
                break;

            // Each tile writes a pair of CoreData position statics before opening its screen, and
            // those screens read them later; the values differ per tile and must stay in step with
            // what those screens expect.
            case R.id.btnIcon1:
                CoreData.scrollbarPosition = 0;
                CoreData.mainpagetabinPosition = 0;

                intent.setClass(_self, PropertyNoteActivity.class);
                startActivity(intent);
                break;

            case R.id.btnIcon2:
                CoreData.scrollbarPosition = 2;
                CoreData.mainpagetabinPosition = 1;

                intent.setClass(_self, ValuationActivity.class);
                startActivity(intent);
                break;

            case R.id.btnIcon3:
                CoreData.scrollbarPosition = 3;
                CoreData.mainpagetabinPosition = 2;

                intent.setClass(_self, CalculatorActivity.class);
                startActivity(intent);
                break;

            case R.id.btnIcon4:
                CoreData.scrollbarPosition = 5;
                CoreData.mainpagetabinPosition = 3;

                // Bank id Constants.BANK_ID_BOC opens a separate apply-now activity; every other
                // bank uses the general one.
                if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
                    intent.setClass(_self, ApplyNowBOCActivity.class);
                } else {
                    intent.setClass(_self, ApplyNowActivity.class);
                }
                startActivity(intent);
                break;

            case R.id.btnIcon5:
                CoreData.scrollbarPosition = 8;
                CoreData.mainpagetabinPosition = 4;

                intent.setClass(_self, MortgagePlanInfoActivity.class);
                startActivity(intent);
                break;

            case R.id.btnIcon6:
                CoreData.scrollbarPosition = 11;
                CoreData.mainpagetabinPosition = 5;

                intent.setClass(_self, ConsultationActivity.class);
                startActivity(intent);
                break;

            case R.id.btnIcon7:
                CoreData.scrollbarPosition = 14;
                CoreData.mainpagetabinPosition = 6;

                intent.setClass(_self, CalendarActivity.class);
                startActivity(intent);
                break;

            case R.id.btnIcon8:
                CoreData.scrollbarPosition = 16;
                CoreData.mainpagetabinPosition = 7;

                intent.setClass(_self, PropertyNewsActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Matches the registerReceiver call in onCreate; leaving it out would leak the receiver
     * registration for the destroyed activity.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(tokenRefreshReceiver);
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, including those in handlePushIntent, see the new
     * extras. The fields are reset to defaults first so values from an earlier push do not carry
     * over; this method does not itself call handlePushIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle extras = _self.getIntent().getExtras();

        if (extras != null) {
            isPriceUpdated = extras.getBoolean("isPriceUpdated", false);

            receiveUnitId = "";
            if (extras.getString("ReceiveUnitId") != null) {
                receiveUnitId = extras.getString("ReceiveUnitId");
            }

            receiveMessage = "";
            if (extras.getString("message") != null) {
                receiveMessage = extras.getString("message");
            }
        }

    }

    /**
     * Runs on every return to the screen. It clears two CoreData pinning-error flags, reloads
     * bookmarks with getBookmark, switches between the list and the first-add layout by bookmark
     * count, and closes the terms drawer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;

        if (CoreData.havePinningErrorInAddProperty) {
            CoreData.havePinningErrorInAddProperty = false;
        }

        if (CoreData.havePinningErrorInMultiSelectProperty) {
            CoreData.havePinningErrorInMultiSelectProperty = false;
        }

        getBookmark();

        if (MortgageRecordObjectList.size() > 0) {

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }

            addButton.setVisibility(View.VISIBLE);
            firstAddButton.setVisibility(View.GONE);
            firstAddLayout.setVisibility(View.GONE);
            propertyListView.setVisibility(View.VISIBLE);
        } else {
            firstAddLayout.setVisibility(View.VISIBLE);
            firstAddButton.setVisibility(View.VISIBLE);
            propertyListView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            // With no bookmarks the alert banner is hidden too, since no row could carry an
            // indicator.
            indicatorMsgLayout.setVisibility(View.GONE);
        }

        if (tncDrawer.isOpened()) {
            tncDrawer.close();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;

    }

    /**
     * Sets up the drawer's terms web view. Link taps go through followPinnedLink instead of
     * loading directly; JavaScript is on but cannot open windows automatically; the cache is
     * bypassed. The general terms URL is then loaded directly when its domain is in
     * CoreData.urllist, or after a successful pinned check otherwise.
     */
    protected void tncScrollDialog() {

        tncWebView = (WebView) findViewById(R.id.wvTNC);
        tncWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        tncWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                followPinnedLink(view, url);
                return true;
            }
        });

        tncWebView.getSettings().setJavaScriptEnabled(true);
        tncWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        tncWebView.getSettings().setLoadWithOverviewMode(true);
        tncWebView.getSettings().setUseWideViewPort(false);
        tncWebView.getSettings().setBuiltInZoomControls(true);
        tncWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (tncObjectList != null) {
            if (!isInternetConnection()) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                builder2.setMessage(R.string.error_msg6);
                builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                });
                builder2.setCancelable(false);

                // Maintain only one dialog exist
                if (CoreData.isNoNetworkDialogShow == false && isStopped == false) {
                    CoreData.isNoNetworkDialogShow = true;
                    TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                    message.setGravity(Gravity.CENTER);
                }
                return;
            }

            CoreData.islist = false;
            for (String tmp : CoreData.urllist) {
                if (tmp.equals(CoreData.GeturlDomain(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.GeneralTNC)))) {
                    CoreData.islist = true;
                }
            }

            if (CoreData.islist) {

                tncWebView.loadUrl(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.GeneralTNC));

            } else {
                CoreData.getIsCertPinning(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.GeneralTNC), new CoreData
                        .certCheckingResultCallback() {
                    @Override
                    public void sendResult(boolean isPinningSuccess) {
                        if (isStopped) {
                            return;
                        }
                        if (isPinningSuccess) {

                            // Adding the domain lets later calls, here or in showFirstTimeTnc,
                            // skip the pinned check for pages on the same domain.
                            CoreData.urllist.add(CoreData.GeturlDomain(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.GeneralTNC)));

                            tncWebView.loadUrl(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.GeneralTNC));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                            builder.setMessage(R.string.remind_certPinning);

                            builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(false);

                            if (isStopped) {
                                return;
                            }
                            TextView message = ((TextView) builder.show().findViewById(android.R.id.message));
                            message.setGravity(android.view.Gravity.CENTER);
                        }
                    }

                    @Override
                    public void sendTimeOutResult(boolean isTimeoutException) {

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(_self);
                        builder2.setMessage(R.string.error_msg6);
                        builder2.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });
                        builder2.setCancelable(false);

                        // Maintain only one dialog exist
                        if (CoreData.isNoNetworkDialogShow == false && isStopped == false) {
                            CoreData.isNoNetworkDialogShow = true;
                            TextView message = ((TextView) builder2.show().findViewById(android.R.id.message));
                            message.setGravity(Gravity.CENTER);
                        }
                    }
                });
            }
        }
    }

    /**
     * List adapter and row-click listener over MortgageRecordObjectList. It holds no copy of the
     * list, so it reflects whatever the activity has loaded, and a null list counts as empty.
     */
    public class PropertyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Reassigned for every row bound in getView and passed to getFile; it reflects only the
         * row bound most recently.
         */
        boolean hasPhoto;
        private Context context;

        public PropertyAdapter(Context context) {
            PropertyAdapter.this.context = context;
        }

        public int getCount() {
            if (MortgageRecordObjectList == null) {
                return 0;
            } else {
                return MortgageRecordObjectList.size();
            }

        }

        public Object getItem(int position) {
            if (MortgageRecordObjectList == null) {
                return null;
            } else {
                return MortgageRecordObjectList.get(position);
            }

        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the ViewHolder pattern: a new row is inflated and its child views looked up once,
         * then stored in the tag, and recycled rows reuse those references.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            View rowView = convertView;

            if (convertView == null) {

                viewHolder = new ViewHolder();
                rowView = ((LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                        .propertyitem, null));

                viewHolder.photoView = (ImageView) rowView.findViewById(R.id.imgPhoto);
                viewHolder.blankPhotoView = (ImageView) rowView.findViewById(R.id.imgBlankPhoto);
                viewHolder.indicatorView = (ImageView) rowView.findViewById(R.id.ImgIndicator);
                viewHolder.numberText = (TextView) rowView.findViewById(R.id.txtNum);
                viewHolder.nameText = (TextView) rowView.findViewById(R.id.txtName);
                viewHolder.saleableAreaTitle = (TextView) rowView.findViewById(R.id.txtSaleableAreaTitle);
                viewHolder.saleableAreaText = (TextView) rowView.findViewById(R.id.txtSaleableArea);
                viewHolder.grossAreaTitle = (TextView) rowView.findViewById(R.id.txtGrossAreaTitle);
                viewHolder.grossAreaText = (TextView) rowView.findViewById(R.id.txtGrossArea);
                viewHolder.priceTitle = (TextView) rowView.findViewById(R.id.txtPriceTitle);
                viewHolder.priceText = (TextView) rowView.findViewById(R.id.txtPrice);
                viewHolder.ePriceTitle = (TextView) rowView.findViewById(R.id.txtEPriceTitle);
                viewHolder.ePriceText = (TextView) rowView.findViewById(R.id.txtEPrice);
                viewHolder.dateText = (TextView) rowView.findViewById(R.id.txtDate);

                rowView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            if (position < getCount()) {
                String numString = String.valueOf(position + 1);
                // Turns stored text such as "[/p/1.jpg,/p/2.jpg]" into ["/p/1.jpg", "/p/2.jpg"] by
                // removing the brackets and " , " runs, trimming and splitting on commas. "[]"
                // becomes "" and splits to [""], which selects the placeholder image below.
                String photoPath[] = MortgageRecordObjectList.get(position).strPropertPhotoPath.replace("[", "").replace("]", "").replace(" , ",
                        "").trim().split(",");
                viewHolder.numberText.setText(numString);
                // en_US shows the English name, zh_TW the traditional name, and any other language
                // the simplified name.
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    viewHolder.nameText.setText(MortgageRecordObjectList.get(position).strPropertyNameE);
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    viewHolder.nameText.setText(MortgageRecordObjectList.get(position).strPropertyNameC);
                } else {
                    viewHolder.nameText.setText(MortgageRecordObjectList.get(position).strPropertyNameS);
                }

                viewHolder.grossAreaTitle.setText(LanguageManager.getTextWithLocale(_self, R.string.valution_property_gross_area));
                viewHolder.saleableAreaTitle.setText(LanguageManager.getTextWithLocale(_self, R.string.valution_property_saleable_area));
                viewHolder.priceTitle.setText(LanguageManager.getTextWithLocale(_self, R.string.add_property_record_page_property_price2));
                viewHolder.ePriceTitle.setText(LanguageManager.getTextWithLocale(_self, R.string.valution_property_valution_hkd));

                // Zero or negative areas and prices are shown as "--" instead of a number.
                if (MortgageRecordObjectList.get(position).saleAbleFloorArea > 0) {
                    viewHolder.saleableAreaText.setText("" + MortgageRecordObjectList.get(position).saleAbleFloorArea);
                } else {
                    viewHolder.saleableAreaText.setText("--");
                }
                if (MortgageRecordObjectList.get(position).grossFloorArea > 0) {
                    viewHolder.grossAreaText.setText("" + MortgageRecordObjectList.get(position).grossFloorArea);
                } else {
                    viewHolder.grossAreaText.setText("--");
                }
                if (MortgageRecordObjectList.get(position).intPropertyPrice > 0) {
                    viewHolder.priceText.setText("$" + nf.format(MortgageRecordObjectList.get(position).intPropertyPrice));
                } else {
                    viewHolder.priceText.setText("--");
                }
                if (MortgageRecordObjectList.get(position).marketValue > 0) {
                    viewHolder.ePriceText.setText("$" + nf.format(MortgageRecordObjectList.get(position).marketValue));
                } else {
                    viewHolder.ePriceText.setText("--");
                }
                // An edit date of 0 means no date was stored and is shown as "--".
                if (MortgageRecordObjectList.get(position).intEditDate != 0) {
                    viewHolder.dateText.setText(dateFormat.format(MortgageRecordObjectList.get(position).intEditDate));
                } else {
                    viewHolder.dateText.setText("--");
                }

                if (!photoPath[0].trim().equals("") && photoPath[0].trim() != null) {
                    hasPhoto = true;
                    getFile(photoPath[0].trim(), viewHolder.photoView, null, hasPhoto);

                } else {
                    hasPhoto = false;
                    viewHolder.photoView.setImageResource(R.drawable.watchlist_img);

                }

                // UnitPushIndicator is set to 1 by checkPushAlertStatus when the server flags the
                // unit.
                if (MortgageRecordObjectList.get(position).UnitPushIndicator == 1) {
                    viewHolder.indicatorView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.indicatorView.setVisibility(View.GONE);
                }

                // Tapping the blank-photo view opens the same detail screen as tapping the row,
                // with the row index as "position".
                viewHolder.blankPhotoView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        intent.putExtra("position", position);
                        intent.setClass(_self, PropertyNoteDetailActivity.class);
                        startActivity(intent);
                    }
                });
            }

            return rowView;
        }

        /**
         * position is used directly as the index into MortgageRecordObjectList by the detail
         * screen.
         */
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            intent.putExtra("position", position);
            intent.setClass(_self, PropertyNoteDetailActivity.class);
            startActivity(intent);

        }

        /**
         * Holds the child views of one inflated row so recycled rows skip repeated findViewById
         * calls.
         */
        class ViewHolder {
            ImageView photoView, blankPhotoView, indicatorView;
            TextView numberText, nameText, saleableAreaTitle, saleableAreaText, grossAreaTitle, grossAreaText, priceTitle, priceText,
                    ePriceTitle, ePriceText, dateText;
        }
    }

}

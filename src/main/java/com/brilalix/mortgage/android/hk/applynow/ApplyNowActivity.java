/*
 * Runs a two-tab mortgage screen. The first tab is an e-assessment form for one to five
 * applicants: it is configured from server JSON, auto-saved and posted with a captcha. The second
 * tab is an appointment form that is turned into an email draft. Configuration goes from
 * fetchAipData through responseHandler into loadAIPConfig and parseConfig, whose lists
 * bindAllListeners wires into aipForm before the saved form or calculator extras are loaded. Field
 * edits run calculateInsurance, calculateLtv and calculateMonthlyPayment, which share ltvRatio,
 * currentApplicant and the parsed rates. Submission validates in a fixed order and posts from a
 * worker thread; responseHandler then draws the result image and calls changeMode(3).
 */
package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.MTEL.spinner.MTELTwoLevelSpinner;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.branch.BranchLocaterActivity;
import com.brilalix.mortgage.android.hk.branch.BranchNearByActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.permission.AppPermission;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.ForceUpdateData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.util.BrowserLauncher;
import com.brilalix.mortgage.android.hk.util.FileUtil;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.PermissionHelper;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;
import com.brilalix.mortgage.android.hk.util.VersionNumber;
import com.ncbhk.mortgage.android.hk.R;
import common.data.json.mapper.JsonMapper;
import base.common.http.request.Financial;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for applying for a mortgage approval-in-principle (AIP).
 * Apply-now screen. Server replies arrive on responseHandler, and all UI changes are posted to
 * mHandler so they run on the main thread.
 */
public class ApplyNowActivity extends _AbstractActivity
        implements View.OnClickListener, View.OnFocusChangeListener, MTELSpinner.MTELSpinnerSelcetedListener,
        CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    /**
     * One loan-to-value band read from the "MIP" array by parseConfig. ltv is the largest ratio
     * the band accepts, and applicants holds its RateTier rows. calculateInsurance walks the
     * groups in list order and uses the first whose ltv is at least the current ltvRatio, so the
     * JSON order of the bands decides which one wins.
     */
    public class ApplicantDebtGroup {
        List<RateTier> applicants;
        double ltv;
    }

    /**
     * Node for the two-level industry and career spinners. parseConfig passes the JSON "index"
     * first and the localized text second, so label holds the index and value holds the text;
     * submitApplicationAsync sends label. selected is true only for entries that came with a "sub"
     * array, and children is null for the others.
     */
    public class CategoryOption {
        public CategoryOption(String label, String value, boolean selected, List<CategoryOption> children) {
            this.label = label;
            this.value = value;
            this.selected = selected;
            this.children = children;
        }

        public String label;
        public String value;
        public boolean selected;
        public List<CategoryOption> children;
    }

    /**
     * Per-applicant figures passed in from the calculator page. onCreate fills one instance per
     * applicant from the intent extras ending in "_i", and loadCalPageData copies the non-zero
     * amounts and the birth date string into the matching applicant views.
     */
    public class ApplicantInfo {
        double overseaIncome;
        double mortgageTotalMonth;
        double localIncome;
        double creditCard;
        double personalLoan;
        double overdraftLoan;
        double mortgageTotal;
        String dateOfBirth;
    }

    /**
     * Appointment text fields in the order set in onCreate: name, telephone, address, valuation,
     * loan amount, tenor. getEditTextString and restoreAppointmentState both walk this array by
     * index, so changing its order or length changes what a restored bundle puts back into each
     * field.
     */
    EditText[] appointmentFields;
    /**
     * Progress dialog for one submission, created anew in each submitApplicationAsync call. Every
     * reply and error path of that submission dismisses it. The timeout dialog in
     * checkIsForceUpdate dismisses it only after a null check, because no submission may have
     * happened yet.
     */
    private ProgressDialog progressDialog2;
    String[] districtNames;
    String[] regionNames;
    SlidingDrawer detailsDrawer;
    WebView helpWebView;
    ImageView arrowImage;
    TextView eAssessmentTab;
    TextView appointmentTab;
    ScrollView appointmentScrollView;
    AIPLayout aipLayout;
    LinearLayout aipResultLayout;
    ImageView resultImage;
    AipFormController aipForm;
    TextView aipMustInputText;
    WebView resultWebView;
    /**
     * Gallery copy of the result image drawn by createResultImage. It is kept here between the
     * save prompt and the actual save, so saveImageIfPermitted, onActivityResult and
     * onPermissionsGranted all write the same bitmap after a permission round trip.
     */
    Bitmap pendingBitmap;
    /**
     * Property price from the "price" extra, zero when absent. Only a positive value fills and
     * locks the valuation field in loadCalPageData and fills the appointment valuation field in
     * onCreate.
     */
    long calcPrice;
    TextView backToFormButton;
    TextView titleText;
    /**
     * Branch data version read by the refreshBranchDb worker. When a message arrives on
     * mainHandler it is stored with saveDbVersion, so isDbVersionChanged compares later runs
     * against it.
     */
    String dbVersion;
    TextView hintText;
    /**
     * Five slots, one per possible applicant. Only the first applicantCount entries are created in
     * onCreate, and loadCalPageData reads only those.
     */
    ApplicantInfo[] applicantRecords;
    EditText currHouseValEdit;
    EditText propertyToBuyEdit;
    EditText nameEdit;
    EditText addressEdit;
    EditText loanAmountEdit;
    EditText loanTenorEdit;
    private Pattern mortgageKfsPattern;
    ImageView calculatorInfoImage;
    ImageView calculateImage;
    /**
     * Area and district spinners inside the branch dialog; they are looked up again each time
     * showBranchLocatorDialog inflates the dialog.
     */
    MTELSpinner areaSpinner;
    String calcRefCode;
    MTELSpinner districtSpinner;
    /**
     * Contact time spinner on the appointment form. Its index is saved across recreation under
     * "appointment_time", and its text goes into the email body.
     */
    MTELSpinner contactTimeSpinner;
    int selectedOption;
    RadioGroup radioGroup1;
    /**
     * Loan amount over property valuation, recomputed and capped by calculateLtv.
     * calculateInsurance uses it to pick the premium band, and validateInsurancePlan compares the
     * raw ratio against it. The submission sends it with four decimals, so 0.75 becomes "0.7500".
     */
    double ltvRatio;
    RadioGroup radioGroup2;
    /**
     * Property types from "propertyType", in the order of the main property spinner, so that
     * spinner's index selects the entry. The entry's tenor sets how many years the mortgage year
     * spinner offers and caps computeApprovalYears.
     */
    ArrayList<PropertyType> propertyTypes;
    RadioButton mrButton;
    /**
     * Top-level career entries for the profession spinner; its first-level index selects an entry
     * here and its second-level index selects a child.
     */
    ArrayList<CategoryOption> careerOptions;
    RadioButton missButton;
    /**
     * Top-level industry entries for the industry spinner, read the same way as careerOptions when
     * the submission is built.
     */
    ArrayList<CategoryOption> employmentOptions;
    RadioButton mrsButton;
    /**
     * Percentage threshold from JSON "incomeRatio". Local income as a whole-number percent of
     * total income is compared against it in calculateLtv and in the submit handler. Falling below
     * it tightens the LTV caps and starts the foreign-income question chain.
     */
    private int incomeRatio;
    RadioButton msButton;
    /**
     * Value of "Mortgage_IntRate" rounded to two decimals. It is subtracted from baseRate to give
     * the fallback rate for existing loan rows that leave the interest field empty; for example,
     * 5.00 minus 1.50 gives 3.50 percent.
     */
    private double discountRate;
    RadioButton biWeeklyButton;
    /**
     * Value of "IntRate" in percent, rounded to two decimals. calculatePayment turns it into a
     * per-period rate, and the approved result image prints it followed by a percent sign.
     */
    private double intRate;
    RadioButton monthlyButton;
    /**
     * Value of "P" in percent, rounded to two decimals. Besides feeding the fallback loan rate,
     * the debt methods add fixed margins to it when turning mortgage and credit balances into
     * monthly amounts.
     */
    private double baseRate;
    CheckBox agreeCheckBox;
    /**
     * LTV bands in the order parseConfig read them. calculateInsurance stops at the first match,
     * so earlier bands take priority.
     */
    List<ApplicantDebtGroup> applicantDebts;
    RadioButton[] yearButtons;
    /**
     * Value of "StressTsRate" in percent. The stress debt methods add it to each existing loan's
     * rate before computing that loan's payment.
     */
    private double stressTestRate;
    RadioButton[] paymentButtons;
    /**
     * Property types from "Mortgage_propertyType", used by the existing-loan rows. Each row's
     * spinner index selects an entry here. The entry's name is sent as the row's property type,
     * and its tenor and isDefault flag shape the stress tenor.
     */
    ArrayList<PropertyType> tenorOptions;
    /**
     * Label of the checked title button, set by the titleGroup listener. The appointment email
     * puts it before or after the name depending on language, and it stays empty until a title is
     * checked.
     */
    String selectedTitle = "";
    /**
     * Label of the checked repayment button. onCreate sets it to match the calculator's repayment
     * method, the repaymentGroup listener updates it, and the email body quotes it.
     */
    String repaymentMethodLabel = "";
    /**
     * District id chosen in the branch dialog. The branch button clears it and the district
     * spinner fills it.
     */
    String selectedDistrictId = "";
    /**
     * True when the screen was opened with the "fromCalpage" extra. It decides whether the form is
     * loaded from intent extras or from aipForm.loadForm, and it changes the empty-valuation
     * message in validatePropertyInfo. The back key clears it.
     */
    boolean fromCalcPage = false;
    String calcPropertyName = "";
    String calcLoanYears = "";
    String calcLoanAmount = "";
    /**
     * Repayment method from the calculator. A value of 1 picks bi-weekly in both forms; anything
     * else picks monthly.
     */
    int calcRepaymentMethod = 0;
    String remarkText = "";
    /**
     * Valuation date in epoch milliseconds from the "valuationdate" extra, defaulting to -1.
     * loadCalPageData formats it as yyyy/MM/dd whether or not the extra was present.
     */
    long dateMillis = -1;
    /**
     * Property age in years from the "propertyyears" extra; only a positive value is shown.
     */
    int calcPropertyYears = -1;
    /**
     * Number of applicants passed from the calculator page; zero when the extra is missing.
     */
    int applicantCount = 0;
    /**
     * District names and ids are built side by side by selceted from the interleaved list that
     * getDistrict returns, so position n of the names matches position n of the ids.
     */
    ArrayList<String> districtNameList = new ArrayList<>();
    ArrayList<String> districtIds = new ArrayList<>();
    /**
     * True while the e-assessment form or its result is showing. changeMode sets it, and the
     * submit button uses it to choose between the assessment and the appointment path.
     * changeMode(1) reads its old value to decide whether to show the terms dialog.
     */
    boolean eAssessmentMode = false;
    /**
     * Set the first time responseHandler or the force-update timeout shows a network error dialog.
     * Nothing in this class resets it, so later errors of that kind in the same activity stay
     * silent.
     */
    private boolean errorShown = false;
    /**
     * Set in onStop and cleared in onResume. Several worker-thread callbacks check it and skip
     * their dialog or error message when results arrive while the screen is stopped.
     */
    boolean activityDestroyed = false;

    /**
     * Receives the outcome of the branch database download; refreshBranchDb passes this handler to
     * downloadBranchDB. Message 1 stores the new version and opens the branch dialog, message 0
     * only stores the version, and other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    saveDbVersion(dbVersion);
                    showBranchLocatorDialog();
                    break;
                case 0:
                    saveDbVersion(dbVersion);
                    break;
                default:
                    return;
            }
        }
    };

    /**
     * Shared click listener that fetches a new captcha. refreshCaptcha reattaches it each time it
     * runs.
     */
    View.OnClickListener captchaRefreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshCaptcha();
        }
    };

    // 1: form data loaded, 2: application result, 3: certificate pinning failure, 4: general error
    @SuppressLint("HandlerLeak")
    Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 comes from fetchAipData, and a non-null obj is the configuration response
            // body. An empty message 1 is sent when the worker's request throws an unexpected
            // exception; it leads to the certificate reminder dialog below, which finishes the
            // activity.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    final String serverJsonString = (String) msg.obj;
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Auto-save stays off while fields are filled from JSON and saved
                            // data. Otherwise every programmatic edit would fire autoSaveWatcher and
                            // overwrite the stored form mid-load.
                            aipForm.setAutoSaveEnabled(false);
                            // loadAIPConfig has to run before bindAllListeners. The binding code
                            // copies employmentOptions, careerOptions, propertyTypes and
                            // tenorOptions into spinners, and only parseConfig fills those lists.
                            loadAIPConfig(serverJsonString);
                            bindAllListeners();
                            // Calculator-page extras take the place of the saved form, so the
                            // stored form is not loaded in that case.
                            if (fromCalcPage) {
                                loadCalPageData();
                            } else {
                                aipForm.loadForm();
                                // loadForm restores numApplicant from the saved form, and the
                                // matching showApplicants call makes the layout show that many
                                // applicant blocks. A count outside one to five leaves the
                                // single-applicant layout that fetchAipData set up.
                                switch (aipLayout.numApplicant) {
                                    case 1:
                                        aipLayout.showApplicants1();
                                        break;
                                    case 2:
                                        aipLayout.showApplicants2();
                                        break;
                                    case 3:
                                        aipLayout.showApplicants3();
                                        break;
                                    case 4:
                                        aipLayout.showApplicants4();
                                        break;
                                    case 5:
                                        aipLayout.showApplicants5();
                                        break;
                                }
                            }

                            // Recomputed once after all values are in place, so the main
                            // applicant, LTV, insurance visibility and premium reflect the
                            // complete loaded form rather than a partly filled one.
                            calculateInsurance();
                            pd.dismiss();
                            // Auto-save comes back on only now. One explicit save then stores the
                            // fully loaded form, including any values copied from the calculator
                            // page.
                            aipForm.setAutoSaveEnabled(true);
                            aipForm.saveForm(aipLayout.numApplicant);
                        }
                    });
                    return;
                }
                // Reached when message 1 has no body. The dialog cannot be cancelled, and its only
                // button finishes the activity.
                final AlertDialog alertDialog = new AlertDialog.Builder(_self).setMessage(R.string.remind_certPinning)
                        .setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).show();
                // The message view is looked up after show() so its text can be centred; every
                // dialog of this kind in the class follows the same pattern.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
                return;
            }
            String serverJsonString;
            // Message 2 carries the raw reply of submitApplicationAsync, whatever its HTTP status
            // was.
            if (msg.what == 2) {
                if (msg.obj != null) {
                    serverJsonString = (String) msg.obj;
                    try {
                        JSONObject json = new JSONObject(serverJsonString);
                        // Status code 1 means the application was accepted, and the first element
                        // of "datas" holds the outcome. Code 201 is treated as a wrong captcha
                        // answer. Any other code shows the generic network error.
                        if (json.getJSONObject("status").getInt("code") == 1) {
                            JSONObject rep = json.getJSONArray("datas").getJSONObject(0);
                            String applicationNo = rep.getString("AppNo");
                            String finalRecommendationId = rep.getString("FnlRcmmId");
                            // The approval image is drawn only when "DSRLmt" is positive and
                            // "FnlRcmmId" equals "3". Every other accepted reply, including one
                            // with a limit of zero, gets the failure image with blank amounts.
                            if (rep.getDouble("DSRLmt") > 0 && finalRecommendationId != null && finalRecommendationId.equals("3")) {
                                // The limit arrives scaled by 100 and is divided before it is
                                // formatted with grouping and two decimals, so 123456700 becomes
                                // "1,234,567.00".
                                double loanLimit = rep.getDouble("Lmt") / 100;
                                aipForm.mortgageYearSpinner.getSelectedIndex();
                                double eachInstalment = rep.getDouble("eachInstalmt");
                                // Names are read from the fields here, before the posted runnable
                                // calls clearAll. The result image needs them, and after clearing
                                // only empty text would be left.
                                List<String> applicantNames = new ArrayList<String>();
                                for (int i = 0; i < aipLayout.getNumApplicant(); i++) {
                                    applicantNames.add(aipForm.applicants[i].englishNameEdit.getText().toString());
                                }
                                if (aipForm.includeInsurance1.isChecked()) {
                                    aipForm.insuranceAmountEdit.getText().toString();
                                }
                                // The bitmap is stored in the static AipFormController.resultBitmap so the
                                // result view can show it after the form is cleared.
                                AipFormController.resultBitmap = createResultImage(true, applicationNo, applicantNames, aipForm.propertyToBuyEdit.getText().toString(), String.format("%,.2f", new Object[]{Double.valueOf(loanLimit)}), "", String.format("%,.2f", new Object[]{Double.valueOf(eachInstalment)}), computeApprovalYears() + "", intRate + "%");
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // The form is cleared and reduced to one applicant before
                                        // the result shows. After a fresh captcha and dismissal of
                                        // the progress dialog, changeMode(3) switches to the
                                        // result layout showing the returned bitmap.
                                        aipForm.clearAll();
                                        aipLayout.showApplicants1();
                                        refreshCaptcha();
                                        progressDialog2.dismiss();
                                        resultImage.setImageBitmap(AipFormController.resultBitmap);
                                        changeMode(3);
                                    }
                                });
                                return;
                            }
                            List<String> applicantNames = new ArrayList<String>();
                            for (int i = 0; i < aipLayout.getNumApplicant(); i++) {
                                applicantNames.add(aipForm.applicants[i].englishNameEdit.getText().toString());
                            }
                            // Failure image: only the application number, names and property
                            // address are drawn, so the amount, date, instalment, tenor and rate
                            // arguments are empty strings.
                            AipFormController.resultBitmap = createResultImage(false, applicationNo, applicantNames, aipForm.propertyToBuyEdit.getText().toString(), "", "", "", "", "");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    aipForm.clearAll();
                                    aipLayout.showApplicants1();
                                    refreshCaptcha();
                                    progressDialog2.dismiss();
                                    resultImage.setImageBitmap(AipFormController.resultBitmap);
                                    changeMode(3);
                                }
                            });
                            return;
                        } else if (json.getJSONObject("status").getInt("code") == 201) {
                            // A rejected captcha keeps the form as entered. Only the captcha is
                            // renewed, so the user can retry with a new answer.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Logger.logDebug("dev", "Error: invalid captcha");
                                    alert(getString(R.string.apply_now_aip_errormsg_invalid_captcha));
                                    refreshCaptcha();
                                    progressDialog2.dismiss();
                                }
                            });
                            return;
                        } else {
                            // The server's own message is only logged. The user sees the generic
                            // network error, and the captcha is renewed.
                            final String msg2 = json.getJSONObject("status").getString("msg");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Logger.logDebug("dev", "Error: " + msg2);
                                    alert(getString(R.string.apply_now_aip_errormsg_network_error));
                                    refreshCaptcha();
                                    progressDialog2.dismiss();
                                }
                            });
                            return;
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or that lacks one of the keys read
                        // above, ends here with the same generic error.
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                            public void run() {
                                alert(getString(R.string.apply_now_aip_errormsg_network_error));
                                refreshCaptcha();
                                progressDialog2.dismiss();
                            }
                        });
                        return;
                    }
                }
                // Reached when message 2 has no body; handled the same way as an empty message 1.
                final AlertDialog alertDialog = new AlertDialog.Builder(_self).setMessage(R.string.remind_certPinning)
                        .setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).show();
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
                return;
            } else if (msg.what == 3) {
                // Message 3 is sent by refreshBranchDb when the branch request returns no JSON.
                AlertDialog alertDialog = new AlertDialog.Builder(_self).setMessage(R.string.remind_certPinning).setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
                return;
            } else if (msg.what != 4) {
                // Any code other than 1 to 4 is ignored.
                return;
            } else {
                // Message 4 is the timeout or unreachable-host signal from fetchAipData and
                // refreshBranchDb. Its button also dismisses the loading dialog pd if it is still
                // showing.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_self).setMessage(R.string.error_msg6).setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                }).setCancelable(false);
                // Only the first such error produces a dialog. Later ones return without showing
                // anything, because errorShown is never cleared.
                if (!errorShown) {
                    errorShown = true;
                    TextView textView = (TextView) alertBuilder.show().findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                    return;
                } else {
                    return;
                }
            }
        }
    };

    /**
     * Shared watcher added to many plain text fields. After each change it saves the whole form
     * for the current applicant count. Fields that also need recalculation use their own watchers
     * instead.
     */
    private TextWatcher autoSaveWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            aipForm.saveForm(aipLayout.getNumApplicant());
        }
    };

    /**
     * Builds the terms dialog for the e-assessment tab. The dialog is shown from the web view's
     * onPageFinished, so it appears only after the terms HTML has loaded. When tncObjectList is
     * null nothing is loaded and the dialog never shows. Declining switches to the appointment
     * form through changeMode(2).
     */
    private void showTncDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this._self);
        View layout = (LinearLayout) ((LayoutInflater) this._self.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.aip_tnc_dialog, null);
        DialogInterface.OnClickListener dialogpositiveclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener dialognegativeclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changeMode(2);
            }
        };
        // Each button has its own listener: accepting only dismisses the dialog, while declining
        // leaves the e-assessment tab.
        builder.setPositiveButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_accept), dialogpositiveclick).setNegativeButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_not_accept), dialognegativeclick);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isValutionTNCAccepted = false;
            }
        });
        // The dialog cannot be cancelled, so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        if (tncObjectList != null) {
            WebView v = (WebView) layout.findViewById(R.id.aip_tnc_webview);
            WebSettings mWebSettings = v.getSettings();
            mWebSettings.setSupportZoom(true);
            mWebSettings.setLoadsImagesAutomatically(true);
            mWebSettings.setBuiltInZoomControls(false);
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setLoadWithOverviewMode(true);
            mWebSettings.setDomStorageEnabled(true);
            mWebSettings.setDefaultTextEncodingName("UTF-8");
            mWebSettings.setGeolocationEnabled(true);
            mWebSettings.setSaveFormData(false);
            mWebSettings.setSavePassword(false);
            mWebSettings.setTextZoom(100);
            v.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // the dialog is shown only once its content has loaded
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // find() matches the prefix in any letter case, while replace removes only its
                    // all-lowercase spelling before the rest goes to BrowserLauncher.openLink.
                    // When nothing is left after the replace, the web view handles the URL itself.
                    String falseUrl = "mortgageKFSUrl:url=";
                    String realUrl;
                    Matcher mortgageKfsMatcher = mortgageKfsPattern.matcher(url);
                    if (mortgageKfsMatcher.find()) {
                        realUrl = url.replace(falseUrl.toLowerCase(), "");
                        if (!TextUtils.isEmpty(realUrl)) {
                            BrowserLauncher.openLink(ApplyNowActivity.this, realUrl);
                            return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            // Loaded with a null base URL, so the HTML is rendered straight from the string that
            // TNCMortgagePlanUtil.getLanguageText returns.
            v.loadDataWithBaseURL(null, TNCMortgagePlanUtil.getLanguageText(this._self, tncObjectList.TNCForApplication), "text/html; charset=utf-8", "UTF-8", null);
        }
    }

    private void submitApplication() {
        submitApplicationAsync();
    }

    TextView mustInputText;

    TextView noticeText;

    WebView branchWebView;

    EditText firstEdit;
    EditText secondEdit;
    EditText thirdEdit;

    private Pattern inputPattern;

    ImageView dialButton;
    ImageView branchButton;

    MTELSpinner firstSpinner;

    /**
     * Id of the captcha image currently shown. refreshCaptcha creates it, and
     * submitApplicationAsync puts it into the submission URL.
     */
    String captchaId;

    MTELSpinner secondSpinner;
    MTELSpinner thirdSpinner;

    RadioGroup firstChoiceGroup;

    RadioGroup secondChoiceGroup;

    RadioButton firstChoiceRadio;

    RadioButton secondChoiceRadio;

    RadioButton thirdChoiceRadio;
    RadioButton fourthChoiceRadio;

    RadioButton fifthChoiceRadio;
    RadioButton sixthChoiceRadio;

    RadioButton[] choiceRadios;

    String firstValue = "";
    String secondValue = "";
    String thirdValue = "";

    boolean checkedFlag = false;


    /**
     * Stores the branch data version under "dbVersion" in the "db_version" preferences. commit
     * writes synchronously, so isDbVersionChanged sees the new value immediately afterwards.
     */
    private void  saveDbVersion(String strVersion)
    {
        SharedPreferences settings = getSharedPreferences("db_version", MODE_PRIVATE);
        settings.edit().putString("dbVersion", strVersion).commit();

    }


    /**
     * Shows a blocking progress dialog, then builds one flat JSON object on a worker thread. The
     * object holds up to five applicants, the property, the mortgage, up to five existing loans
     * and the computed debt figures, and it is posted with the captcha id and answer in the URL.
     * The reply goes to responseHandler as message 2. Each exception path posts the generic error,
     * a new captcha and the dialog dismissal to the main thread.
     */
    private void submitApplicationAsync() {
        progressDialog2 = new ProgressDialog(_self, R.style.Theme_Dialog);
        progressDialog2.setMessage(getString(R.string.apply_now_aip_alert_pleasewait));
        progressDialog2.setCancelable(false);
        progressDialog2.show();
        new Thread() {
            public void run() {

                // format1 writes full dates. format2 forces the day to 01 so only year and month
                // matter; a mid-month start date still produces a value ending in "01".
                SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat format2 = new SimpleDateFormat("yyyyMM01");
                try {

                    JSONObject jsonData = new JSONObject();

                    // Keys carry the applicant's one-based number, so the first applicant fills
                    // nameA1, DobA1 and so on.
                    for (int i=0; i<aipLayout.numApplicant; i++) {
                        jsonData.put("nameA" + (i+1), aipForm.applicants[i].englishNameEdit.getText().toString());
                        if (aipForm.applicants[i].idType1.isChecked()) {
                            // The id type is prefixed as one digit: "1" when idType1 is checked,
                            // otherwise "2". A number "1234" under idType1 is therefore sent as
                            // "11234".
                            jsonData.put("NatIdTpNoA" + (i+1), "1" + aipForm.applicants[i].idNumEdit.getText().toString());
                        } else {
                            jsonData.put("NatIdTpNoA" + (i+1), "2" + aipForm.applicants[i].idNumEdit.getText().toString());
                        }

                        jsonData.put("DobA" + (i+1), AipFormController.formatDate(aipForm.applicants[i].birthdayPicker.getDate()));
                        jsonData.put("phoneA" + (i+1), aipForm.applicants[i].telEdit.getText().toString());
                        jsonData.put("emailA" + (i+1), aipForm.applicants[i].emailEdit.getText().toString());
                        // Spinner positions are sent one-based, so the first education entry is
                        // sent as "1". The same +1 applies to residence status, contact time and
                        // info source.
                        jsonData.put("EdLvlA" + (i+1), ""+(aipForm.applicants[i].educationSpinner.getSelectedIndex() + 1));

                        // A second-level index of -1 means only a top-level entry was picked, so
                        // that entry's label is sent; otherwise the chosen child's label is sent.
                        // Because parseConfig stores the JSON "index" in label, the value sent is
                        // that index, not the text.
                        int level1 = aipForm.applicants[i].industrySpinner.getSelectedIndexLevel1();
                        int level2 = aipForm.applicants[i].industrySpinner.getSelectedIndexLevel2();
                        if (level2 == -1) {
                            jsonData.put("EmpTpA" + (i+1), ""+employmentOptions.get(level1).label);
                        } else {
                            jsonData.put("EmpTpA" + (i+1), ""+employmentOptions.get(level1).children.get(level2).label);
                        }
                        level1 = aipForm.applicants[i].professionSpinner.getSelectedIndexLevel1();
                        level2 = aipForm.applicants[i].professionSpinner.getSelectedIndexLevel2();
                        if (level2 == -1) {
                            jsonData.put("ProfClsNBA" + (i+1), ""+careerOptions.get(level1).label);
                        } else {
                            jsonData.put("ProfClsNBA" + (i+1), ""+careerOptions.get(level1).children.get(level2).label);
                        }

                        jsonData.put("OcpClsPosA" + (i+1), aipForm.applicants[i].postEdit.getText().toString());

                        if (aipForm.applicants[i].workStartPicker.getDate() != null) {
                            // The work start date is optional; when no date is set the key is sent
                            // as an empty string.
                            jsonData.put("SDtPEmpA" + (i+1), format2.format(aipForm.applicants[i].workStartPicker.getDate().getTime()));
                        } else {
                            jsonData.put("SDtPEmpA" + (i+1), "");
                        }
                        // Thousands separators are stripped, so "25,000" is sent as "25000". Empty
                        // optional amounts below are sent as "0".
                        jsonData.put("MmIncmA" + (i+1), aipForm.applicants[i].incomeEdit.getText().toString().replace(",", ""));
                        if (aipForm.applicants[i].overseaIncomeEdit.getText().toString().isEmpty()) {
                            jsonData.put("FrMmIncmA" + (i+1), "0");
                        } else {
                            jsonData.put("FrMmIncmA" + (i+1), aipForm.applicants[i].overseaIncomeEdit.getText().toString().replace(",", ""));
                        }

                        jsonData.put("ResStsOwnTpA" + (i+1), ""+(aipForm.applicants[i].liveHomeSpinner.getSelectedIndex() + 1));

                        // No null check here: validateResidence rejects a missing residence start
                        // date before the submit handler reaches submitApplication.
                        jsonData.put("SDtCurrResA" + (i+1), format2.format(aipForm.applicants[i].liveStartPicker.getDate().getTime()));

                        // These two balances are sent as "0" for every filled applicant slot.
                        jsonData.put("MOtsndBalA" + (i+1), "0");
                        jsonData.put("MmMXpenA" + (i+1), "0");
                        if (aipForm.applicants[i].otherMonthlyEdit.getText().toString().isEmpty()) {
                            jsonData.put("TotMmCrPymtA" + (i+1), "0");
                        } else {
                            jsonData.put("TotMmCrPymtA" + (i+1), aipForm.applicants[i].otherMonthlyEdit.getText().toString().replace(",", ""));
                        }
                        if (aipForm.applicants[i].mortgageEdit.getText().toString().isEmpty()) {
                            jsonData.put("SOtsndBalA" + (i+1), "0");
                        } else {
                            jsonData.put("SOtsndBalA" + (i+1), aipForm.applicants[i].mortgageEdit.getText().toString().replace(",", ""));
                        }
                        if (aipForm.applicants[i].creditEdit.getText().toString().isEmpty()) {
                            jsonData.put("UOtsndBalA" + (i+1), "0");
                        } else {
                            jsonData.put("UOtsndBalA" + (i+1), aipForm.applicants[i].creditEdit.getText().toString().replace(",", ""));
                        }
                        jsonData.put("COtsndBalA" + (i+1), "0");
                        // The per-applicant flag is "Y" when any of the three debt fields has
                        // text, even "0". getOtherDebtFlag computes a similar flag across all
                        // applicants that also counts existing loan rows.
                        if (aipForm.applicants[i].otherMonthlyEdit.getText().toString().length() > 0 ||
                                aipForm.applicants[i].mortgageEdit.getText().toString().length() > 0 ||
                                aipForm.applicants[i].creditEdit.getText().toString().length() > 0 ) {
                            jsonData.put("MultMortInd" + (i+1), "Y");
                        } else {
                            jsonData.put("MultMortInd" + (i+1), "N");
                        }
                    }

                    // unused applicant slots are sent as empty values
                    for (int i=aipLayout.numApplicant; i<5; i++) {
                        jsonData.put("nameA" + (i+1), "");
                        jsonData.put("NatIdTpNoA" + (i+1), "");
                        jsonData.put("DobA" + (i+1), "");
                        jsonData.put("phoneA" + (i+1), "");
                        jsonData.put("emailA" + (i+1), "");
                        jsonData.put("EdLvlA" + (i+1), "");
                        jsonData.put("EmpTpA" + (i+1), "");
                        jsonData.put("ProfClsNBA" + (i+1), "");
                        jsonData.put("OcpClsPosA" + (i+1), "");
                        jsonData.put("SDtPEmpA" + (i+1), "");
                        jsonData.put("MmIncmA" + (i+1), "");
                        jsonData.put("FrMmIncmA" + (i+1), "");
                        jsonData.put("ResStsOwnTpA" + (i+1), "");
                        jsonData.put("SDtCurrResA" + (i+1), "");

                        jsonData.put("MOtsndBalA" + (i+1), "");
                        jsonData.put("MmMXpenA" + (i+1), "");
                        jsonData.put("TotMmCrPymtA" + (i+1), "");
                        jsonData.put("SOtsndBalA" + (i+1), "");
                        jsonData.put("UOtsndBalA" + (i+1), "");
                        jsonData.put("COtsndBalA" + (i+1), "");

                        jsonData.put("MultMortInd" + (i+1), "");
                    }

                    // The spinner index selects the PropertyType, and its name and description
                    // fields are sent.
                    int spinner1Option = aipForm.propertyTypeSpinner.getSelectedIndex();
                    PropertyType propertyType = propertyTypes.get(spinner1Option);
                    jsonData.put("ColatTpColat1", propertyType.name);
                    jsonData.put("ColatSubTpC1",propertyType.description);

                    // Each property use position maps to a fixed code. A position outside zero to
                    // six leaves the key out of the request.
                    switch (aipForm.propertyUseSpinner.getSelectedIndex()) {
                        case 0:
                            jsonData.put("ColatPrptyUsgeC1", "AQ004");
                            break;
                        case 1:
                            jsonData.put("ColatPrptyUsgeC1", "AQ002");
                            break;
                        case 2:
                            jsonData.put("ColatPrptyUsgeC1", "AQ003");
                            break;
                        case 3:
                            jsonData.put("ColatPrptyUsgeC1", "AQ006");
                            break;
                        case 4:
                            jsonData.put("ColatPrptyUsgeC1", "AQ001");
                            break;
                        case 5:
                            jsonData.put("ColatPrptyUsgeC1", "AQ009");
                            break;
                        case 6:
                            jsonData.put("ColatPrptyUsgeC1", "AQ005");
                            break;

                    }
                    jsonData.put("planAcqPrptyAdressC1", aipForm.propertyToBuyEdit.getText().toString());
                    // The contract date is sent only for an already-bought property, and it may
                    // still be empty if no date was picked.
                    if (aipForm.isAlreadyBuy1.isChecked()) {
                        jsonData.put("alreadyPurC1", "Y");
                        if (aipForm.signDatePicker.getDate() != null) {
                            jsonData.put("CntrcDtC1", format1.format(aipForm.signDatePicker.getDate().getTime()));
                        } else {
                            jsonData.put("CntrcDtC1", "");
                        }
                    } else {
                        jsonData.put("alreadyPurC1", "N");
                        jsonData.put("CntrcDtC1", "");
                    }

                    jsonData.put("ColatValC1", aipForm.propertyValuationEdit.getText().toString().replace(",", ""));

                    // Valuation details exist only for forms filled from the calculator page. The
                    // shown yyyy/MM/dd date is re-parsed and sent as yyyyMMdd. Text that does not
                    // parse throws, and the generic catch below reports it as a network error.
                    if (aipForm.isFromCalPage) {
                        jsonData.put("prptyAgeC1", aipForm.propertyYearsView.getText().toString());
                        jsonData.put("valNumC1", aipForm.propertyValCodeView.getText().toString());

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                        Date date=simpleDateFormat.parse(aipForm.propertyValDateView.getText().toString());
                        jsonData.put("valDtC1", format1.format(date));
                    } else {
                        jsonData.put("prptyAgeC1", "");
                        jsonData.put("valNumC1", "");
                        jsonData.put("valDtC1", "");
                    }

                    // Monthly repayment sends frequency "00" with twelve instalments per year;
                    // bi-weekly sends "01" with twenty-six. With computeApprovalYears at 25, that
                    // gives 300 or 650.
                    if (aipForm.mortgageType1.isChecked()) {
                        jsonData.put("RepymtFreq", "00");
                        jsonData.put("InstalmtNo", "" + computeApprovalYears() * 12);
                    } else {
                        jsonData.put("RepymtFreq", "01");
                        jsonData.put("InstalmtNo", "" + computeApprovalYears() * 26);
                    }


                    // Insurance counts only when its section is visible and its yes option is
                    // checked. Otherwise the loan is sent with the non-insured loan type and a
                    // blank plan and premium.
                    if (aipForm.insuranceLayout.getVisibility() == View.VISIBLE && aipForm.isInsurance1.isChecked()) {

                        jsonData.put("LnTp", "BP006");

                        // updateInsuranceTypes offers just one insurance type for property type
                        // position 4, so only that first entry maps to a plan code. For other
                        // types, each insurance position maps to its own code.
                        if (aipForm.propertyTypeSpinner.getSelectedIndex() == 4) {
                            if (aipForm.insuranceTypeSpinner.getSelectedIndex()==0) {
                                jsonData.put("MIPPlnCd", "MI013");
                            }
                        } else {
                            int index = aipForm.insuranceTypeSpinner.getSelectedIndex();
                            switch (index) {
                                case 0:
                                    jsonData.put("MIPPlnCd", "MI012");
                                    break;
                                case 1:
                                    jsonData.put("MIPPlnCd", "MI014");
                                    break;
                                case 2:
                                    jsonData.put("MIPPlnCd", "MI013");
                                    break;
                            }
                        }

                        if (aipForm.includeInsurance1.isChecked()) {
                            // When the premium is financed, it is added to the loan amount, which
                            // is then sent as a number rather than text. For example, 3,000,000
                            // plus a premium of 45,000.00 gives 3045000.0. An empty premium field
                            // adds nothing.
                            double newLoanAmount = Double.parseDouble(aipForm.mortgageAmountEdit.getText().toString().replace(",", "")) + (!TextUtils.isEmpty(aipForm.insuranceAmountEdit.getText().toString()) ? Double.parseDouble(aipForm.insuranceAmountEdit.getText().toString().replace(",", "")) : 0);

                            DecimalFormat df = new DecimalFormat("#.00");
                            df.format(newLoanAmount);

                            jsonData.put("LnAmt", newLoanAmount);
                            jsonData.put("Prem", aipForm.insuranceAmountEdit.getText().toString().replace(",", ""));

                            jsonData.put("premExtra", "Y");
                        } else {
                            jsonData.put("LnAmt", aipForm.mortgageAmountEdit.getText().toString().replace(",", ""));
                            jsonData.put("Prem", "");
                            jsonData.put("premExtra", "N");

                        }
                    } else {
                        jsonData.put("LnAmt", aipForm.mortgageAmountEdit.getText().toString().replace(",", ""));

                        jsonData.put("LnTp", "BP001");
                        jsonData.put("MIPPlnCd", "");
                        jsonData.put("Prem", "");
                        jsonData.put("premExtra", "N");

                    }


                    // Existing mortgages: each shown row fills slot i+1, and the remaining slots
                    // up to five are sent empty. With the no option checked, all five slots are
                    // empty.
                    if (aipForm.loanAnyHave1.isChecked()) {
                        for (int i=0; i<aipForm.loanRowCount; i++) {
                            jsonData.put("mortgagePrptyTp" + (i+1), tenorOptions.get(aipForm.loanRows[i].propertyTypeSpinner.getSelectedIndex()).name);
                            jsonData.put("mortgageLnAmt" + (i+1), aipForm.loanRows[i].outstandingEdit.getText().toString().replace(",", ""));
                            if (aipForm.loanRows[i].interestRateEdit.getText().toString().isEmpty()) {
                                // A row without its own rate falls back to baseRate minus
                                // discountRate, formatted with two decimals.
                                jsonData.put("mortgageIntRate" + (i + 1), String.format("%.2f", baseRate - discountRate) );
                            } else {
                                jsonData.put("mortgageIntRate" + (i + 1), String.format("%.2f", parseAmount(aipForm.loanRows[i].interestRateEdit)) );
                            }

                            // The year spinner position is sent one-based and as a number, so
                            // position 9 becomes 10.
                            jsonData.put("mortgageTenor" + (i+1), aipForm.loanRows[i].loanYearsSpinner.getSelectedIndex()+1);
                        }
                        for (int i=aipForm.loanRowCount; i<5; i++) {
                            jsonData.put("mortgagePrptyTp" + (i + 1), "");
                            jsonData.put("mortgageLnAmt" + (i + 1), "");
                            jsonData.put("mortgageIntRate" + (i + 1), "");
                            jsonData.put("mortgageTenor" + (i + 1), "");
                        }
                    } else {
                        for (int i=0; i<5; i++) {
                            jsonData.put("mortgagePrptyTp" + (i + 1), "");
                            jsonData.put("mortgageLnAmt" + (i + 1), "");
                            jsonData.put("mortgageIntRate" + (i + 1), "");
                            jsonData.put("mortgageTenor" + (i + 1), "");
                        }
                    }

                    // eachInstalmt is the monthly or bi-weekly payment shown in payAmountEdit,
                    // with separators removed.
                    jsonData.put("eachInstalmt", aipForm.payAmountEdit.getText().toString().replace(",", ""));

                    jsonData.put("contactTime", ""+(aipForm.othersTimeSpinner.getSelectedIndex()+1));
                    jsonData.put("infoSource", ""+(aipForm.othersFromSpinner.getSelectedIndex()+1));

                    // Holds the same count as InstalmtNo above.
                    jsonData.put("InstalmentsNo", aipForm.mortgageType1.isChecked() ? "" + computeApprovalYears() * 12 : "" + computeApprovalYears() * 26);

                    jsonData.put("ColatValColat1", aipForm.propertyValuationEdit.getText().toString().replace(",", ""));

                    // The ratio from the last calculateLtv call, after its caps, at four decimals.
                    jsonData.put("BOCLTV", String.format("%.4f", ltvRatio) );


                    // The four debt figures and two flags are recomputed here from the current
                    // fields; no earlier result is reused.
                    jsonData.put("MmPymtFixRateOnOthDbt", calculateMonthlyDebt());
                    jsonData.put("MmPymtFltRateOnOthDbtSs", calculateStressMonthlyDebt());
                    jsonData.put("MultMortInd", getOtherDebtFlag());
                    jsonData.put("HKIncmInd", getLocalIncomeFlag());

                    jsonData.put("DSRLmtCAW", calculateDsr());
                    jsonData.put("SDSRLmtCAW", calculateStressDsr());


                    jsonData.put("BkCdProcBkCd",CoreData.BANK_ID);



                    // send data
                    HttpClient client = CoreData.MygetSSLHttpClient();
                    // captchaId is appended straight after HTTPDOMAIN_SOURCING, and the typed
                    // answer follows as the URL-encoded result parameter. The server therefore
                    // receives the same id that refreshCaptcha used to fetch the image.
                    HttpPost request = new HttpPost(CoreData.HTTPDOMAIN_SOURCING + captchaId + "&result=" + URLEncoder.encode(aipForm.captchaEdit.getText().toString(), "UTF-8"));

                    // When CoreData.isUAT is set, the request is passed to Financial.logRequest
                    // before it is sent.
                    if (CoreData.isUAT)
                        Financial.logRequest(request);

                    // The JSON body is sent as UTF-8 with an application/json content type.
                    StringEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
                    entity.setContentType("application/json");
                    request.setEntity(entity);
                    HttpResponse response = client.execute(request);

                    // The body is read as UTF-8 and forwarded without checking the HTTP status;
                    // responseHandler decides from its "status" code.
                    String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    Message msg = new Message();
                    msg.what = 0x02;
                    msg.obj = result ;
                    responseHandler.sendMessage(msg);
                }
                catch (ConnectTimeoutException e) {
                    // Timeouts, JSON errors and any other exception all end in the same alert, a
                    // new captcha and a dismissed progress dialog. This includes date parsing and
                    // number format errors raised while building the body.
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        public void run() {
                            alert(getString(R.string.apply_now_aip_errormsg_network_error));
                            refreshCaptcha();
                            progressDialog2.dismiss();
                        }
                    });
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();

                    mHandler.post(new Runnable() {
                        public void run() {
                            alert(getString(R.string.apply_now_aip_errormsg_network_error));
                            refreshCaptcha();
                            progressDialog2.dismiss();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        public void run() {
                            alert(getString(R.string.apply_now_aip_errormsg_network_error));
                            refreshCaptcha();
                            progressDialog2.dismiss();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                    mHandler.post(new Runnable() {
                        public void run() {
                            alert(getString(R.string.apply_now_aip_errormsg_network_error));
                            refreshCaptcha();
                            progressDialog2.dismiss();
                        }
                    });
                }
            }
        }.start();
    }
    EditText appointmentTelEdit;
    EditText valuationEdit;
    TextView resetButton;
    TextView submitButton;
    RadioButton[] titleButtons;
    RadioButton[] repaymentButtons;
    RadioGroup titleGroup;
    RadioGroup repaymentGroup;

    /**
     * Runs on every onResume. Without a connection it shows one shared no-network dialog.
     * Otherwise it fetches the force-update data through the certificate-checked call and compares
     * the installed version name with the server's. If the installed version is older, an update
     * dialog blocks the screen. A certificate failure shows a dialog whose button finishes the
     * activity.
     */
    private void checkIsForceUpdate() {
        String url = CoreData.HTTPDOMAIN_FORCEUPDATE;

        if (!isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (pd.isShowing())
                                pd.cancel();
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            // CoreData.isNoNetworkDialogShow is static and shared, so only the first no-network
            // dialog appears while it stays set; nothing in this class clears it.
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog oDidalog = builder.show();
                TextView messageView = (TextView) oDidalog
                        .findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
            }
        } else {
            CoreData.getIsCertPinning(url,
                    new CoreData.certCheckingResultCallback() {

                        public void sendResult(boolean m_success) {
                            // Results that arrive after onStop are ignored entirely.
                            if (activityDestroyed)
                                return;
                            if (m_success) {
                                if (CoreData.url_result != null
                                        && !CoreData.url_result.equals("")) {
                                    try {
                                        JSONObject jsonObj = new JSONObject(
                                                CoreData.url_result);
                                        JSONArray mJarray = jsonObj
                                                .getJSONArray("datas");
                                        // The second entry of "datas" holds the force-update
                                        // record. If that entry is missing, a JSONException is
                                        // thrown and the check is skipped with only a stack trace.
                                        ForceUpdateData mForceUpdateData = JsonMapper.fromJson(mJarray.get(1).toString(), new ForceUpdateData());

                                        PackageInfo pinfo = getPackageManager()
                                                .getPackageInfo(
                                                        getPackageName(), 0);

                                        VersionNumber ver1 = new VersionNumber(
                                                pinfo.versionName);
                                        VersionNumber ver2 = new VersionNumber(
                                                mForceUpdateData.version);

                                        // compareNumeric returning -1 means the installed version
                                        // is older. The dialog cannot be cancelled; its button
                                        // opens the store page for this package through a market
                                        // URI and finishes the activity.
                                        if (ver1.compareNumeric(ver2) == -1) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    _self);
                                            builder.setMessage(R.string.remind_forceUpdate);

                                            builder.setNegativeButton(R.string.normal_yes,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            final String appPackageName = getApplicationContext().getPackageName();
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    });
                                            builder.setCancelable(false);
                                            if (!activityDestroyed) {
                                                AlertDialog oDidalog = builder.show();
                                                TextView messageView = (TextView) oDidalog.findViewById(android.R.id.message);
                                                messageView.setGravity(Gravity.CENTER);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                // After a failed certificate check, the only way out is the
                                // button, which finishes the activity.
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        _self);
                                builder.setMessage(R.string.remind_certPinning);

                                builder.setNegativeButton(
                                        R.string.normal_yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                finish();
                                            }
                                        });
                                builder.setCancelable(false);
                                if (!activityDestroyed) {
                                    AlertDialog oDidalog = builder.show();
                                    TextView messageView = (TextView) oDidalog
                                            .findViewById(android.R.id.message);
                                    messageView.setGravity(Gravity.CENTER);
                                }

                            }

                        }

                        // The timeout shares errorShown with responseHandler, so at most one
                        // network error dialog appears per activity instance.
                        public void sendTimeOutResult(boolean m_time_out) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    _self);
                            builder.setMessage(R.string.error_msg6);
                            builder.setNegativeButton(R.string.normal_yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            if (progressDialog2 != null
                                                    && progressDialog2
                                                    .isShowing())
                                                progressDialog2.dismiss();

                                        }
                                    });
                            builder.setCancelable(false);

                            if (!errorShown && !activityDestroyed) {
                                errorShown = true;
                                AlertDialog oDidalog = builder.show();
                                TextView messageView = (TextView) oDidalog
                                        .findViewById(android.R.id.message);
                                messageView.setGravity(Gravity.CENTER);
                            }
                        }
                    });
        }

    }

    // 1: e-assessment form, 2: appointment form, 3: e-assessment result
    private void changeMode(int index) {
        // Mode 2 also loads the apply-now terms into resultWebView when they are available, and
        // removes any result bitmap from the image view.
        if (index == 2) {
            eAssessmentMode = false;
            eAssessmentTab.setBackgroundResource(R.drawable.calculator_calculators_two_2);
            appointmentTab.setBackgroundResource(R.drawable.calculator_each_installment_2);
            eAssessmentTab.setTextColor(getResources().getColor(R.color.red));
            appointmentTab.setTextColor(getResources().getColor(R.color.white));
            aipLayout.setVisibility(View.GONE);
            appointmentScrollView.setVisibility(View.VISIBLE);
            aipResultLayout.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            backToFormButton.setVisibility(View.GONE);
            resultImage.setImageBitmap(null);
            aipMustInputText.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            TncObjectList tncList = tncObjectList;
            if (tncList != null && tncList.TNCForApplicationApplyNow != null) {
                resultWebView.loadData(TNCMortgagePlanUtil.getLanguageText(_self, tncList.TNCForApplicationApplyNow),
                        "text/html; charset=utf-8", "UTF-8");
            }
            AipFormController.inResultPage = false;
        } else if (index == 1) {
            // The terms dialog appears only when entering mode 1 from another mode while the
            // shared currentSection is 1. This test must come before eAssessmentMode is set below.
            if (!eAssessmentMode
                    && currentSection == 1) {
                showTncDialog();
            }
            eAssessmentMode = true;
            eAssessmentTab.setBackgroundResource(R.drawable.calculator_each_installment_2);
            appointmentTab.setBackgroundResource(R.drawable.calculator_calculators_two_2);
            eAssessmentTab.setTextColor(getResources().getColor(R.color.white));
            appointmentTab.setTextColor(getResources().getColor(R.color.red));
            aipLayout.setVisibility(View.VISIBLE);
            appointmentScrollView.setVisibility(View.GONE);
            aipResultLayout.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            backToFormButton.setVisibility(View.GONE);
            resultImage.setImageBitmap(null);
            aipMustInputText.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            AipFormController.inResultPage = false;
        } else if (index == 3) {
            // Mode 3 leaves resultImage as the caller set it and hides submit and the must-input
            // text. Reset is made INVISIBLE rather than GONE, so it keeps its space.
            eAssessmentMode = true;
            eAssessmentTab.setBackgroundResource(R.drawable.calculator_each_installment_2);
            appointmentTab.setBackgroundResource(R.drawable.calculator_calculators_two_2);
            eAssessmentTab.setTextColor(getResources().getColor(R.color.white));
            appointmentTab.setTextColor(getResources().getColor(R.color.red));
            aipLayout.setVisibility(View.GONE);
            appointmentScrollView.setVisibility(View.GONE);
            aipResultLayout.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
            backToFormButton.setVisibility(View.VISIBLE);
            aipMustInputText.setVisibility(View.GONE);
            resetButton.setVisibility(View.INVISIBLE);
            // inResultPage is static on AipFormController, so it outlives this activity. onCreate
            // checks it to reopen the result mode with the stored AipFormController.resultBitmap.
            AipFormController.inResultPage = true;
        }
        Logger.logDebug("devlog", "changeMode: " + index + " inResultPage: " + AipFormController.inResultPage);
    }

    /**
     * Looks up the appointment views and the AIP containers. It must run before setListener,
     * before aipForm is created from aipLayout, and before onCreate groups the buttons and fields
     * into arrays, because all of those read these fields.
     */
    private void findView() {
        nameEdit = (EditText) findViewById(R.id.edtNameEng);
        appointmentTelEdit = (EditText) findViewById(R.id.edtTel);
        addressEdit = (EditText) findViewById(R.id.edtPropertyAddressEng);
        valuationEdit = (EditText) findViewById(R.id.edtValution);
        loanAmountEdit = (EditText) findViewById(R.id.edtLoanAmount);
        loanTenorEdit = (EditText) findViewById(R.id.edtLoanTenor);
        submitButton = (TextView) findViewById(R.id.btnSubmit);
        resetButton = (TextView) findViewById(R.id.btnReset);
        branchButton = (ImageView) findViewById(R.id.btnBranch);
        dialButton = (ImageView) findViewById(R.id.btnDial);
        contactTimeSpinner = (MTELSpinner) findViewById(R.id.spContactTime);

        titleGroup = (RadioGroup) findViewById(R.id.cbGroup);
        mrButton = (RadioButton) findViewById(R.id.cbMr);
        missButton = (RadioButton) findViewById(R.id.cbMiss);
        mrsButton = (RadioButton) findViewById(R.id.cbMrs);
        msButton = (RadioButton) findViewById(R.id.cbMs);

        repaymentGroup = (RadioGroup) findViewById(R.id.cbGroup2);

        monthlyButton = (RadioButton) findViewById(R.id.cbMonthly);
        biWeeklyButton = (RadioButton) findViewById(R.id.cbBiWeekly);

        agreeCheckBox = (CheckBox) findViewById(R.id.cbTNCAccept);

        backToFormButton = (TextView) findViewById(R.id.btnok);
        eAssessmentTab = (TextView) findViewById(R.id.txt_header1);
        appointmentTab = (TextView) findViewById(R.id.txt_header2);

        appointmentScrollView = (ScrollView) findViewById(R.id.scrollview_appointment);

        aipLayout = (AIPLayout) findViewById(R.id.aip_layout);

        aipResultLayout = (LinearLayout) findViewById(R.id.aip_result_layout);

        resultImage = (ImageView) findViewById(R.id.aip_result_image);

        aipMustInputText = (TextView) findViewById(R.id.aip_mustinput_text);

        // For the bank id in Constants.BANK_ID_BOC, the first tab gets a different label.
        if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
            eAssessmentTab.setText(R.string.apply_now_e_mortgage);
        }
    }

    /**
     * Puts the appointment state back by index from the keys written in onSaveInstanceState. Each
     * array is read for the length of the current button or field array, so a stored array of
     * another length would misalign or throw. The contact time is stored as the spinner index in
     * text, so a stored "-1" reaches setSelected as -1.
     */
    private void restoreAppointmentState(Bundle savedInstanceState) {
        final boolean[] result = savedInstanceState.getBooleanArray("appointment_title");
        if (result != null) {
            for (int i = 0; i < titleButtons.length; i++) {
                titleButtons[i].setChecked(result[i]);
            }
        }
        final boolean[] repayment = savedInstanceState.getBooleanArray("appointment_repayment");
        if (repayment != null) {
            for (int i = 0; i < repaymentButtons.length; i++) {
                repaymentButtons[i].setChecked(repayment[i]);
            }
        }
        final String[] editText = savedInstanceState.getStringArray("appointment_editText");
        if (editText != null) {
            for (int i = 0; i < appointmentFields.length; i++) {
                appointmentFields[i].setText(editText[i]);
            }
        }

        String selectString = savedInstanceState.getString("appointment_time");
        if(selectString != null && !selectString.equals("")){
            contactTimeSpinner.setSelected(Integer.parseInt(selectString));
        }
    }

    /**
     * Returns one flag per title radio button, in the same order as titleButtons, so
     * restoreAppointmentState can map the flags back by index.
     */
    private boolean[] getCheckedTitle() {
        final boolean[] result = new boolean[titleButtons.length];
        for (int i = 0; i < titleButtons.length; i++) {
            if (titleButtons[i].isChecked())
                result[i] = true;
            else
                result[i] = false;
        }
        return result;
    }

    /**
     * Captures field text in appointmentFields order. That order must match restoreAppointmentState,
     * which restores by index.
     */
    private String[] getEditTextString() {
        final String[] result = new String[appointmentFields.length];
        for (int i = 0; i < appointmentFields.length; i++) {
            result[i] = appointmentFields[i].getText().toString();
        }
        return result;
    }

    /**
     * Returns the configuration cached by saveAIPJson; when nothing is cached, returns the bundled
     * aip_form.json asset, read line by line and joined without line breaks. A read failure
     * returns an empty string, which makes the JSONObject constructor in the callers throw, so
     * loadAIPConfig ends with no configuration parsed.
     */
    private String getSavedAIPJson() {
        final SharedPreferences sp = getSharedPreferences("aip_form", Context.MODE_PRIVATE);
        String formJson = sp.getString("aip_form_json", "");
        // An empty stored value means no server configuration has been cached yet.
        if (formJson.equals("")) {
            try {
                StringBuilder buf = new StringBuilder();
                InputStream json = getAssets().open("aip_form.json");
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(json, "UTF-8"));
                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
                in.close();
                formJson = buf.toString();
                Logger.logDebug("devlog", "use initial json");
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        } else {
            Logger.logDebug("devlog", "use saved json");
        }
        return formJson;
    }
	WebView webView;

	int currentApplicant;

	private double maxLoanAmount, minLoanAmount;

	/**
	 * When the language has changed while section 2 is showing, the appointment tab is clicked
	 * again to rebuild it. Saved state is restored only after that click, so it lands on the
	 * rebuilt views.
	 */
	private void setCurrentView() {

		// The stored currentLang is compared with LanguageManager's current language, and
		// setCurrentLang runs afterwards either way.
		if (!currentLang.equals(LanguageManager.getCurrentLanguage())) {

			if (currentSection == 2) {

				appointmentTab.callOnClick();

				if (customSavedInstanceState != null) {
					Logger.logWarn("not null", "savedInstanceState not null");
					restoreAppointmentState(customSavedInstanceState);
				}
			}
		}
		setCurrentLang();

	}

	/**
	 * Attaches this activity as the click, focus and checked-change handler for the appointment
	 * views and both tabs. The focus listeners reformat valuation and loan amount with separators
	 * in onFocusChange.
	 */
	private void setListener() {

		backToFormButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		dialButton.setOnClickListener(this);
		branchButton.setOnClickListener(this);
		agreeCheckBox.setOnCheckedChangeListener(this);
		valuationEdit.setOnFocusChangeListener(this);
		loanAmountEdit.setOnFocusChangeListener(this);

		// Each title button writes its label into selectedTitle.
		titleGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.cbMiss:
							selectedTitle = missButton.getText().toString();
							break;

						case R.id.cbMr:
							selectedTitle = mrButton.getText().toString();
							break;

						case R.id.cbMrs:
							selectedTitle = mrsButton.getText().toString();
							break;

						case R.id.cbMs:
							selectedTitle = msButton.getText().toString();
							break;

						default:
							break;
						}
					}
				});
		// Keeps repaymentMethodLabel equal to the checked button's text for the email body.
		repaymentGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.cbMonthly:
							repaymentMethodLabel = monthlyButton.getText().toString();
							break;

						case R.id.cbBiWeekly:
							repaymentMethodLabel = biWeeklyButton.getText().toString();
						default:
							break;
						}
					}
				});

		appointmentTab.setOnClickListener(this);
		eAssessmentTab.setOnClickListener(this);

	}

	/**
	 * Fills the e-assessment form from the values passed by the calculator page. It resets to one
	 * applicant and adds the rest, writes the property and valuation details, and locks the
	 * address. It copies each applicant's non-zero amounts and birth date, and, when a loan amount
	 * was passed, sets the amount, repayment type and years. It also sets isFromCalPage, which
	 * makes submission send the valuation details.
	 */
	private void loadCalPageData() {

		aipForm.isFromCalPage = true;
		Logger.logDebug("kelvin", "loadCalpageData isFromCalPAge true");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

		Logger.logDebug(
				"kelvin",
				"loadCalPageData applicant: " + aipLayout.getNumApplicant()
						+ " numApplicantCalPage: " + applicantCount);

		aipLayout.showApplicants1();
		// With an applicantCount of zero or one, no applicant is added, so one applicant block
		// remains.
		for (int i = 1; i < applicantCount; i++) {
			aipLayout.addApplicant();
		}

		aipForm.propertyToBuyEdit.setText(calcPropertyName);
		// A positive calcPrice is shown as a locked valuation with thousands separators. Example:
		// 5000000 is shown as "5,000,000". Otherwise the field is cleared and left editable.
		if (calcPrice > 0) {
			aipForm.propertyValuationEdit.setText(String.format("%,d",
					calcPrice));
			aipForm.propertyValuationEdit.setEnabled(false);
			aipForm.valuationPromptView
					.setText(getString(R.string.apply_now_aip_property_valuation1));
			aipForm.propertyInfoLayout.setVisibility(View.VISIBLE);
		} else {
			aipForm.propertyValuationEdit.setText("");
			aipForm.propertyValuationEdit.setEnabled(true);
			aipForm.valuationPromptView
					.setText(getString(R.string.apply_now_aip_property_valuation3));
			aipForm.propertyInfoLayout.setVisibility(View.GONE);
		}
		if (calcPropertyYears > 0) {
			aipForm.propertyYearsView.setText("" + calcPropertyYears);
		} else {
			aipForm.propertyYearsView.setText("");
		}
		// String concatenation turns a missing reference code into the text "null".
		aipForm.propertyValCodeView.setText("" + calcRefCode);
		// dateMillis keeps its -1 default when the extra is absent; that still formats to a date
		// around the start of the epoch in local time.
		aipForm.propertyValDateView.setText(sdf.format(dateMillis));
		aipForm.propertyToBuyEdit.setEnabled(false);
		for (int i = 0; i < applicantCount; i++) {
			// Zero values leave the field untouched. roundAmount drops the fraction, so 25000.7 is
			// shown as "25,000".
			if (applicantRecords[i].localIncome != 0d) {
				aipForm.applicants[i].incomeEdit
						.setText(String.format("%,d",
								roundAmount(applicantRecords[i].localIncome)));
			}
			if (applicantRecords[i].overseaIncome != 0d) {
				aipForm.applicants[i].overseaIncomeEdit
						.setText(String.format("%,d",
								roundAmount(applicantRecords[i].overseaIncome)));
			}
			// The calculator's figures land in these fields: mortgageTotal in propertyEdit,
			// mortgageTotalMonth in propertyMonthlyEdit, personalLoan in otherMonthlyEdit,
			// creditCard in creditEdit and overdraftLoan in mortgageEdit.
			if (applicantRecords[i].mortgageTotal != 0d) {
				aipForm.applicants[i].propertyEdit
						.setText(String.format("%,d",
								roundAmount(applicantRecords[i].mortgageTotal)));
			}
			if (applicantRecords[i].mortgageTotalMonth != 0d) {
				aipForm.applicants[i].propertyMonthlyEdit.setText(String.format(
						"%,d", roundAmount(applicantRecords[i].mortgageTotalMonth)));
			}
			if (applicantRecords[i].personalLoan != 0d) {
				aipForm.applicants[i].otherMonthlyEdit.setText(String.format(
						"%,d", roundAmount(applicantRecords[i].personalLoan)));
			}
			if (applicantRecords[i].creditCard != 0d) {
				aipForm.applicants[i].creditEdit.setText(String.format(
						"%,d", roundAmount(applicantRecords[i].creditCard)));
			}
			if (applicantRecords[i].overdraftLoan != 0d) {
				aipForm.applicants[i].mortgageEdit.setText(String.format("%,d",
						roundAmount(applicantRecords[i].overdraftLoan)));
			}

			// The birth date string is converted by AipFormController.parseDate and set even when
			// all the amounts are zero.
			aipForm.applicants[i].birthdayPicker
					.setDate(AipFormController
							.parseDate(applicantRecords[i].dateOfBirth));

		}

		// Repayment type and years are applied only when a loan amount was passed.
		String value = calcLoanAmount;
		if (value != null && !value.equals("")) {
			// Long.valueOf throws NumberFormatException if calcLoanAmount is not a plain integer.
			// Separators such as commas are not accepted here.
			aipForm.mortgageAmountEdit.setText(String.format("%,d",
					Long.valueOf(calcLoanAmount)));
			// Repayment method 1 checks mortgageType2, which calculateMonthlyPayment passes as
			// bi-weekly; any other value checks mortgageType1.
			if (calcRepaymentMethod == 1) {
				aipForm.mortgageTypeGroup.check(aipForm.mortgageType2.getId());
			} else {
				aipForm.mortgageTypeGroup.check(aipForm.mortgageType1.getId());
			}

			value = calcLoanYears;
			if (value != null && !value.equals("")) {
				// calcLoanYears holds the number of years, and the spinner index is that number minus
				// one. Example: "25" selects index 24.
				aipForm.mortgageYearSpinner.setSelected(Integer.valueOf(
						calcLoanYears).intValue() - 1);
			}
		}
	}

	/**
	 * Parses the configuration reply. A status code of 1 with a non-empty "datas" array uses its
	 * first element and caches it. Any other status, or a parse error, falls back to
	 * getSavedAIPJson. If the fallback also fails, that is only logged, and the option lists stay
	 * as parseConfig left them.
	 */
	private void loadAIPConfig(String jsonString) {
		try {
			JSONObject root = new JSONObject(jsonString);

			if (root.getJSONObject("status").getInt("code") == 1
					&& root.getJSONArray("datas").length() > 0) {
				JSONObject jsons = root.getJSONArray("datas").getJSONObject(0);

				// parseConfig runs on the server copy before it is cached, so a parse failure here
				// leaves the previous cache untouched.
				parseConfig(jsons);

				// Only the first "datas" element is cached, which is the shape parseConfig
				// expects, so the fallback can feed the cache straight back in.
				saveAIPJson(jsons.toString());

				Logger.logDebug("kelvin", "use server jsons");

			} else {
				parseConfig(new JSONObject(getSavedAIPJson()));
			}
		} catch (JSONException e2) {
			// Reached when the reply cannot be parsed, including the empty string fetchAipData
			// passes after a failed request. The cached or bundled configuration is tried once.
			try {
				e2.printStackTrace();
				parseConfig(new JSONObject(getSavedAIPJson()));
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logDebug("kelvin", "cannot load json");

			}
		}
	}

	private void saveAIPJson(String json) {
		getSharedPreferences("aip_form", MODE_PRIVATE).edit()
				.putString("aip_form_json", json).commit();
	}

	/**
	 * Compares against the value stored by saveDbVersion. With nothing stored, the empty default
	 * differs from any non-empty version, so a first run counts as changed.
	 */
	private boolean isDbVersionChanged(String dbVersion) {
		String string = getSharedPreferences("db_version", MODE_PRIVATE)
				.getString("dbVersion", "");
		Logger.logDebug("spDBVersion", string);
		if (string.equals(dbVersion)) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the application outcome onto raw image resources, producing two bitmaps with the same
	 * text at different coordinates. The first, from the gallery variant, is kept in pendingBitmap
	 * and offered for saving through a yes/no dialog. The second, from the on-screen variant, is
	 * returned. Text positions are fixed pixel offsets into the resource images. If a decode fails
	 * or an exception is thrown, the gallery prompt is skipped or null is returned.
	 */
	private Bitmap createResultImage(final boolean approved, final String applicationNo,
			final List<String> applicantNames, final String propertyAddress,
			final String loanAmount, final String productDate,
			final String instalment, final String tenorYears,
			final String interestRate) {

		// Each call logs a save-photo hit before the user has decided whether to save.
		HitRateManager.getInstance().logHit(_self,
				HitRateType.apply_now.apply_now.name(),
				HitRateType.apply_now.save_photo.name());
		InputStream inputStream = null;
		getAssets();
		try {

			inputStream = approved ? getResources().openRawResource(
					R.raw.aip_result_ok_gallery) : getResources()
					.openRawResource(R.raw.aip_result_fail_gallery);

			Bitmap bitmap_noLogo = BitmapFactory.decodeStream(inputStream);

			if (bitmap_noLogo != null) {

				// Decoded resource bitmaps may be immutable, and a Canvas needs a mutable bitmap,
				// so the drawing happens on a mutable copy. A null config falls back to ARGB_8888.
				Bitmap bitmap = bitmap_noLogo.copy(bitmap_noLogo.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap_noLogo.getConfig(),
						true);

				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.rgb(0, 0, 0));
				// Text size is in raw pixels, matching the fixed coordinates below rather than the
				// screen density.
				paint.setTextSize(28);

				if (approved) {// approved
					canvas.drawText(applicationNo, 485, 294, paint);
					// Only the first five applicant names are drawn. Any more are ignored, and fewer
					// simply leave rows blank.
					for (int i = 0; i < applicantNames.size(); i++) {
						switch (i) {
						case 0:
							canvas.drawText(applicantNames.get(i), 485, 368, paint);
							break;
						case 1:
							canvas.drawText(applicantNames.get(i), 485, 404, paint);
							break;
						case 2:
							canvas.drawText(applicantNames.get(i), 485, 442, paint);
							break;
						case 3:
							canvas.drawText(applicantNames.get(i), 485, 480, paint);
							break;
						case 4:
							canvas.drawText(applicantNames.get(i), 485, 518, paint);
							break;
						}
					}

					// The address wraps within the image width minus 505 pixels: the 485-pixel
					// start plus a 20-pixel right margin. On an image 1080 pixels wide, that
					// leaves 575 pixels.
					ViewUtils.drawWrappedText(canvas, paint,
							485,
							583,
							canvas.getWidth() - 485 - 20, propertyAddress);
					// Approved-only values go in a right-hand column starting at x 575.
					canvas.drawText(loanAmount, 575, 698, paint);
					canvas.drawText(productDate, 575, 698, paint);
					canvas.drawText(instalment, 575, 736, paint);
					canvas.drawText(tenorYears, 575, 773, paint);
					canvas.drawText(interestRate, 575, 811, paint);

				} else {// fail

					canvas.drawText(applicationNo, 485, 294, paint);
					for (int i = 0; i < applicantNames.size(); i++) {
						switch (i) {
						case 0:
							canvas.drawText(applicantNames.get(i), 485, 368, paint);
							break;
						case 1:
							canvas.drawText(applicantNames.get(i), 485, 404, paint);
							break;
						case 2:
							canvas.drawText(applicantNames.get(i), 485, 442, paint);
							break;
						case 3:
							canvas.drawText(applicantNames.get(i), 485, 480, paint);
							break;
						case 4:
							canvas.drawText(applicantNames.get(i), 485, 518, paint);
							break;
						}
					}

					ViewUtils.drawWrappedText(canvas, paint,
							485,
							583,
							canvas.getWidth() - 485 - 20, propertyAddress);
				}

				/* Set the result image for later saving. */
				pendingBitmap = bitmap;

				/* Ask the user whether to save the image to the gallery. */
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The prompt cannot be cancelled. Yes goes through saveImageIfPermitted,
						// which may ask for storage permission first.
						new AlertDialog.Builder(_self)
								.setMessage(
										R.string.apply_now_aip_saveimageingallery)
								.setCancelable(false)
								.setPositiveButton(
										R.string.apply_now_aip_general_yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												saveImageIfPermitted();
											}
										})
								.setNegativeButton(
										R.string.apply_now_aip_general_no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										}).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The second pass draws the same text on the on-screen variant with positions shifted
		// upward; for example, the application number moves from y 294 to y 160.
		inputStream = null;
		Bitmap bitmap = null;
		try {

			inputStream = approved ? getResources().openRawResource(
					R.raw.aip_result_ok) : getResources().openRawResource(
					R.raw.aip_result_fail);

			bitmap = BitmapFactory.decodeStream(inputStream);

			if (bitmap != null) {
				Logger.logDebug("kelvin", "bitmap_noLogo not null");
				bitmap = bitmap
						.copy(bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig(), true);

				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.rgb(0, 0, 0));
				paint.setTextSize(28);

				if (approved) {// approved
					canvas.drawText(applicationNo, 485, 160, paint);
					for (int i = 0; i < applicantNames.size(); i++) {
						switch (i) {
						case 0:
							canvas.drawText(applicantNames.get(i), 485, 235, paint);
							break;
						case 1:
							canvas.drawText(applicantNames.get(i), 485, 273, paint);
							break;
						case 2:
							canvas.drawText(applicantNames.get(i), 485, 310, paint);
							break;
						case 3:
							canvas.drawText(applicantNames.get(i), 485, 349, paint);
							break;
						case 4:
							canvas.drawText(applicantNames.get(i), 485, 386, paint);
							break;
						}
					}

					ViewUtils.drawWrappedText(canvas, paint,
							485,
							451,
							canvas.getWidth() - 485 - 20, propertyAddress);

					canvas.drawText(loanAmount, 575, 565, paint);
					canvas.drawText(productDate, 575, 698, paint);
					canvas.drawText(instalment, 575, 603, paint);
					canvas.drawText(tenorYears, 575, 640, paint);
					canvas.drawText(interestRate, 575, 679, paint);

				} else {// fail

					canvas.drawText(applicationNo, 485, 160, paint);
					for (int i = 0; i < applicantNames.size(); i++) {
						switch (i) {
						case 0:
							canvas.drawText(applicantNames.get(i), 485, 235, paint);
							break;
						case 1:
							canvas.drawText(applicantNames.get(i), 485, 273, paint);
							break;
						case 2:
							canvas.drawText(applicantNames.get(i), 485, 310, paint);
							break;
						case 3:
							canvas.drawText(applicantNames.get(i), 485, 349, paint);
							break;
						case 4:
							canvas.drawText(applicantNames.get(i), 485, 386, paint);
							break;
						}
					}

					ViewUtils.drawWrappedText(canvas, paint,
							485,
							451,
							canvas.getWidth() - 485 - 20, propertyAddress);

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Null when the on-screen resource could not be decoded. The responseHandler callers store
		// the result in AipFormController.resultBitmap and set it on resultImage.
		return bitmap;

	}

	/**
	 * Returns one flag per entry in repaymentButtons, in the same order.
	 */
	private boolean[] getCheckedStates() {
		boolean[] states = new boolean[repaymentButtons.length];

		for (int i = 0; i < repaymentButtons.length; i++) {
			if (repaymentButtons[i].isChecked()) {
				states[i] = true;
			} else {
				states[i] = false;
			}

		}
		return states;
	}

    /**
     * Combines the chosen mortgage years with the main applicant's age limit and the property
     * type's tenor. Example: spinner position 24 gives 25 years, and a main applicant aged 40
     * gives 70 - 40 = 30. With a tenor of 30 the smaller limit is 30, and the method returns the
     * larger of 25 and 30, which is 30. calculateMainApplicant must have set currentApplicant
     * first.
     */
    private int computeApprovalYears() {
        int maxAllowedYear = aipForm.mortgageYearSpinner.getSelectedIndex() + 1;

        PropertyType selectedPropertyType = propertyTypes.get(aipForm.propertyTypeSpinner.getSelectedIndex());

        int result;
        int val =  70 - ViewUtils.getFullYearsBetween(
                aipForm.applicants[currentApplicant].birthdayPicker.getDate(),
                Calendar.getInstance()
        );
        result = Math.min(
                val,
                selectedPropertyType.tenor
        );
        Logger.logDebug("kelvin", "70 - age: " + val + "  selectedPropertyType.tenor: " + selectedPropertyType.tenor + " approveYear:" + maxAllowedYear);
        return Math.max(maxAllowedYear, result);

    }

    EditText primaryEdit;
    EditText secondaryEdit;
    MTELSpinner optionSpinner;
    MTELSpinner choiceSpinner;

    RadioGroup primaryRadioGroup;
    RadioGroup secondaryRadioGroup;
    RadioButton primaryRadioButton;
    RadioButton secondaryRadioButton;
    CheckBox checkBox;

    /**
     * One premium row inside an LTV band: rate is the premium percentage, and tenor is the longest
     * mortgage term in years that the row covers.
     */
    public class RateTier {
        double rate;
        int tenor;
    }
    /**
     * Reads every configuration section in a fixed order and appends to the lists created by
     * fetchAipData. Every required key is read with a throwing getter, so a missing key stops the
     * parse there with a JSONException, and the lists keep what was added before it. Each entry's
     * text is picked for en_US, zh_TW or, for any other language, zh_CN.
     */
    private void parseConfig(JSONObject json) throws JSONException {

        JSONArray jsonLtv = json.getJSONArray("MIP");
        for (int i = 0; i < jsonLtv.length(); i++) {
            ApplicantDebtGroup debtTierGroup = new ApplicantDebtGroup();
            List<RateTier> applicants = new ArrayList<>();
            JSONObject jsonLtvObject = jsonLtv.getJSONObject(i);

            JSONArray jsonApplicantRate = jsonLtvObject.getJSONArray("rate");
            for (int j = 0; j < jsonApplicantRate.length(); j++) {
                JSONObject jsonApplicantObject = jsonApplicantRate.getJSONObject(j);

                RateTier rateTier = new RateTier();
                rateTier.rate = jsonApplicantObject.getDouble("rate");
                rateTier.tenor = jsonApplicantObject.getInt("tenor");

                applicants.add(rateTier);
            }

            // The band limit is read after its rate rows. A band without "ltv" throws after its
            // rows are built but before the group is added.
            debtTierGroup.ltv = jsonLtvObject.getDouble("ltv");
            debtTierGroup.applicants = applicants;

            applicantDebts.add(debtTierGroup);
        }

        JSONArray employment = json.getJSONArray("industry");
        for (int i = 0; i < employment.length(); i++) {
            JSONObject option = employment.getJSONObject(i);
            String zh_TW = option.getString("zh_TW");
            String en = option.getString("en");
            String zh_CN = option.getString("zh_CN");
            String index = option.getString("index");

            // optJSONArray returns null when "sub" is missing or not an array, which makes the
            // entry a leaf with selected false and no children.
            JSONArray sub = option.optJSONArray("sub");
            CategoryOption categoryOption;
            if (sub != null) {
                ArrayList<CategoryOption> children = new ArrayList<>();
                for (int subIndex = 0; subIndex < sub.length(); subIndex++) {
                    JSONObject subOption = sub.getJSONObject(subIndex);
                    String index2 = subOption.getString("index");
                    if (LanguageManager.getLanguage(_self).equals("en_US")) {
                        children.add(new CategoryOption(index2, subOption.getString("en"), false, null));
                    } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                        children.add(new CategoryOption(index2, subOption.getString("zh_TW"), false, null));
                    } else {
                        children.add(new CategoryOption(index2, subOption.getString("zh_CN"), false, null));
                    }
                }
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    categoryOption = new CategoryOption(index, en, true, children);
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    categoryOption = new CategoryOption(index, zh_TW, true, children);
                } else {
                    categoryOption = new CategoryOption(index, zh_CN, true, children);
                }
            } else if (LanguageManager.getLanguage(_self).equals("en_US")) {
                categoryOption = new CategoryOption(index, en, false, null);
            } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                categoryOption = new CategoryOption(index, zh_TW, false, null);
            } else {
                categoryOption = new CategoryOption(index, zh_CN, false, null);
            }
            employmentOptions.add(categoryOption);
        }

        JSONArray career = json.getJSONArray("career");
        for (int i = 0; i < career.length(); i++) {
            JSONObject option = career.getJSONObject(i);
            String zh_TW = option.getString("zh_TW");
            String en = option.getString("en");
            String zh_CN = option.getString("zh_CN");
            String index = option.getString("index");

            JSONArray sub = option.optJSONArray("sub");
            if (sub != null) {
                ArrayList<CategoryOption> children = new ArrayList<>();
                for (int subIndex = 0; subIndex < sub.length(); subIndex++) {
                    JSONObject subOption = sub.getJSONObject(subIndex);
                    String index2 = subOption.getString("index");
                    if (LanguageManager.getLanguage(_self).equals("en_US")) {
                        children.add(new CategoryOption(index2, subOption.getString("en"), false, null));
                    } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                        children.add(new CategoryOption(index2, subOption.getString("zh_TW"), false, null));
                    } else {
                        children.add(new CategoryOption(index2, subOption.getString("zh_CN"), false, null));
                    }
                }
                CategoryOption categoryOption;
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    categoryOption = new CategoryOption(index, en, true, children);
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    categoryOption = new CategoryOption(index, zh_TW, true, children);
                } else {
                    categoryOption = new CategoryOption(index, zh_CN, true, children);
                }
                careerOptions.add(categoryOption);
            } else {
                CategoryOption categoryOption;
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    categoryOption = new CategoryOption(index, en, false, null);
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    categoryOption = new CategoryOption(index, zh_TW, false, null);
                } else {
                    categoryOption = new CategoryOption(index, zh_CN, false, null);
                }
                careerOptions.add(categoryOption);
            }
        }

        // Get the property type data here
        JSONArray properties = json.getJSONArray("propertyType");
        for (int i = 0; i < properties.length(); i++) {
            JSONObject option = properties.getJSONObject(i);
            String zh_TW = option.getString("zh_TW");
            String en = option.getString("en");
            String zh_CN = option.getString("zh_CN");
            String subContype = option.getString("subContype");
            int tenor = option.getInt("tenor");
            boolean isDefaultPT = option.getBoolean("resident");
            String typeId = option.getString("id");

            if (LanguageManager.getLanguage(_self).equals("en_US")) {
                // The constructor takes (name, code, description, ...), so the field name gets
                // the JSON "id", code the label and description the JSON "subContype".
                this.propertyTypes.add(new PropertyType(typeId,en, subContype, tenor, isDefaultPT));
            } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                this.propertyTypes.add(new PropertyType(typeId,zh_TW, subContype, tenor, isDefaultPT));
            } else {
                this.propertyTypes.add(new PropertyType(typeId,zh_CN, subContype, tenor, isDefaultPT));
            }
        }

        // Get the rates here
        incomeRatio = json.getInt("incomeRatio");
        // Rates are rounded to two decimals by scaling, rounding and dividing: 5.125 becomes
        // Math.round(512.5) = 513 and then 5.13.
        baseRate = ((double)Math.round(json.getDouble("P")*100))/100;
        intRate = ((double)Math.round(json.getDouble("IntRate")*100))/100;
        stressTestRate = ((double)Math.round(json.getDouble("StressTsRate")*100))/100;

        Logger.logDebug("devlog", "IncomeRatio: " + this.incomeRatio + " P: " + this.baseRate + " IntRate: " +
                this.intRate + " StresstTsRate: " + this.stressTestRate);

        for (PropertyType pt : propertyTypes){

            Logger.logDebug("devlog", "pt.name " + pt.name + " pt.code " + pt.code + " pt.description " +  pt.description);
        }

        // Get the property type data here
        JSONArray mPropertyTypes = json.getJSONArray("Mortgage_propertyType");

        for (int i = 0; i < mPropertyTypes.length(); i++) {
            JSONObject option = mPropertyTypes.getJSONObject(i);
            String zh_TW = option.getString("zh_TW");
            String en = option.getString("en");
            String zh_CN = option.getString("zh_CN");
            String subContype = option.getString("subContype");
            int tenor = option.getInt("tenor");
            boolean isDefaultPT = option.getBoolean("resident");
            String typeId = option.getString("id");

            if (LanguageManager.getLanguage(_self).equals("en_US")) {
                // Same argument mapping as propertyTypes: field name holds "id" and field
                // description holds "subContype".
                this.tenorOptions.add(new PropertyType(typeId,en, subContype, tenor, isDefaultPT));
            } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                this.tenorOptions.add(new PropertyType(typeId,zh_TW, subContype, tenor, isDefaultPT));
            } else {
                this.tenorOptions.add(new PropertyType(typeId,zh_CN, subContype, tenor, isDefaultPT));
            }
        }
        // Read last, so a missing "Mortgage_IntRate" fails only after all lists and the other
        // rates are in place.
        discountRate = ((double)Math.round(json.getDouble("Mortgage_IntRate")*100))/100;

    }

    // Rounds to two decimals, then integer division drops the fraction
    private long roundAmount(double value) {
        // Example: 1234.567 becomes Math.round(123456.7) = 123457, and 123457 / 100 in long
        // arithmetic is 1234.
        return Math.round(value * 100.0) / 100L;
    }

    /**
     * On API 29 and later the save goes ahead without asking; earlier versions need write-storage
     * permission. Request code 4101 is the code that onPermissionsGranted and onActivityResult
     * check before saving pendingBitmap.
     */
    private void saveImageIfPermitted() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ||
            PermissionHelper.isGranted(_self, AppPermission.WRITE_EXTERNAL_STORAGE.getPermissionName())) {
            saveBitmap(pendingBitmap);
        } else {
            PermissionHelper.requestPermission(_self, 4101, AppPermission.WRITE_EXTERNAL_STORAGE, this);
        }
    }


    /**
     * Writes the bitmap on a new thread, choosing the FileUtil method by API level, then posts the
     * success alert to the main thread once that call returns.
     */
    public void saveBitmap(final Bitmap bitmap) {
        new Thread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                    FileUtil.saveBitmapToGallery(_self, bitmap);
                else
                    FileUtil.saveImageToGallery(_self, bitmap);

                mHandler.post(new Runnable() {
                    public void run() {
                        alert(getString(R.string.apply_now_aip_saveimagesuccess));
                    }
                });
            }
        }).start();
    }

    /**
     * Wires every applicant view set in aipForm.applicants, including applicants not yet shown,
     * then the shared sections. It relies on parseConfig having filled the option lists, and it
     * runs once per configuration load.
     */
    public void bindAllListeners() {
        for (AipFormController.ApplicantViews applicant : this.aipForm.applicants) {
            bindPersonalInfo(applicant);
            bindEmployment(applicant);
            bindResidence(applicant);
            setupMortgageInputs(applicant);
        }
        setupAipRows();
        setupPropertyFields();
        setupMortgageAmountFields();
        setupContactFields();
    }

    /**
     * Property type position 4 gets a single insurance option; every other type gets two.
     * submitApplicationAsync maps the resulting positions to plan codes.
     */
    public void updateInsuranceTypes() {
        if (this.aipForm.propertyTypeSpinner.getSelectedIndex() == 4) {
            this.aipForm.insuranceTypeSpinner.setContentList(new String[]{getResources().getString(R.string.apply_now_aip_mortgage_insurancetype_3)});
        } else {
            this.aipForm.insuranceTypeSpinner.setContentList(new String[]{getResources().getString(R.string.apply_now_aip_mortgage_insurancetype_1), getResources().getString(R.string.apply_now_aip_mortgage_insurancetype_2)});
        }
    }

    public void bindPersonalInfo(final AipFormController.ApplicantViews views) {
        views.englishNameEdit.addTextChangedListener(this.autoSaveWatcher);
        // English names are upper-cased and capped at 30 UTF-8 bytes by CappedTextFilter.
        views.englishNameEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new CappedTextFilter(30)});
        // The id field takes at most four upper-cased characters for either id type.
        views.idNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps()});
        views.idTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Switching the id type changes the prompt and clears the number, so a value typed for
            // one type is not kept for the other.
            public void onCheckedChanged(RadioGroup titleButtons, int radioId) {
                if (radioId == R.id.aip_personalinfo_idtype_1) {
                    views.idNumPromptView.setText(R.string.apply_now_aip_personalinfo_idnum_prompt1);
                    views.idNumEdit.setText("");
                    views.idNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps()});
                } else {
                    views.idNumPromptView.setText(R.string.apply_now_aip_personalinfo_idnum_prompt2);
                    views.idNumEdit.setText("");
                    views.idNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps()});
                }
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        views.idNumEdit.addTextChangedListener(this.autoSaveWatcher);
        views.birthdayPicker.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
            public boolean onDateSelected(MTELSpinner spinner, int year, int month, int dayOfMonth) {
                // A date is rejected if it is in the future or more than 99 years before today.
                // plus99Years is the chosen date moved 99 years forward, so it falls before now only
                // when the chosen date is older than that.
                Calendar now = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                Calendar plus99Years = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                plus99Years.set(year + 99, month, dayOfMonth);
                if (cal.after(now) || plus99Years.before(now)) {
                    ApplyNowActivity.this.alert(ApplyNowActivity.this.getString(R.string.apply_now_aip_personalinfo_birthday_error));
                    return false;
                }
                // After a birthday is accepted, the form is saved and calculateInsurance runs,
                // because calculateMainApplicant uses birth dates when choosing the main
                // applicant.
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
                ApplyNowActivity.this.calculateInsurance();
                return true;
            }
        });
        views.telEdit.addTextChangedListener(this.autoSaveWatcher);
        views.emailEdit.addTextChangedListener(this.autoSaveWatcher);
        views.emailEdit.setOnEditorActionListener(this);
        views.emailEdit.setFilters(new InputFilter[]{new CappedTextFilter(30)});
        views.educationSpinner.setContentList(getResources().getStringArray(R.array.arrAipEdu));
        views.educationSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            public void selceted(MTELSpinner spinner, int index) {
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
    }

    /**
     * Feeds the parsed industry and career trees into the two-level spinners and saves on each
     * change.
     */
    public void bindEmployment(final AipFormController.ApplicantViews views) {
        views.industrySpinner.setContentList(employmentOptions);
        views.industrySpinner.setMTELTwoLevelSpinnerSelectedListener(new MTELTwoLevelSpinner.MTELTwoLevelSpinnerSelcetedListener() {
            public void selceted(MTELTwoLevelSpinner spinner, int index, int subIndex) {
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        views.professionSpinner.setContentList(careerOptions);
        views.professionSpinner.setMTELTwoLevelSpinnerSelectedListener(new MTELTwoLevelSpinner.MTELTwoLevelSpinnerSelcetedListener() {
            public void selceted(MTELTwoLevelSpinner spinner, int index, int subIndex) {
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        views.postEdit.addTextChangedListener(this.autoSaveWatcher);
        // Job titles are upper-cased and capped at 30 UTF-8 bytes.
        views.postEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new CappedTextFilter(30)});
        views.workStartPicker.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
            public boolean onDateSelected(MTELSpinner spinner, int year, int month, int dayOfMonth) {
                Calendar now = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                Calendar plus99Years = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                plus99Years.set(year + 99, month, dayOfMonth);
                // Same window as the birthday: a work start in the future or more than 99 years
                // back is refused. validateEmployment separately rejects one that falls before the
                // birthday.
                if (cal.after(now) || plus99Years.before(now)) {
                    ApplyNowActivity.this.alert(ApplyNowActivity.this.getString(R.string.apply_now_aip_work_start_error));
                    return false;
                }
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
                return true;
            }
        });
        // Seven digits at most, ignoring separators, so the largest income that can be typed is
        // 9,999,999, the same limit validateEmployment checks.
        views.incomeEdit.setFilters(new InputFilter[]{new AmountLengthFilter(7)});
        views.incomeEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.incomeEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Income changes can change the main applicant and the local income share, so the LTV
            // caps and premium are recomputed before the save.
            public void afterTextChanged(Editable s) {
                ApplyNowActivity.this.calculateInsurance();
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        // Overseas income has the same seven-digit cap; validateEmployment checks it only when it
        // is filled.
        views.overseaIncomeEdit.setFilters(new InputFilter[]{new AmountLengthFilter(7)});
        views.overseaIncomeEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.overseaIncomeEdit.setOnEditorActionListener(this);
        views.overseaIncomeEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ApplyNowActivity.this.calculateInsurance();
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
    }

    public void bindResidence(final AipFormController.ApplicantViews views) {
        // Residence status positions are sent one-based in the submission.
        views.liveHomeSpinner.setContentList(getResources().getStringArray(R.array.arrAiplivehome));
        views.liveHomeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            public void selceted(MTELSpinner spinner, int index) {
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
            }
        });
        views.liveStartPicker.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
            public boolean onDateSelected(MTELSpinner spinner, int year, int month, int dayOfMonth) {
                Calendar now = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                Calendar plus99Years = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                plus99Years.set(year + 99, month, dayOfMonth);
                // Residence start uses the same 99-year window; validateResidence also rejects a
                // date before the birthday.
                if (cal.after(now) || plus99Years.before(now)) {
                    ApplyNowActivity.this.alert(ApplyNowActivity.this.getString(R.string.apply_now_aip_live_start_error));
                    return false;
                }
                ApplyNowActivity.this.aipForm.saveForm(ApplyNowActivity.this.aipLayout.getNumApplicant());
                return true;
            }
        });
    }

    EditText[] inputEdits;
    private ProgressDialog progressDialog;
    String[] optionLabels;
    String[] optionValues;
    WebView contentWebView;
    ImageView headerImage;
    TextView subtitleText;
    ScrollView scrollView;
    LinearLayout contentLayout;
    ImageView footerImage;
    WebView popupWebView;
    Bitmap cachedBitmap;
    long timestamp;
    ImageView iconImage;
    RadioGroup firstGroup;
    RadioGroup secondGroup;
    RadioButton firstRadio;
    RadioButton secondRadio;
    RadioButton thirdRadio;
    RadioButton fourthRadio;
    RadioButton fifthRadio;
    RadioButton sixthRadio;
    RadioButton[] firstRadios;
    RadioButton[] secondRadios;
    boolean handled = false;
    long lastTimestamp = -1L;

    /**
     * Creates a new captcha id from a random UUID and the current time, clears the typed answer,
     * and loads the image for that id. Without a connection, or after a failed certificate check
     * or a timeout, the image is cleared. The same id goes into the submission URL, so the answer
     * has to match the image shown last.
     */
    public void refreshCaptcha() {
        captchaId = UUID.randomUUID().toString() + "-" + System.currentTimeMillis();
        aipForm.captchaEdit.setText("");
        aipForm.captchaRefresh.setOnClickListener(captchaRefreshListener);
        if( !isInternetConnection() )
        {
            aipForm.captchaImage.setImageBitmap(null);
            return;
        }

        CoreData.getIsCertPinningForAIPImage(CoreData.HTTPDOMAIN_CAPTCHAIMAGE + captchaId, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean result){
                Bitmap bitmap;
                if( result ){
                    bitmap = CoreData.AIPImage;
                    // A successful check that brings no image leaves the previous image in place.
                    if( bitmap != null ){
                        aipForm.captchaImage.setImageBitmap(bitmap);
                    }
                }else{
                    aipForm.captchaImage.setImageBitmap(null);
                }

            }

            @Override
            public void sendTimeOutResult(boolean result){
                aipForm.captchaImage.setImageBitmap(null);
            }
        });
    }

    /**
     * Binds each applicant's financial fields: amount filters, separator formatting on focus, and
     * watchers that keep the has-mortgage radio in step with the property fields.
     */
    public void setupMortgageInputs(final AipFormController.ApplicantViews views){
        views.propertyEdit.setFilters(new InputFilter[]{new AmountLengthFilter(8)});
        views.propertyEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.propertyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Either property field holding text other than a single "0" checks the yes
                // button; otherwise the no button is checked, so "0" and an empty field count the
                // same. Checking a button fires the isMortgageGroup listener, which recomputes
                // insurance before this save.
                if ((!views.propertyEdit.getText().toString().isEmpty()&&!views.propertyEdit.getText().toString().equals("0")) || (!views.propertyMonthlyEdit.getText().toString().isEmpty()&&!views.propertyMonthlyEdit.getText().toString().equals("0"))){
                    views.isMortgage1.setChecked(true);
                    Logger.logDebug("taylor", "setIsMortgage1 true");
                }else{
                    views.isMortgage2.setChecked(true);
                }
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });

        // Monthly property repayments allow seven digits, while the property total, mortgage
        // balance and credit balance allow eight.
        views.propertyMonthlyEdit.setFilters(new InputFilter[]{new AmountLengthFilter(7)});
        views.propertyMonthlyEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.propertyMonthlyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((!views.propertyEdit.getText().toString().isEmpty()&&!views.propertyEdit.getText().toString().equals("0")) || (!views.propertyMonthlyEdit.getText().toString().isEmpty()&&!views.propertyMonthlyEdit.getText().toString().equals("0"))){
                    views.isMortgage1.setChecked(true);
                    Logger.logDebug("taylor", "setIsMortgage1 true");
                }else{
                    views.isMortgage2.setChecked(true);
                }
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });

        views.otherMonthlyEdit.setFilters(new InputFilter[]{new AmountLengthFilter(7)});
        views.otherMonthlyEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.otherMonthlyEdit.addTextChangedListener(autoSaveWatcher);

        views.mortgageEdit.setFilters(new InputFilter[]{new AmountLengthFilter(8)});
        views.mortgageEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.mortgageEdit.addTextChangedListener(autoSaveWatcher);

        views.creditEdit.setFilters(new InputFilter[]{new AmountLengthFilter(8)});
        views.creditEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        views.creditEdit.setOnEditorActionListener(this);
        views.creditEdit.addTextChangedListener(autoSaveWatcher);

        // The main applicant's mortgage answer changes the LTV caps in calculateLtv, so the
        // premium is recomputed.
        views.isMortgageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                calculateInsurance();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });
    }

    /**
     * Wires the five existing-loan rows, then starts with no loans selected, one row prepared and
     * the loan layout hidden. Each row's remove button shifts the later rows up before calling
     * removeLoanRow.
     */
    public void setupAipRows(){

        aipForm.loanAnyHave2.setChecked(true);

        for(int i = 0; i < 5; i++) {
            final int idx = i;
            final AipFormController.LoanRowViews row = aipForm.loanRows[idx];
            row.addButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    aipForm.addLoanRow();
                }
            });
            row.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: removing the row at index 1 moves row 2 to 1, 3 to 2 and 4 to 3,
                    // then calls removeLoanRow, so the remaining rows keep their order.
                    for( int j = idx; j < (aipForm.loanRows.length-1); j++ ) {
                        aipForm.moveLoanRow(j + 1, j);
                    }
                    aipForm.removeLoanRow();
                    aipForm.saveForm(aipLayout.getNumApplicant());
                }
            });

            // The spinner shows each type's code field, which holds the localized label, in
            // tenorOptions order, so a position maps straight back to tenorOptions.
            String[] contentList = new String[tenorOptions.size()];
            for(int j = 0; j < tenorOptions.size(); j++) {
                contentList[j] = tenorOptions.get(j).code;
            }
            row.propertyTypeSpinner.setContentList(contentList);
            row.propertyTypeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
                @Override
                public void selceted(MTELSpinner mtelSpinner, int index) {
                    // Picking a property type offers loan terms of 1 to 30 years for every type.
                    // Position i means i+1 years, which calculateDsr and the stress methods rely
                    // on.
                    List<String> tenorYears = new ArrayList<String>();
                    for (int i = 1; i <= 30; i++) {
                        tenorYears.add(String.format(getString(R.string.apply_now_aip_mortgage_years_choice), i));
                    }
                    String[] contentList = new String[tenorYears.size()];
                    tenorYears.toArray(contentList);
                    row.loanYearsSpinner.setContentList(contentList);
                    aipForm.saveForm(aipLayout.getNumApplicant());
                }

            });
            // Outstanding balances of existing loans allow nine digits.
            row.outstandingEdit.setFilters(new InputFilter[]{new AmountLengthFilter(9)});
            row.outstandingEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
            row.outstandingEdit.addTextChangedListener(autoSaveWatcher);

            // An alert is shown when the years spinner is opened with no content.
            row.loanYearsSpinner.setMTELSpinnerNoContentListener(new MTELSpinner.MTELSpinnerNoContentListener() {
                @Override public void handleNoContentEvent(MTELSpinner mtelSpinner) {
                    alert(getString(R.string.apply_now_aip_errormsg_5_1_empty));
                }
            });

            // Rates take at most five characters with two decimals, such as "12.34".
            row.interestRateEdit.setFilters(new InputFilter[]{new AmountLengthFilter(5), new DecimalPlaceFilter(2)});
            row.interestRateEdit.addTextChangedListener(autoSaveWatcher);
            row.interestRateEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // The loan rows are visible only while the yes option is checked.
        aipForm.loanAnyHaveGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (aipForm.loanAnyHave1.isChecked()) {
                    aipForm.loanLayout.setVisibility(View.VISIBLE);
                } else {
                    aipForm.loanLayout.setVisibility(View.GONE);
                }
            }
        });
        aipForm.showLoanRows(1);
        aipForm.loanLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the property type spinner from propertyTypes and binds property use, address, purchase
     * state, contract date and valuation. Choosing a type refreshes the insurance options and
     * rebuilds the mortgage year spinner with one entry per year up to that type's tenor.
     */
    public void setupPropertyFields() {

        String[] contentList = new String[propertyTypes.size()];
        for(int i = 0; i < propertyTypes.size(); i++) {
            contentList[i] = propertyTypes.get(i).code;
        }
        aipForm.propertyTypeSpinner.setContentList(contentList);
        aipForm.propertyTypeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELSpinner mtelSpinner, int index) {
                calculateInsurance();
                updateInsuranceTypes();
                List<String> tenorYears = new ArrayList<String>();
                // Example: a tenor of 30 gives 30 entries, and position 24 means 25 years,
                // matching the +1 used wherever the spinner is read.
                for(int i = 1; i <= propertyTypes.get(index).tenor; i++) {
                    tenorYears.add(String.format(getString(R.string.apply_now_aip_mortgage_years_choice), i));
                }
                String[] contentList = new String[tenorYears.size()];
                tenorYears.toArray(contentList);
                aipForm.mortgageYearSpinner.setContentList(contentList);
                aipForm.saveForm(aipLayout.getNumApplicant());
            }

        });

        aipForm.propertyUseSpinner.setContentList(getResources().getStringArray(R.array.arrAipPropertyUse));
        aipForm.propertyUseSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {

            public void selceted(MTELSpinner spinnerRoot, int selectedPosition) {
                calculateInsurance();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }

        });

        aipForm.propertyToBuyEdit.addTextChangedListener(autoSaveWatcher);
        // The address is upper-cased and capped at 200 UTF-8 bytes.
        aipForm.propertyToBuyEdit.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new CappedTextFilter(200)});

        // Answering no clears any contract date so it is not sent. The section positions are
        // refreshed because the date row's visibility changed.
        aipForm.isAlreadyBuyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (aipForm.isAlreadyBuy1.isChecked()) {
                    aipForm.signDateLayout.setVisibility(View.VISIBLE);
                } else {
                    aipForm.signDateLayout.setVisibility(View.GONE);
                    aipForm.signDatePicker.setDate(null);
                }
                aipLayout.refreshSectionPositions(true);
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });
        aipForm.signDatePicker.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
            @Override
            public boolean onDateSelected(MTELSpinner spinner, int year, int month, int day) {
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(year, month, day);
                Calendar todayDate = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                // Calendar months are zero-based, so month 1 here is February.
                startDate.set(2015, 1, 28);
                // A contract date is accepted only if it is not in the future, not before the
                // start date above, and no more than five years back. The five-year test moves the
                // date forward five years, and that must not land before today, so a date six
                // years old fails it.
                if (!selectedDate.after(todayDate)) {
                    if (selectedDate.before(startDate)) {
                        alert(getString(R.string.apply_now_aip_property_signdate_laterthan2015228));
                        return false;
                    } else {
                        Calendar limitDate = Calendar.getInstance();
                        limitDate.set(year + 5, month, day);
                        if (!limitDate.before(todayDate)) {
                            aipForm.saveForm(aipLayout.getNumApplicant());
                            return true;
                        } else {
                            alert(getString(R.string.apply_now_aip_property_signdate_error));
                            return false;
                        }
                    }
                } else {
                    alert(getString(R.string.apply_now_aip_property_signdate_error));
                    return false;
                }

            }
        });

        // Valuation allows eleven digits, so at most 99,999,999,999, the limit
        // validatePropertyInfo checks.
        aipForm.propertyValuationEdit.setFilters(new InputFilter[]{new AmountLengthFilter(11)});
        aipForm.propertyValuationEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        aipForm.propertyValuationEdit.setEnabled(true);
        aipForm.propertyValuationEdit.setOnEditorActionListener(this);
        aipForm.propertyValuationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Valuation changes move the LTV and may show or hide the insurance section, so
                // insurance is recomputed.
                calculateInsurance();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });

        aipForm.propertyInfoLayout.setVisibility(View.GONE);
        aipForm.propertyValuationEdit.setEnabled(true);
        aipForm.propertyYearsView.setOnEditorActionListener(this);
        aipForm.propertyYearsView.addTextChangedListener(autoSaveWatcher);

        aipForm.propertyValCodeView.setOnEditorActionListener(this);
        aipForm.propertyValCodeView.addTextChangedListener(autoSaveWatcher);

        aipForm.propertyValDateView.setOnEditorActionListener(this);
        aipForm.propertyValDateView.addTextChangedListener(autoSaveWatcher);

    }

    /**
     * Binds the mortgage amount, years, repayment type and insurance controls. Where both run,
     * calculateInsurance goes before calculateMonthlyPayment, because the payment reads the
     * premium that calculateInsurance writes into insuranceAmountEdit.
     */
    public void setupMortgageAmountFields() {

        // Mortgage amount allows eleven digits, matching the 99,999,999,999 limit in
        // validateMortgageTerm.
        aipForm.mortgageAmountEdit.setFilters(new InputFilter[]{new AmountLengthFilter(11)});
        aipForm.mortgageAmountEdit.setOnFocusChangeListener(new ThousandSeparatorFocusListener());
        aipForm.mortgageAmountEdit.setOnEditorActionListener(this);
        aipForm.mortgageAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                calculateInsurance();
                calculateMonthlyPayment();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });

        aipForm.mortgageAmountTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert(getString(R.string.apply_now_aip_mortgage_amount_tip));
            }
        });

        // An empty year spinner shows the same message that validatePropertyInfo uses for a
        // missing property type.
        aipForm.mortgageYearSpinner.setMTELSpinnerNoContentListener(new MTELSpinner.MTELSpinnerNoContentListener() {
            @Override public void handleNoContentEvent(MTELSpinner mtelSpinner) {
                alert(getString(R.string.apply_now_aip_errormsg_6_1_empty));
            }
        });

        aipForm.mortgageYearSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELSpinner mtelSpinner, int index) {
                calculateInsurance();
                calculateMonthlyPayment();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }

        });
        aipForm.mortgageTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                calculateMonthlyPayment();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });

        // The insurance controls start disabled; calculateLtv enables them when the LTV and
        // valuation make insurance available.
        ViewUtils.setViewEnabled(aipForm.isInsurance1, false);
        ViewUtils.setViewEnabled(aipForm.isInsurance2, false);
        aipForm.insuranceCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert(getString(R.string.apply_now_aip_alert_inputproperty));
            }
        });
        aipForm.isInsuranceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                calculateInsurance();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });
        // The insurance type spinner starts disabled; calculateLtv enables it once insurance yes
        // is checked within an eligible LTV.
        ViewUtils.setViewEnabled(aipForm.insuranceTypeSpinner, false);
        aipForm.insuranceTypeSpinner.setMTELSpinnerNoContentListener(new MTELSpinner.MTELSpinnerNoContentListener() {
            @Override public void handleNoContentEvent(MTELSpinner mtelSpinner) {
                alert(getString(R.string.apply_now_aip_mortgage_insurancetype_nocontent));
            }
        });
        aipForm.insuranceTypeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {
            @Override
            public void selceted(MTELSpinner mtelSpinner, int index) {
                aipForm.saveForm(aipLayout.getNumApplicant());
            }

        });
        aipForm.insuranceAmountEdit.setOnEditorActionListener(this);
        aipForm.insuranceAmountEdit.addTextChangedListener(autoSaveWatcher);

        ViewUtils.setViewEnabled(aipForm.includeInsurance1, false);
        ViewUtils.setViewEnabled(aipForm.includeInsurance2, false);
        // Including or excluding the premium changes only the financed amount, so only the payment
        // is recomputed.
        aipForm.includeInsuranceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                calculateMonthlyPayment();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });

        aipForm.payAmountEdit.addTextChangedListener(autoSaveWatcher);
    }

    /**
     * Fills the contact time and info source spinners; contact time starts at its first entry.
     */
    public void setupContactFields() {
        aipForm.othersTimeSpinner.setContentList(getResources().getStringArray(R.array.arrContactTime));
        aipForm.othersTimeSpinner.setSelected(0);
        aipForm.othersTimeSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {

            public void selceted(MTELSpinner spinnerRoot, int selectedPosition) {
                aipForm.saveForm(aipLayout.getNumApplicant());
            }

        });

        aipForm.othersFromSpinner.setContentList(getResources().getStringArray(R.array.arrAipOthersFrom));
        aipForm.othersFromSpinner.setMTELSpinnerSelectedListener(new MTELSpinner.MTELSpinnerSelcetedListener() {

            public void selceted(MTELSpinner spinnerRoot, int selectedPosition) {
                aipForm.saveForm(aipLayout.getNumApplicant());
            }

        });
    }

    /**
     * Checks the appointment form in field order and alerts only the first missing or too-large
     * value.
     */
    public boolean validateBasicInfo() {
        int error = 0;
        if (this.nameEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_app_errormsg_1_1_empty;
        } else if (this.appointmentTelEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_1_6_empty;
        } else if (this.valuationEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_6_6_empty_1;
        } else if (this.loanAmountEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_7_1_empty;
        } else if (parseAmount(loanAmountEdit) > 99999999999.0) {
            // The loan amount may not exceed 99,999,999,999.
            error = R.string.apply_now_aip_errormsg_7_1_max;
        } else if (this.loanTenorEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_7_2_empty;
        } else if (this.contactTimeSpinner.getSelectedIndex() == -1) {
            // An index of -1 means no contact time is selected.
            error = R.string.apply_now_aip_errormsg_8_1_empty;
        }
        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            return false;
        }
    }

    public boolean validateCaptcha() {
        int error = 0;
        if (this.aipForm.captchaEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_captcha;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            return false;
        }
    }

    /**
     * Checks the loan-to-valuation percentage against value bands in order and stops at the first
     * failure. After the general caps, the insurance-specific caps apply only when the insurance
     * section is visible and yes is checked. validatePropertyInfo runs before this and ensures a
     * positive valuation, so the division is defined.
     */
    public boolean validateInsurancePlan() {
        int error = 0;

        double loanAmount = parseAmount(this.aipForm.mortgageAmountEdit);
        double propertyValuation = parseAmount(this.aipForm.propertyValuationEdit);
        double percentage = parseAmount(this.aipForm.mortgageAmountEdit) / parseAmount(this.aipForm.propertyValuationEdit);

        // A ratio above 80 percent fails first; next comes a ratio above the capped ltvRatio from
        // calculateLtv.
        if (percentage > 0.8) {
            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (percentage > ltvRatio) {
            error = R.string.apply_now_aip_errormsg_ltv_toohigh;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (propertyValuation <= 6000000.0 && percentage > 0.6 && !this.aipForm.isInsurance1.isChecked()) {
            // Up to 6,000,000, a ratio above 60 percent needs insurance. For example, a valuation
            // of 5,000,000 and a loan of 3,500,000 gives 0.7, which fails at this step when
            // insurance is no.
            error = R.string.apply_now_aip_errormsg_borrowlargerthan60;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (propertyValuation > 6000000.0 && propertyValuation <= 7000000 &&
                (percentage > 0.6 || loanAmount > 4200000.0)) {
            // Between 6,000,000 and 7,000,000, both the 60 percent limit and a 4,200,000 loan cap
            // apply. For example, 6,500,000 with a 4,300,000 loan gives 0.66 and fails.
            error = R.string.apply_now_aip_errormsg_borrowlargerthan_new70;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (propertyValuation > 7000000.0 && propertyValuation <= 10000000.0 &&
                (percentage > 0.6 || loanAmount > 5000000.0)) {
            error = R.string.apply_now_aip_errormsg_borrowlargerthan_new60;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        } else if (propertyValuation > 10000000.0 && percentage > 0.5) {
            // Above 10,000,000, only the 50 percent ratio applies, with no amount cap.
            error = R.string.apply_now_aip_errormsg_borrowlargerthan_new50;
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;

        } else {

            Logger.logDebug("kelvin", "insurance1  --  propertyValuation: " + propertyValuation + " percentage: " + percentage + " loanAmount: " + loanAmount);

            if (this.aipForm.insuranceLayout.getVisibility() == View.VISIBLE && this.aipForm.isInsurance1.isChecked()) {
                // With insurance, valuations up to 4,000,000 allow loans up to 3,200,000, up to
                // 4,500,000 allow 3,600,000, and up to 6,000,000 allow 4,800,000, each also capped
                // at 80 percent. The three insurance-type branches inside each band apply the same
                // limits.
                if (propertyValuation <= 4000000.0) {
                    Logger.logDebug("kelvin", "insurance 1");
                    if ((this.aipForm.propertyTypeSpinner.getSelectedIndex() == 4) &&
                            (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0)) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3200000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    } else if (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3200000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }

                    } else {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3200000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    }

                } else if (propertyValuation <= 4500000.0) {
                    if ((this.aipForm.propertyTypeSpinner.getSelectedIndex() == 4) &&
                            (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0)) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3600000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    } else if (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3600000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }

                    } else {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 3600000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    }

                } else if (propertyValuation <= 6000000.0) {

                    if ((this.aipForm.propertyTypeSpinner.getSelectedIndex() == 4) &&
                            (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0)) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 4800000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    } else if (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == 0) {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 4800000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }

                    } else {
                        if (percentage > 0.8) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;
                        } else if (loanAmount > 4800000.0) {
                            error = R.string.apply_now_aip_errormsg_insuranceplan_toohigh;

                        }
                    }

                }
            }

        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(22).showError();
            return false;
        }
    }

    /**
     * Checks applicant details in order. The first failure is alerted and marks the applicant's
     * first section; with four sections per applicant, applicant 2 marks section 8.
     */
    public boolean validateApplicantDetails(int applicant) {
        int error = 0;
        // Each applicant owns four consecutive form sections
        int sectionIndex = applicant * 4;
        AipFormController.ApplicantViews a = this.aipForm.applicants[applicant];

        if (a.englishNameEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_1_1_empty;
        } else if (!a.englishNameEdit.getText().toString().matches("[a-zA-Z\\s]+")) {
            // Only ASCII letters and whitespace are allowed, so "CHAN TAI MAN" passes and a name
            // with a hyphen or apostrophe fails.
            error = R.string.apply_now_aip_errormsg_1_1_english;
        } else if (a.idTypeGroup.getCheckedRadioButtonId() == -1) {
            error = R.string.apply_now_aip_errormsg_1_3_empty;
        } else if (a.idNumEdit.getText().toString().isEmpty()) {
            // The empty-number message follows the chosen id type.
            error = a.idType2.isChecked() ? R.string.apply_now_aip_errormsg_1_4_empty_passport : R.string.apply_now_aip_errormsg_1_4_empty_hkid;
        } else if (a.birthdayPicker.getDate() == null) {
            error = R.string.apply_now_aip_errormsg_1_5_empty;
        } else if (a.telEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_1_6_empty;
        } else if (!a.emailEdit.getText().toString().isEmpty() &&
                !ViewUtils.isValidEmail(a.emailEdit.getText().toString())) {
            // Email is optional and is checked only when something was typed.
            error = R.string.apply_now_aip_errormsg_1_7_emailformat;
        } else if (a.educationSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_1_9_empty;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(sectionIndex + 0).showError();
            return false;
        }
    }

    /**
     * Checks employment for one applicant and marks its second section on failure.
     */
    public boolean validateEmployment(int applicant) {
        int error = 0;
        int sectionIndex = applicant * 4;
        AipFormController.ApplicantViews a = this.aipForm.applicants[applicant];

        if (a.industrySpinner.getSelectedIndexLevel1() == -1) {
            error = R.string.apply_now_aip_errormsg_2_1_empty;
        } else if (a.professionSpinner.getSelectedIndexLevel1() == -1) {
            error = R.string.apply_now_aip_errormsg_2_2_empty;
        } else {
            Calendar start = a.workStartPicker.getDate();
            // A missing work start date is allowed, but one before the birth date is refused. The
            // birth date was checked non-null by validateApplicantDetails, which the submit
            // handler calls first.
            if (start != null && start.before(a.birthdayPicker.getDate())) {
                error = R.string.apply_now_aip_work_start_error;
            } else if (a.incomeEdit.getText().toString().isEmpty()) {
                error = R.string.apply_now_aip_errormsg_2_5_empty;
            } else if (parseAmount(a.incomeEdit) > 9999999.00) {
                // Income is capped at 9,999,999, matching the seven-digit input filter.
                error = R.string.apply_now_aip_errormsg_2_5_max;
            } else if (!a.overseaIncomeEdit.getText().toString().isEmpty() && parseAmount(a.overseaIncomeEdit) > 9999999.00) {
                error = R.string.apply_now_aip_errormsg_2_6_max;
            }
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(sectionIndex + 1).showError();
            return false;
        }
    }

    /**
     * Checks residence and marks the applicant's third section on failure. A start date before
     * birth is refused; this relies on the earlier birthday check.
     */
    public boolean validateResidence(int applicant) {
        int error = 0;
        int sectionIndex = applicant * 4;
        AipFormController.ApplicantViews a = this.aipForm.applicants[applicant];

        if (a.liveHomeSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_3_1_empty;
        } else if (a.liveStartPicker.getDate() == null) {
            error = R.string.apply_now_aip_errormsg_3_2_empty;
        } else if (a.liveStartPicker.getDate().before(a.birthdayPicker.getDate())) {
            error = R.string.apply_now_aip_live_start_error;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(sectionIndex + 2).showError();
            return false;
        }
    }

    /**
     * Property total and monthly repayment must be filled together or both left empty, each amount
     * is capped at 9,999,999, and the has-mortgage answer is required. Failures mark the fourth
     * section.
     */
    public boolean validateIncomeSources(int applicant) {
        int error = 0;
        int sectionIndex = applicant * 4;
        AipFormController.ApplicantViews a = this.aipForm.applicants[applicant];

        if (!a.propertyEdit.getText().toString().isEmpty() &&
                a.propertyMonthlyEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_4_2_empty;
        } else if (a.propertyEdit.getText().toString().isEmpty() &&
                !a.propertyMonthlyEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_4_1_empty;
        } else if (!a.propertyEdit.getText().toString().isEmpty() &&
                parseAmount(a.propertyEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_1_max;
        } else if (!a.propertyMonthlyEdit.getText().toString().isEmpty() &&
                parseAmount(a.propertyMonthlyEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_2_max;
        } else if (!a.otherMonthlyEdit.getText().toString().isEmpty() &&
                parseAmount(a.otherMonthlyEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_3_max;
        } else if (!a.mortgageEdit.getText().toString().isEmpty() &&
                parseAmount(a.mortgageEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_4_max;
        } else if (!a.creditEdit.getText().toString().isEmpty() &&
                parseAmount(a.creditEdit) > 9999999.00) {
            error = R.string.apply_now_aip_errormsg_4_5_max;
        } else if (a.isMortgageGroup.getCheckedRadioButtonId() == -1) {
            error = R.string.apply_now_aip_errormsg_4_7_empty;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(sectionIndex + 3).showError();
            return false;
        }
    }

    /**
     * Only when the yes option is checked, each shown loan row needs a property type, an
     * outstanding balance and a term. The first gap stops the check and marks section 20.
     */
    public boolean validateExistingLoans() {
        int error = 0;

        if (this.aipForm.loanAnyHave1.isChecked()) {
            for (int i = 0; i < this.aipForm.loanRowCount; i++) {
                if (this.aipForm.loanRows[i].propertyTypeSpinner.getSelectedIndex() == -1) {
                    error = R.string.apply_now_aip_errormsg_5_1_empty;
                    break;
                } else if (this.aipForm.loanRows[i].outstandingEdit.getText().toString().isEmpty()) {
                    error = R.string.apply_now_aip_errormsg_5_2_empty;
                    break;
                } else if (this.aipForm.loanRows[i].loanYearsSpinner.getSelectedIndex() == -1) {
                    error = R.string.apply_now_aip_errormsg_5_1_empty;
                    break;
                }
            }
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(20).showError();
            return false;
        }
    }

    /**
     * Checks property fields and marks section 21 on failure. For an empty valuation the message
     * depends on the source: the calculator path keeps the first message, while a manually filled
     * form picks between two messages depending on whether the address is filled.
     */
    public boolean validatePropertyInfo() {
        int error = 0;

        if (this.aipForm.propertyTypeSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_6_1_empty;
        } else if (this.aipForm.propertyUseSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_6_2_empty;
        } else if (this.aipForm.isAlreadyBuyGroup.getCheckedRadioButtonId() == -1) {
            error = R.string.apply_now_aip_errormsg_6_4_empty;
        } else if (this.aipForm.propertyValuationEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_6_6_empty_1;
            if (!this.fromCalcPage) {
                error = this.aipForm.propertyToBuyEdit.getText().toString().isEmpty() ?
                        R.string.apply_now_aip_errormsg_6_6_empty_2 :
                        R.string.apply_now_aip_errormsg_6_6_empty_3;
            }
        } else if (parseAmount(this.aipForm.propertyValuationEdit) <= 0.0) {
            error = R.string.apply_now_aip_errormsg_6_6_min;
        } else if (parseAmount(this.aipForm.propertyValuationEdit) > 99999999999.0) {
            error = R.string.apply_now_aip_errormsg_6_6_max;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(21).showError();
            return false;
        }
    }

    /**
     * Checks the mortgage fields against the main applicant's age. Ages of 69 or more fail
     * outright. Otherwise the term may not exceed 70 minus the age, so a 45-year-old can take at
     * most 25 years, and choosing 26 reports 25. The insurance questions are required only while
     * the insurance section is visible. Failures mark section 22.
     */
    public boolean validateMortgageTerm() {

        int error = 0;
        String msg = "";

        if (this.aipForm.mortgageAmountEdit.getText().toString().isEmpty()) {
            error = R.string.apply_now_aip_errormsg_7_1_empty;
            msg = this.getString(error);
        } else if (parseAmount(this.aipForm.mortgageAmountEdit) > 99999999999.0) {
            error = R.string.apply_now_aip_errormsg_7_1_max;
            msg = this.getString(error);
        } else if (this.aipForm.mortgageYearSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_7_2_empty;
            msg = this.getString(error);
        } else {
            // currentApplicant comes from the last calculateMainApplicant run, so that applicant's
            // birth date must be set; validateApplicantDetails has already ensured this for every
            // shown applicant.
            int age = ViewUtils.getFullYearsBetween(this.aipForm.applicants[this.currentApplicant].birthdayPicker.getDate(), Calendar.getInstance());
            if (age >= 69) {
                error = R.string.apply_now_aip_errormsg_7_2_age70;
                msg = this.getString(error);
            } else {
                int mortgageYear = this.aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
                if (mortgageYear > 70 - age) {
                    error = R.string.apply_now_aip_errormsg_7_2_age;
                    msg = String.format(getString(error), 70 - age);
                } else if (this.aipForm.mortgageTypeGroup.getCheckedRadioButtonId() == -1) {
                    error = R.string.apply_now_aip_errormsg_7_3_empty;
                    msg = this.getString(error);
                } else {
                    Logger.logDebug("kelvin", "here1");
                    // Returning true inside this block skips the common tail; the error paths
                    // still fall through to the alert below.
                    if (this.aipForm.insuranceLayout.getVisibility() == View.VISIBLE) {
                        Logger.logDebug("kelvin", "here2");
                        if (this.aipForm.isInsuranceGroup.getCheckedRadioButtonId() == -1) {
                            error = R.string.apply_now_aip_errormsg_7_4_empty;
                            msg = this.getString(error);
                        } else {
                            Logger.logDebug("kelvin", "here3");
                            if (this.aipForm.isInsurance1.isChecked()) {
                                Logger.logDebug("kelvin", "here4");
                                if (this.aipForm.insuranceTypeSpinner.getSelectedIndex() == -1) {
                                    error = R.string.apply_now_aip_errormsg_7_5_empty;
                                    msg = this.getString(error);
                                } else if (this.aipForm.includeInsuranceGroup.getCheckedRadioButtonId() == -1) {
                                    error = R.string.apply_now_aip_errormsg_7_7_empty;
                                    msg = this.getString(error);
                                } else {
                                    return true;
                                }
                            } else
                                return true;
                        }
                    }
                }
            }
        }

        if (error == 0) {
            return true;
        } else {
            alert(msg);
            this.aipLayout.sections.get(22).showError();
            return false;
        }
    }

    // Looks up the premium rate for the current LTV band and mortgage tenor
    public void calculateInsurance() {
        // calculateLtv runs first because it updates currentApplicant, ltvRatio and whether the
        // insurance section is shown.
        this.calculateLtv();
        if (this.aipForm.mortgageYearSpinner.getSelectedIndex() >= 0) {
            if (this.aipForm.isInsurance1.isChecked()) {

                Logger.logDebug("kelvin", "calculateInsurance ltvValue: " + this.ltvRatio);

                int mortgageYear = this.aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
                Logger.logDebug("kelvin", "calculateInsurance mortgageYear: " + mortgageYear);

                double rate = 0.0;

                // Takes the first band whose ltv is at least ltvRatio, and inside it the first
                // tier whose tenor covers the chosen years; a band with no covering tier falls
                // through to the next band. Example: ratio 0.75 with bands 0.7 and 0.8 picks 0.8.
                // With tiers of 10, 25 and 30 years and a 20-year term, the 25-year rate applies,
                // and a rate of 2.5 on 4,000,000 gives "100,000.00". No match clears the premium.
                for (ApplicantDebtGroup i : this.applicantDebts) {
                    if (this.ltvRatio <= i.ltv) {

                        for (RateTier j : i.applicants) {

                            Logger.logDebug("kelvin", "calculate calculateinsurance rate: " + j.rate + " tenor: " + j.tenor);

                            if (mortgageYear <= j.tenor) {
                                Logger.logDebug("kelvin", "calculate calculateInsurance tenor: " + mortgageYear);
                                Logger.logDebug("kelvin", "calculate calculateInsurance rate: " + j.rate);

                                rate = j.rate;

                                double insuranceAmount = parseAmount(this.aipForm.mortgageAmountEdit) * rate / 100;

                                Logger.logDebug("kelvin", "calculate calculateInsurance insuranceAmount: " + insuranceAmount);

                                this.aipForm.insuranceAmountEdit.setText(String.format("%,.2f", insuranceAmount));
                                return;

                            }

                        }
                    }
                }
                this.aipForm.insuranceAmountEdit.setText("");

            } else {
                this.aipForm.insuranceAmountEdit.setText("");
            }
        } else {
            this.aipForm.insuranceAmountEdit.setText("");
        }
    }

    /**
     * Requires a contact time and an info source, and marks section 23 if either is missing.
     */
    public boolean validateOthers() {
        int error = 0;

        if (this.aipForm.othersTimeSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_8_1_empty;
        } else if (this.aipForm.othersFromSpinner.getSelectedIndex() == -1) {
            error = R.string.apply_now_aip_errormsg_8_2_empty;
        }

        if (error == 0) {
            return true;
        } else {
            alert(getString(error));
            this.aipLayout.sections.get(23).showError();
            return false;
        }
    }

    /**
     * Non-cancellable OK dialog used for validation and status messages.
     */
    public void alert(String msg) {
        new AlertDialog.Builder(ApplyNowActivity.this).setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }
    EditText[] inputFields;
    TextView subHeaderText;
    TextView noteText;
    ApplicantInfo[] applicantInfos;
    String selectedCode;
    RadioGroup optionGroup;
    ArrayList<CategoryOption> categoryOptions;
    CheckBox confirmCheckBox;
    String selectedArea = "";
    int selectedIndex = -1;
    ArrayList<String> valueList = new ArrayList<>();

    /**
     * Computes ltvRatio as loan amount over valuation, or zero when either is empty, then caps it
     * by property use and by the share of local income. It then shows the insurance section only
     * when all four conditions hold: a property type other than position 0, use position 0 or 1, a
     * ratio from 60 to 80 percent, and a valuation up to 6,000,000. Otherwise a cover view takes
     * its place, and clicking it explains why.
     */
    public void calculateLtv() {
        // The main applicant is chosen first because the caps below read that applicant's mortgage
        // answer.
        calculateMainApplicant();

        Logger.logDebug("calcdev", "calculate calculateLTV()");
        if(!aipForm.mortgageAmountEdit.getText().toString().isEmpty() && !aipForm.propertyValuationEdit.getText().toString().isEmpty()) {
            ltvRatio = parseAmount(aipForm.mortgageAmountEdit) / parseAmount(aipForm.propertyValuationEdit);
        } else {
            ltvRatio = 0D;
        }

        int localTotal = 0, overseaTotal = 0;

        // Income totals are ints, so the compound assignment truncates each amount's fraction.
        for(int i=0; i<aipLayout.getNumApplicant(); i++) {
            if(!aipForm.applicants[i].incomeEdit.getText().toString().isEmpty()) {
                localTotal += parseAmount(aipForm.applicants[i].incomeEdit);
            }
            if(!aipForm.applicants[i].overseaIncomeEdit.getText().toString().isEmpty()) {
                overseaTotal += parseAmount(aipForm.applicants[i].overseaIncomeEdit);
            }
        }
        Logger.logDebug("calcdev", "calculate localTotal: " + localTotal + " overseaTotal: " + overseaTotal + " incomeRatio: " + incomeRatio);
        // Use positions 2 to 6 cap the ratio at 50 percent. If local income is less than
        // incomeRatio percent of all income, the cap falls to 30 percent when the main applicant
        // has a mortgage and to 40 percent otherwise. Example: local 30,000 and overseas 50,000
        // gives 100 * 30000 / 80000 = 37, which is below a threshold of 50.
        if(aipForm.propertyUseSpinner.getSelectedIndex() >= 2  && aipForm.propertyUseSpinner.getSelectedIndex() <= 6 ) {
            if(ltvRatio > 0.5D)
                ltvRatio = 0.5D;

            int total = localTotal + overseaTotal;
            if(total != 0 && 100*localTotal/total < incomeRatio) {
                if(aipForm.applicants[currentApplicant].isMortgage1.isChecked()) {
                    if(ltvRatio > 0.3D)
                        ltvRatio = 0.3D;
                } else {
                    if(ltvRatio > 0.4D)
                        ltvRatio = 0.4D;
                }
            }
        } else {
            // Other uses are capped only when local income is below the threshold: at 80 percent
            // without an existing mortgage and at 70 percent with one.
            int total = localTotal + overseaTotal;
            if(total != 0 && 100*localTotal/total < incomeRatio) {
                if(!aipForm.applicants[currentApplicant].isMortgage1.isChecked()) {
                    if(ltvRatio> 0.8D)
                        ltvRatio = 0.8D;
                } else {
                    if (ltvRatio > 0.7D)
                        ltvRatio = 0.7D;
                }
            }
        }


        Logger.logDebug("calcdev", "calculate ltvValue: " + ltvRatio);
        // A position of -1 for either spinner means nothing has been chosen yet, so the cover view
        // asks for the property first.
        if(aipForm.propertyTypeSpinner.getSelectedIndex()>=0 && aipForm.propertyUseSpinner.getSelectedIndex()>=0) {
            if (aipForm.propertyTypeSpinner.getSelectedIndex() > 0 && (aipForm.propertyUseSpinner.getSelectedIndex() == 0 || aipForm.propertyUseSpinner.getSelectedIndex()==1)  ) {

                // The bounds are inclusive, so a ratio of exactly 0.6 or 0.8 still shows the
                // insurance section.
                if(ltvRatio < 0.6D) {
                    aipForm.insuranceLayout.setVisibility(View.GONE);
                    aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
                    aipForm.insuranceCoverView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alert(getString(R.string.apply_now_aip_alert_insurance_ltvtoolow));
                                }
                            });
                } else if(ltvRatio > 0.8D) {
                    aipForm.insuranceLayout.setVisibility(View.GONE);
                    aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
                    aipForm.insuranceCoverView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alert(getString(R.string.apply_now_aip_alert_insurance_ltvtoohigh));
                                }
                            });
                } else if(parseAmount(aipForm.propertyValuationEdit) > 6000000D){
                    aipForm.insuranceLayout.setVisibility(View.GONE);
                    aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
                    aipForm.insuranceCoverView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alert(getString(R.string.apply_now_aip_alert_insurance_ltvtoohigh));
                                }
                            });
                } else {
                    aipForm.insuranceLayout.setVisibility(View.VISIBLE);
                    aipForm.insuranceCoverView.setVisibility(View.GONE);

                    ViewUtils.setViewEnabled(aipForm.isInsurance1, true);
                    ViewUtils.setViewEnabled(aipForm.isInsurance2, true);
                    // With insurance no, the type, premium and inclusion controls stay disabled.
                    // With yes they are enabled, but the premium field itself is disabled again
                    // right after, because calculateInsurance supplies its value.
                    if(!aipForm.isInsurance1.isChecked()) {
                        ViewUtils.setViewEnabled(aipForm.insuranceTypeSpinner, false);
                        ViewUtils.setViewEnabled(aipForm.insuranceAmountEdit, false);

                        ViewUtils.setViewEnabled(aipForm.includeInsurance1, false);
                        ViewUtils.setViewEnabled(aipForm.includeInsurance2, false);
                    } else {
                        ViewUtils.setViewEnabled(aipForm.insuranceTypeSpinner, true);
                        ViewUtils.setViewEnabled(aipForm.insuranceAmountEdit, true);

                        aipForm.insuranceAmountEdit
                                .setEnabled(false);

                        ViewUtils.setViewEnabled(aipForm.includeInsurance1, true);
                        ViewUtils.setViewEnabled(aipForm.includeInsurance2, true);
                    }

                    aipForm.isInsuranceGroup.setVisibility(View.VISIBLE);
                    aipForm.isInsurance2.setVisibility(View.VISIBLE);
                    aipForm.isInsurance1.setVisibility(View.VISIBLE);

                    aipForm.includeInsuranceGroup.setVisibility(View.VISIBLE);
                    aipForm.includeInsurance1.setVisibility(View.VISIBLE);
                    aipForm.includeInsurance2.setVisibility(View.VISIBLE);
                }
            } else {
                aipForm.insuranceLayout.setVisibility(View.GONE);
                aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
                aipForm.insuranceCoverView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alert(getString(R.string.apply_now_aip_alert_insurance_property));
                            }
                        });
            }


        } else {
            aipForm.insuranceLayout.setVisibility(View.GONE);
            aipForm.insuranceCoverView.setVisibility(View.VISIBLE);
            aipForm.insuranceCoverView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert(getString(R.string.apply_now_aip_alert_inputproperty));
                        }
                    });
        }

    }

    /**
     * Sets currentApplicant to the shown applicant with the highest local income plus 85 percent
     * of overseas income; ties go to the later birth date. If any shown applicant has neither
     * income filled, or has no birth date, it stops with applicant 0. Example: 30,000 local
     * against 20,000 local plus 12,000 overseas compares 30,000 with 30,200, so the second
     * applicant is chosen.
     */
    public void calculateMainApplicant() {
        Logger.logDebug("calcdev", "calculate aipLayout.getNumApplicant()" + aipLayout.getNumApplicant());
        for(int i=0; i<aipLayout.getNumApplicant(); i++) {
            // && binds tighter than ||, so the test reads: both incomes empty, or no birth date.
            if(aipForm.applicants[i].incomeEdit.getText().toString().isEmpty()
                    && aipForm.applicants[i].overseaIncomeEdit.getText().toString().isEmpty() || aipForm.applicants[i].birthdayPicker.getDate() == null) {
                currentApplicant = 0;
                return;
            }
        }


        // consider local + 85% oversea income
        Logger.logDebug("calcdev", "calculate calculateMainApplicant()");
        currentApplicant = 0;
        int compare = 0;
        int newLocal;
        Calendar dateOfBirth = null;
        for(int i=0; i<aipLayout.getNumApplicant(); i++) {
            // newLocal is an int, so fractions are dropped as amounts are added.
            newLocal = 0;
            if(!aipForm.applicants[i].incomeEdit.getText().toString().isEmpty()) {
                newLocal += parseAmount(aipForm.applicants[i].incomeEdit);
            }
            if(!aipForm.applicants[i].overseaIncomeEdit.getText().toString().isEmpty()) {
                newLocal += parseAmount(aipForm.applicants[i].overseaIncomeEdit) * 85 / 100;
            }
            if(newLocal > compare) {
                compare = newLocal;
                currentApplicant = i;
                dateOfBirth = aipForm.applicants[i].birthdayPicker.getDate();
            } else if(newLocal == compare) {
                // On a tie, the applicant with the later birth date, that is the younger one, is
                // kept.
                if (dateOfBirth == null || aipForm.applicants[i].birthdayPicker.getDate().after(dateOfBirth)) {
                    compare = newLocal;
                    currentApplicant = i;
                    dateOfBirth = aipForm.applicants[i].birthdayPicker.getDate();
                }
            }
        }
        Logger.logDebug("calcdev", "calculate main Applicant index: " + currentApplicant + " total: " + compare);
    }

    /**
     * Shows the repayment per period for the current amount, years and repayment type. The premium
     * is added only when insurance and its inclusion are both yes. A missing amount or missing
     * years clears the field.
     */
    public void calculateMonthlyPayment(){
        // check required fields base on previous steps
        if(aipForm.mortgageAmountEdit.getText().toString().isEmpty()  || aipForm.mortgageYearSpinner.getSelectedIndex() == -1) {
            aipForm.payAmountEdit.setText("");
        } else {
            Logger.logDebug("calcdev", "calculate calculateMonthlyPayment()");

            double amount = parseAmount(aipForm.mortgageAmountEdit);
            int yearSelected = (int)aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
            double insurance = 0;
            if(aipForm.isInsurance1.isChecked() && aipForm.includeInsurance1.isChecked()) {
                insurance = parseAmount(aipForm.insuranceAmountEdit);
            }
            // includeInsurance is passed as true, so the outcome rests on the insurance value,
            // which stays 0 unless both options are yes.
            double amt = calculatePayment(amount, insurance, yearSelected, true, aipForm.mortgageType2.isChecked());
            Logger.logDebug("calcdev", "calculate monthly Payment: " + amt);
            aipForm.payAmountEdit.setText(String.format("%,.2f", amt));
        }
    }

    /**
     * Debt-servicing ratio using the loans' own rates. The debt side adds the monthly payments on
     * existing loan rows, each applicant's other monthly payments, and mortgage and credit
     * balances turned into monthly amounts; the total is divided by local income plus 85 percent
     * of overseas income. Example with baseRate 5: a 100,000 mortgage balance adds 100000 * (0.08
     * / 12 + 0.01) = 1,666.67, and a 10,000 credit balance adds 10000 * (0.11 / 12 + 0.03) =
     * 391.67.
     */
    public String calculateDsr() {
        double monthlyPropertyLoans = 0D;
        double opsInterest;
        int nPeriods;
        double pv;
        double monthlyPayment;
        if(aipForm.loanAnyHave1.isChecked()) {
            for(int i=0; i<aipForm.loanRowCount; i++) {
                // An empty rate field falls back to baseRate minus discountRate. The annual
                // fraction is divided by 12 to give a monthly rate, and the term in years becomes
                // months.
                opsInterest = aipForm.loanRows[i].interestRateEdit.getText().toString().isEmpty()
                        ? baseRate / 100 - discountRate / 100 : parseAmount(aipForm.loanRows[i].interestRateEdit) / 100;
                double rate = opsInterest/12.0D;
                nPeriods = (aipForm.loanRows[i].loanYearsSpinner.getSelectedIndex()+1)*12;
                pv = parseAmount(aipForm.loanRows[i].outstandingEdit);
                // The payment is negated before it is added, as in the other debt methods.
                monthlyPayment = -LoanCalculator.calculatePayment(rate, nPeriods, pv);

                Logger.logDebug("loandev", "getMmPymtFixRateOnOthDbt rate: " + rate + " nper: " + nPeriods + " pv: " + pv
                        + " pmt: " + monthlyPayment);

                monthlyPropertyLoans += monthlyPayment ;
            }
        }

        for(int i=0; i<aipLayout.numApplicant; i++) {
            monthlyPropertyLoans = monthlyPropertyLoans + parseAmount(aipForm.applicants[i].otherMonthlyEdit)
                + parseAmount(aipForm.applicants[i].mortgageEdit) * (
                (baseRate/100 + 0.03) / 12 + 0.01)
                + parseAmount(aipForm.applicants[i].creditEdit) *
                 ((baseRate /100 + 0.06) / 12 + 0.03);
        }


        double local = 0D, oversea = 0D;
        for(int i=0; i<aipLayout.numApplicant; i++) {
            local += parseAmount(aipForm.applicants[i].incomeEdit);
            oversea += parseAmount(aipForm.applicants[i].overseaIncomeEdit);
        }

        // The ratio is formatted to two decimals. A total income of zero divides by zero, and the
        // text becomes non-numeric, such as "NaN" or "Infinity".
        return String.format("%.2f", monthlyPropertyLoans / (local + oversea * 0.85D));
    }

    // reads an amount that may contain thousands separators; empty input counts as zero
    public double parseAmount(EditText text) {
        // Double.valueOf throws NumberFormatException for text that is still not a number after
        // commas are removed, such as a lone ".".
        if (text != null && !text.getText().toString().isEmpty()) {
            return Double.valueOf(text.getText().toString().replaceAll(",", ""));
        }
        return 0.0;
    }

    // "N" when the oversea income is larger than the local income, else "Y"
    public String getLocalIncomeFlag() {
        double oversea = 0D, local = 0D;
        for(int i=0; i<aipLayout.numApplicant; i++) {
            local += parseAmount(aipForm.applicants[i].incomeEdit);
            oversea += parseAmount(aipForm.applicants[i].overseaIncomeEdit);
        }
        // Equal totals, including both zero, give "Y".
        if (oversea > local) {
            return "N";
        }
        return "Y";
    }

    /**
     * Same monthly debt total as the numerator of calculateDsr, returned with two decimals instead
     * of being divided by income.
     */
    public String calculateMonthlyDebt() {
        boolean checked = aipForm.loanAnyHave1.isChecked();
        double monthlyPropertyLoans = 0D;
        if(checked) {
            for(int i=0; i<aipForm.loanRowCount; i++) {
                double rate = (aipForm.loanRows[i].interestRateEdit.getText().toString().isEmpty()
                        ? baseRate / 100 - discountRate / 100 : parseAmount(aipForm.loanRows[i].interestRateEdit) / 100) / 12.0D;
                int nPeriods = (aipForm.loanRows[i].loanYearsSpinner.getSelectedIndex()+1)*12;
                double pv = parseAmount(aipForm.loanRows[i].outstandingEdit);
                double monthlyPayment = -LoanCalculator.calculatePayment(rate, nPeriods, pv);

                Logger.logDebug("loandev", "getMmPymtFixRateOnOthDbt rate: " + rate + " nper: " + nPeriods + " pv: " + pv
                        + " pmt: " + monthlyPayment);

                monthlyPropertyLoans += monthlyPayment;
            }
        }

        for(int i=0; i<aipLayout.numApplicant; i++) {
            monthlyPropertyLoans = monthlyPropertyLoans + parseAmount(aipForm.applicants[i].otherMonthlyEdit)
                + parseAmount(aipForm.applicants[i].mortgageEdit) * (
                (baseRate/100 + 0.03) / 12 + 0.01)
                + parseAmount(aipForm.applicants[i].creditEdit) *
                 ((baseRate /100 + 0.06) / 12 + 0.03);
        }

        return String.format("%.2f", monthlyPropertyLoans);
    }

    // like calculateMonthlyDebt, but the other loans use a raised rate and a tenor limited by age and property type
    public String calculateStressMonthlyDebt() {
        boolean checked = aipForm.loanAnyHave1.isChecked();
        double monthlyPropertyLoans = 0D;
        if(checked) {
            for(int i=0; i<aipForm.loanRowCount; i++) {
                // stressTestRate is a percent added on top of the loan's own or fallback rate.
                double rate = ((aipForm.loanRows[i].interestRateEdit.getText().toString().isEmpty()
                        ? baseRate / 100 - discountRate / 100 : parseAmount(aipForm.loanRows[i].interestRateEdit) / 100)
                        + stressTestRate / 100) / 12.0D;
                // The stress term depends on the loan's property type. For an isDefault type it is
                // the longest of the age-based limit, the new mortgage term and the loan's own
                // term. Otherwise it is the loan's own term or, if longer, the smaller of the new
                // term and the age limit. Example: age 50 gives a limit of 20, within a type tenor
                // of 30. With a 25-year mortgage and a 10-year loan, the default type uses 25 and
                // the other uses max(10, min(25, 20)) = 20.
                PropertyType propertyType = tenorOptions.get(aipForm.loanRows[i].propertyTypeSpinner.getSelectedIndex());
                int mortgageYears = aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
                int loanYears = aipForm.loanRows[i].loanYearsSpinner.getSelectedIndex() + 1;
                // The age limit is 70 minus the main applicant's age, reduced to the type's tenor
                // if that is smaller.
                int remainingYears = 70 - ViewUtils.getFullYearsBetween(
                        aipForm.applicants[currentApplicant].birthdayPicker.getDate(), Calendar.getInstance());
                if(remainingYears >= propertyType.tenor)
                    remainingYears = propertyType.tenor;
                int tenor = propertyType.isDefault
                        ? Math.max(remainingYears, Math.max(mortgageYears, loanYears))
                        : Math.max(loanYears, Math.min(mortgageYears, remainingYears));
                double pv = parseAmount(aipForm.loanRows[i].outstandingEdit);
                int nPeriods = tenor * 12;
                double monthlyPayment = -LoanCalculator.calculatePayment(rate, nPeriods, pv);

                Logger.logDebug("loandev", "getMmPymtFltRateOnOthDbtSs rate: " + rate + " tenor*12: " + nPeriods + " pv: " + pv
                        + " pmt: " + monthlyPayment);

                monthlyPropertyLoans += monthlyPayment;
            }
        }

        for(int i=0; i<aipLayout.numApplicant; i++) {
            monthlyPropertyLoans = monthlyPropertyLoans + parseAmount(aipForm.applicants[i].otherMonthlyEdit)
                + parseAmount(aipForm.applicants[i].mortgageEdit) * (
                (baseRate/100 + 0.03) / 12 + 0.01)
                + parseAmount(aipForm.applicants[i].creditEdit) *
                 ((baseRate /100 + 0.06) / 12 + 0.03);
        }

        return String.format("%.2f", monthlyPropertyLoans);
    }

    // annuity payment per period: biweekly uses 26 periods of 14 days a year, otherwise 12 monthly periods
    public double calculatePayment(double amount, double insurance, int years, boolean includeInsurance, boolean biweekly) {
        // The premium is added only when includeInsurance is true.
        if(includeInsurance) {
            amount += insurance;
        }
        Logger.logDebug("calcdev", "amount: " + amount);
        // Both branches use the annuity formula amount * r * (1 + r)^n / ((1 + r)^n - 1). Monthly
        // example: intRate 3.0 over 30 years gives r = 0.0025 and n = 360, so 1,000,000 is repaid
        // at about 4,216 a month. An intRate of 0 makes both the numerator and the denominator
        // zero.
        if(biweekly) {
            double periods = years * 26;
            // The bi-weekly rate is the annual rate times 14 / 365, with 26 periods a year.
            double rate = intRate / 100.0 * 14.0 / 365.0;
            double numerator = amount * rate * Math.pow(rate + 1.0, periods);
            double pow = Math.pow(intRate / 100.0 * 14.0 / 365.0 + 1.0, periods);
            return numerator / (pow - 1.0);
        }
        double periods = years * 12;
        double rate = intRate / 100.0 / 12.0;
        double numerator = amount * rate * Math.pow(rate + 1.0, periods);
        double pow = Math.pow(intRate / 100.0 / 12.0 + 1.0, periods);
        return numerator / (pow - 1.0);
    }

    boolean isFaceValueInsuranceChecked = false;

    /**
     * Builds the branch search dialog. The area spinner is filled from getRegion, and selecting
     * its first area fills the district spinner through selceted, which also sets
     * selectedDistrictId from the first district. Search opens the branch list for that district,
     * and the near-by button opens the near-by screen; both use the intent field.
     */
    protected void showBranchLocatorDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_self);
        LayoutInflater inflater = (LayoutInflater) _self
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout branchLayout = (LinearLayout) inflater.inflate(
                R.layout.branchlocaterdialog, null);

        areaSpinner = (MTELSpinner) branchLayout.findViewById(R.id.spArea);
        districtSpinner = (MTELSpinner) branchLayout.findViewById(R.id.spDistrict);

        this.regionNames= getRegion();

        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(
                _self, android.R.layout.simple_spinner_dropdown_item,
                regionNames);
        districtAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        areaSpinner.setContentList(regionNames);
        areaSpinner
                .setMTELSpinnerSelectedListener(this);

        // Selecting the first area here fires selceted for the area spinner, which fills the
        // districts and then selects the first one.
        if (regionNames != null && regionNames.length > 0)
            areaSpinner.setSelected(0);

        Button searchButton = (Button) branchLayout.findViewById(R.id.btnSearch);
        Button searchNearByButton = (Button) branchLayout.findViewById(R.id.btnSearchNearBy);
        dialogBuilder.setView(branchLayout);
        final AlertDialog dialog = dialogBuilder.create();

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // selectedDistrictId holds the chosen district here. Search does nothing until it is
                // non-empty.
                if (!selectedDistrictId.equals("")) {
                    HitRateManager.getInstance().logHit(_self,
                            HitRateType.branch_list.branch_list.name(),
                            HitRateType.branch_list.search.name());
                    intent.putExtra("district", selectedDistrictId);
                    intent.setClass(_self, BranchLocaterActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        searchNearByButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                intent.setClass(_self, BranchNearByActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }

        });

        dialog.show();
    }
    /**
     * Checks the branch database version on a worker thread. When the local copy is missing or the
     * version differs, it calls downloadBranchDB with mainHandler and the refresh flag. The
     * progress dialog pd is shown first and dismissed on the success path. A timeout sends message
     * 4 and a null reply sends message 3, both to responseHandler.
     */
    protected void refreshBranchDb(final boolean refresh) {
        pd.show();
        // check network status
        boolean hasConnection = isInternetConnection();
        if (hasConnection == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);

            builder.setMessage(R.string.error_msg6)
                    .setNegativeButton(R.string.normal_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface, int i) {
                                    if (pd.isShowing())
                                        pd.cancel();
                                    dialoginterface.cancel();

                                }
                            });
            builder.setCancelable(false);
            // When the shared no-network dialog is already showing, only the progress dialog is
            // cancelled.
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView messageText = (TextView) alert
                        .findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);

            } else {
                if (pd.isShowing())
                    pd.cancel();
            }

            return;
        } else {

            new Thread(new Runnable() {
                public void run() {

                    replyJson = jsonclass
                            .fetchJson(CoreData.HTTPDOMAIN_BRANCHDB);
                    // CoreData.isTimeout is read right after fetchJson; once the screen has
                    // stopped, no message is sent.
                    if (CoreData.isTimeout) {
                        if(activityDestroyed)
                            return;
                        responseHandler
                                .sendEmptyMessage(4);
                        return;
                    }

                    // A null reply is reported as a certificate failure through message 3.
                    if (replyJson != null) {
                        try {
                            if (isAPIStatusOK(CoreData.HTTPDOMAIN_BRANCHDB)) {

                                // The version and the download path both come from the first
                                // "datas" entry. A missing key ends in the catch below, which
                                // dismisses pd.
                                dbVersion = replyJson.getJSONArray("datas")
                                        .getJSONObject(0).get("jsonVersion")
                                        .toString();
                                String downLoadUrl = replyJson
                                        .getJSONArray("datas").getJSONObject(0)
                                        .get("jsonPath").toString();

                                Logger.logDebug("dbVersion", dbVersion);
                                Logger.logDebug("dbUrl", downLoadUrl);

                                // downloadBranchDB is called only when needed; either way, the
                                // progress dialog is dismissed through mHandler.
                                if (!isBranchDBExist() || isDbVersionChanged(dbVersion))
                                    downloadBranchDB(downLoadUrl, refresh, mainHandler);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pd.isShowing())
                                            pd.dismiss();
                                    }
                                });

                                return;

                            } else {
                                return;
                            }
                        } catch (JSONException e) {
                            if (pd.isShowing())
                                pd.dismiss();
                            return;
                        }
                    } else {

                        responseHandler
                                .sendEmptyMessage(3);
                        return;
                    }
                }
            }).start();

        }

    }
    ArrayList<String> itemList = new ArrayList<>();

    /**
     * Request code 4101 is the storage permission request. If the permission is granted by the
     * time this returns, the pending result image is saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PermissionHelper.isGranted(this, AppPermission.WRITE_EXTERNAL_STORAGE.getPermissionName())) {
            if (requestCode == 4101) {
                saveBitmap(pendingBitmap);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Sets up the screen in a fixed order. It restores the terms if needed, reads the calculator
     * extras, finds the views, sets the listeners, creates aipForm and starts the branch database
     * check. For banks other than Constants.BANK_ID_BOC it also builds the assessment sections,
     * loads a captcha and fetches the configuration. It then prefills the appointment form, sets
     * up the terms drawer and web view, chooses the starting mode and handles a language change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated from saved state and the terms are not in memory, they
        // are read back from local storage so the web views below have content.
        if (savedInstanceState != null && tncObjectList == null) {
            tncObjectList = JsonMapper.fromJson(getTNCFromLocal(), new TncObjectList());
        }
        setContentView(R.layout.activity_applynow);
        // Case-insensitive pattern that both web views use to spot links that open in an external
        // browser.
        mortgageKfsPattern = Pattern.compile("mortgageKFSUrl:", Pattern.CASE_INSENSITIVE);

        applicantRecords = new ApplicantInfo[5];
        // Each applicant's figures are read from extras suffixed with the zero-based index, for
        // example "localIncome_0".
        fromCalcPage = getIntent().getBooleanExtra("fromCalpage", false);
        if (fromCalcPage) {
            applicantCount = getIntent().getIntExtra("numApplicantCalPage", 0);
            for (int i = 0; i < applicantCount; i++) {
                ApplicantInfo info = new ApplicantInfo();
                info.localIncome = getIntent().getDoubleExtra("localIncome_" + i, 0);
                info.overseaIncome = getIntent().getDoubleExtra("overseaIncome_" + i, 0);
                info.mortgageTotal = getIntent().getDoubleExtra("mortgageTotal_" + i, 0);
                info.mortgageTotalMonth = getIntent().getDoubleExtra("mortgageTotalMonth_" + i, 0);
                info.personalLoan = getIntent().getDoubleExtra("personalLoan_" + i, 0);
                info.creditCard = getIntent().getDoubleExtra("creditCard_" + i, 0);
                info.overdraftLoan = getIntent().getDoubleExtra("overdraftLoan_" + i, 0);
                info.dateOfBirth = getIntent().getStringExtra("dateOfBirth_" + i);
                applicantRecords[i] = info;
            }

            calcLoanAmount = getIntent().getStringExtra("resultloan");
            calcLoanYears = getIntent().getStringExtra("resultmonth");
            // A missing "price" gives 0, which leaves both valuation fields empty.
            calcPrice = getIntent().getLongExtra("price", 0);
            calcPropertyName = getIntent().getStringExtra("propertyname");
            calcRepaymentMethod = getIntent().getIntExtra("repaymentmethod", 0);
            calcRefCode = getIntent().getStringExtra("refcode");
            dateMillis = getIntent().getLongExtra("valuationdate", -1);

            // The property age arrives as a long and is narrowed to int; the default of -1 counts
            // as absent.
            calcPropertyYears = (int) getIntent().getLongExtra("propertyyears", -1);
        }

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        findView();

        setListener();
        HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.apply_now_section.name());

        // aipForm wraps aipLayout, so findView must already have run; everything below that
        // touches aipForm depends on this line.
        aipForm = new AipFormController(this, aipLayout);

        refreshBranchDb(false);
        if (!Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
            // setupAipSections, which calls createCaptchaView, runs before refreshCaptcha, which
            // writes into aipForm's captcha fields.
            setupAipSections();
            refreshCaptcha();
            fetchAipData();
            // The first section is expanded 200 ms later by a separately posted task rather than
            // directly inside onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    aipLayout.sections.get(0).expand();
                }
            }, 200);
        }

        // These arrays fix the index order that onSaveInstanceState and restoreAppointmentState
        // use.
        titleButtons = new RadioButton[]{mrButton, missButton, mrsButton, msButton};
        repaymentButtons = new RadioButton[]{monthlyButton, biWeeklyButton};
        appointmentFields = new EditText[]{nameEdit, appointmentTelEdit, addressEdit, valuationEdit, loanAmountEdit, loanTenorEdit};

        addressEdit.setText(calcPropertyName);

        if (calcPrice > 0) {
            // nf is the number format from the base class; onFocusChange uses it too.
            valuationEdit.setText(nf.format(calcPrice));
        }

        // calcLoanAmount comes from getStringExtra and is compared with "" before the null check.
        // Without a "resultloan" extra, that comparison would throw before the null check is ever
        // reached. A non-empty value must parse as a Long.
        if (!calcLoanAmount.equals("")) {
            if (calcLoanAmount != null) {
                loanAmountEdit.setText(nf.format(Long.valueOf(calcLoanAmount)));
            }
        }

        loanTenorEdit.setText(calcLoanYears);

        // calcRepaymentMethod 1 selects bi-weekly; any other value, including the default 0, selects
        // monthly. repaymentMethodLabel holds the label that goes into the email body.
        if (calcRepaymentMethod == 1) {
            repaymentMethodLabel = biWeeklyButton.getText().toString();
            repaymentGroup.check(biWeeklyButton.getId());

        } else {
            repaymentMethodLabel = monthlyButton.getText().toString();
            repaymentGroup.check(monthlyButton.getId());

        }

        ArrayAdapter<String> contractAdapter = new ArrayAdapter<String>(_self, android.R.layout.simple_spinner_dropdown_item,
                R.array.arrContactTime);
        contractAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The contact time spinner starts at its first entry and reports selections to selceted.
        // There getDistrict is still called before the switch falls to its default case.
        contactTimeSpinner.setContentList(getResources().getStringArray(R.array.arrContactTime));
        contactTimeSpinner.setMTELSpinnerSelectedListener(this);
        contactTimeSpinner.setSelected(0);

        arrowImage = (ImageView) findViewById(R.id.imgArrow);
        detailsDrawer = (SlidingDrawer) findViewById(R.id.sdTNC);

        helpWebView = (WebView) findViewById(R.id.wvTNC);
        resultWebView = (WebView) findViewById(R.id.wvApply_nowTNC);

        // The arrow points down while the terms drawer is open and up when it is closed; onResume
        // closes an open drawer.
        detailsDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                arrowImage.setImageResource(R.drawable.main_arrow_down);


            }
        });

        detailsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                arrowImage.setImageResource(R.drawable.main_arrow_up);
            }
        });

        // The help web view gets the same external-link handling as the terms dialog, and it is
        // loaded only when the terms exist.
        if (tncObjectList != null) {
            helpWebView.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Matcher kfsMatcher = mortgageKfsPattern.matcher(url);
                    if (kfsMatcher.find()) {
                        String toBeReplaced = "mortgageKFSUrl:url=";
                        String externalUrl = url.replace(toBeReplaced.toLowerCase(), "");
                        if (!TextUtils.isEmpty(externalUrl)) {
                            BrowserLauncher.openLink(ApplyNowActivity.this, externalUrl);
                            return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            helpWebView.loadData(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.TNCForApplication), "text/html; charset=utf-8", "UTF-8");
        }
        Logger.logDebug("jordan", "AIPForm.isInResultPage: " + AipFormController.inResultPage);

        // Mode 3 shows the saved result image and is chosen before the bank check. Otherwise bank
        // "012" gets mode 2 and all others get mode 1.
        if (AipFormController.inResultPage) {
            resultImage.setImageBitmap(AipFormController.resultBitmap);
            changeMode(3);
        } else if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
            changeMode(2);
        } else {
            changeMode(1);
        }
        // setCurrentView runs last, so a language-driven rebuild of the appointment tab happens
        // after the mode is chosen.
        setCurrentView();

        Logger.logInfo("aipLayout size", "" + aipLayout);
    }

    /**
     * Drops the saved appointment state held in the base class so that a later instance does not
     * restore it.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        customSavedInstanceState = null;
    }

    @Override public void onPermissionsDenied(int reqCode, List<String> perms) {
        super.onPermissionsDenied(reqCode, perms);
    }

    /**
     * Routes every click registered in setListener. The submit button validates and submits the
     * assessment, or composes the appointment email, depending on eAssessmentMode. The dial,
     * reset, branch and two tab cases follow.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = null;
        switch (v.getId()) {
            case R.id.btnSubmit:
                if (eAssessmentMode) {
                    HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.submit_mortgage_eAssessment.name());

                    // All sections are collapsed first; the failing validator then marks its own
                    // section with showError.
                    for (AIPLayout.Section section : aipLayout.sections) {
                        section.collapse();
                    }
                    // The validators run in an order that later ones rely on. Birthdays are
                    // checked before the work and residence dates are compared with them.
                    // validatePropertyInfo ensures a positive valuation before
                    // validateInsurancePlan divides by it.
                    for (int i = 0; i < aipLayout.getNumApplicant(); i++) {
                        if (!validateApplicantDetails(i)) return;
                        if (!validateEmployment(i)) return;
                        if (!validateResidence(i)) return;
                        if (!validateIncomeSources(i)) return;
                    }

                    if (!validateExistingLoans()) return;
                    if (!validatePropertyInfo()) return;
                    if (!validateMortgageTerm()) return;
                    if (!validateOthers()) return;
                    if (!validateCaptcha()) return;

                    // Both totals are ints, so each amount's fraction is dropped when it is added.
                    // totalIncome first collects overseas income and then has the local total
                    // added.
                    int totalLocal = 0;
                    int totalIncome = 0;
                    for (int i = 0; i < aipLayout.getNumApplicant(); i++) {
                        if (!aipForm.applicants[i].incomeEdit.getText().toString().isEmpty()) {
                            totalLocal += parseAmount(aipForm.applicants[i].incomeEdit);
                        }
                        if (!aipForm.applicants[i].overseaIncomeEdit.getText().toString().isEmpty()) {
                            totalIncome += parseAmount(aipForm.applicants[i].overseaIncomeEdit);
                        }
                    }
                    totalIncome += totalLocal;

                    // Below the threshold percentage the applicant has to confirm the income split first
                    if (totalIncome != 0) {
                        // Integer division before the comparison: with totalLocal 30 and
                        // totalIncome 70, 30 * 100 / 70 gives 42 rather than 42.86, so a threshold
                        // of 43 still triggers the prompt. The check runs only when totalIncome is
                        // non-zero, which avoids a division by zero.
                        if (totalLocal * 100 / totalIncome < incomeRatio) {
                            // The chain needs an explicit answer at each step because none of the
                            // dialogs can be cancelled. Either "yes" path ends at the same confirm
                            // dialog, which reruns validateInsurancePlan before submitApplication. "No"
                            // on both questions ends with an error and no submission.
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.apply_now_aip_foreign_larger_prompt)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            new AlertDialog.Builder(ApplyNowActivity.this)
                                                    .setMessage(R.string.apply_now_aip_foreign_larger_q1)
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.apply_now_aip_general_yes, new DialogInterface.OnClickListener() {
                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                            new AlertDialog.Builder(ApplyNowActivity.this)
                                                                    .setMessage(R.string.apply_now_aip_foreign_larger_continue)
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(R.string.apply_now_aip_datepicker_confirm, new DialogInterface.OnClickListener() {
                                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                                            if (!validateInsurancePlan()) return;
                                                                            submitApplication();
                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.apply_now_aip_general_no, new DialogInterface.OnClickListener() {
                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            new AlertDialog.Builder(ApplyNowActivity.this)
                                                                    .setMessage(R.string.apply_now_aip_foreign_larger_q2)
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(R.string.apply_now_aip_general_yes, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            new AlertDialog.Builder(ApplyNowActivity.this)
                                                                                    .setMessage(R.string.apply_now_aip_foreign_larger_continue)
                                                                                    .setCancelable(false)
                                                                                    .setPositiveButton(R.string.apply_now_aip_datepicker_confirm, new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                            if (!validateInsurancePlan()) return;
                                                                                            submitApplication();
                                                                                        }
                                                                                    })
                                                                                    .show();
                                                                        }
                                                                    })
                                                                    .setNegativeButton(R.string.apply_now_aip_general_no, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            alert(getString(R.string.apply_now_aip_foreign_larger_error));
                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                    }).show();
                                        }
                                    })
                                    .show();
                            // Submission goes on only from the dialog callbacks, so the
                            // synchronous path must stop here or submitApplication would also run without
                            // the confirmation.
                            return;
                        }
                    }

                    // With enough local income, the insurance check and submission happen
                    // immediately.
                    if (!validateInsurancePlan()) return;
                    submitApplication();
                } else {
                    // Appointment path: validateBasicInfo alerts the first missing field and
                    // stops.
                    if (!validateBasicInfo()) {
                        return;
                    }

                    HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.appointment_submit.name());
                    // Without the formJson checkbox, validation passes and the hit is logged, but
                    // no email is composed.
                    if (agreeCheckBox.isChecked()) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                        emailIntent.setData(Uri.parse("mailto:"));
                        // The recipient comes from tncObjectList.emailTo.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{tncObjectList.emailTo});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.apply_now_page_email_subject));
                        String tmpStr = "";
                        // For en_US, selectedTitle goes before the name field's text; for other
                        // languages the order is reversed.
                        if (LanguageManager.getLanguage(_self).equals("en_US")) {
                            tmpStr = selectedTitle + " " + nameEdit.getText().toString();
                        } else {
                            tmpStr = nameEdit.getText().toString() + " " + selectedTitle;
                        }

                        // The body lists each field on its own line after a localized caption,
                        // with the valuation and loan amount prefixed by the currency caption.
                        String aInput = "\n\n" + getResources().getString(R.string.apply_now_page_name_eng_hins) + " "
                                + tmpStr + "\n" + getResources().getString(R.string.apply_now_page_tel_hins) + " "
                                + appointmentTelEdit.getText().toString() + "\n" + getResources().getString(R.string.apply_now_page_property_address_eng_hins)
                                + " " + addressEdit.getText().toString() + "\n" + getResources().getString(R.string.apply_now_page_price_hins)
                                + (getResources().getString(R.string.add_property_record_page_property_hkd)) + " " + valuationEdit.getText().toString()
                                + "\n" + getResources().getString(R.string.apply_now_page_request_loan_amount_hins)
                                + (getResources().getString(R.string.add_property_record_page_property_hkd)) + " " + loanAmountEdit.getText().toString()
                                + "\n" + getResources().getString(R.string.apply_now_page_content_loantenor_hins) + " " + loanTenorEdit.getText().toString()
                                + "\n" + getResources().getString(R.string.apply_now_page_replayment_method_hins) + " " + repaymentMethodLabel + "\n"
                                + getResources().getString(R.string.apply_now_page_contact_time_hins) + " " + contactTimeSpinner.getText().toString();

                        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.apply_now_page_email_header) + aInput);

                        try {
                            // A chooser lets the user pick the mail app; if none is installed, a
                            // short toast is shown.
                            startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(_self, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.btnDial:
                HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.call_phone.name());
                // The phone text comes from the first mortgage plan entry. Everything from "| ("
                // onward is dropped and any remaining "|" is removed, so "A| (B)" dials "A".
                String tel = TNCMortgagePlanUtil.getTel(_self, tncObjectList.MortagagePlan.get(0));
                if (tel != null) {
                    tel = tel.contains("| (") ? tel.substring(0, tel.indexOf("| (")) : tel;
                    tel = tel.replace("|", "");
                    PhoneDialer.dialNumber(this, tel);
                }
                break;
            case R.id.btnReset:
                // Reset asks for confirmation first; the no button does nothing.
                builder = new AlertDialog.Builder(this).setMessage(R.string.apply_now_aip_alert_reset).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nameEdit.setText("");
                        appointmentTelEdit.setText("");
                        addressEdit.setText("");
                        valuationEdit.setText("");
                        loanAmountEdit.setText("");
                        loanTenorEdit.setText("");
                        monthlyButton.setSelected(false);
                        biWeeklyButton.setSelected(false);
                        contactTimeSpinner.setText("");
                        contactTimeSpinner.setSelected(0);

                        // For banks other than Constants.BANK_ID_BOC, the assessment form is
                        // cleared with auto-save off. One save afterwards stores the empty
                        // single-applicant form, and the first section is expanded again.
                        if (!Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
                            aipForm.setAutoSaveEnabled(false);
                            aipForm.clearAll();
                            aipLayout.showApplicants1();
                            aipForm.setAutoSaveEnabled(true);
                            aipForm.saveForm(aipLayout.numApplicant);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    aipLayout.sections.get(0).expand();
                                }
                            }, 200);
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false);
                builder.show();
                break;
            case R.id.btnBranch:
                selectedDistrictId = "";
                // If the branch database is missing it is refreshed with true instead of opening
                // the dialog. selectedDistrictId is cleared first so an old error is not shown.
                if (isBranchDBExist()) {
                    showBranchLocatorDialog();
                } else {
                    refreshBranchDb(true);
                }
                break;
            // For the bank in Constants.BANK_ID_BOC, the first tab opens ApplyNowBOCActivity and
            // finishes this one. For other banks the case falls through to btnok, so the first tab
            // and the result's back button both end in changeMode(1).
            case R.id.txt_header1: {

                _AbstractActivity.currentSection = 1;
                if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
                    Intent intent = new Intent(this, ApplyNowBOCActivity.class);
                    this.startActivity(intent);
                    this.finish();
                    return;
                } else {
                    HitRateManager.getInstance().logHit(_self, HitRateType.apply_now.apply_now.name(), HitRateType.apply_now.mortgage_eAssessment.name());
                    //fall through
                }
            }
            case R.id.btnok:{
                changeMode(1);
                break;}
            // The second tab records section 2 and shows the appointment form.
            case R.id.txt_header2:{
                _AbstractActivity.currentSection = 2;
                changeMode(2);
                break;
            }
        }

    }

    /**
     * Returning true marks every editor action on these fields as handled, so the keyboard's
     * action key does not run its default behaviour.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return true;
    }

    /**
     * When either appointment amount gains or loses focus, its text is stripped of commas and
     * rewritten with nf; empty text is left alone. Text that is not a whole number makes
     * Long.valueOf throw.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edtLoanAmount:
                if (loanAmountEdit.getText().toString().replace(",", "").equals("")) {
                    return;
                }
                Long l = Long.valueOf(loanAmountEdit.getText().toString().replace(",", ""));
                loanAmountEdit.setText(nf.format(l));
                break;
            case R.id.edtValution:
                if (valuationEdit.getText().toString().replace(",", "").equals("")) {
                    return;
                }
                Long t = Long.valueOf(valuationEdit.getText().toString().replace(",", ""));
                valuationEdit.setText(nf.format(t));
                break;
        }
    }

    /**
     * The back key is consumed here. When the screen came from the calculator page, the flag is
     * cleared and CoreData.mainpagetabinPosition is set to 2.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromCalcPage) {
                fromCalcPage = false;
                CoreData.mainpagetabinPosition = 2;
            }
            return true;
        }
        return false;
    }
    RadioButton mortgage, app;
    long lastActionTime = -1L;
    boolean stateRestored = false;

    /**
     * Saves the pending result image once storage permission is granted for request 4101.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // 保存在指定位置
        if (perms.contains(AppPermission.WRITE_EXTERNAL_STORAGE.getPermissionName())) {
            if (requestCode == 4101) {
                saveBitmap(pendingBitmap);
            }
        }
    }

    /**
     * Each resume closes the terms drawer, clears activityDestroyed and repeats the force-update
     * check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (detailsDrawer != null && detailsDrawer.isOpened()) {
            detailsDrawer.close();
        }
        activityDestroyed = false;
        checkIsForceUpdate();
    }

    /**
     * Writes the appointment state under the keys that restoreAppointmentState reads. It also
     * keeps a reference in customSavedInstanceState so setCurrentView can restore the state after
     * rebuilding the tab.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBooleanArray("appointment_title", getCheckedTitle());
        savedInstanceState.putBooleanArray("appointment_repayment", getCheckedStates());
        savedInstanceState.putStringArray("appointment_editText", getEditTextString());
        savedInstanceState.putString("appointment_time", contactTimeSpinner.getSelectedIndex() + "");
        Logger.logInfo("savedInstanceState", "savedInstanceState");
        customSavedInstanceState = savedInstanceState;

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Marks the screen as stopped, not destroyed; onResume clears the flag again.
     */
    @Override
    public void onStop() {
        super.onStop();
        activityDestroyed = true;
    }

    /**
     * Returns "Y" if any shown applicant typed anything in a debt field, including "0", or if
     * existing loans are marked yes; otherwise returns "N".
     */
    public String getOtherDebtFlag() {
        for (int i = 0; i < aipLayout.numApplicant; i++) {
            AipFormController.ApplicantViews av = aipForm.applicants[i];
            if ((!av.otherMonthlyEdit.getText().toString().isEmpty()) ||
                    (!av.mortgageEdit.getText().toString().isEmpty()) ||
                    (!av.creditEdit.getText().toString().isEmpty())) {
                return "Y";
            }
        }
        if (aipForm.loanAnyHave1.isChecked()) return "Y";
        return "N";
    }

    /**
     * Debt-servicing ratio: monthly repayments over monthly income, with overseas income weighted at 85%.
     */
    public String calculateStressDsr() {
        double others = 0.0;
        double income = 0.0;
        double overseaIncome = 0.0;

        // For each loan row this repeats calculateStressMonthlyDebt's rules: stressTestRate is
        // added to the loan's own or fallback rate, and the term follows the isDefault rule with
        // the main applicant's age limit.
        if (aipForm.loanAnyHave1.isChecked()) {
            for (int i = 0; i < aipForm.loanRowCount; i++) {
                double discount = discountRate;
                AipFormController.LoanRowViews row = aipForm.loanRows[i];
                double pv = parseAmount(row.outstandingEdit);
                double payment = 0.0;
                double rate = 0;
                if (row.interestRateEdit.getText().toString().isEmpty()) {
                    rate = (baseRate/100 - discount / 100) + stressTestRate/100;
                } else {
                    rate = (parseAmount(row.interestRateEdit)/100) + stressTestRate/100;
                }
                rate = rate / 12;
                PropertyType type = tenorOptions.get(row.propertyTypeSpinner.getSelectedIndex());
                int tenor = aipForm.mortgageYearSpinner.getSelectedIndex() + 1;
                int tenor2 = row.loanYearsSpinner.getSelectedIndex() + 1;
                int minimum = 70 - ViewUtils.getFullYearsBetween(aipForm.applicants[currentApplicant].birthdayPicker.getDate(), Calendar.getInstance());
                if (minimum >= type.tenor) {
                    minimum = type.tenor;
                }
                // Same tenor choice as in calculateStressMonthlyDebt. For example, a default type
                // with limits of 20, 25 and 10 uses 25 years, which is 300 months.
                int totalTenor = type.isDefault? Math.max(minimum, Math.max(tenor, tenor2)) :
                        Math.max(tenor2, Math.min(tenor, minimum));

                payment = LoanCalculator.calculatePayment(rate, totalTenor*12, pv) * -1;

                Logger.logDebug("forsit", "getMmPymtFltRateOnOthDbtSs " +
                        "rate: " + rate +
                        " tenor*12: " + totalTenor*12 +
                        " pv: " + pv +
                        " pmt: " + payment);

                others += payment;
            }
        }

        for (int i = 0; i < aipLayout.numApplicant; i++) {
            AipFormController.ApplicantViews av = aipForm.applicants[i];
            others += parseAmount(av.otherMonthlyEdit);
            others += parseAmount(av.mortgageEdit) * ((baseRate/100 + 0.03)/12 + 0.01);
            others += parseAmount(av.creditEdit) * ((baseRate/100 + 0.06)/12 + 0.03);
        }

        for (int i = 0; i < aipLayout.numApplicant; i++) {
            AipFormController.ApplicantViews av = aipForm.applicants[i];
            income += parseAmount(av.incomeEdit);
            overseaIncome += parseAmount(av.overseaIncomeEdit);
        }

        // Divides the stressed debt total by local income plus 85 percent of overseas income and
        // formats the result to two decimals.
        double result = others / (income + overseaIncome * 0.85);

        return String.format("%.2f", result);
    }

    @Override
    public void selceted(MTELSpinner spinner, int position) {
        // Area positions are zero-based while getDistrict takes a one-based area number. The
        // returned list interleaves two values per district: even positions are stored in
        // districtIds and odd positions become the names shown in the district spinner.
        ArrayList<String> districtMap = getDistrict(position + 1);
        // getDistrict runs before the switch for every spinner that reports here, including the
        // district and contact time spinners, with position + 1.
        switch (spinner.getId()) {
            case R.id.spArea:
                districtNameList.clear();
                districtIds.clear();
                for (int i = 0; i < districtMap.size(); i++) {
                    if (i % 2 == 0) {
                        districtIds.add(districtMap.get(i));
                    } else{
                        districtNameList.add(districtMap.get(i));
                    }

                }

                districtNames = districtNameList.toArray(new String[districtNameList.size()]);
                ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(_self, android.R.layout.simple_spinner_dropdown_item, districtNames);
                districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                districtSpinner.setContentList(districtNames);
                districtSpinner.setMTELSpinnerSelectedListener(this);
                // Selecting the first district fires this listener again with the district
                // spinner, which fills selectedDistrictId.
                if (districtNames != null && districtNames.length > 0) districtSpinner.setSelected(0);
                break;

            case R.id.spDistrict:
                // This relies on the even and odd halves staying index-aligned, so district
                // position n maps to districtIds entry n.
                selectedDistrictId = districtIds.get(position);
                break;
            default:
                break;
        }

    }

    /**
     * Input filter for interest rates; each loan row's rate field uses it with a limit of two
     * decimals.
     */
    public class DecimalPlaceFilter implements InputFilter {
        /** Max number of digits permitted after the decimal place. */
        private final int maxDigitsAfterDecimal;

        public DecimalPlaceFilter(int maxDigitsAfterDecimal) {
            this.maxDigitsAfterDecimal = maxDigitsAfterDecimal;
        }

        /**
         * Limits the digits after the first '.' or ',' in the current text. With a limit of 2,
         * typing at the end of "12.3" gives 4 - 2 = 2, which is allowed, while typing at the end
         * of "12.34" gives 5 - 2 = 3, which is refused. Typing before the separator, where dend is
         * not past it, stays allowed. A second separator is refused.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {

            // Find the location of the decimal separator (either '.' or ',')
            int decimalPointPos = -1;
            for (int i = 0; i < dest.length(); i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    decimalPointPos = i;
                    break;
                }
            }

            // If no decimal separator is found in the destination string, allow the entry
            if (decimalPointPos < 0) {
                return null; // allow it
            }

            // Reject a second separator, or too many digits after the decimal point
            if (source.equals(".") || source.equals(",") || (dend > decimalPointPos &&
                    (dest.length() - decimalPointPos) > maxDigitsAfterDecimal)) {
                return "";
            }

            return null;
        }
    }

    /**
     * Strips separators when an amount field gains focus and restores them with %,d when it loses
     * focus, so typing happens on plain digits; for example, "1234567" becomes "1,234,567". Empty
     * fields are left alone when focus is lost. A value with a decimal point makes Long.valueOf
     * throw.
     */
    public class ThousandSeparatorFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                String inputString = "";

                if (hasFocus) {
                    inputString = editText.getText().toString().replaceAll(",", "");
                } else {
                    if (!editText.getText().toString().isEmpty()) {
                        inputString = String.format("%,d", Long.valueOf(editText.getText().toString().replaceAll(",", "")));
                    } else {
                        return;
                    }
                }
                editText.setText(inputString);
            }
        }
    }

    /**
     * Caps the digit count of an amount field, ignoring the separators already shown.
     */
    public class AmountLengthFilter implements InputFilter {
        int maxLength;

        public AmountLengthFilter(int length) {
            maxLength = length;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Separators are removed from both the current text and the insert before counting.
            // When the total is too long, only the start of the insert is kept, sized as the limit
            // minus the current text length: with a limit of 7, current text "12345" and insert
            // "678", "67" is kept. An empty insert over a non-empty range is a deletion; it
            // returns the range minus its last character, so only that last character is removed.
            String inputString = dest.toString().replaceAll(",", "");
            inputString += source.toString().replaceAll(",", "");
            if (inputString.length() > maxLength) {
                return source.subSequence(0, maxLength - dest.toString().length());
            } else if (source.length() < 1 && dend - dstart >= 1) {
                return dest.subSequence(dstart, dend - 1);
            }
            return source;
        }
    }

    /**
     * Caps text by its UTF-8 byte length rather than its character count, so each three-byte
     * Chinese character counts three times against the limit.
     */
    public class CappedTextFilter implements InputFilter {
        int maxBytes;

        public CappedTextFilter(int maxBytes) {
            this.maxBytes = maxBytes;
        }

        /**
         * Returns the longest prefix of source whose encoded bytes fit within byteLimit, stepping
         * over whole characters by their lead byte. For "ab中" with a limit of 4, a and b are
         * counted, but 中 would end at byte 5, so "ab" is returned. getBytes() here uses the
         * platform default charset, while filter measures with explicit UTF-8.
         */
        public String truncateToByteLimit(CharSequence source, int byteLimit) {
            byte[] bytes = source.toString().getBytes();
            if (bytes.length < byteLimit) byteLimit = bytes.length;

            int charCount = 0;
            int i = 0;
            while (i < byteLimit) {
                int units = 1;
                if ((bytes[i] & 0x80) == 0) {
                    i += 1;
                } else if ((bytes[i] & 0xE0) == 0xC0) {
                    i += 2;
                } else if ((bytes[i] & 0xF0) == 0xE0) {
                    i += 3;
                } else {
                    // four-byte sequences take two UTF-16 chars
                    i += 4;
                    units = 2;
                }
                if (i <= byteLimit) {
                    charCount += units;
                }
            }
            return source.toString().substring(0, charCount);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            try {
                int destByteLength = dest.toString().getBytes("UTF-8").length;
                int keep = destByteLength + source.toString().getBytes("UTF-8").length;
                Logger.logDebug("filter", String.valueOf(keep));
                // When the new text would push the total past maxBytes, the insert is cut to the
                // bytes that remain. With a limit of 30, current text of 28 bytes plus one
                // three-byte character gives 31, so truncateToByteLimit gets 2 and returns an
                // empty string. Deletions are handled as in AmountLengthFilter.
                if (keep > maxBytes) {
                    return truncateToByteLimit(source, maxBytes - destByteLength);
                } else {
                    if (source.length() < 1 && dend - dstart >= 1) {
                        return dest.subSequence(dstart, dend - 1);
                    }
                    return source;
                }
            } catch (UnsupportedEncodingException e) {
                // shouldn't happen
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Property type entry built by parseConfig. tenor is the longest term in years the type
     * allows; it bounds the mortgage year spinner, computeApprovalYears and the stress tenor.
     * isDefault comes from the JSON "resident" flag and selects the stress tenor rule.
     */
    public class PropertyType {
        String name="";
        String code="";
        String description = "";
        int tenor;
        boolean isDefault;
        public PropertyType(String name, String code, String description, int tenor, boolean isDefault) {
            this.name = name;
            this.code = code;
            this.description = description;
            this.tenor = tenor;
            this.isDefault = isDefault;
        }
    }



    /**
     * Creates fresh option lists, shows the loading dialog with a single applicant, then fetches
     * the configuration on a worker thread. HTTPS URLs go through the SSL client and other URLs
     * through Financial.fetch with an 8000 ms timeout; the body reaches responseHandler as message
     * 1. Without a connection it stops after the no-network dialog, so the form is never bound.
     */
    public void fetchAipData() {
        // New lists are created on every call, so parseConfig never appends to an earlier
        // configuration.
        propertyTypes = new ArrayList<>();
        careerOptions = new ArrayList<>();
        employmentOptions = new ArrayList<>();
        applicantDebts = new ArrayList<ApplicantDebtGroup>();
        tenorOptions = new ArrayList<>();

        pd.show();
        pd.setCancelable(false);

        aipLayout.showApplicants1();

        if (!isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(pd.isShowing()){
                                pd.cancel();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else if(pd.isShowing()){
                pd.cancel();
            }
            return;
        }

        new Thread(new Runnable() {
            private HttpResponse response;
            String responseBody;


            @Override
            public void run() {

                try {
                    String url = CoreData.HTTPDOMAIN_AIPDATA;
                    if (url.startsWith("https://")) {
                        HttpClient httpclient = CoreData.MygetSSLHttpClient();
                        HttpGet request = new HttpGet(url);

                        try {
                            response = httpclient.execute(request);
                            responseBody = EntityUtils.toString(response.getEntity(), "utf-8");
                            Message responsenessage = new Message();
                            responsenessage.obj = responseBody;
                            responsenessage.what = 1;
                            responseHandler.sendMessage(responsenessage);

                        } catch (ConnectTimeoutException e) {
                            // Connection timeouts and unknown hosts become message 4, unless the
                            // screen has stopped.
                            if (!activityDestroyed) {
                                responseHandler.sendEmptyMessage(4);
                            }
                            return;
                        } catch (UnknownHostException e) {
                            if (!activityDestroyed) {
                                responseHandler.sendEmptyMessage(4);
                            }
                            return;
                        } catch (Exception e) {
                            // Any other request failure sends an empty message 1, which
                            // responseHandler treats as a certificate failure and answers with a
                            // dialog that finishes the activity.
                            Message responsenessage = new Message();
                            responsenessage.obj = null;
                            responseHandler.sendEmptyMessage(1);
                            return;
                        }

                    } else {
                        responseBody = Financial.fetch(url, null, 8000);
                        Message responsenessage = new Message();
                        responsenessage.obj = responseBody;
                        responsenessage.what = 1;
                        responseHandler.sendMessage(responsenessage);
                    }
                } catch (Exception e) {
                    // Failures outside the inner request, such as from Financial.fetch, load the
                    // cached or bundled configuration directly. loadAIPConfig("") fails to parse
                    // and falls back, and then the same steps as responseHandler's message 1 run
                    // on the main thread.
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            aipForm.setAutoSaveEnabled(false);
                            loadAIPConfig("");
                            bindAllListeners();
                            if (fromCalcPage) {
                                loadCalPageData();
                            } else {
                                aipForm.loadForm();
                                switch (aipLayout.numApplicant) {
                                    case 1:
                                        aipLayout.showApplicants1();
                                        break;
                                    case 2:
                                        aipLayout.showApplicants2();
                                        break;
                                    case 3:
                                        aipLayout.showApplicants3();
                                        break;
                                    case 4:
                                        aipLayout.showApplicants4();
                                        break;
                                    case 5:
                                        aipLayout.showApplicants5();
                                        break;
                                }
                            }
                            ApplyNowActivity.this.calculateInsurance();
                            pd.dismiss();
                            aipForm.setAutoSaveEnabled(true);
                            aipForm.saveForm(aipLayout.numApplicant);
                        }
                    });
                }
            }
        }).start();
    }



    /**
     * Registers the add and remove callbacks, then adds the sections: four for each of five
     * applicants, with an applicant row after each group, then loan, property, mortgage and
     * others, and finally the captcha view, icons and floating header. The validators' section
     * indices, applicant * 4 plus 0 to 3 and then 20 to 23, assume this order.
     */
    public void setupAipSections() {
        aipLayout.setApplicantListener(new AIPLayout.ApplicantListener() {
            @Override
            public void onApplicantAdded() {
                ApplyNowActivity.this.calculateInsurance();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }

            @Override
            public void onApplicantRemoved(int removeIndex) {
                Logger.logDebug("kelvin", "removeIndex: " + removeIndex + " aipLayout.getNumApplicant():" + aipLayout.getNumApplicant()+"1");
                // Removing an applicant copies each later applicant one slot down, from
                // removeIndex to the current count, so the data follows the remaining blocks.
                // Insurance is then recomputed and the form saved.
                for (int i = removeIndex; i < aipLayout.getNumApplicant(); i++) {
                    aipForm.copyApplicant(i+1, i);
                }
                ApplyNowActivity.this.calculateInsurance();
                aipForm.saveForm(aipLayout.getNumApplicant());
            }
        });

        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(0), null, R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(0), null,  R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(0), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(0), null, R.drawable.aip_section4_number);
        aipLayout.addApplicantRow1();
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(1), null,  R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(1), null, R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(1), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(1), null, R.drawable.aip_section4_number);
        aipLayout.addApplicantRow2();
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(2), null, R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(2), null, R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(2), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(2), null, R.drawable.aip_section4_number);
        aipLayout.addApplicantRow3();
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(3), null, R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(3), null, R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(3), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(3), null, R.drawable.aip_section4_number);
        aipLayout.addApplicantRow4();
        aipLayout.addSection(getString(R.string.apply_now_aip_personalinfo_header), aipForm.createSection1View(4), null, R.drawable.aip_section1_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_work_header), aipForm.createSection2View(4), null, R.drawable.aip_section2_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_live_header), aipForm.createSection3View(4), null, R.drawable.aip_section3_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_financialinfo_header), aipForm.createSection4View(4), null, R.drawable.aip_section4_number);
        aipLayout.addHiddenApplicantRow();



        aipLayout.addSection(getString(R.string.apply_now_aip_loaninfo_header), aipForm.createLoanSectionView(), null, R.drawable.aip_section5_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_property_header), aipForm.createPropertySectionView(), null, R.drawable.aip_section6_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_mortgage_header), aipForm.createMortgageSectionView(), null, R.drawable.aip_section7_number);
        aipLayout.addSection(getString(R.string.apply_now_aip_others_header), aipForm.createOthersSectionView(), null, R.drawable.aip_section8_number);

        aipLayout.addToContainer(aipForm.createCaptchaView());
        aipLayout.addIcons();
        aipLayout.addFloatingHeader();

    }

}

package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.BrowserLauncher;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apply-now screen. Server replies arrive on responseHandler, and all UI changes are posted to
 * mHandler so they run on the main thread.
 */
public class ApplyNowActivity extends _AbstractActivity
        implements View.OnClickListener, View.OnFocusChangeListener, MTELSpinner.MTELSpinnerSelcetedListener,
        CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    public class ApplicantDebtGroup {
        List<RateTier> applicants;
        double ltv;
    }

    /**
     * One node of a selectable option tree. children may hold nested options, and the constructor
     * stores whatever list it is given as is.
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
     * tenor and default1 hold the tenor value passed in and whether that tenor is the default.
     */
    public class PropertyType {
        public PropertyType(String name, String code, String description, int _tenor, boolean _defaultTenor) {
            this.name = name;
            this.code = code;
            this.description = description;
            tenor = _tenor;
            default1 = _defaultTenor;
        }

        String name;
        String code;
        String description;
        int tenor;
        boolean default1;
    }

    public class ApplicantInfo {
        double annualRate;
        double fourthAmount;
        double firstAmount;
        double creditCard;
        double dsrRatio;
        double fee;
        double loanLimit;
        String dateOfBirth;
    }

    EditText[] amountFields;
    private ProgressDialog progressDialog2;
    String[] districtNames;
    String[] answerValues;
    SlidingDrawer detailsDrawer;
    WebView helpWebView;
    ImageView arrowImage;
    TextView calPageTab;
    TextView applyTab;
    ScrollView appointmentScrollView;
    AIPLayout aipLayout;
    LinearLayout aipResultLayout;
    ImageView resultImage;
    AipForm aipForm;
    TextView aipMustInputText;
    WebView resultWebView;
    Bitmap pendingBitmap;
    long startTime;
    TextView calculateButton;
    TextView titleText;
    String dbVersion;
    TextView hintText;
    ApplicantInfo[] applicantRecords;
    EditText currHouseValEdit;
    EditText propertyToBuyEdit;
    EditText nameEdit;
    EditText addressEdit;
    EditText emailInput;
    EditText commentInput;
    private Pattern mortgageKfsPattern;
    ImageView calculatorInfoImage;
    ImageView calculateImage;
    MTELSpinner areaSpinner;
    String branchCode;
    MTELSpinner districtSpinner;
    MTELSpinner contactTimeSpinner;
    int selectedOption;
    RadioGroup radioGroup1;
    double ltvRatio;
    RadioGroup radioGroup2;
    ArrayList<PropertyType> propertyTypes;
    RadioButton radioYes;
    ArrayList<CategoryOption> careerOptions;
    RadioButton radioNo;
    ArrayList<CategoryOption> employmentOptions;
    RadioButton firstOption;
    private int dependentCount;
    RadioButton msButton;
    private double discountRate;
    RadioButton biWeeklyButton;
    private double foreignRatio;
    RadioButton monthlyButton;
    private double baseRate;
    CheckBox agreeCheckBox;
    List<ApplicantDebtGroup> applicantDebts;
    RadioButton[] yearButtons;
    private double feeRate;
    RadioButton[] paymentButtons;
    ArrayList<PropertyType> tenorOptions;
    String applicantName = "";
    String caseId = "";
    String errorText = "";
    boolean fromCalcPage = false;
    String lastInput = "";
    String pdfPath = "";
    String applicationRef = "";
    int ownerType = 0;
    String remarkText = "";
    long dateMillis = -1;
    int loanTerm = -1;
    int applicantCount = 0;
    ArrayList<String> incomeItems = new ArrayList<>();
    ArrayList<String> evenDistricts = new ArrayList<>();
    boolean eAssessmentMode = false;
    private boolean errorShown = false;
    boolean activityDestroyed = false;

    /**
     * what 1 saves dbVersion and then opens the branch locator dialog. what 0 only saves it. Any
     * other value is ignored.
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
     * Despite its name, this listener only refreshes the captcha.
     */
    View.OnClickListener branchClickListener = new View.OnClickListener() {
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
            // A null payload on a load or submit message is treated like a certificate pinning
            // failure. The user must confirm, and the activity then finishes.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    final String serverJsonString = (String) msg.obj;
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Auto-save stays off while fields are filled from JSON and saved
                            // data. Otherwise every programmatic edit would fire amountWatcher and
                            // overwrite the stored form mid-load.
                            aipForm.setAutoSaveEnabled(false);
                            loadServerJson(serverJsonString);
                            bindAllListeners();
                            if (fromCalcPage) {
                                // Coming from the calculator page, its values take priority over
                                // the saved form. Otherwise the saved form is restored, with the
                                // same number of applicant sections (1 to 5) that were shown. Any
                                // other count leaves the layout as it is.
                                loadCalPageData();
                            } else {
                                aipForm.loadForm2();
                                switch (aipLayout.shownApplicants) {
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

                            // Insurance is recalculated after the form is filled, because it
                            // depends on the restored inputs. The progress dialog closes only
                            // after that.
                            calculateInsurance();
                            pd.dismiss();
                            aipForm.setAutoSaveEnabled(true);
                            // Saves once with auto-save back on, so the stored form matches what
                            // is now on screen.
                            aipForm.saveForm2(aipLayout.shownApplicants);
                        }
                    });
                    return;
                }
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
            }
            String serverJsonString;
            if (msg.what == 2) {
                if (msg.obj != null) {
                    serverJsonString = (String) msg.obj;
                    try {
                        JSONObject json = new JSONObject(serverJsonString);
                        // Status code 1 means the application was accepted and datas[0] holds the
                        // result. 201 means a wrong captcha. Any other code shows a generic
                        // network error, and its msg goes only to the log.
                        if (json.getJSONObject("status").getInt("code") == 1) {
                            JSONObject rep = json.getJSONArray("datas").getJSONObject(0);
                            String string = rep.getString("AppNo");
                            String string2 = rep.getString("FnlRcmmId");
                            // The approved-style result image is built only when DSRLmt is
                            // positive and FnlRcmmId is exactly "3". Every other outcome gets the
                            // image without figures.
                            if (rep.getDouble("DSRLmt") > 0 && string2 != null && string2.equals("3")) {
                                // Lmt is divided by 100 before display. For example, 250000000
                                // becomes 2500000.0 and is shown as "2,500,000.00" through
                                // "%,.2f".
                                double d2 = rep.getDouble("Lmt") / 100;
                                aipForm.mortgageYearSpinner.getSelectedIndex();
                                double eachInstalment = rep.getDouble("eachInstalmt");
                                List<String> strings = new ArrayList<String>();
                                // Names are collected only for the applicant sections currently
                                // counted by the layout, in index order.
                                for (int i = 0; i < aipLayout.getNumApplicant(); i++) {
                                    strings.add(aipForm.applicants[i].nameEdit.getText().toString());
                                }
                                if (aipForm.includeInsurance1.isChecked()) {
                                    aipForm.insuranceAmountEdit.getText().toString();
                                }
                                // The bitmap is stored in the static AipForm.resultBitmap so the
                                // result view can show it after the form is cleared.
                                AipForm.resultBitmap = createResultImage(true, string, strings, aipForm.propertyToBuyEdit.getText().toString(), String.format("%,.2f", new Object[]{Double.valueOf(d2)}), "", String.format("%,.2f", new Object[]{Double.valueOf(eachInstalment)}), computeApprovalYears() + "", foreignRatio + "%");
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // Clears the form and resets to one applicant before
                                        // switching to the result mode. A fresh captcha is fetched
                                        // so any later submission cannot reuse the old one.
                                        aipForm.clearAll();
                                        aipLayout.showApplicants1();
                                        refreshCaptcha();
                                        progressDialog2.dismiss();
                                        resultImage.setImageBitmap(AipForm.resultBitmap);
                                        changeMode(3);
                                    }
                                });
                                return;
                            }
                            List<String> strings = new ArrayList<String>();
                            for (int i = 0; i < aipLayout.getNumApplicant(); i++) {
                                strings.add(aipForm.applicants[i].nameEdit.getText().toString());
                            }
                            AipForm.resultBitmap = createResultImage(false, string, strings, aipForm.propertyToBuyEdit.getText().toString(), "", "", "", "", "");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    aipForm.clearAll();
                                    aipLayout.showApplicants1();
                                    refreshCaptcha();
                                    progressDialog2.dismiss();
                                    resultImage.setImageBitmap(AipForm.resultBitmap);
                                    changeMode(3);
                                }
                            });
                            return;
                        } else if (json.getJSONObject("status").getInt("code") == 201) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Logger.logDebug("dev", "Error: invalid captcha");
                                    // Only the captcha is refreshed here. The form input is kept
                                    // so the user can resubmit.
                                    alert(getString(R.string.apply_now_aip_errormsg_invalid_captcha));
                                    refreshCaptcha();
                                    progressDialog2.dismiss();
                                }
                            });
                            return;
                        } else {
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
                        e.printStackTrace();
                        return;
                    }
                }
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
                // Pinning failure. The dialog cannot be cancelled, and confirming it finishes the
                // activity.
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
                return;
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_self).setMessage(R.string.error_msg6).setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // pd may already have been closed elsewhere, so it is dismissed only if
                        // still showing.
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                    }
                }).setCancelable(false);
                // Only the first general error in the activity's lifetime shows a dialog.
                // errorShown is never reset here, so later errors are silent.
                if (!errorShown) {
                    errorShown = true;
                    // The message TextView exists only once the dialog is shown, so it is looked
                    // up after show() to centre the text.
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
     * Every text change saves the whole form for the current applicant count. This is why loading
     * turns auto-save off first.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            aipForm.saveForm2(aipLayout.getNumApplicant());
        }
    };

    /**
     * The terms dialog is created here but shown only from onPageFinished. If tncObjectList is
     * null, no page loads and the dialog never appears.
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
        // Declining the terms switches the screen to mode 2. Accepting just closes the dialog.
        DialogInterface.OnClickListener dialognegativeclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changeMode(2);
            }
        };
        builder.setPositiveButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_accept), dialogpositiveclick).setNegativeButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_not_accept), dialognegativeclick);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isValutionTNCAccepted = false;
            }
        });
        // Back press and outside touches cannot dismiss the dialog. A choice between the two
        // buttons is required.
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
                    String falseUrl = "mortgageKFSUrl:url=";
                    String realUrl;
                    // Links matching mortgageKfsPattern are opened through BrowserLauncher, with
                    // the lower-cased prefix stripped off. If stripping leaves an empty string, or
                    // the pattern does not match, the WebView default handling applies.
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
            // The terms HTML is chosen by language from TNCForApplication. It is loaded with a
            // null base URL, so relative links inside it have no origin to resolve against.
            v.loadDataWithBaseURL(null, TNCMortgagePlanUtil.getLanguageText(this._self, tncObjectList.TNCForApplication), "text/html; charset=utf-8", "UTF-8", null);
        }
    }

    /**
     * Reloading the form just resubmits through submitApplicationAsync.
     */
    private void reloadForm() {
        submitApplicationAsync();
    }

}

package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.util.VersionNumber;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.ForceUpdateData;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.ncbhk.mortgage.android.hk.R;
import common.data.json.mapper.JsonMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyNowActivity extends _AbstractActivity implements
        View.OnClickListener, View.OnFocusChangeListener, MTELSpinner.MTELSpinnerSelcetedListener,
        CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {
    EditText nameEdit;
    EditText downPaymentInput;
    EditText addressEdit;
    EditText addressInput;
    EditText emailInput;
    EditText commentInput;
     TextView calculateButton;
     TextView calPageTab;
     TextView applyTab;
     LinearLayout aipResultLayout;
     ScrollView appointmentScrollView;
     ImageView resultImage;
     WebView resultWebView;
     TextView aipMustInputText;
     AIPLayout aipLayout;
    TextView footerText;
    MTELSpinner contactTimeSpinner;
    TextView headerText;
    RadioButton firstOption;
    RadioButton msButton;
    RadioButton radioYes;
    RadioButton radioNo;
    RadioButton[] radioButtons;
    RadioButton[] radioButtons2;
    RadioButton monthlyButton;
    RadioButton biWeeklyButton;
    int applicantCount = 0;
    ArrayList<String> evenDistricts = new ArrayList<String>();
    boolean activityDestroyed = false;
    boolean eAssessmentMode = false;
    
    EditText[] contextEdits;
    private ProgressDialog progressDialog2;
    RadioGroup purposeGroup;
    RadioGroup repaymentGroup;
    ImageView dialButton;
    ImageView backImageView;
    CheckBox agreeCheckBox;
    private boolean errorShown = false;

    /**
     * Checks connectivity, then asks CoreData to fetch the force-update URL with certificate
     * pinning. A missing connection, a timeout, a pinning failure or an outdated version each
     * leads to a modal, non-cancelable dialog.
     */
    private void checkIsForceUpdate() {
        String url = CoreData.HTTPDOMAIN_FORCEUPDATE;

        if (!isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // pd is dismissed here as well because the connectivity check can run
                            // while a progress dialog is still on screen.
                            if (pd.isShowing())
                                pd.cancel();
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            // CoreData.isNoNetworkDialogShow is a shared static, so only one no-network dialog is
            // shown across screens. This method never resets it to false.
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
                            // The check is asynchronous and can return after the activity is gone.
                            // Building or showing a dialog on a destroyed activity would fail, so
                            // the callback bails out first.
                            if (activityDestroyed)
                                return;
                            if (m_success) {
                                // A null or empty response is treated as "nothing to enforce", and
                                // the screen stays usable.
                                if (CoreData.url_result != null
                                        && !CoreData.url_result.equals("")) {
                                    try {
                                        JSONObject jsonObj = new JSONObject(
                                                CoreData.url_result);
                                        JSONArray mJarray = jsonObj
                                                .getJSONArray("datas");
                                        // The force-update record is read from the second element
                                        // of the "datas" array. A response with fewer than two
                                        // elements throws JSONException, which is caught below, so
                                        // no dialog appears.
                                        ForceUpdateData mForceUpdateData = (ForceUpdateData)JsonMapper.fromJson(mJarray.get(1).toString(), new ForceUpdateData());

                                        PackageInfo pinfo = getPackageManager()
                                                .getPackageInfo(
                                                        getPackageName(), 0);

                                        VersionNumber ver1 = new VersionNumber(
                                                pinfo.versionName);
                                        VersionNumber ver2 = new VersionNumber(
                                                mForceUpdateData.version);

                                        // Updates are forced only when the installed version
                                        // compares strictly lower (-1) than the version read from
                                        // the response. An equal or newer installed version shows
                                        // no dialog.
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
                                            // The activity may be destroyed between the callback's
                                            // entry check and this point, so the flag is checked
                                            // again just before show().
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

                            // errorShown makes the timeout dialog appear at most once per activity
                            // instance, even if the timeout callback fires repeatedly.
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
        if (index == 2) {
            eAssessmentMode = false;
            calPageTab.setBackgroundResource(R.drawable.calculator_calculators_two_2);
            applyTab.setBackgroundResource(R.drawable.calculator_each_installment_2);
            calPageTab.setTextColor(getResources().getColor(R.color.red));
            applyTab.setTextColor(getResources().getColor(R.color.white));
            aipLayout.setVisibility(View.GONE);
            appointmentScrollView.setVisibility(View.VISIBLE);
            aipResultLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.VISIBLE);
            calculateButton.setVisibility(View.GONE);
            // Clearing the bitmap drops the previous result image, so it won't reappear when the
            // result page is shown next.
            resultImage.setImageBitmap(null);
            aipMustInputText.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.VISIBLE);
            TncObjectList tncList = tncObjectList;
            // The terms HTML is loaded only when the list and its apply-now entry exist. Otherwise
            // the web view keeps whatever it showed before.
            if (tncList != null && tncList.TNCForApplicationApplyNow != null) {
                resultWebView.loadData(TNCMortgagePlanUtil.getLanguageText(_self, tncList.TNCForApplicationApplyNow),
                        "text/html; charset=utf-8", "UTF-8");
            }
            // AipFormController.inResultPage is static, so every mode must set it explicitly. Mode
            // 3 is the only one that sets it true.
            AipFormController.inResultPage = false;
        } else if (index == 1) {
            // The terms dialog is shown only on entering the e-assessment form from another mode,
            // and only when currentSection is 1. Repeated calls while already in mode 1 don't show
            // it again.
            if (!eAssessmentMode
                    && currentSection == 1) {
                showTncDialog();
            }
            eAssessmentMode = true;
            calPageTab.setBackgroundResource(R.drawable.calculator_each_installment_2);
            applyTab.setBackgroundResource(R.drawable.calculator_calculators_two_2);
            calPageTab.setTextColor(getResources().getColor(R.color.white));
            applyTab.setTextColor(getResources().getColor(R.color.red));
            aipLayout.setVisibility(View.VISIBLE);
            appointmentScrollView.setVisibility(View.GONE);
            aipResultLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.VISIBLE);
            calculateButton.setVisibility(View.GONE);
            resultImage.setImageBitmap(null);
            aipMustInputText.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.VISIBLE);
            AipFormController.inResultPage = false;
        } else if (index == 3) {
            eAssessmentMode = true;
            calPageTab.setBackgroundResource(R.drawable.calculator_each_installment_2);
            applyTab.setBackgroundResource(R.drawable.calculator_calculators_two_2);
            calPageTab.setTextColor(getResources().getColor(R.color.white));
            applyTab.setTextColor(getResources().getColor(R.color.red));
            aipLayout.setVisibility(View.GONE);
            appointmentScrollView.setVisibility(View.GONE);
            aipResultLayout.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.GONE);
            calculateButton.setVisibility(View.VISIBLE);
            aipMustInputText.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the footer's space in the layout on the result
            // page.
            footerText.setVisibility(View.INVISIBLE);
            AipFormController.inResultPage = true;
        }
        Logger.logDebug("devlog", "changeMode: " + index + " inResultPage: " + AipFormController.inResultPage);
    }

    private void findView() {
        nameEdit = (EditText) findViewById(R.id.edtNameEng);
        downPaymentInput = (EditText) findViewById(R.id.edtTel);
        addressEdit = (EditText) findViewById(R.id.edtPropertyAddressEng);
        addressInput = (EditText) findViewById(R.id.edtValution);
        emailInput = (EditText) findViewById(R.id.edtLoanAmount);
        commentInput = (EditText) findViewById(R.id.edtLoanTenor);
        headerText = (TextView) findViewById(R.id.btnSubmit);
        footerText = (TextView) findViewById(R.id.btnReset);
        backImageView = (ImageView) findViewById(R.id.btnBranch);
        dialButton = (ImageView) findViewById(R.id.btnDial);
        contactTimeSpinner = (MTELSpinner) findViewById(R.id.spContactTime);

        purposeGroup = (RadioGroup) findViewById(R.id.cbGroup);
        radioYes = (RadioButton) findViewById(R.id.cbMr);
        radioNo = (RadioButton) findViewById(R.id.cbMiss);
        firstOption = (RadioButton) findViewById(R.id.cbMrs);
        msButton = (RadioButton) findViewById(R.id.cbMs);

        repaymentGroup = (RadioGroup) findViewById(R.id.cbGroup2);

        monthlyButton = (RadioButton) findViewById(R.id.cbMonthly);
        biWeeklyButton = (RadioButton) findViewById(R.id.cbBiWeekly);

        agreeCheckBox = (CheckBox) findViewById(R.id.cbTNCAccept);

        calculateButton = (TextView) findViewById(R.id.btnok);
        calPageTab = (TextView) findViewById(R.id.txt_header1);
        applyTab = (TextView) findViewById(R.id.txt_header2);

        appointmentScrollView = (ScrollView) findViewById(R.id.scrollview_appointment);

        aipLayout = (AIPLayout) findViewById(R.id.aip_layout);

        aipResultLayout = (LinearLayout) findViewById(R.id.aip_result_layout);

        resultImage = (ImageView) findViewById(R.id.aip_result_image);

        aipMustInputText = (TextView) findViewById(R.id.aip_mustinput_text);

        // For bank id "012" the first tab gets a different label. All other banks keep the
        // layout's text.
        if ("012".equals(CoreData.BANK_ID)) {
            calPageTab.setText(R.string.apply_now_e_mortgage);
        }
    }

    /**
     * Restores the appointment form saved in the bundle. Each saved array is assumed to be at
     * least as long as the current view arrays. A shorter array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private void restoreAppointmentState(Bundle savedInstanceState) {
        final boolean[] result = savedInstanceState.getBooleanArray("appointment_title");
        if (result != null) {
            for (int i = 0; i < radioButtons.length; i++) {
                radioButtons[i].setChecked(result[i]);
            }
        }
        final boolean[] repayment = savedInstanceState.getBooleanArray("appointment_repayment");
        if (repayment != null) {
            for (int i = 0; i < radioButtons2.length; i++) {
                radioButtons2[i].setChecked(repayment[i]);
            }
        }
        final String[] editText = savedInstanceState.getStringArray("appointment_editText");
        if (editText != null) {
            for (int i = 0; i < contextEdits.length; i++) {
                contextEdits[i].setText(editText[i]);
            }
        }

        String selectString = savedInstanceState.getString("appointment_time");
        // The spinner index is stored as a string. An empty or absent value leaves the default
        // selection, and a non-numeric value would throw NumberFormatException.
        if(selectString != null && !selectString.equals("")){
            contactTimeSpinner.setSelected(Integer.parseInt(selectString));
        }
    }

    /**
     * Returns one flag per title radio button, in the same order as radioButtons, so
     * restoreAppointmentState can map the flags back by index.
     */
    private boolean[] getCheckedTitle() {
        final boolean[] result = new boolean[radioButtons.length];
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i].isChecked())
                result[i] = true;
            else
                result[i] = false;
        }
        return result;
    }

    /**
     * Captures field text in contextEdits order. That order must match restoreAppointmentState,
     * which restores by index.
     */
    private String[] getEditTextString() {
        final String[] result = new String[contextEdits.length];
        for (int i = 0; i < contextEdits.length; i++) {
            result[i] = contextEdits[i].getText().toString();
        }
        return result;
    }

    /**
     * Prefers the form JSON saved in SharedPreferences. An empty saved value falls back to the
     * bundled asset aip_form.json.
     */
    private String getSavedAIPJson() {
        final SharedPreferences sp = getSharedPreferences("aip_form", Context.MODE_PRIVATE);
        String agreement = sp.getString("aip_form_json", "");
        if (agreement.equals("")) {
            try {
                StringBuilder buf = new StringBuilder();
                InputStream json = getAssets().open("aip_form.json");
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(json, "UTF-8"));
                String str;
                while ((str = in.readLine()) != null) {
                    // readLine strips line terminators, so the asset's lines are joined with no
                    // newlines. This is harmless for JSON but changes multi-line string content.
                    buf.append(str);
                }
                in.close();
                agreement = buf.toString();
                Logger.logDebug("devlog", "use initial json");
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure returns "", so callers must handle an empty form definition.
                return "";
            }
        } else {
            Logger.logDebug("devlog", "use saved json");
        }
        return agreement;
    }

}

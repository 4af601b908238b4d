package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import base.common.http.request.Financial;

public class ApplyNowActivity extends _AbstractActivity
        implements View.OnClickListener, View.OnFocusChangeListener, MTELSpinner.MTELSpinnerSelcetedListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    EditText[] amountFields;

    private ProgressDialog progressDialog2;

    String[] districtNames;

    WebView resultWebView;

    TextView mustInputText;

    AIPLayout aipLayout;

    AipFormController aipForm;

    TextView noticeText;

    WebView branchWebView;

    Bitmap pendingBitmap;

    long startTime;

    EditText firstEdit;
    EditText secondEdit;
    EditText thirdEdit;

    private Pattern inputPattern;

    ImageView dialButton;
    ImageView backImageView;

    MTELSpinner firstSpinner;

    String captchaId;

    MTELSpinner secondSpinner;
    MTELSpinner thirdSpinner;

    RadioGroup firstChoiceGroup;

    double ltvRatio;

    RadioGroup secondChoiceGroup;

    ArrayList<PropertyType> propertyTypes;

    RadioButton firstChoiceRadio;

    ArrayList<CategoryOption> careerOptions;

    RadioButton secondChoiceRadio;

    ArrayList<CategoryOption> employmentOptions;

    RadioButton thirdChoiceRadio;
    RadioButton fourthChoiceRadio;

    private double baseRate;

    RadioButton fifthChoiceRadio;
    RadioButton sixthChoiceRadio;

    private double discountRate;

    RadioButton[] choiceRadios;

    ArrayList<PropertyType> tenorOptions;

    String firstValue = "";
    String secondValue = "";
    String thirdValue = "";

    boolean checkedFlag = false;

    View.OnClickListener refreshCaptchaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshCaptcha();
        }
    };


    public class PropertyType {
        String name;
        String code;
        String description;
        int tenor;
        boolean isDefault;

        public PropertyType(String n, String c, String d, int t, boolean def) {
            name = n;
            code = c;
            description = d;
            tenor = t;
            isDefault = def;
        }
    }


    private void  saveDbVersion(String strVersion)
    {
        SharedPreferences settings = getSharedPreferences("db_version", MODE_PRIVATE);
        settings.edit().putString("dbVersion", strVersion).commit();

    }


    /**
     * Sends the AIP application as one JSON body. The dialog is not cancelable, so it stays up
     * until either the success message or one of the failure runnables dismisses it.
     */
    private void submitApplicationAsync() {
        progressDialog2 = new ProgressDialog(_self, R.style.Theme_Dialog);
        progressDialog2.setMessage(getString(R.string.apply_now_aip_alert_pleasewait));
        progressDialog2.setCancelable(false);
        progressDialog2.show();
        // Builds the request and posts it off the UI thread; the reply is handed back through
        // responseHandler as message 0x02, and every failure path posts back to mHandler to alert,
        // refresh the captcha and dismiss the dialog.
        new Thread() {
            public void run() {

                SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
                // The day is forced to 01, so employment and residence start dates are sent at
                // month precision, e.g. 15 March 2020 becomes "20200301".
                SimpleDateFormat format2 = new SimpleDateFormat("yyyyMM01");
                try {

                    JSONObject jsonData = new JSONObject();

                    // Fields are keyed by applicant position, starting at 1, e.g. "nameA1" and
                    // "NatIdTpNoA1". The numbering must match the order of aipForm.applicants.
                    for (int i=0; i<aipLayout.numApplicant; i++) {
                        jsonData.put("nameA" + (i+1), aipForm.applicants[i].nameEdit.getText().toString());
                        if (aipForm.applicants[i].idTypeRadio.isChecked()) {
                            // The ID type travels as a one-character prefix on the ID number: "1"
                            // when idTypeRadio is checked and "2" otherwise. For example, "1" plus
                            // "A1234563" gives "1A1234563".
                            jsonData.put("NatIdTpNoA" + (i+1), "1" + aipForm.applicants[i].idNumberEdit.getText().toString());
                        } else {
                            jsonData.put("NatIdTpNoA" + (i+1), "2" + aipForm.applicants[i].idNumberEdit.getText().toString());
                        }

                        jsonData.put("DobA" + (i+1), AipFormController.formatDate(aipForm.applicants[i].dobPicker.getDate()));
                        jsonData.put("phoneA" + (i+1), aipForm.applicants[i].phoneEdit.getText().toString());
                        jsonData.put("emailA" + (i+1), aipForm.applicants[i].emailEdit.getText().toString());
                        // Spinner indexes are zero-based, but the coded fields are sent one-based,
                        // so the first education choice is sent as "1". The same shift applies to
                        // residence status, contact time and info source.
                        jsonData.put("EdLvlA" + (i+1), ""+(aipForm.applicants[i].educationSpinner.getSelectedIndex() + 1));

                        int level1 = aipForm.applicants[i].employmentSpinner.getSelectedIndexLevel1();
                        int level2 = aipForm.applicants[i].employmentSpinner.getSelectedIndexLevel2();
                        // A level2 of -1 means an entry with no sub-choice was picked, so the
                        // top-level label is sent. Otherwise the child label under level1 is sent.
                        // Either way the index must be valid for employmentOptions, or get()
                        // throws and the request falls into the generic error path.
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

                        jsonData.put("OcpClsPosA" + (i+1), aipForm.applicants[i].positionEdit.getText().toString());

                        // The employment start date is optional and is sent as "" when unset. The
                        // residence date below has no such check, so a null there throws and the
                        // request ends in the generic error path.
                        if (aipForm.applicants[i].startDatePicker.getDate() != null) {
                            jsonData.put("SDtPEmpA" + (i+1), format2.format(aipForm.applicants[i].startDatePicker.getDate().getTime()));
                        } else {
                            jsonData.put("SDtPEmpA" + (i+1), "");
                        }
                        // Thousands separators are stripped so the server gets plain digits, e.g.
                        // "35,000" becomes "35000".
                        jsonData.put("MmIncmA" + (i+1), aipForm.applicants[i].monthlyIncomeEdit.getText().toString().replace(",", ""));
                        // An empty optional amount is sent as "0" rather than "", unlike the
                        // unused applicant slots below.
                        if (aipForm.applicants[i].otherIncomeEdit.getText().toString().isEmpty()) {
                            jsonData.put("FrMmIncmA" + (i+1), "0");
                        } else {
                            jsonData.put("FrMmIncmA" + (i+1), aipForm.applicants[i].otherIncomeEdit.getText().toString().replace(",", ""));
                        }

                        jsonData.put("ResStsOwnTpA" + (i+1), ""+(aipForm.applicants[i].residenceStatusSpinner.getSelectedIndex() + 1));

                        jsonData.put("SDtCurrResA" + (i+1), format2.format(aipForm.applicants[i].residenceDatePicker.getDate().getTime()));

                        jsonData.put("MOtsndBalA" + (i+1), "0");
                        jsonData.put("MmMXpenA" + (i+1), "0");
                        if (aipForm.applicants[i].creditCardEdit.getText().toString().isEmpty()) {
                            jsonData.put("TotMmCrPymtA" + (i+1), "0");
                        } else {
                            jsonData.put("TotMmCrPymtA" + (i+1), aipForm.applicants[i].creditCardEdit.getText().toString().replace(",", ""));
                        }
                        if (aipForm.applicants[i].secondDebtEdit.getText().toString().isEmpty()) {
                            jsonData.put("SOtsndBalA" + (i+1), "0");
                        } else {
                            jsonData.put("SOtsndBalA" + (i+1), aipForm.applicants[i].secondDebtEdit.getText().toString().replace(",", ""));
                        }
                        if (aipForm.applicants[i].thirdDebtEdit.getText().toString().isEmpty()) {
                            jsonData.put("UOtsndBalA" + (i+1), "0");
                        } else {
                            jsonData.put("UOtsndBalA" + (i+1), aipForm.applicants[i].thirdDebtEdit.getText().toString().replace(",", ""));
                        }
                        jsonData.put("COtsndBalA" + (i+1), "0");
                        // The per-applicant flag is "Y" whenever any of the three debt fields has
                        // text, even if that text is "0".
                        if (aipForm.applicants[i].creditCardEdit.getText().toString().length() > 0 ||
                                aipForm.applicants[i].secondDebtEdit.getText().toString().length() > 0 ||
                                aipForm.applicants[i].thirdDebtEdit.getText().toString().length() > 0 ) {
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

                    int spinner1Option = aipForm.propertyTypeSpinner.getSelectedIndex();
                    // The selected index maps straight into propertyTypes, so the spinner entries
                    // must stay in the same order as that list.
                    PropertyType propertyType = propertyTypes.get(spinner1Option);
                    jsonData.put("ColatTpColat1", propertyType.name);
                    jsonData.put("ColatSubTpC1",propertyType.description);

                    // The code is chosen by spinner position, so reordering the usage spinner
                    // changes which code is sent. Any index outside 0–6 leaves ColatPrptyUsgeC1
                    // out of the payload entirely.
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
                    if (aipForm.isAlreadyBuy1.isChecked()) {
                        jsonData.put("alreadyPurC1", "Y");
                        // The contract date is sent only when already-bought is checked and a date
                        // is set. In every other case it is "".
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

                    // Valuation age, number and date are only filled when the form came from the
                    // calculator page. The date view must then read yyyy/MM/dd, e.g. "2020/03/15"
                    // is sent as "20200315". A parse failure ends in the generic error path.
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

                    // The instalment count depends on repayment frequency: 12 a year for code "00"
                    // and 26 a year for "01". For example, 25 years gives 300 or 650.
                    // InstalmentsNo below repeats the same value.
                    if (aipForm.mortgageType1.isChecked()) {
                        jsonData.put("RepymtFreq", "00");
                        jsonData.put("InstalmtNo", "" + computeApprovalYears() * 12);
                    } else {
                        jsonData.put("RepymtFreq", "01");
                        jsonData.put("InstalmtNo", "" + computeApprovalYears() * 26);
                    }


                    // The insurance branch applies only while the insurance layout is visible and
                    // insurance is chosen. A hidden layout counts as no insurance, even if the
                    // radio is still checked.
                    if (aipForm.insuranceLayout.getVisibility() == View.VISIBLE && aipForm.isInsurance1.isChecked()) {

                        jsonData.put("LnTp", "BP006");

                        // For property type index 4 only the first insurance type sets a plan
                        // code. Any other choice leaves MIPPlnCd out of the payload.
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
                            // When the premium is added to the loan, LnAmt is the mortgage amount
                            // plus the premium, with an empty premium counted as 0. For example,
                            // "3,000,000" plus "60,000" gives 3060000.0. Unlike the other
                            // branches, this value goes in as a number rather than a string. The
                            // DecimalFormat result is not used.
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


                    // Up to five existing-loan rows are sent, and unused rows are filled with "".
                    // Dropping the loanRowCount loop bound would read past the filled rows.
                    if (aipForm.loanAnyHave1.isChecked()) {
                        for (int i=0; i<aipForm.loanRowCount; i++) {
                            jsonData.put("mortgagePrptyTp" + (i+1), tenorOptions.get(aipForm.loanRows[i].typeSpinner.getSelectedIndex()).name);
                            jsonData.put("mortgageLnAmt" + (i+1), aipForm.loanRows[i].amountEdit.getText().toString().replace(",", ""));
                            if (aipForm.loanRows[i].rateEdit.getText().toString().isEmpty()) {
                                // A blank rate falls back to baseRate minus discountRate, printed
                                // to two places. For example, 5.875 minus 2.5 gives "3.38".
                                jsonData.put("mortgageIntRate" + (i + 1), String.format("%.2f", baseRate - discountRate) );
                            } else {
                                jsonData.put("mortgageIntRate" + (i + 1), String.format("%.2f", parseAmount(aipForm.loanRows[i].rateEdit)) );
                            }

                            // The tenor is sent as its one-based spinner position, as a number.
                            jsonData.put("mortgageTenor" + (i+1), aipForm.loanRows[i].tenorSpinner.getSelectedIndex()+1);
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

                    jsonData.put("eachInstalmt", aipForm.payAmountEdit.getText().toString().replace(",", ""));

                    jsonData.put("contactTime", ""+(aipForm.contactTimeSpinner.getSelectedIndex()+1));
                    jsonData.put("infoSource", ""+(aipForm.othersFromSpinner.getSelectedIndex()+1));

                    jsonData.put("InstalmentsNo", aipForm.mortgageType1.isChecked() ? "" + computeApprovalYears() * 12 : "" + computeApprovalYears() * 26);

                    jsonData.put("ColatValColat1", aipForm.propertyValuationEdit.getText().toString().replace(",", ""));

                    // The LTV is sent to four decimal places, e.g. 0.9 becomes "0.9000".
                    jsonData.put("BOCLTV", String.format("%.4f", ltvRatio) );


                    jsonData.put("MmPymtFixRateOnOthDbt", getFixedRatePayment());
                    jsonData.put("MmPymtFltRateOnOthDbtSs", getFloatingRatePayment());
                    jsonData.put("MultMortInd", getOtherDebtFlag());
                    jsonData.put("HKIncmInd", getOverseasIncomeFlag());

                    jsonData.put("DSRLmtCAW", calculateDsr());
                    jsonData.put("SDSRLmtCAW", calculateDsr2());


                    jsonData.put("BkCdProcBkCd",CoreData.BANK_ID);



                    // send data
                    HttpClient client = CoreData.MygetSSLHttpClient();
                    // The captcha id is appended directly to the sourcing URL, and the user's
                    // answer is URL-encoded as the result parameter. That is why a failed submit
                    // refreshes the captcha: the old answer can't be reused.
                    HttpPost request = new HttpPost(CoreData.HTTPDOMAIN_SOURCING + captchaId + "&result=" + URLEncoder.encode(aipForm.captchaEdit.getText().toString(), "UTF-8"));

                    if (CoreData.isUAT)
                        Financial.logRequest(request);

                    // The body is sent as UTF-8 JSON, so Chinese names and addresses keep their
                    // characters.
                    StringEntity entity = new StringEntity(jsonData.toString(), "UTF-8");
                    entity.setContentType("application/json");
                    request.setEntity(entity);
                    HttpResponse response = client.execute(request);

                    String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    Message msg = new Message();
                    msg.what = 0x02;
                    msg.obj = result ;
                    responseHandler.sendMessage(msg);
                }
                catch (ConnectTimeoutException e) {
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

}

/*
 * Drives a two-tab mortgage calculator screen. Calculator 1 checks a loan amount, a period and a
 * rate, plus an optional second phase, whenever a field gains or loses focus and again on
 * calculate, then runs MortLoanMortInsurance and shows rounded totals. Calculator 2 collects up to
 * maxApplicant applicant rows and checks an interest rate that parseApiJson loads from a
 * background HTTP request or from saved or bundled JSON, then runs
 * Cal2AffordableLoanAmountOperator. Background replies reach views only through the handler, which
 * parks them while the activity is stopped; onRestart sends a parked reply again. All checks share
 * one alertDialog2, and both apply buttons pass the figures to an apply screen through intent
 * extras and then finish.
 */
package com.brilalix.mortgage.android.hk.calc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import base.common.http.request.Financial;
import common.data.json.mapper.JsonMapper;

import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowBOCActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.util.ClickableLinkHelper;
import com.brilalix.mortgage.android.hk.util.VersionNumber;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.ForceUpdateData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.ncbhk.mortgage.android.hk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so a single onClick switch on the view id serves the
 * buttons of both calculators; setListener registers this activity on each clickable view.
 */
public class CalculatorActivity extends _AbstractActivity implements View.OnClickListener
{

	 /**
	  * Property detail rows, one per calculator. They are shown only when the screen opens with
	  * the fromperviospage extra, and onCreate fills them from the property extras.
	  */
	 LinearLayout LayoutPropertyDetail1;
	 LinearLayout LayoutPropertyDetail2;
	 TextView TxtPropertyName1;
	 TextView TxtPropertyName2;
	 TextView TxtPropertyGrossArea1;
	 TextView TxtPropertyGrossArea2;
	 TextView TxtPropertyPrice1;
	 TextView TxtPropertyPrice2;
	 TextView TxtPropertyValuation1;
	 TextView TxtPropertyValuation2;
	public TextView tv_calculator1_tip,tv_calculator2_tip;
	public TextView txt_header1, txt_header2;
	public LinearLayout ll_c1;
	public RadioButton radio0, radio1; 
	public TextView txt_cal, txt_clear, txt_tnc, txt_apply,txt_cal_c2, txt_clear_c2,txt_tnc_c2,txt_apply_c2;
	public LinearLayout ll_result,ll_result_c2, drakmask_c1,drakmask_c2;  
	public EditText editTextLoanAmount, editTextPeriod, editTextRate, editTextPeriodOp, editTextRateOp,edi_calculator2_precentage;
	public EditText edtCalc1Loan, edtCalc1Tenor, edtCalc2Loan, edtCalc2Rate;
	public TextView txt_resultloan, txt_resultmonth, txt_resultpay, txt_resultprofit,txt_resultloan_c2, txt_resultmonth_c2, txt_resultpay_c2;
	public SeekBar seekBarPeriod;
	public SeekBar seekBarPeriod2;
	public Toast toast;
	public Boolean isMonthly = true;
	/**
	 * Calculator 1 values. resetValues sets all five to -1 to mark them unset, and checkFunction
	 * overwrites them from the text fields just before it calls calculateMortgage.
	 */
	public Double dbLoanAmount = -1.0;
	public Integer  intPeriod =-1;
	public Double dbRate = -1.0;
	/**
	 * The second-phase period and rate start at 0, meaning no second phase. calculateMortgage
	 * passes them on only when both are above zero.
	 */
	public Integer  intPeriodOp =0;
	public Double dbRateOp =0.0;
	public RadioButton rbIsPrivateProperty;
	public TextView tvAffordablePropertyAmount;
	public TextView tvTNCBot2;

	/**
	 * Property figures read from intent extras in onCreate. A missing extra gives 0, which the
	 * detail rows show as "--".
	 */
	public long getPrice;
	public long getValuationPrice;
	public long getGrossArea;
	
	//calculator2
	public int maxApplicant = 5;
	/**
	 * Count of applicant rows in use, never above maxApplicant (5). Slots 0 to numApplicant-1 of
	 * ApplicantlsitList are filled and follow the child order of ll_Applicantlsit.
	 */
	public int numApplicant = 0;
	public LinearLayout ll_c2, ll_Applicantlsit;
	/**
	 * Applicant labels split from a comma-separated string resource. There must be at least
	 * maxApplicant labels, because addCal2Odj picks the label with the same index as the slot.
	 */
	public String[] ApplicantList;
	public TextView btn_addApplicant;
	public Cal2ViewManager[] ApplicantlsitList;
	/**
	 * Rebuilt by every checkFunction2 call with one entry per applicant. The calculator 2 apply
	 * button copies these entries into intent extras.
	 */
	public Cal2InputObj[] Cal2InputObjList;
	public String strAreaCode, strDistrictCode,
			strBlockCode, strPhaseCode, strFloorCode, strUnitCode; 
	/**
	 * Both are set by calculateMortgage: the tenor comes from the period text, and the repayment
	 * method is 0 when radio0 is checked or 1 when radio1 is.
	 */
	public int getLoanTenor ;
	public int  getRepaymentMethod ;
	public ScrollView  scrollView2;
	public TextView txt_calculator2_tnc;
	public TextView txt_calculator1_tnc;
	/**
	 * check_interest_rate parses this value from the rate field and passes it to the calculator 2
	 * operator. IntRate is used only to fill that field.
	 */
	public double _interest_rate = 0.0; // IntRate (for cal2 input)
	private double IntRate; //interest rate from the AIP data
	
	/**
	 * One validation dialog reused by every check. A check builds a new one only when none is
	 * showing, so quick focus changes or taps never stack dialogs.
	 */
	private AlertDialog alertDialog2 = null;
	/**
	 * checkFunction runs the calculation only when this is true. The calculate button sets it
	 * before calling checkFunction.
	 */
	public boolean clickCal = false;
	/**
	 * The last period values accepted by the focus listeners. Each period listener caps its own
	 * phase at 30 minus the other phase's value and moves its seek bar to its own value.
	 */
	public int tempPeriod1 = 0;
	public int tempPeriod2 = 0;
	public boolean isComeFromPerviousPage = false;
	public String getPropertyName ="";
	public Long getLoanAmount;
	
	/**
	 * Groups thousands and drops the fraction; for example 1234567.6 is shown as "1,234,568".
	 */
	public DecimalFormat moneyDF = new DecimalFormat("###,###,##0");
	
	/**
	 * onStop sets isStop. While it is set, a rate reply is parked in pendingRate with
	 * hasPendingRate set, and onRestart sends it again. A later reply overwrites an earlier parked
	 * one.
	 */
	private boolean isStop = false;
	private boolean hasPendingRate = false;
	private Object pendingRate = null;
	
	/**
	 * Adds one applicant row at the next free slot, up to maxApplicant. Beyond that the call does
	 * nothing.
	 */
	private void addCal2Odj()
	{
		// The button's top is read before the new row is added, so the posted smooth scroll goes
		// to where the add button stood before this call.
		int btn_y = btn_addApplicant.getTop();
		if(numApplicant < maxApplicant)
		{
			// The row gets the label at its own slot index and this activity as its owner.
			ApplicantlsitList[numApplicant] = new Cal2ViewManager(this, ApplicantList[numApplicant], this, numApplicant);
			ll_Applicantlsit.addView(ApplicantlsitList[numApplicant].getView());
			numApplicant++;

			// Repeats the slot index given to the constructor. removeCal2Odj later relies on
			// setIndex to renumber the rows.
			ApplicantlsitList[numApplicant - 1].setIndex(numApplicant - 1);
			
			// Posting delays the scroll until the scroll view has processed the new row. The first
			// row, as after a reset, scrolls to the top instead.
			scrollView2.post(new Runnable()
			{
			      @Override
			      public void run()
			      {
			    	  if(numApplicant == 1)
			    		    scrollView2.scrollTo(0, 0);
			    	  else
			    		  scrollView2.smoothScrollTo(0, btn_y);
			      }
			});

			// At the cap the add button is removed from the layout until a row is deleted or the
			// list is reset.
			if(numApplicant >= maxApplicant)
			{
				btn_addApplicant.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removes the row at tempIndex but never the last remaining row. With three rows, removing
	 * index 1 puts old rows 0 and 2 into slots 0 and 1 and drops numApplicant to 2; both rows are
	 * then renumbered and relabelled with the first two ApplicantList labels. tempIndex must be
	 * the row's current position, which holds because the rows are renumbered after every removal.
	 */
	public void removeCal2Odj(int tempIndex)
	{
		if(numApplicant > 1)
		{
			ll_Applicantlsit.removeViewAt(tempIndex);
			// In the rebuilt array, every slot from the new numApplicant upward is left null.
			Cal2ViewManager[] tempApplicantlsitList = new Cal2ViewManager[maxApplicant];
			for(int i = 0; i < numApplicant; i++)
			{
				if(i != tempIndex)
				{
					if(i > tempIndex)
						tempApplicantlsitList[i - 1] = ApplicantlsitList[i];
					else
						tempApplicantlsitList[i] = ApplicantlsitList[i];
				}
			}

			ApplicantlsitList = tempApplicantlsitList;
			numApplicant--;

			for(int i = 0 ; i < numApplicant ; i++)
			{
				ApplicantlsitList[i].setIndex(i);
				ApplicantlsitList[i].setApplicantText(ApplicantList[i]);
			}
			// The count is below the cap again, so the add button comes back.
			btn_addApplicant.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			
		case R.id.btn_addApplicant:
			addCal2Odj();
			break;
		// currentSection 2 records that calculator 1 is showing; setCurrentView uses it to reopen
		// this tab. Opening a tab resets the other calculator: here resetValues2 reloads
		// calculator 2's rate and applicant rows.
		case R.id.txt_header1:
			currentSection = 2;
			HitRateManager.getInstance().logHit(_self, HitRateType.mortgage_budget_planner.mortgage_budget_planner.name(), HitRateType.mortgage_budget_planner.calculate_maximum_loan.name());
			resetValues2();
			
			ll_c1.setVisibility(View.VISIBLE);
			ll_c2.setVisibility(View.GONE);

			txt_header1
					.setBackgroundResource(R.drawable.calculator_each_installment_2);
			txt_header2
					.setBackgroundResource(R.drawable.calculator_calculators_two_2);

			txt_header1.setTextColor(getResources().getColor(R.color.white));
			txt_header2.setTextColor(getResources()
					.getColor(R.color.red));
			break;
		// Calculator 2 tab: currentSection becomes 1, and resetValues clears calculator 1's inputs
		// and result.
		case R.id.txt_header2:
			currentSection = 1;
			HitRateManager.getInstance().logHit(_self, HitRateType.mortgage_budget_planner.mortgage_budget_planner.name(), HitRateType.mortgage_budget_planner.calculate_instalment_amount.name());
			resetValues();

			ll_c1.setVisibility(View.GONE);
			ll_c2.setVisibility(View.VISIBLE);

			txt_header1
					.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			txt_header2
					.setBackgroundResource(R.drawable.calculator_each_installment_2);

			txt_header1.setTextColor(getResources()
					.getColor(R.color.red));
			txt_header2.setTextColor(getResources()
					.getColor(R.color.white));
			break;
		// clickCal must be set before checkFunction runs; without it checkFunction only validates
		// and does not calculate.
		case R.id.txt_cal:
			HitRateManager.getInstance().logHit(_self, HitRateType.mortgage_budget_planner.mortgage_budget_planner.name(), HitRateType.mortgage_budget_planner.finish_calculate_maximum_loan.name());
			clickCal = true;
			checkFunction();
			
			break;
		case R.id.txt_clear:
			resetAlertDialog(1);			
			break;
		// Nothing opens while the inherited tncObjectList is not loaded.
		case R.id.txt_tnc:
			if (tncObjectList != null)
				CallTNCDialog(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.DefaultInterestRate));
			break;
		// Passes calculator 1 results to the apply screen. The loan text has its $ and commas
		// removed, so "1,234,567" becomes "1234567". The property and reference details are copied
		// from this screen's own intent, with -1 as the default for the longs. This screen
		// finishes after starting the next one.
		case R.id.txt_apply:
			CoreData.mainpagetabinPosition = 3;
			intent.putExtra("TAB", 4);
			intent.putExtra("resultloan", txt_resultloan.getText().toString().replace("$", "").replace(",", ""));
			intent.putExtra("resultmonth", editTextPeriod.getText().toString());
			intent.putExtra("price", getValuationPrice);
 
				intent.putExtra("propertyname",getPropertyName);
				intent.putExtra("propertyvaluation",getValuationPrice);
				intent.putExtra("repaymentmethod",getRepaymentMethod);
				intent.putExtra("fromCalpage",isComeFromPerviousPage);
				intent.putExtra("propertyyears", getIntent().getLongExtra("propertyyears", -1));
				intent.putExtra("refcode", getIntent().getStringExtra("refcode"));
				intent.putExtra("valuationdate", getIntent().getLongExtra("valuationdate", -1));
				intent.putExtra("numApplicantCalPage",0);
				// A bank id equal to BOC selects the BOC apply screen; any other id selects the
				// general one. The calculator 2 apply button uses the same rule.
				if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
					intent.setClass(_self, ApplyNowBOCActivity.class);
				}else {
					intent.setClass(_self, ApplyNowActivity.class);
				}
				startActivity(intent);
				finish();
			break;
		// Tapping the mask dismisses the result and brings back the calculate button. The inputs
		// are kept.
		case R.id.drakmask_c1:
			drakmask_c1.setVisibility(View.GONE);
			ll_result.setVisibility(View.GONE);
			txt_cal.setVisibility(View.VISIBLE);
			txt_tnc.setVisibility(View.GONE);
			txt_apply.setVisibility(View.GONE);
			break;
		
		//For calculator2
		case R.id.txt_cal_c2:
			
			// checkFunction2 both validates the input and fills Cal2InputObjList. showCal2result
			// does nothing when it returns false.
			HitRateManager.getInstance().logHit(_self, HitRateType.mortgage_budget_planner.mortgage_budget_planner.name(), HitRateType.mortgage_budget_planner.finish_calculate_instalment_amount.name());
			
			showCal2result(checkFunction2());
			break;

		case R.id.txt_clear_c2:
			resetAlertDialog(2);
			break;

		case R.id.txt_tnc_c2:
			if (tncObjectList != null)
				CallTNCDialog(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.DefaultInterestRate));
			break;
		// Sends calculator 2 data: empty loan and period strings, the applicant count, and for
		// each applicant a set of extras ending in its index, such as localIncome_0 and
		// localIncome_1 for two applicants.
		case  R.id.txt_apply_c2:
			CoreData.mainpagetabinPosition = 3;
			intent.putExtra("TAB", 4);
			intent.putExtra("resultloan", "");
			intent.putExtra("resultmonth", "");
			intent.putExtra("price", getValuationPrice);
			intent.putExtra("propertyname",getPropertyName);
			intent.putExtra("propertyvaluation",getValuationPrice);
			intent.putExtra("fromCalpage",isComeFromPerviousPage);
			intent.putExtra("propertyyears", getIntent().getLongExtra("propertyyears", -1));
			intent.putExtra("refcode", getIntent().getStringExtra("refcode"));
			intent.putExtra("valuationdate", getIntent().getLongExtra("valuationdate", -1));
			intent.putExtra("numApplicantCalPage", numApplicant);

			// Loops over Cal2InputObjList as built by the last checkFunction2 call, not over the
			// rows currently on screen.
			for(int i = 0 ;i<Cal2InputObjList.length;i++) {
					intent.putExtra("localIncome_"+i, Cal2InputObjList[i]._income_HK);
					intent.putExtra("overseaIncome_"+i, Cal2InputObjList[i]._income_non_HK);
					intent.putExtra("mortgageTotal_"+i, Cal2InputObjList[i]._mortgage_total);
					intent.putExtra("mortgageTotalMonth_"+i, Cal2InputObjList[i]._mortgage_total_monthly);
					intent.putExtra("personalLoan_"+i, Cal2InputObjList[i]._personal_loan);
					intent.putExtra("creditCard_"+i, Cal2InputObjList[i]._credit_card);
					intent.putExtra("overdraftLoan_"+i, Cal2InputObjList[i]._overdraft_loan);
					intent.putExtra("dateOfBirth_"+i, Cal2InputObjList[i]._dob);
			}
			
			if (Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)) {
				intent.setClass(_self, ApplyNowBOCActivity.class);
			}else {
				intent.setClass(_self, ApplyNowActivity.class);
			}
			startActivity(intent);
			finish();
			
			break;
		case R.id.drakmask_c2:
			drakmask_c2.setVisibility(View.GONE);
			ll_result_c2.setVisibility(View.GONE);
			txt_cal_c2.setVisibility(View.VISIBLE);
			txt_tnc_c2.setVisibility(View.GONE);
			txt_apply_c2.setVisibility(View.GONE);
			break;
				
		}
	}
	
	/**
	 * Asks before clearing anything. On Yes, a value of 1 clears calculator 1 through resetValues
	 * and any other value resets calculator 2 through resetValues2. No only closes the dialog.
	 */
	public void resetAlertDialog(final int value) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.apply_now_aip_alert_reset));
		builder.setCancelable(true);

		builder.setPositiveButton(
				getResources().getString(R.string.normal_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (value == 1) {
							resetValues();
						} else {
							resetValues2();
						}
					}

				});

		builder.setNegativeButton(
				getResources().getString(R.string.normal_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
	

	/**
	 * Collects one input object per applicant row and then checks the rate. A null from any row
	 * returns false at once and leaves the rest of the newly sized Cal2InputObjList null. The
	 * result is true only when every row gives input and check_interest_rate passes.
	 */
	private boolean checkFunction2() {

		Cal2InputObjList = new Cal2InputObj[numApplicant];
		for (int index = 0; index < numApplicant; index++) {

			Cal2InputObj instance = ApplicantlsitList[index].getCal2InputObj();

			if (instance == null) {
				return false;
			}
			Cal2InputObjList[index] = instance;
		}

		return check_interest_rate();
	}
	
	/**
	 * Fetches the rate on a background thread. Every outcome, success or error, posts
	 * MSG_REQUEST_GET_RATE so the handler always dismisses the progress dialog and falls back to
	 * the saved rate.
	 */
	private void getIntRate() {
		// Cleared before the request so the reply is handled as soon as it arrives, unless the
		// activity stops in the meantime.
		isStop = false;
		// The progress dialog is shown and made non-cancellable here; the handler dismisses it
		// when the reply arrives.
		if(pd != null && !pd.isShowing()){
			pd.show();
			pd.setCancelable(false);
		}
		new Thread(new Runnable() {
			@SuppressWarnings("unused")
			private HttpResponse response;

			// result stays null if execute or toString throws, so those catch blocks send a null
			// reply, which parseApiJson treats as no data.
			String result;

			@Override
			public void run() {
				try {
					String url = CoreData.HTTPDOMAIN_AIPDATA;

					// https URLs go through CoreData's SSL client. Other URLs use Financial.fetch
					// with 8000 as its last argument.
					if (url.startsWith("https://")) {
						HttpClient httpclient = CoreData.MygetSSLHttpClient();
						HttpGet httpget = new HttpGet(url);
						try {
							response = httpclient.execute(httpget);
							result = EntityUtils.toString(response.getEntity(),
									"utf-8");
							Message.obtain(handler, Constants.MSG_REQUEST_GET_RATE, result)
									.sendToTarget();
						} catch (ConnectTimeoutException cte) {
							Message.obtain(handler, Constants.MSG_REQUEST_GET_RATE, result)
									.sendToTarget();
						} catch (UnknownHostException e1) {
							Message.obtain(handler, Constants.MSG_REQUEST_GET_RATE, result)
									.sendToTarget();
						} catch (Exception e) {
							Message.obtain(handler, Constants.MSG_REQUEST_GET_RATE, result)
									.sendToTarget();
						}
					} else {
						result = Financial.fetch(url, null, 8000);
						Message.obtain(handler, Constants.MSG_REQUEST_GET_RATE, result).sendToTarget();
					}
				} catch (Exception e) {
					Message.obtain(handler, Constants.MSG_REQUEST_GET_RATE, null).sendToTarget();
				}
			}
		}).start();
	}
	
	
	/**
	 * Stores the first data entry of a successful reply. commit writes synchronously, and the
	 * caller here runs on the main thread through the handler.
	 */
	private void saveAIPJson(String json){
		getSharedPreferences("aip_form_cal_boc", 0).edit()
		.putString("aip_form_json", json).commit();
	}
	
	/**
	 * Returns the last saved AIP entry. For BOC this may be an empty string. For other banks an
	 * empty store falls back to the bundled aip_form.json asset, read line by line and joined
	 * without line breaks; if reading the asset fails, the empty string is returned.
	 */
	private String getSavedAIPJson(){
		String json = getSharedPreferences("aip_form_cal_boc", 0).getString("aip_form_json", "");
		if( Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)){
			// isBOC;
			return json;
			
		}else{
			if(json.equals("")){
				// is not BOC;
				try {
					StringBuilder buf = new StringBuilder();
					InputStream json2 = this.getAssets().open(
							"aip_form.json");
					BufferedReader in = new BufferedReader(
							new InputStreamReader(json2, "UTF-8"));
					String str;
					while ((str = in.readLine()) != null) {
						buf.append(str);
					}
					in.close();
					json = buf.toString();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			}
		}
	
		return json;
	}
	
	/**
	 * Sets IntRate and the calculator 2 rate field from a reply, falling back to the saved JSON.
	 * For example, {"status":{"code":1},"datas":[{"IntRate":2.5}]} gives IntRate 2.5, saves
	 * {"IntRate":2.5} and shows "2.5". A status other than 1, an empty datas array or malformed
	 * JSON uses the saved entry instead. If that also fails, the field is cleared and IntRate
	 * keeps its old value.
	 */
	private void parseApiJson(String result){
		if(TextUtils.isEmpty(result) ){
			try {
				JSONObject jsObj = new JSONObject(getSavedAIPJson());
				IntRate = jsObj.getDouble("IntRate");
			} catch (JSONException e1) {
				edi_calculator2_precentage.setText("");
				return;
			}
		}else{
			try {
				
				JSONObject jsObj = new JSONObject(result);
				int statusCode = jsObj.getJSONObject("status").getInt("code");
				if (statusCode == 1 && jsObj.getJSONArray("datas").length() > 0) {
					JSONObject jsObjData = jsObj.getJSONArray("datas")
							.getJSONObject(0);
					IntRate = jsObjData.getDouble("IntRate");
					saveAIPJson(jsObjData.toString());
					
				}else{
					JSONObject jsObj2 = new JSONObject(getSavedAIPJson());
					IntRate = jsObj2.getDouble("IntRate");
		
				}
			} catch (JSONException e) {
				try {
					JSONObject jsObj2 = new JSONObject(getSavedAIPJson());
					IntRate = jsObj2.getDouble("IntRate");
				} catch (JSONException e1) {
					edi_calculator2_precentage.setText("");
					return;
				}
			}
		}
		edi_calculator2_precentage.setText(String.valueOf(IntRate));
	}

	/**
	 * Holds late replies after onStop until the activity restarts, so no dialog or view is
	 * touched while the activity is stopped.
	 */
	Handler handler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that constructs the activity,
		// which is the main thread. Replies from getIntRate's worker thread therefore update views
		// only here.
		public void handleMessage(final Message msg) {
			if (msg.what == Constants.MSG_REQUEST_GET_RATE) {
				if (isStop) {
					pendingRate = msg.obj;
					hasPendingRate = true;
					return;
				}
				/*If dialog is shown, hide dialog*/
				 if (pd.isShowing()){
					 pd.dismiss();
					}
					
					// A null obj and an empty string both lead to the saved-JSON fallback.
					if(msg.obj == null){
						parseApiJson(null);
					}else{
						parseApiJson((String)msg.obj);
					}
			}
			

		}
	};
	
	/**
	 * With no connection, shows a single no-network dialog. Otherwise it asks CoreData to run its
	 * certificate pinning check on the force-update URL. A true result parses CoreData.url_result
	 * and compares version numbers; a false result shows a dialog whose only button finishes the
	 * screen. Both dialogs are non-cancellable and are skipped while the activity is stopped.
	 */
	private void checkIsForceUpdate(){
		String url = CoreData.HTTPDOMAIN_FORCEUPDATE;
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                	if(pd.isShowing()){
                		pd.cancel();
                	}
                    CoreData.isNoNetworkDialogShow = false;
                    dialog.cancel();
                }
            });
			builder.setCancelable(false);
			// A shared flag makes sure only one no-network dialog shows across screens. Its button
			// clears the flag again.
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog alert = builder.show();
				TextView msgTxt = (TextView) alert.findViewById(android.R.id.message);                
				msgTxt.setGravity(Gravity.CENTER);
			}
		} else {
			CoreData.getIsCertPinning(url,new CoreData.certCheckingResultCallback() {
				
				@Override
				public void sendResult(boolean result) {
					// The callback can arrive after onStop; returning here keeps dialogs off a
					// stopped screen.
					if (isStop) {
						return;
					}
					if(result){
						if(CoreData.url_result!=null&&!CoreData.url_result.isEmpty()){
							try {
								JSONObject jsObj = new JSONObject(CoreData.url_result);
								JSONArray jsAry = jsObj.getJSONArray("datas");
								// The force-update entry is the second element of datas, at index
								// 1. A shorter array throws JSONException, which is only logged.
								Object ans = jsAry.get(1);
								   ForceUpdateData BasicInfo = JsonMapper.fromJson(ans.toString(), new ForceUpdateData());
								  try {
								   PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
								   String version = pInfo.versionName; //Version Name
								   VersionNumber currentVersion = new VersionNumber(version);
								   VersionNumber forceVersion = new VersionNumber(BasicInfo.version);
								   // A result of -1 from compareNumeric, comparing the installed
								   // version name against the feed's version, brings up the update
								   // prompt. Its button opens the store page for this package and
								   // finishes the screen.
								   if (currentVersion.compareNumeric(forceVersion) == -1) {
									   
									   AlertDialog.Builder builder = new AlertDialog.Builder(_self);
									   builder.setMessage(R.string.remind_forceUpdate);
										builder.setNegativeButton(R.string.normal_yes, new AlertDialog.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int arg1) {
						                    	Intent intent = new Intent(Intent.ACTION_VIEW,
						                    	          Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
						                    	startActivity(intent);
						                    	finish();
						                    }
						                });
										builder.setCancelable(false);
										if (!isStop) {
											AlertDialog alert3 = builder.show();
											TextView msgTxt = (TextView) alert3.findViewById(android.R.id.message);
											msgTxt.setGravity(Gravity.CENTER);
										}
								   }
							}
							catch (PackageManager.NameNotFoundException e) {
							    e.printStackTrace();
							}
							} catch (JSONException e) {
								e.printStackTrace();
							} 
							}
					}else{
						
						AlertDialog.Builder builder = new AlertDialog.Builder(_self);
						builder.setMessage(R.string.remind_certPinning);
						builder.setNegativeButton(R.string.security_confirm, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                finish();
                            }
                        });
						builder.setCancelable(false);
						if (!isStop) {
							AlertDialog alert3 = builder.show();
							TextView msgTxt = (TextView) alert3.findViewById(android.R.id.message);
							msgTxt.setGravity(Gravity.CENTER);
						}
					

					}
					
					
				}

				// Timeout reports are ignored here.
				@Override
				public void sendTimeOutResult(boolean isTimeout) {
					
				}
			});
		}
	}

	/**
	 * Parses the calculator 2 rate into _interest_rate and accepts it only if it is below 100 with
	 * at most three digits after the point. For example, "3.125" passes, "3.1254" fails on
	 * decimals and "100" fails on range. Empty text returns false, and unparsable text is logged
	 * and returns false.
	 */
	boolean check_interest_rate() {
		try {
			if (!edi_calculator2_precentage.getText().toString().equals("")) {
				this._interest_rate = Double
						.parseDouble(edi_calculator2_precentage.getText()
								.toString());
				// Without a point, indexOf gives -1 and the whole text is counted as decimals, so
				// "5" counts as one digit and passes.
				int indexTemp = edi_calculator2_precentage.getText().toString().indexOf(".");
				String precentage = edi_calculator2_precentage.getText().toString().substring(indexTemp+1,edi_calculator2_precentage.getText().toString().length());
			
			   if (this._interest_rate >= 100)
			    {
				   showDialog(getResources().getString(R.string.calculator2_checking_msg_interest_rate_4));
				   edi_calculator2_precentage.requestFocus();
			      return false;
			    }
			    else if (precentage.length() >3) {
			        showDialog(getResources().getString(R.string.calculator2_checking_msg_interest_rate_4));
			        edi_calculator2_precentage.requestFocus();
			     return false;
			    }

				return true;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
			return false;
		}

		return false;
	}

	/**
	 * Runs the operator on the inputs at _interest_rate with the private-property flag, rounds
	 * each result to a whole number and formats it with moneyDF. The result panel, TNC and apply
	 * buttons appear only when the loan, period and monthly payment are all positive. Otherwise
	 * the negative-result message is shown, although the text views already hold the rounded
	 * values.
	 */
	@SuppressLint("ResourceAsColor")
	private void showCal2result(boolean hasInput) {

		if (hasInput) {
			Cal2AffordableLoanAmountOperator controller = new Cal2AffordableLoanAmountOperator();
			controller.calculateAffordableLoanAmountWithInputtedDataInterestRate(
					Cal2InputObjList, _interest_rate,
					this.rbIsPrivateProperty.isChecked(), this);

			// Math.round followed by an int cast, so 1234567.5 becomes 1234568.
			int do_affordable_loan_amount = (int) Math
					.round(controller._max_affordable_loan_amoumt);
			int do_repayment_period = (int) Math
					.round(controller._max_repayment_period);
			int do_monthly_repayment_amount = (int) Math
					.round(controller._monthly_repayment_amount);
			int do_affordable_property_amount = (int) Math.round(controller.affordablePropertyAmount);

			txt_resultloan_c2.setText("" + moneyDF.format(do_affordable_loan_amount));
			txt_resultmonth_c2.setText("" + moneyDF.format(do_repayment_period ));
			txt_resultpay_c2.setText("" + moneyDF.format(do_monthly_repayment_amount));
			tvAffordablePropertyAmount.setText("" + moneyDF.format(do_affordable_property_amount));
			
			if (do_affordable_loan_amount > 0 && do_repayment_period > 0
					&& do_monthly_repayment_amount > 0) {

				ll_result_c2.setVisibility(View.VISIBLE);
				txt_cal_c2.setVisibility(View.GONE);
				txt_tnc_c2.setVisibility(View.VISIBLE);
				txt_apply_c2.setVisibility(View.VISIBLE);
				drakmask_c2.setVisibility(View.VISIBLE);

				// The TNC line is hidden when the operator returns no text.
				tvTNCBot2.setVisibility(TextUtils.isEmpty(controller.affordablePropertyTNC) ? View.GONE : View.VISIBLE);
				tvTNCBot2.setText(controller.affordablePropertyTNC);
			} else {
				
				// Uses the shared dialog slot, so a result warning never stacks on a validation
				// dialog.
				if (alertDialog2 == null || !alertDialog2.isShowing()) {
					alertDialog2 = new AlertDialog.Builder(this).create();
					alertDialog2.setMessage(getResources().getString(
							R.string.calculator2_NegativeResultMSG));
					alertDialog2.setButton(getResources().getString(
							R.string.mortgage_cal_warn0),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog2.cancel();
								}
							});
					alertDialog2.show();
				}
			}

		}

	}
	
	// checking --------------------------------------

	private void checkFunction ()
	{
		// Checks calculator 1 in a fixed order and stops at the first failure, showing one dialog
		// for it. The order is: loan amount from 10,000 to 99,999,999; period present and from 1
		// to 30; rate present, from 0.00001 to 999.99999, with at most five decimals; then the
		// optional second phase. Only when every check passes and clickCal is set are the fields
		// parsed into the stored values and calculateMortgage run.
		String editTextLoanAmountText = ""+editTextLoanAmount.getText();
		int editTextLoanAmountDecimals = editTextLoanAmountText.indexOf(".");
		String editTextRateDecimals = "";
		String editTextRateOpDecimals = "";
		// Decimal part of the rate text, taken as everything after the first point, or the whole
		// text when there is no point.
		if(!editTextRate.getText().toString().equals(""))
		{
			try
			{
				int editTextRateTextdecimals = editTextRate.getText().toString()
						.indexOf(".");

				editTextRateDecimals = editTextRate.getText().toString()
						.substring(editTextRateTextdecimals + 1);
			}
			catch (Exception e)
			{
				if (alertDialog2 == null || !alertDialog2.isShowing())
				{
					alertDialog2 = new AlertDialog.Builder(_self).create();
					alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn8));
					alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog2.cancel();
							editTextRate.setText("");
							dbRate = 0.0;
						}

					});
					alertDialog2.show();
				}
			}

		}

		if(!editTextRateOp.getText().toString().equals(""))
		{
			try
			{
				int editTextRateOpTextdecimals = editTextRateOp.getText().toString().indexOf(".");

				editTextRateOpDecimals = editTextRateOp.getText().toString().substring(editTextRateOpTextdecimals + 1);
			}
			catch (Exception e)
			{
				if (alertDialog2 == null || !alertDialog2.isShowing())
				{
					alertDialog2 = new AlertDialog.Builder(_self).create();
					alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn10));
					alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog2.cancel();
							editTextRateOp.setText("");
							dbRateOp = 0.0;
						}

					});
					alertDialog2.show();
				}
			}
		}
		
		if (editTextLoanAmount.getText().toString().equals(""))
		{
			// Each branch shows its dialog only when the shared one is not already showing. Either
			// way the chain ends here, so nothing is calculated.
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn1));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}		
		}

		else if (Double.parseDouble(editTextLoanAmount.getText().toString().replaceAll(",", "")) < 10000)
		{
			// Commas are removed before parsing because the focus listener adds thousands
			// separators; for example "9,500" becomes 9500, which is below the minimum. The OK
			// button sets the field to 10000.0.
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn1));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						dbLoanAmount = 10000.0;
						editTextLoanAmount.setText(""+dbLoanAmount);
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}
		}
		else if (Double.parseDouble(editTextLoanAmount.getText().toString().replaceAll(",", "")) > 99999999)
		{
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn2));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextLoanAmount.setText("99999999.0");
						dbLoanAmount = 99999999.0;
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}
		}
		else if(editTextPeriod.getText().toString().equals(""))
		{
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn9));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
					}

				});
				alertDialog2.show();
			}
			else 
			{
				return;
			}
		}
		else if (Double.parseDouble(editTextPeriod.getText().toString()) > 30)
		{
			// A period over 30 sets intPeriod and tempPeriod1 to 30 before the dialog shows, so OK
			// writes "30" back into the field. A period below 1 is handled the same way with 1.
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn11));
				intPeriod = tempPeriod1 = 30;
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextPeriod.setText(intPeriod.toString());
					}

				});
				alertDialog2.show();
			}
			else 
			{
				return;
			}
		}
		else if (Integer.parseInt(editTextPeriod.getText().toString()) < 1)
		{
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn9));
				intPeriod = tempPeriod1 = 1;
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextPeriod.setText(intPeriod.toString());
					}

				});
				alertDialog2.show();
			}
			else 
			{
				return;
			}
		}
		else if (editTextRate.getText().toString().equals(""))
		{
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn5));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}		
		}
		else if (Double.parseDouble(editTextRate.getText().toString()) > 999.99999)
		{
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn4));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextRate.setText("999.99999");
						dbRate = 999.99999;
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}			
		}
		else if (Double.parseDouble(editTextRate.getText().toString()) < 0.00001)
		{
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn5));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextRate.setText("0.00001");
						dbRate = 0.00001;
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}			
		}
		else if (editTextRateDecimals.length() > 5)
		{
			// OK cuts the rate to five places with MathUtil.roundDown and resets dbRate to 0.0.
			// The next calculate reads the shortened text.
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn8));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						
						try
						{
							editTextRate.setText(MathUtil.roundDown(Double.parseDouble(editTextRate.getText().toString()), 5)+"");
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						dbRate = 0.0;
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}
			
		}
		else if (!editTextPeriodOp.getText().toString().equals("") && Double.parseDouble(editTextPeriodOp.getText().toString()) != 0 && editTextRateOp.getText().toString().equals(""))
		{
			// A non-zero second-phase period needs a second-phase rate. A period of "0" counts as
			// no second phase.
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn10));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
					}

				});
				alertDialog2.show();
			}
			else 
			{
				return;
			}						
		}
		else if (!editTextPeriodOp.getText().toString().equals("") && !editTextRateOp.getText().toString().equals("") && (Double.parseDouble(editTextPeriodOp.getText().toString()) > 30 || Double.parseDouble(editTextPeriodOp.getText().toString()) + Double.parseDouble(editTextPeriod.getText().toString()) > 30))
		{
			// The second phase may not exceed 30 on its own, nor make both phases together exceed
			// 30; for example 25 and 10 fail, and OK clears the second period.
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn3));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextPeriodOp.setText("");
					}

				});
				alertDialog2.show();
			}
			else 
			{
				return;
			}
		}
		
		else if (!editTextPeriodOp.getText().toString().equals("") && Double.parseDouble(editTextPeriodOp.getText().toString()) != 0 && !editTextRateOp.getText().toString().equals("") && Double.parseDouble(editTextPeriodOp.getText().toString()) < 1)
		{
			// A second period between 0 and 1, such as "0.5", is rejected when a second rate is
			// given.
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn12));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextPeriodOp.setText("");
					}

				});
				alertDialog2.show();
			}
			else 
			{
				return;
			}						
		}
		else if (!editTextRateOp.getText().toString().equals("") && !editTextPeriodOp.getText().toString().equals("") && Double.parseDouble(editTextRateOp.getText().toString()) > 999.99999)
		{
			// The second-rate bounds apply only when both second-phase fields are filled. A rate
			// with an empty period passes these checks, and calculateMortgage then ignores it
			// because the period is 0.
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn6));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextRateOp.setText("999.99999");
						dbRateOp = 999.99999;
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}			
		}
		else if (!editTextRateOp.getText().toString().equals("") && !editTextPeriodOp.getText().toString().equals("") && Double.parseDouble(editTextRateOp.getText().toString()) < 0.00001)
		{
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn7));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						editTextRateOp.setText("0.00001");
						dbRateOp = 0.00001;
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}			
		}
		else if (!editTextRateOp.getText().toString().equals("") && !editTextPeriodOp.getText().toString().equals("") && editTextRateOpDecimals.length() > 5)
		{
			if (alertDialog2 == null || !alertDialog2.isShowing())
			{
				alertDialog2 = new AlertDialog.Builder(_self).create();
				alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn10));
				alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog2.cancel();
						
						try
						{
							editTextRateOp.setText(MathUtil.roundDown(Double.parseDouble(editTextRateOp.getText().toString()), 5)+"");
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();

						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						dbRateOp = 0.0;						
					}

				});
				alertDialog2.show();
			}
			else
			{
				return;
			}
			
		}
		else
		{
			// An empty or zero second period becomes 0 and an empty second rate becomes 0.0;
			// calculateMortgage treats this as a single-phase loan.
			if(clickCal){
				dbLoanAmount = Double.parseDouble(editTextLoanAmount.getText().toString().replaceAll(",", ""));
				intPeriod = Integer.parseInt(editTextPeriod.getText().toString());
				dbRate = Double.parseDouble(editTextRate.getText().toString());

				intPeriodOp = editTextPeriodOp.getText().toString()
						.equals("")
						|| Double.parseDouble(editTextPeriodOp.getText()
								.toString()) == 0 ? 0 : Integer
						.parseInt(editTextPeriodOp.getText().toString());
				dbRateOp = editTextRateOp.getText().toString().equals("") ? 0.0
						: Double.parseDouble(editTextRateOp.getText().toString());

				calculateMortgage();
			}
		}
		
	}
	
	//checking end--------------------------------------

	public HashMap calculateMortgage() {
		
		// Builds the parameter bean from the values checkFunction parsed, runs
		// MortLoanMortInsurance and returns display strings keyed "1" for total loan, "2" for
		// first-phase payment, "3" for second-phase payment and "4" for total interest. If compute
		// fails, the error is logged and the map may be empty or partly filled.
		MortgageInsuranceParamBean param = new MortgageInsuranceParamBean();
		MortLoanMortInsurance cci = new MortLoanMortInsurance();
		
		
		param.setLoanBase("amount");
		param.setPremiumPaymentMethod(1);
		param.setLoanAmount(dbLoanAmount);
		param.setFirstRpyPeriod(intPeriod);
		param.setFirstIntRate(dbRate);
		// The second phase is sent only when both its period and rate are positive; otherwise both
		// are sent as zero.
		if(intPeriodOp>0 && dbRateOp>0.0){
		param.setSecondRpyPeriod(intPeriodOp);
		param.setSecondIntRate(dbRateOp);
		}else{
			param.setSecondRpyPeriod(0);
			param.setSecondIntRate(0.0);
		}
		// True when radio0 is checked. The same choice is stored below in getRepaymentMethod.
		param.setRepaymentMethod(radio0.isChecked());
		
		HashMap calcResult = new HashMap();
		try
		{	
			
					ll_result.setVisibility(View.VISIBLE);
					txt_cal.setVisibility(View.GONE);
					txt_tnc.setVisibility(View.VISIBLE);
					txt_apply.setVisibility(View.VISIBLE);
					
					MortgageInsuranceResultBean result = (MortgageInsuranceResultBean)cci.compute(param);		
					calcResult.put("1",""+new BigDecimal(MathUtil.roundUp(result.getTotalLoanAmount(),0)));/*total loan amount*/
					// Each amount is shifted by -0.49 or -0.5 before MathUtil.roundUp to zero
					// places. A zero second-phase payment is passed as 0.0 without the shift.
					calcResult.put("2",""+new BigDecimal(MathUtil.roundUp(result.getPhaseOnePayAmout()-0.49,0)));/*first phase payment*/
					new BigDecimal(MathUtil.roundUp(result.getPhaseOnePayAmout()-0.5,0));/*not in use*/
					calcResult.put("3",""+new BigDecimal(MathUtil.roundUp(result.getPhaseTwoPayAmount()!=0?result.getPhaseTwoPayAmount()-0.5:0.0,0)));/*second phase payment*/
					calcResult.put("4",""+new BigDecimal(MathUtil.roundUp(result.getTotalInterest()-0.5,0)));			/*total interest*/

					txt_resultloan.setText(""+moneyDF.format(Double.parseDouble(calcResult.get("1").toString())));
					txt_resultmonth.setText(""+moneyDF.format(Double.parseDouble(calcResult.get("2").toString())));
					txt_resultpay.setText(""+moneyDF.format(Double.parseDouble(calcResult.get("3").toString())));
					txt_resultprofit.setText(""+moneyDF.format(Double.parseDouble(calcResult.get("4").toString())));
					// Kept for the apply flow, together with the tenor taken from the period text.
					getLoanAmount = Long.parseLong(calcResult.get("1").toString());
		  							getLoanTenor = Integer.valueOf(editTextPeriod.getText().toString());
		  							if(radio0.isChecked()){
										getRepaymentMethod = 0;
									} else if(radio1.isChecked()) {
										getRepaymentMethod = 1;
									}
			// Showing the mask lets a tap on it dismiss the result through the drakmask_c1 case in
			// onClick.
			drakmask_c1.setVisibility(View.VISIBLE);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return calcResult;
	}
	
	/**
	 * Shows the text in the caltncdialog layout inside an alert whose single OK button dismisses
	 * it.
	 */
	protected void CallTNCDialog(String text){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this._self);

		LayoutInflater mInflater = (LayoutInflater) _self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout l_view = (LinearLayout) mInflater.inflate(R.layout.caltncdialog, null);
		
		TextView tnc_contentID = (TextView) l_view.findViewById(R.id.txtTNCContent);
		tnc_contentID.setText(text);
		
		alertDialog.setPositiveButton(getResources().getString(R.string.normal_yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
			}	
		});
		alertDialog.setView(l_view);		
		AlertDialog aD =alertDialog.create();
		aD.show();
	}

	/**
	 * Binds every view field. It must run after setContentView and before setListener, viewSetting
	 * and resetValues2, which all use these fields.
	 */
	public void findView()
	{
		LayoutPropertyDetail1 = (LinearLayout) findViewById(R.id.LayoutPropertyDetail1);
		TxtPropertyName1 = (TextView) findViewById(R.id.TxtPropertyName1);
		TxtPropertyGrossArea1 = (TextView) findViewById(R.id.TxtPropertyGrossArea1);
		TxtPropertyPrice1 = (TextView) findViewById(R.id.TxtPropertyPrice1);
		TxtPropertyValuation1 = (TextView) findViewById(R.id.TxtPropertyValuation1);
		
		LayoutPropertyDetail2 = (LinearLayout) findViewById(R.id.LayoutPropertyDetail2);
		TxtPropertyName2 = (TextView) findViewById(R.id.TxtPropertyName2);
		TxtPropertyGrossArea2 = (TextView) findViewById(R.id.TxtPropertyGrossArea2);
		TxtPropertyPrice2 = (TextView) findViewById(R.id.TxtPropertyPrice2);
		TxtPropertyValuation2 = (TextView) findViewById(R.id.TxtPropertyValuation2);
		
		tv_calculator1_tip = (TextView) findViewById(R.id.tvKfsTips);
		tv_calculator2_tip = (TextView) findViewById(R.id.tv_calculator2_tip);

		txt_header1 = (TextView) findViewById(R.id.txt_header1);
		txt_header2 = (TextView) findViewById(R.id.txt_header2);
		ll_c1 = (LinearLayout) findViewById(R.id.ll_c1);
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		txt_cal = (TextView) findViewById(R.id.txt_cal);
		txt_clear = (TextView) findViewById(R.id.txt_clear);
		txt_tnc = (TextView) findViewById(R.id.txt_tnc);
		txt_apply = (TextView) findViewById(R.id.txt_apply);
		ll_result = (LinearLayout) findViewById(R.id.ll_result);
		drakmask_c1 = (LinearLayout) findViewById(R.id.drakmask_c1);
		
		editTextLoanAmount = (EditText) findViewById(R.id.edi_loanAmount);
		editTextPeriod = (EditText) findViewById(R.id.edi_TextPeriod);
		editTextRate = (EditText) findViewById(R.id.edi_phase1);
		editTextPeriodOp = (EditText) findViewById(R.id.edi_TextPeriodOp);
		editTextRateOp = (EditText) findViewById(R.id.edi_phase2);

		txt_resultloan = (TextView) findViewById(R.id.txt_resultloan);
		txt_resultmonth = (TextView) findViewById(R.id.txt_resultmonth);
		txt_resultpay = (TextView) findViewById(R.id.txt_resultpay);
		txt_resultprofit = (TextView) findViewById(R.id.txt_resultprofit);
		
		seekBarPeriod = (SeekBar) findViewById(R.id.seekBar_period1);
		seekBarPeriod2 = (SeekBar) findViewById(R.id.seekBar_period2);
		
		ll_c2 = (LinearLayout)findViewById(R.id.ll_c2);
		ll_Applicantlsit = (LinearLayout)findViewById(R.id.ll_Applicantlsit);
		btn_addApplicant = (TextView)findViewById(R.id.btn_addApplicant);
		edi_calculator2_precentage = (EditText)findViewById(R.id.edi_calculator2_precentage);
		txt_cal_c2 = (TextView)findViewById(R.id.txt_cal_c2);
		txt_clear_c2 = (TextView)findViewById(R.id.txt_clear_c2);
		txt_tnc_c2 = (TextView)findViewById(R.id.txt_tnc_c2);
		txt_apply_c2 = (TextView)findViewById(R.id.txt_apply_c2);
		ll_result_c2 = (LinearLayout)findViewById(R.id.ll_result_c2);
		drakmask_c2 = (LinearLayout)findViewById(R.id.drakmask_c2);
		txt_resultloan_c2 = (TextView)findViewById(R.id.txt_resultloan_c2);
		txt_resultmonth_c2 = (TextView)findViewById(R.id.txt_resultmonth_c2);
		txt_resultpay_c2 = (TextView)findViewById(R.id.txt_resultpay_c2);
		rbIsPrivateProperty = (RadioButton)findViewById(R.id.rbIsPrivateProperty);
		tvAffordablePropertyAmount = (TextView)findViewById(R.id.tvAffordablePropertyAmount);
		tvTNCBot2 = (TextView)findViewById(R.id.tvTNCBot2);
		scrollView2 = (ScrollView)findViewById(R.id.scrollView2);
		
		txt_calculator2_tnc=(TextView)findViewById(R.id.calculator2_tnc);
		txt_calculator1_tnc=(TextView)findViewById(R.id.calculator1_tnc);
		

	}

	/**
	 * Sends clicks on these views to onClick, which selects the action by view id.
	 */
	public void setListener()
	{
		txt_header1.setOnClickListener(this);
		txt_header2.setOnClickListener(this);
		txt_cal.setOnClickListener(this);
		txt_clear.setOnClickListener(this);
		txt_tnc.setOnClickListener(this);
		txt_apply.setOnClickListener(this);
		drakmask_c1.setOnClickListener(this);
		btn_addApplicant.setOnClickListener(this);
		edi_calculator2_precentage.setOnClickListener(this);
		txt_cal_c2.setOnClickListener(this);
		txt_clear_c2.setOnClickListener(this);
		txt_tnc_c2.setOnClickListener(this);
		txt_apply_c2.setOnClickListener(this);
		drakmask_c2.setOnClickListener(this);
		
	}

	/**
	 * Adds focus listeners that check each calculator 1 field when it gains or loses focus, with
	 * the same bounds as checkFunction and the shared alertDialog2. It also links the two seek
	 * bars, each ranging from 0 to 30, to the period fields.
	 */
	@SuppressLint({ "InlinedApi", "Override" })
	public void viewSetting()
	{
		editTextLoanAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// On losing focus, an in-range amount is stored and shown with separators, so
				// 1500000 becomes "1,500,000". On gaining focus the commas are removed so the user
				// edits plain digits. An empty field is left alone.
				if (!hasFocus)
				{
					
					if (editTextLoanAmount.getText().toString().equals(""))
					{
							return;
					}
					else if (Double.parseDouble(editTextLoanAmount.getText().toString().replaceAll(",", "")) < 10000.0)
					{
						if (alertDialog2 == null || !alertDialog2.isShowing())
						{
							alertDialog2 = new AlertDialog.Builder(_self).create();
							alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn1));
							alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									alertDialog2.cancel();
									dbLoanAmount = 10000.0;
									editTextLoanAmount.setText(moneyDF.format(dbLoanAmount));
								}

							});
							alertDialog2.show();
						}
						else
						{
							return;
						}
					}
					else if (Double.parseDouble(editTextLoanAmount.getText().toString().replaceAll(",", "")) > 99999999.0)
					{
						if (alertDialog2 == null || !alertDialog2.isShowing())
						{
							alertDialog2 = new AlertDialog.Builder(_self).create();
							alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn2));
							alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									alertDialog2.cancel();
									dbLoanAmount = 99999999.0;
									editTextLoanAmount.setText(moneyDF.format(dbLoanAmount));
								}

							});
							alertDialog2.show();
						}
						else
						{
							return;
						}
					}
					else
					{
						// The text has no commas here because gaining focus removed them.
						dbLoanAmount = Double.parseDouble(editTextLoanAmount.getText().toString());
						editTextLoanAmount.setText(moneyDF.format(dbLoanAmount));
					}	
				}
				else //has Focus
				{
					editTextLoanAmount.setText(editTextLoanAmount.getText().toString().replaceAll(",", ""));
				}
			}
		});
		
		editTextPeriod.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Runs on both gaining and losing focus. An out-of-range value sets intPeriod and
				// tempPeriod1 to the limit before the dialog shows, and OK writes that limit back
				// into the field.
				if (!editTextPeriod.getText().toString().equals(""))
				{
					if (Double.parseDouble(editTextPeriod.getText().toString()) > 30)
					{
						if (alertDialog2 == null || !alertDialog2.isShowing())
						{
							alertDialog2 = new AlertDialog.Builder(_self).create();
							alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn11));
							intPeriod = 30;
							tempPeriod1 = intPeriod;
							alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									alertDialog2.cancel();
									editTextPeriod.setText(intPeriod.toString());
								}

							});
							alertDialog2.show();
						}
					}
					else if (Integer.parseInt(editTextPeriod.getText().toString()) < 1)
					{
						if (alertDialog2 == null || !alertDialog2.isShowing())
						{
							alertDialog2 = new AlertDialog.Builder(_self).create();
							alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn9));
							intPeriod = 1;
							tempPeriod1 = intPeriod;
							alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									alertDialog2.cancel();
									editTextPeriod.setText(intPeriod.toString());
								}

							});
							alertDialog2.show();
						}
					}
					else
					{
						// If both phases together exceed 30, the first period is capped at 30
						// minus the last accepted second period. For example, with tempPeriod2 at
						// 10 and an entry of 25, OK sets the field to 20.
						if (!editTextPeriodOp.getText().toString().equals("") && (Integer.parseInt(editTextPeriod.getText().toString()) + Double.parseDouble(editTextPeriodOp.getText().toString())) > 30)
						{
							if (alertDialog2 == null || !alertDialog2.isShowing())
							{
								alertDialog2 = new AlertDialog.Builder(_self).create();
								alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn3));
								intPeriod = 30 - tempPeriod2;
								tempPeriod1 = intPeriod;
								alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										alertDialog2.cancel();
										editTextPeriod.setText(intPeriod.toString());
									}

								});
								alertDialog2.show();
							}
						}
						else
						{
							intPeriod = Integer.parseInt(editTextPeriod.getText().toString());
							tempPeriod1 = intPeriod;
						}
					}	
				}
				else
				{
					// An empty field counts as period 0.
					intPeriod = 0;
					tempPeriod1 = intPeriod;

				}
				// When the progress actually changes, onProgressChanged rewrites the period field
				// and intPeriod with the new value.
				seekBarPeriod.setProgress(tempPeriod1);
			}
		});
		
		editTextRate.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Checks the rate on every focus change, first the range and then the decimals. A
				// parse failure shows the format warning, and its OK clears the field and sets
				// dbRate to 0.0.
				if (!editTextRate.getText().toString().equals(""))
				{
					int editTextRateTextdecimals = editTextRate.getText().toString().indexOf(".");

					String editTextRateDecimals = editTextRate.getText().toString()
							.substring(editTextRateTextdecimals + 1);
												
					try
					{
						if (Double.parseDouble(editTextRate.getText().toString()) > 999.99999)
						{
							if (alertDialog2 == null || !alertDialog2.isShowing())
							{
								alertDialog2 = new AlertDialog.Builder(_self).create();
								alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn4));
								alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										alertDialog2.cancel();
										editTextRate.setText("999.99999");	
										dbRate = 999.99999;
									}

								});
								alertDialog2.show();
							}
							else
							{
								return;
							}		
						}
						else if (Double.parseDouble(editTextRate.getText().toString()) < 0.00001)
						{
							if (alertDialog2 == null || !alertDialog2.isShowing())
							{
								alertDialog2 = new AlertDialog.Builder(_self).create();
								alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn5));
								alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										alertDialog2.cancel();
										editTextRate.setText("0.00001");
										dbRate = 0.00001;
									}

								});
								alertDialog2.show();
							}
							else
							{
								return;
							}			
						}
						else if (editTextRateDecimals.length() > 5)
						{
							if (alertDialog2 == null || !alertDialog2.isShowing())
							{
								alertDialog2 = new AlertDialog.Builder(_self).create();
								alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn8));
								alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										alertDialog2.cancel();
										
										try
										{
											editTextRate.setText(MathUtil.roundDown(Double.parseDouble(editTextRate.getText().toString()), 5)+"");
										}
										catch (NumberFormatException e)
										{
											e.printStackTrace();

										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										
										dbRate = 0.0;
									}

								});
								alertDialog2.show();
							}
							else
							{
								return;
							}							
						}
					}
					catch (Exception e)
					{
						if (alertDialog2 == null || !alertDialog2.isShowing())
						{
							alertDialog2 = new AlertDialog.Builder(_self).create();
							alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn8));
							alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									alertDialog2.cancel();
									editTextRate.setText("");
									dbRate = 0.0;
								}

							});
							alertDialog2.show();
						}
					}
				}
			}
		});
		
		editTextPeriodOp.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!editTextPeriodOp.getText().toString().equals(""))
				{
					// The second period is capped so that both phases total at most 30; for
					// example, tempPeriod1 at 25 and an entry of 10 give 5. This check runs only
					// when the first period is filled.
					if (!editTextPeriod.getText().toString().equals("") && ((Double.parseDouble(editTextPeriodOp.getText().toString()) + Double.parseDouble(editTextPeriod.getText().toString()) > 30) || Double.parseDouble(editTextPeriodOp.getText().toString()) > 30))
					{
						if (alertDialog2 == null || !alertDialog2.isShowing())
						{
							alertDialog2 = new AlertDialog.Builder(_self).create();
							alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn3));
							intPeriodOp = 30 - tempPeriod1;
							tempPeriod2 = intPeriodOp;
							alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									alertDialog2.cancel();
									editTextPeriodOp.setText(intPeriodOp.toString());
								}

							});
							alertDialog2.show();
						}
					}
					else
					{
						intPeriodOp = Integer.parseInt(editTextPeriodOp.getText().toString());
						tempPeriod2 = intPeriodOp;
					}
				}
				else
				{
					intPeriodOp = 0;
					tempPeriod2 = intPeriodOp;
				}
				
				seekBarPeriod2.setProgress(tempPeriod2);
			}
		});
		
		editTextRateOp.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Same checks as the first rate, but on the second-phase field, with the
				// second-phase messages and dbRateOp.
				if (!editTextRateOp.getText().toString().equals(""))
				{
					int editTextRateOpTextdecimals = editTextRateOp.getText().toString().indexOf(".");

					String editTextRateOpDecimals = editTextRateOp.getText().toString().substring(editTextRateOpTextdecimals + 1);
						
					try
					{
						if (Double.parseDouble(editTextRateOp.getText().toString()) > 999.99999)
						{
							if (alertDialog2 == null || !alertDialog2.isShowing())
							{
								alertDialog2 = new AlertDialog.Builder(_self).create();
								alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn6));
								alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										alertDialog2.cancel();
										editTextRateOp.setText("999.99999");	
										dbRateOp = 999.99999;
									}

								});
								alertDialog2.show();
							}
							else
							{
								return;
							}		
						}
						else if (Double.parseDouble(editTextRateOp.getText().toString()) < 0.00001)
						{
							if (alertDialog2 == null || !alertDialog2.isShowing())
							{
								alertDialog2 = new AlertDialog.Builder(_self).create();
								alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn7));
								alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										alertDialog2.cancel();
										editTextRateOp.setText("0.00001");
										dbRateOp = 0.00001;
									}

								});
								alertDialog2.show();
							}
							else
							{
								return;
							}			
						}
						else if (editTextRateOpDecimals.length() > 5)
						{
							if (alertDialog2 == null || !alertDialog2.isShowing())
							{
								alertDialog2 = new AlertDialog.Builder(_self).create();
								alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn10));
								alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										alertDialog2.cancel();
										
										try
										{
											editTextRateOp.setText(MathUtil.roundDown(Double.parseDouble(editTextRateOp.getText().toString()), 5)+"");
										}
										catch (NumberFormatException e)
										{
											e.printStackTrace();

										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										
										dbRateOp = 0.0;
									}

								});
								alertDialog2.show();
							}
							else
							{
								return;
							}							
						}
					}
					catch (Exception e)
					{
						if (alertDialog2 == null || !alertDialog2.isShowing())
						{
							alertDialog2 = new AlertDialog.Builder(_self).create();
							alertDialog2.setMessage(_self.getResources().getString(R.string.mortgage_cal_warn10));
							alertDialog2.setButton(_self.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									alertDialog2.cancel();
									editTextRateOp.setText("");
									dbRateOp = 0.0;
								}

							});
							alertDialog2.show();
						}
					}
				}
			}
		});
		
		// The maximum of 30 matches the period limit. Every change writes the progress into the
		// period field and intPeriod, including changes made in code, such as by resetValues.
		seekBarPeriod.setMax(30);
		
		seekBarPeriod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				editTextPeriod.setText(seekBarPeriod.getProgress() + "");
				intPeriod = seekBarPeriod.getProgress();
			}
		});

		// Same link for the second phase, writing to editTextPeriodOp and intPeriodOp.
		seekBarPeriod2.setMax(30);

		seekBarPeriod2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				editTextPeriodOp.setText(seekBarPeriod2.getProgress() + "");
				intPeriodOp = seekBarPeriod2.getProgress();
			}
		});

	}
	

	/**
	 * Loads the TNC list from local storage only when the activity is recreated from saved state
	 * and no list is loaded yet. Setup order matters: findView runs first, ApplicantList must be
	 * set before resetValues2 adds the first applicant row, and resetValues2 then fetches or loads
	 * the rate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState !=null){
			if (tncObjectList == null) {
			String tncobjJsonStr = getTNCFromLocal();
			tncObjectList = JsonMapper.fromJson(tncobjJsonStr, new TncObjectList());
			}
		}
		setContentView(R.layout.activity_calculator);
		
		findView();
		checkIsForceUpdate();
		setListener();
		HitRateManager.getInstance().logHit(_self, HitRateType.mortgage_budget_planner.mortgage_budget_planner.name(), HitRateType.mortgage_budget_planner.mortgage_budget_planner_section.name());

		
		ApplicantList = getResources().getString(R.string.calculator2_item_ApplicantList).split(",");
		
		viewSetting();
		
		// Missing extras give 0, or null for the name, and any value of 0 or less shows as "--".
		// Arriving from the previous page opens calculator 2 with the property rows visible.
		getPrice = getIntent().getLongExtra("propertyprice", 0);
		getValuationPrice = getIntent().getLongExtra("valuationprice", 0);
		getGrossArea = getIntent().getLongExtra("propertygrossarea", 0);
		getPropertyName = getIntent().getStringExtra("propertyname");
		isComeFromPerviousPage = getIntent().getBooleanExtra("fromperviospage", false);
		
		
		if(isComeFromPerviousPage){
			LayoutPropertyDetail1.setVisibility(View.VISIBLE);
			LayoutPropertyDetail2.setVisibility(View.VISIBLE);
			TxtPropertyName1.setText(getPropertyName);
			TxtPropertyName2.setText(getPropertyName);
			if (getGrossArea > 0) {
				TxtPropertyGrossArea1.setText(getGrossArea + "");
				TxtPropertyGrossArea2.setText(getGrossArea + "");
			}else{
				TxtPropertyGrossArea1.setText("--");
				TxtPropertyGrossArea2.setText("--");
				
			}
			if (getPrice > 0) {
				TxtPropertyPrice1.setText(getPrice + "");
				TxtPropertyPrice2.setText(getPrice + "");
			}else{
				TxtPropertyPrice1.setText("--");
				TxtPropertyPrice2.setText("--");
				
			}
			if (getValuationPrice > 0) {
				// nf is an inherited formatter used only for the valuation; the price and area
				// show as plain numbers.
				TxtPropertyValuation1.setText(nf.format(getValuationPrice));
				TxtPropertyValuation2.setText(nf.format(getValuationPrice));
			}else{
				TxtPropertyValuation1.setText("--");
				TxtPropertyValuation2.setText("--");
				
			}
			
			if (tncObjectList != null) {
				txt_calculator2_tnc.setText(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.DefaultInterestRate));
				txt_calculator1_tnc.setText(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.DefaultInterestRate));
			}
			
			ll_c2.setVisibility(View.VISIBLE);
			ll_c1.setVisibility(View.GONE);

			txt_header1.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			txt_header2.setBackgroundResource(R.drawable.calculator_each_installment_2);


			txt_header1.setTextColor(getResources().getColor(R.color.red));
			txt_header2.setTextColor(getResources().getColor(R.color.white));
		}else{
			LayoutPropertyDetail1.setVisibility(View.GONE);
			LayoutPropertyDetail2.setVisibility(View.GONE);
		}
		
		if (tncObjectList != null) {
			txt_calculator2_tnc.setText(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.DefaultInterestRate));
			txt_calculator1_tnc.setText(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.DefaultInterestRate));
		}
		
		// For BOC this starts the network rate request, and the rate field is filled later by the
		// handler.
		resetValues2();
		// May reopen calculator 1 if the language changed since the last visit.
		setCurrentView();
		initKfsTipsView();
	}

	/**
	 * Passes both tip views, with the kfs colour, to ClickableLinkHelper.
	 */
	private void initKfsTipsView() {
		int color = getResources().getColor(R.color.kfs_color);
		ClickableLinkHelper.setClickableLink(this, tv_calculator1_tip, color);
		ClickableLinkHelper.setClickableLink(this, tv_calculator2_tip, color);
	}
	
	
	
	/**
	 * When the inherited currentLang differs from LanguageManager's current language and
	 * calculator 1 was the open tab (currentSection 2), clicking header1 reopens that tab, which
	 * also resets calculator 2. setCurrentLang then records the language.
	 */
	private void setCurrentView() {
		if (!currentLang.equals(LanguageManager.getCurrentLanguage())) {
			if (currentSection == 2) {
				txt_header1.callOnClick();
			}
		}
		setCurrentLang();
	}
	
	/**
	 * Clears calculator 1: all five values become -1, the fields are emptied, both seek bars go to
	 * 0 and the result is hidden. A seek bar that was not already at 0 triggers onProgressChanged,
	 * which writes "0" into its period field and sets that period value to 0.
	 */
	public void resetValues()
	{
		dbLoanAmount = -1.0;
		intPeriod = -1;
		dbRate = -1.0;
		intPeriodOp = -1;
		dbRateOp = -1.0;
		
		isMonthly = true;

		editTextLoanAmount.setText("");
		editTextRate.setText("");
		editTextRateOp.setText("");
		editTextPeriod.setText("");
		editTextPeriodOp.setText("");

		seekBarPeriod.setProgress(0);
		seekBarPeriod2.setProgress(0);

		ll_result.setVisibility(View.GONE);
		txt_cal.setVisibility(View.VISIBLE);
		txt_tnc.setVisibility(View.GONE);
		txt_apply.setVisibility(View.GONE);
	}
	
	/**
	 * Reloads the calculator 2 rate: from the network for BOC, otherwise from saved or bundled
	 * JSON, keeping the previous IntRate if parsing fails. It then checks radio0 and the
	 * private-property option and rebuilds the applicant list with a single row.
	 */
	public void resetValues2()
	{
		if (CoreData.BANK_ID.equals(Constants.BANK_ID_BOC))
		{
			getIntRate();
		} else {
			try {
				JSONObject jsObj = new JSONObject(getSavedAIPJson());

				IntRate = jsObj.getDouble("IntRate");
			} catch (JSONException e1) {
				
			}

			edi_calculator2_precentage.setText(String.valueOf(IntRate));
		}
		radio0.setChecked(true);
		rbIsPrivateProperty.setChecked(true);
		
		ll_Applicantlsit.removeAllViews();
		numApplicant = 0;
		// A new array drops every old row manager; addCal2Odj then fills slot 0.
		ApplicantlsitList = new Cal2ViewManager[maxApplicant];
		addCal2Odj();
		btn_addApplicant.setVisibility(View.VISIBLE);
		
		ll_result_c2.setVisibility(View.GONE);
		txt_cal_c2.setVisibility(View.VISIBLE);
		txt_tnc_c2.setVisibility(View.GONE);
		txt_apply_c2.setVisibility(View.GONE);
	
	}
	/**
	 * Sends again a reply that arrived while the activity was stopped. isStop is cleared here only
	 * when a reply was parked; otherwise it stays set until the next getIntRate call.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if (hasPendingRate) {
			hasPendingRate = false;
			isStop = false;
			Message.obtain(handler, Constants.MSG_REQUEST_GET_RATE, pendingRate).sendToTarget();
			pendingRate = null;
		}
	}

	/**
	 * From now on the handler parks rate replies and the force-update callback skips its dialogs.
	 */
	@Override
	public void onStop() {
		super.onStop();
		isStop = true;
	}
}

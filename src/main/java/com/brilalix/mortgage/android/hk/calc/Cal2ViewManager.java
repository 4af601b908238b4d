/*
 * Builds and manages one applicant's input row for the second calculator. It inflates a layout,
 * binds its widgets and turns typed text into capped numeric fields. Focus listeners strip
 * grouping commas when a box gains focus, then reparse and reformat the box when focus leaves, so
 * the numeric fields follow the last edit. getCal2InputObj reruns every check, then copies the
 * parsed values into a Cal2InputObj, or returns null when the age check fails or both incomes
 * fail. Warnings go through showDialog, which shares alertDialog2 with the under-18 dialog, so a
 * new message is dropped while that dialog is still open.
 */
package com.brilalix.mortgage.android.hk.calc;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk.ViewIds;
import com.ncbhk.mortgage.android.hk.R;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Cal2ViewManager {
	/**
	 * Must be an Activity, because showDialog casts it to post work to the UI thread.
	 */
	public Context ctx = null;
	
	public CalculatorActivity myCalculatorActivity = null;
	public View mainView = null;
	public int index;
	
	public MTELSpinner ui_edi_dob = null;
	public TextView ui_txt_calculator2_item_Applicant = null;
	public ImageView ui_img_close = null;
	public EditText ui_edi_nonhkincome = null;
	public EditText ui_edi_hkincome = null;
	public EditText ui_edi_TotalBalance = null;
	public EditText ui_edi_TotalMonthlyContributions = null;
	public EditText ui_edi_PersonalInstallmentLoans = null;
	public EditText ui_edi_CreditCardOverdraft = null;
	public EditText ui_edi_RevolvingLoan = null;

	/**
	 * These fields hold the last values parsed by the check_ methods and persist between calls. An
	 * empty box resets its amount to 0, while a failed parse leaves the previous value in place.
	 */
	public int _age = 0; // in yrs
	public double _income_HK = 0;
	public double _income_non_HK = 0;
	public double _mortgage_total = 0;
	public double _mortgage_total_monthly = 0;
	public double _personal_loan = 0;
	public double _credit_card = 0;
	public double _overdraft_loan = 0;
	/**
	 * Birth date as yyyyMMdd text, set only when the age check passes; empty until then.
	 */
	public String _dob = "";

	/**
	 * Shared by check_age and showDialog; showDialog stays silent while this dialog is showing.
	 */
	public AlertDialog alertDialog2 = null;
	/**
	 * Whole-number format with comma grouping, so 1234567.4 is shown as 1,234,567.
	 */
	public DecimalFormat moneyDF = new DecimalFormat("###,###,##0");
	
	// binds every ui_ field to the view whose id has the same name
	private void loadUI(View ui) {
		Field[] field = Cal2ViewManager.class.getDeclaredFields();
		if (field != null && field.length > 0) {
			for (Field fld : field) {
				try {
					if(fld.getName().startsWith("ui_")) {
						// Matching is by name only. A ui_ field without a public ViewIds constant
						// of the same name throws inside the try, or so does a view of the wrong
						// type; the error is printed and the loop moves on.
						Field mf = ViewIds.class.getField(fld.getName());
						fld.set(this, ui.findViewById(mf.getInt(null)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public Cal2ViewManager(Context ctx, String text, CalculatorActivity c, int index) {
		this.ctx = ctx;
		this.myCalculatorActivity = c;
		this.index = index;
		mainView = View.inflate(ctx, R.layout.calculator2_item, null);
		// initView must run before setListener, since every listener is attached to a widget that
		// initView binds; the applicant label is set after both.
		this.initView(mainView);
		setListener();
		this.ui_txt_calculator2_item_Applicant.setText(text);
		// The first row cannot be closed while fewer than two applicants exist, so its close icon
		// is hidden.
		if(index == 0 && this.myCalculatorActivity.numApplicant<2){
			ui_img_close.setVisibility(View.GONE);
		}
	}
	
	public Cal2InputObj getCal2InputObj() {
		// result_check_age shows the age warning itself when check_age fails, so only the income
		// failure needs a message below.
		boolean result_check_age = result_check_age();
		boolean result_age_income = false;
		
		// Short-circuit: when HK income parses, the non-HK check is not run here; it runs in the
		// full pass below. Either income alone is enough.
		if(result_check_income_HK() || result_check_income_non_HK()){
			result_age_income = true;
		}
		
		if(result_check_age && result_age_income){		
			// Rerunning every check reparses all boxes, fills the amounts (0 for empty ones) and
			// reformats their text just before copying. The loan checks always return true, so
			// their results are not tested.
			check_age();
			check_income_HK();
			check_income_non_HK();
			check_mortgage_total();
			check_mortgage_total_monthly();
			check_personal_loan();
			check_credit_card();
			check_overdraft_loan();
		}else{
			if(result_age_income == false)
				showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_income_1));				
			return null;		
		}
		
		final Cal2InputObj cio = new Cal2InputObj();
		cio._age = _age;
		cio._income_HK = _income_HK;
		cio._income_non_HK = _income_non_HK;
		cio._mortgage_total = _mortgage_total;
		cio._mortgage_total_monthly = _mortgage_total_monthly;
		cio._personal_loan = _personal_loan;
		cio._credit_card = _credit_card;
		cio._overdraft_loan = _overdraft_loan;
		cio._dob = _dob;		
		return cio;
	}
	
	public View getView() {
		return mainView;
	}
	
	/**
	 * Binds widgets by explicit R.id lookups; each cast assumes the layout's view type for that
	 * id.
	 */
	public void initView(View view) {
		ui_txt_calculator2_item_Applicant = (TextView)view.findViewById(R.id.ui_txt_calculator2_item_Applicant);
		ui_edi_hkincome = (EditText)view.findViewById(R.id.ui_edi_hkincome);
		ui_edi_nonhkincome = (EditText)view.findViewById(R.id.ui_edi_nonhkincome);
		ui_edi_TotalBalance = (EditText)view.findViewById(R.id.ui_edi_TotalBalance);
		ui_edi_TotalMonthlyContributions = (EditText)view.findViewById(R.id.ui_edi_TotalMonthlyContributions);
		ui_edi_PersonalInstallmentLoans = (EditText)view.findViewById(R.id.ui_edi_PersonalInstallmentLoans);
		ui_edi_CreditCardOverdraft = (EditText)view.findViewById(R.id.ui_edi_CreditCardOverdraft);
		ui_edi_RevolvingLoan = (EditText)view.findViewById(R.id.ui_edi_RevolvingLoan);	
		ui_edi_dob = (MTELSpinner) view.findViewById(R.id.ui_edi_dob);
		ui_img_close = (ImageView) view.findViewById(R.id.ui_img_close);
	}
	
	public void setApplicantText(String text){
		ui_txt_calculator2_item_Applicant.setText(text);
	}
	
	

	/**
	 * Adds the generic age warning on top of check_age. When check_age has already opened the
	 * under-18 dialog, showDialog drops this message while alertDialog2 is still showing.
	 */
	boolean result_check_age(){
		if(check_age())
			return true;
		else {
			showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_age_1));
			return false;
		}
	} 

	/**
	 * Unlike the age wrapper, the income wrappers show no message; getCal2InputObj shows one only
	 * when both fail.
	 */
	boolean	result_check_income_HK(){
		if(check_income_HK())
			return true;
		else{
			return false;
		}
	}
	
	boolean result_check_income_non_HK(){
		if(check_income_non_HK())
			return true;
		else{
			return false;
		}
	}


	/**
	 * A missing date returns false with no dialog and keeps the old _age and _dob.
	 */
	boolean check_age() {
		Calendar curCal = Calendar.getInstance();		
		if (ui_edi_dob.getDate() == null) // return if null date
			return false;
		int age = getDiffYears(ui_edi_dob.getDate(), curCal);
		try {
			// Under 18, this shows the age_3 dialog, resets the spinner selection to 0 and returns
			// false without touching _age or _dob.
			if (age < 18) {
				alertDialog2 = new AlertDialog.Builder(this.ctx).create();
				alertDialog2.setMessage(this.ctx.getResources().getString(R.string.calculator2_checking_msg_age_3));
				
				alertDialog2.setButton(this.ctx.getResources().getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog2.cancel();
					}			
				});
				
	            alertDialog2.show();
				ui_edi_dob.setSelected(0);

				return false;
			} else {
				this._age = age;
				this._dob = calendarToString(ui_edi_dob.getDate());
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	

	/**
	 * Counts whole years from first to last: the year difference, less one when last's month and
	 * day come before first's. For example, with birth month 6 and day 15 in year Y, and today
	 * month 6 and day 14 in year Y+18, diff is 18; the months match and 15 > 14, so the result is
	 * 17. Only the relative order of months matters, so Calendar's zero-based months need no
	 * adjustment.
	 */
	public int getDiffYears(Calendar first, Calendar last) {
	    int diff = last.get(Calendar.YEAR) - first.get(Calendar.YEAR);
	    if (first.get(Calendar.MONTH) > last.get(Calendar.MONTH) || 
	        (first.get(Calendar.MONTH) == last.get(Calendar.MONTH) && first.get(Calendar.DATE) > last.get(Calendar.DATE))) {
	        diff--;
	    }
	    return diff;
	}
	
	/**
	 * Null gives an empty string; otherwise an eight-digit yyyyMMdd string in the default time
	 * zone.
	 */
	private String calendarToString(Calendar cal){
		if(cal==null){
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(cal.getTime());
	}

	/**
	 * Returns true only for non-empty text that parses once commas are removed, and caps amounts
	 * above 9,999,999 with a warning. For example, 12,345,678 parses to 12345678, is capped to
	 * 9999999, and the box is rewritten as 9,999,999. An empty box sets 0 and returns false;
	 * unparsable text leaves both the box and the amount unchanged.
	 */
	boolean check_income_HK() {
		try {
			if(!ui_edi_hkincome.getText().toString().equals("")){
				_income_HK = Double.parseDouble(ui_edi_hkincome.getText().toString().replaceAll(",", ""));
				if(9999999<_income_HK){
					_income_HK = 9999999;
					showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_income_3));
				}
				// The box shows the amount rounded to whole units, while _income_HK keeps any
				// fraction.
				ui_edi_hkincome.setText(moneyDF.format(_income_HK));
				return true;
			}else{
				_income_HK = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Mirror of check_income_HK for the non-HK box, with the same 9,999,999 cap and the same
	 * return rules.
	 */
	boolean check_income_non_HK() {
		try {
			if(!ui_edi_nonhkincome.getText().toString().equals("")){
				_income_non_HK = Double.parseDouble(ui_edi_nonhkincome.getText().toString().replaceAll(",", ""));
				if(9999999<_income_non_HK){
					_income_non_HK = 9999999;
					showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_income_3));
				}
				ui_edi_nonhkincome.setText(moneyDF.format(_income_non_HK));
				return true;
			}else{
				_income_non_HK = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Always returns true, so a blank or unparsable balance never blocks getCal2InputObj; a blank
	 * box sets 0. The cap here is 99,999,999, with the loan_3 message.
	 */
	boolean check_mortgage_total() {
		try {
			if(!ui_edi_TotalBalance.getText().toString().equals("")){
				_mortgage_total = Double.parseDouble(ui_edi_TotalBalance.getText().toString().replaceAll(",", ""));
				if(99999999<_mortgage_total){
					_mortgage_total = 99999999;
					showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_loan_3));
				}
				ui_edi_TotalBalance.setText(moneyDF.format(_mortgage_total));
			}else{
				_mortgage_total = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Like its siblings this check catches a parse failure from parseDouble and leaves the field
	 * and the old value as they were.
	 */
	boolean check_mortgage_total_monthly() {
		try {
		if(!ui_edi_TotalMonthlyContributions.getText().toString().equals("")){			
			_mortgage_total_monthly = Double.parseDouble(ui_edi_TotalMonthlyContributions.getText().toString().replaceAll(",", ""));
			if(9999999<_mortgage_total_monthly){
				_mortgage_total_monthly = 9999999;
				showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_loan_2));
			}
			ui_edi_TotalMonthlyContributions.setText(moneyDF.format(_mortgage_total_monthly));
		}else{
			_mortgage_total_monthly = 0;
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Same pattern, using the 9,999,999 cap and the loan_2 message shared with the monthly
	 * contributions check.
	 */
	boolean check_personal_loan() {
		try {
			if(!ui_edi_PersonalInstallmentLoans.getText().toString().equals("")){
				_personal_loan = Double.parseDouble(ui_edi_PersonalInstallmentLoans.getText().toString().replaceAll(",", ""));	
				if(9999999<_personal_loan){
					_personal_loan = 9999999;
					showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_loan_2));
				}
				ui_edi_PersonalInstallmentLoans.setText(moneyDF.format(_personal_loan));
			}else{
				_personal_loan = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Same pattern, using the 99,999,999 cap and the loan_3 message, as for total balance and
	 * revolving loan.
	 */
	boolean check_credit_card() {
		try {
			if(!ui_edi_CreditCardOverdraft.getText().toString().equals("")){
				_credit_card = Double.parseDouble(ui_edi_CreditCardOverdraft.getText().toString().replaceAll(",", ""));
				if(99999999<_credit_card){
					_credit_card = 99999999;
					showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_loan_3));
				}
				ui_edi_CreditCardOverdraft.setText(moneyDF.format(_credit_card));
			}else{
				_credit_card = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	boolean check_overdraft_loan() {
		try {
			if(!ui_edi_RevolvingLoan.getText().toString().equals("")){
				_overdraft_loan = Double.parseDouble(ui_edi_RevolvingLoan.getText().toString().replaceAll(",", ""));
				if(99999999<_overdraft_loan){
					_overdraft_loan = 99999999;
					showDialog(this.ctx.getResources().getString(R.string.calculator2_checking_msg_loan_3));
				}
				ui_edi_RevolvingLoan.setText(moneyDF.format(_overdraft_loan));
			}else{
				_overdraft_loan = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Every amount box gets the same pair of focus actions. Gaining focus strips the commas so the
	 * raw number can be edited; losing focus makes the matching check_ method reparse the text,
	 * cap it and write it back with commas.
	 */
	@SuppressWarnings("deprecation")
	public void setListener() {
		
		// Picking a date runs check_age at once, so an under-18 choice warns and resets the
		// spinner before any submit.
		ui_edi_dob.setMTELSpinnerDateSelectedListener(new MTELSpinner.MTELSpinnerDateSelectedListener() {
			@Override
			public boolean onDateSelected(MTELSpinner v, int year, int month, int day) {
				return check_age();
			}});
		
		ui_edi_hkincome.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					ui_edi_hkincome.setText(ui_edi_hkincome.getText().toString().replaceAll(",", ""));
				else
					check_income_HK();					
			}
		});
		
		ui_edi_nonhkincome.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					ui_edi_nonhkincome.setText(ui_edi_nonhkincome.getText().toString().replaceAll(",", ""));
				else
					check_income_non_HK();					
			}
		});
		
		ui_edi_TotalBalance.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					ui_edi_TotalBalance.setText(ui_edi_TotalBalance.getText().toString().replaceAll(",", ""));
				else
					check_mortgage_total();					
			}
		});
		
		ui_edi_TotalMonthlyContributions.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					ui_edi_TotalMonthlyContributions.setText(ui_edi_TotalMonthlyContributions.getText().toString().replaceAll(",", ""));
				else
					check_mortgage_total_monthly();					
			}
		});
		
		ui_edi_PersonalInstallmentLoans.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					ui_edi_PersonalInstallmentLoans.setText(ui_edi_PersonalInstallmentLoans.getText().toString().replaceAll(",", ""));
				else
					check_personal_loan();					
			}
		});
		
		ui_edi_CreditCardOverdraft.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					ui_edi_CreditCardOverdraft.setText(ui_edi_CreditCardOverdraft.getText().toString().replaceAll(",", ""));
				else
					check_credit_card();					
			}
		});
		
		ui_edi_RevolvingLoan.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					ui_edi_RevolvingLoan.setText(ui_edi_RevolvingLoan.getText().toString().replaceAll(",", ""));
				else
					check_overdraft_loan();					
			}
		});
		

		
		// Reads index at click time, so a later setIndex call changes which row the activity is
		// asked to remove.
		ui_img_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myCalculatorActivity.removeCal2Odj(index);
			}
		});
		
	}
	
	
	/**
	 * The message is posted to the UI thread and dropped while alertDialog2 is showing, whichever
	 * method opened it. The OK listener adds nothing to the dialog's default dismiss.
	 */
	public void showDialog( final String msg) {
		((Activity)this.ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				if(alertDialog2 == null || !alertDialog2.isShowing())
					alertDialog2 = new AlertDialog.Builder(ctx).setMessage(msg)
					.setPositiveButton(ctx.getString(R.string.mortgage_cal_warn0), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					}).show();
			}
		});
	}

	/**
	 * Reapplies the constructor's close-icon rule after the row's position changes.
	 */
	public void setIndex(int index) {
		this.index = index;
		if(index == 0 && this.myCalculatorActivity.numApplicant<2){
			ui_img_close.setVisibility(View.GONE);
		}
	}
}

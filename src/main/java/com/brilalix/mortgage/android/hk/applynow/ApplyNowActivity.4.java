package com.brilalix.mortgage.android.hk.applynow;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.ncbhk.mortgage.android.hk.R;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyNowActivity extends _AbstractActivity implements
		View.OnClickListener, View.OnFocusChangeListener,
		MTELSpinner.MTELSpinnerSelcetedListener,
		CompoundButton.OnCheckedChangeListener,
		TextView.OnEditorActionListener {

	AipFormController aipForm;
	AIPLayout aipLayout;
	TextView applyTab, calPageTab, headerText, footerText, calculateButton;
	RadioButton radioYes, radioNo, firstOption, monthlyButton, biWeeklyButton,
			msButton;
	RadioButton[] radioButtons2;
	RadioGroup purposeGroup, repaymentGroup;
	CheckBox agreeCheckBox;
	ImageView dialButton, backImageView;
	EditText addressInput, emailInput;
	WebView webView;
	String applicantName = "", lastInput = "", branchCode = "",
			mortgageAmount = "", pdfPath = "";

	int currentApplicant, ownerType = 0, applicantCount = 0;
	long dateMillis = -1;
	long startTime;
	int loanTerm = -1;
	String applicationRef = "";
	Bitmap pendingBitmap;

	List<ApplicantDebtGroup> applicantDebts;

	ApplicantInfo[] applicantRecords;

	boolean activityDestroyed = false;

	public class ApplicantInfo {
		double firstAmount, annualRate;
		double loanLimit, fourthAmount, dsrRatio, creditCard, fee;
		String dateOfBirth;
	}

	public class PropertyType {
		String name, code, description;
		int tenor;
		boolean isDefault;

		public PropertyType(String name, String code, String description,
				int tenor, boolean isDefault) {
			this.name = name;
			this.code = code;
			this.description = description;
			this.tenor = tenor;
			this.isDefault = isDefault;
		}
	}

	ArrayList<PropertyType> propertyTypes, tenorOptions;

	private double maxLoanAmount, minLoanAmount, baseRate;

	ArrayList<String> evenDistricts = new ArrayList<String>();

	ArrayList<CategoryOption> careerOptions, employmentOptions;

	private boolean errorShown = false;

	/**
	 * When the language has changed while section 2 is showing, the calculator tab is clicked
	 * again to rebuild it. Saved state is restored only after that click, so it lands on the
	 * rebuilt views.
	 */
	private void setCurrentView() {

		if (!currentLang.equals(LanguageManager.getCurrentLanguage())) {

			if (currentSection == 2) {

				calPageTab.callOnClick();

				if (customSavedInstanceState != null) {
					Logger.logWarn("not null", "savedInstanceState not null");
					restoreAppointmentState(customSavedInstanceState);
				}
			}
		}
		// The current language is recorded on every call, so the rebuild above runs once per
		// change.
		setCurrentLang();

	}

	private void setListener() {

		calculateButton.setOnClickListener(this);
		headerText.setOnClickListener(this);
		footerText.setOnClickListener(this);
		dialButton.setOnClickListener(this);
		backImageView.setOnClickListener(this);
		agreeCheckBox.setOnCheckedChangeListener(this);
		addressInput.setOnFocusChangeListener(this);
		emailInput.setOnFocusChangeListener(this);

		// Each title button writes its label into branchCode.
		purposeGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.cbMiss:
							branchCode = radioNo.getText().toString();
							break;

						case R.id.cbMr:
							branchCode = radioYes.getText().toString();
							break;

						case R.id.cbMrs:
							branchCode = firstOption.getText().toString();
							break;

						case R.id.cbMs:
							branchCode = msButton.getText().toString();
							break;

						default:
							break;
						}
					}
				});
		repaymentGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						// Besides setting lastInput, the repayment choice also overwrites
						// branchCode with the yes or no label.
						case R.id.cbMonthly:
							lastInput = monthlyButton.getText().toString();
							branchCode = radioYes.getText().toString();
							break;

						// Reaching default afterwards has no effect.
						case R.id.cbBiWeekly:
							lastInput = biWeeklyButton.getText().toString();
							branchCode = radioNo.getText().toString();
						default:
							break;
						}
					}
				});

		applyTab.setOnClickListener(this);
		calPageTab.setOnClickListener(this);

	}

	/**
	 * Fills the application form from values carried over from the calculator page and locks the
	 * fields that came from there.
	 */
	private void loadCalPageData() {

		aipForm.isFromCalPage = true;
		Logger.logDebug("kelvin", "loadCalpageData isFromCalPAge true");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

		Logger.logDebug(
				"kelvin",
				"loadCalPageData applicant: " + aipLayout.getNumApplicant()
						+ " numApplicantCalPage: " + applicantCount);

		// One applicant row is shown and applicantCount - 1 are added, so the form must hold at
		// least applicantCount rows before the loop below indexes into them.
		aipLayout.showApplicants1();
		for (int i = 1; i < applicantCount; i++) {
			aipLayout.addApplicant();
		}

		aipForm.propertyToBuyEdit.setText(applicantName);
		// A positive startTime is shown as a locked valuation with thousands separators. Example:
		// 5000000 is shown as "5,000,000". Otherwise the field is cleared and left editable.
		if (startTime > 0) {
			aipForm.propertyValuationEdit.setText(String.format("%,d",
					startTime));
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
		if (loanTerm > 0) {
			aipForm.propertyYearsView.setText("" + loanTerm);
		} else {
			aipForm.propertyYearsView.setText("");
		}
		aipForm.propertyValCodeView.setText("" + applicationRef);
		// A Long is formatted as epoch milliseconds. The default of -1 yields the day just before
		// the epoch in the local time zone.
		aipForm.propertyValDateView.setText(sdf.format(dateMillis));
		aipForm.propertyToBuyEdit.setEnabled(false);
		for (int i = 0; i < applicantCount; i++) {
			// Zero amounts are skipped so those fields keep their empty state instead of showing
			// "0".
			if (applicantRecords[i].firstAmount != 0d) {
				aipForm.applicants[i].firstAmountEdit
						.setText(String.format("%,d",
								roundToWhole(applicantRecords[i].firstAmount)));
			}
			if (applicantRecords[i].annualRate != 0d) {
				aipForm.applicants[i].annualRateEdit
						.setText(String.format("%,d",
								roundToWhole(applicantRecords[i].annualRate)));
			}
			if (applicantRecords[i].loanLimit != 0d) {
				aipForm.applicants[i].loanLimitEdit
						.setText(String.format("%,d",
								roundToWhole(applicantRecords[i].loanLimit)));
			}
			if (applicantRecords[i].fourthAmount != 0d) {
				aipForm.applicants[i].fourthAmountEdit.setText(String.format(
						"%,d", roundToWhole(applicantRecords[i].fourthAmount)));
			}
			if (applicantRecords[i].dsrRatio != 0d) {
				aipForm.applicants[i].dsrRatioEdit.setText(String.format(
						"%,d", roundToWhole(applicantRecords[i].dsrRatio)));
			}
			if (applicantRecords[i].creditCard != 0d) {
				aipForm.applicants[i].creditCardEdit.setText(String.format(
						"%,d", roundToWhole(applicantRecords[i].creditCard)));
			}
			if (applicantRecords[i].fee != 0d) {
				aipForm.applicants[i].feeEdit.setText(String.format("%,d",
						roundToWhole(applicantRecords[i].fee)));
			}

			aipForm.applicants[i].dateOfBirthPicker
					.setDate(AipFormController
							.parseDate(applicantRecords[i].dateOfBirth));

		}

		String value = mortgageAmount;
		if (value != null && !value.equals("")) {
			// Long.valueOf throws NumberFormatException if mortgageAmount is not a plain integer.
			// Separators such as commas are not accepted here.
			aipForm.mortgageAmountEdit.setText(String.format("%,d",
					Long.valueOf(mortgageAmount)));
			if (ownerType == 1) {
				aipForm.mortgageTypeGroup.check(aipForm.mortgageType2.getId());
			} else {
				aipForm.mortgageTypeGroup.check(aipForm.mortgageType1.getId());
			}

			value = pdfPath;
			if (value != null && !value.equals("")) {
				// pdfPath holds the number of years, and the spinner index is that number minus
				// one. Example: "25" selects index 24.
				aipForm.mortgageYearSpinner.setSelected(Integer.valueOf(
						pdfPath).intValue() - 1);
			}
		}
	}

	/**
	 * Uses the server config only when status.code is 1 and datas is not empty; the first entry is
	 * parsed and then cached. In every other case, including malformed JSON, it falls back to the
	 * cached copy. If that copy also fails to parse, the failure is only logged and no config is
	 * applied.
	 */
	private void loadAIPConfig(String jsonString) {
		try {
			JSONObject root = new JSONObject(jsonString);

			if (root.getJSONObject("status").getInt("code") == 1
					&& root.getJSONArray("datas").length() > 0) {
				JSONObject jsons = root.getJSONArray("datas").getJSONObject(0);

				parseConfig(jsons);

				saveAIPJson(jsons.toString());

				Logger.logDebug("kelvin", "use server jsons");

			} else {
				parseConfig(new JSONObject(getSavedAIPJson()));
			}
		} catch (JSONException e2) {
			try {
				e2.printStackTrace();
				parseConfig(new JSONObject(getSavedAIPJson()));
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logDebug("kelvin", "cannot load json");

			}
		}
	}

	/**
	 * commit() writes synchronously, so the cache is on disk before the next read.
	 */
	private void saveAIPJson(String json) {
		getSharedPreferences("aip_form", MODE_PRIVATE).edit()
				.putString("aip_form_json", json).commit();
	}

	/**
	 * Returns true whenever the stored version differs from the one given.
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
	 * Builds the result image twice from raw resources. The first image is for the gallery; it is
	 * kept in pendingBitmap and the user is asked whether to save it. The second uses higher y
	 * offsets, and only that one is returned. Any exception is printed and swallowed, so the
	 * caller can get null.
	 */
	private Bitmap createResultImage(final boolean approved, final String title,
			final List<String> content, final String comment,
			final String productTitle, final String productDate,
			final String interestRate, final String annualPercentage,
			final String installmentPayment) {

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

				// A decoded bitmap is not mutable and Canvas needs a mutable one, so it is copied.
				// A missing config falls back to ARGB_8888.
				Bitmap bitmap = bitmap_noLogo.copy(bitmap_noLogo.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap_noLogo.getConfig(),
						true);

				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.rgb(0, 0, 0));
				paint.setTextSize(28);

				if (approved) {// approved
					canvas.drawText(title, 485, 294, paint);
					// Only the first five content lines are drawn. Any more are ignored, and fewer
					// simply leave rows blank.
					for (int i = 0; i < content.size(); i++) {
						switch (i) {
						case 0:
							canvas.drawText(content.get(i), 485, 368, paint);
							break;
						case 1:
							canvas.drawText(content.get(i), 485, 404, paint);
							break;
						case 2:
							canvas.drawText(content.get(i), 485, 442, paint);
							break;
						case 3:
							canvas.drawText(content.get(i), 485, 480, paint);
							break;
						case 4:
							canvas.drawText(content.get(i), 485, 518, paint);
							break;
						}
					}

					// The wrap width runs from x = 485 to 20 pixels short of the right edge.
					// Example: a 1080-pixel image gives 575 pixels.
					ViewUtils.drawWrappedText(canvas, paint,
							485,
							583,
							canvas.getWidth() - 485 - 20, comment);
					canvas.drawText(productTitle, 575, 698, paint);
					canvas.drawText(productDate, 575, 698, paint);
					canvas.drawText(interestRate, 575, 736, paint);
					canvas.drawText(annualPercentage, 575, 773, paint);
					canvas.drawText(installmentPayment, 575, 811, paint);

				} else {// fail

					canvas.drawText(title, 485, 294, paint);
					for (int i = 0; i < content.size(); i++) {
						switch (i) {
						case 0:
							canvas.drawText(content.get(i), 485, 368, paint);
							break;
						case 1:
							canvas.drawText(content.get(i), 485, 404, paint);
							break;
						case 2:
							canvas.drawText(content.get(i), 485, 442, paint);
							break;
						case 3:
							canvas.drawText(content.get(i), 485, 480, paint);
							break;
						case 4:
							canvas.drawText(content.get(i), 485, 518, paint);
							break;
						}
					}

					ViewUtils.drawWrappedText(canvas, paint,
							485,
							583,
							canvas.getWidth() - 485 - 20, comment);
				}

				/* Set the result image for later saving. */
				pendingBitmap = bitmap;

				/* Ask the user whether to save the image to the gallery. */
				mHandler.post(new Runnable() {
					@Override
					public void run() {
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
		// The second pass reuses the variable, so it is cleared first. The stream opened below is
		// the non-gallery resource.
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
					canvas.drawText(title, 485, 160, paint);
					for (int i = 0; i < content.size(); i++) {
						switch (i) {
						case 0:
							canvas.drawText(content.get(i), 485, 235, paint);
							break;
						case 1:
							canvas.drawText(content.get(i), 485, 273, paint);
							break;
						case 2:
							canvas.drawText(content.get(i), 485, 310, paint);
							break;
						case 3:
							canvas.drawText(content.get(i), 485, 349, paint);
							break;
						case 4:
							canvas.drawText(content.get(i), 485, 386, paint);
							break;
						}
					}

					ViewUtils.drawWrappedText(canvas, paint,
							485,
							451,
							canvas.getWidth() - 485 - 20, comment);

					canvas.drawText(productTitle, 575, 565, paint);
					canvas.drawText(productDate, 575, 698, paint);
					canvas.drawText(interestRate, 575, 603, paint);
					canvas.drawText(annualPercentage, 575, 640, paint);
					canvas.drawText(installmentPayment, 575, 679, paint);

				} else {// fail

					canvas.drawText(title, 485, 160, paint);
					for (int i = 0; i < content.size(); i++) {
						switch (i) {
						case 0:
							canvas.drawText(content.get(i), 485, 235, paint);
							break;
						case 1:
							canvas.drawText(content.get(i), 485, 273, paint);
							break;
						case 2:
							canvas.drawText(content.get(i), 485, 310, paint);
							break;
						case 3:
							canvas.drawText(content.get(i), 485, 349, paint);
							break;
						case 4:
							canvas.drawText(content.get(i), 485, 386, paint);
							break;
						}
					}

					ViewUtils.drawWrappedText(canvas, paint,
							485,
							451,
							canvas.getWidth() - 485 - 20, comment);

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

		return bitmap;

	}

	/**
	 * Returns one flag per entry in radioButtons2, in the same order.
	 */
	private boolean[] getCheckedStates() {
		boolean[] states = new boolean[radioButtons2.length];

		for (int i = 0; i < radioButtons2.length; i++) {
			if (radioButtons2[i].isChecked()) {
				states[i] = true;
			} else {
				states[i] = false;
			}

		}
		return states;
	}

    /**
     * Works out the loan term in years to approve. The result is never shorter than the term
     * picked in the year spinner, whose index counts from 0. Example: spinner index 24 gives 25
     * years. An applicant aged 50 gives 70 - 50 = 20, and a property tenor of 30 caps that at 20.
     * The method returns max(25, 20) = 25.
     */
    private int computeApprovalYears() {
        int maxAllowedYear = aipForm.mortgageYearSpinner.getSelectedIndex() + 1;

        // The property type list must follow the spinner's order, or the wrong tenor is read.
        PropertyType selectedPropertyType = propertyTypes.get(aipForm.propertyTypeSpinner.getSelectedIndex());

        int result;
        // The age is taken from the birth date of the applicant at currentApplicant, counted in
        // whole years up to today.
        int val =  70 - ViewUtils.getFullYearsBetween(
                aipForm.applicants[currentApplicant].dateOfBirthPicker.getDate(),
                Calendar.getInstance()
        );
        result = Math.min(
                val,
                selectedPropertyType.tenor
        );
        Logger.logDebug("kelvin", "70 - age: " + val + "  selectedPropertyType.tenor: " + selectedPropertyType.tenor + " approveYear:" + maxAllowedYear);
        // The spinner choice wins whenever it is longer than both the age limit and the property
        // tenor.
        return Math.max(maxAllowedYear, result);

    }
}

package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;

/**
 * Edit screen for one saved property note. onCreate loads the chosen record into the form. A
 * record from the property lookup (isManualInput == 0) restores its cascading
 * area/district/estate/block selections and valuation details. A manually entered record shows
 * only a free-text name.
 */
public class EditPropertyNoteActivity extends _AbstractActivity implements View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener {
	EditText propertyNameInput, highPriceEdit, lowPriceEdit, amountEditText, areaText, agentNameEdit, agentPhoneEdit, agentCompanyOtherEdit, bankStaffNameEdit, bankStaffTelEdit, bankStaffBranchOtherEdit;
	TextView headerText, labelArea, labelPhoto, valuationDateText, yearsText, highPercentLabel, alertLabel, alertLabelText, saleableAreaText, grossAreaText, marketValueText,
			addValuationButton;

	ImageView alertOnOffImage;
	LinearLayout alertDetailLayout;
	RelativeLayout areaLayout, valuationLayout, buildingLayout, streetLayout, unitLayout, estateLayout, blockLayout, buildingRowLayout;
	MTELSpinner areaSpinner, districtSpinner, buildingSpinner, estateSpinner, streetSpinner, blockSpinner, floorSpinner, unitSpinner, agentCompanySpinner, staffCompanySpinner;
	/**
	 * Holds the record's intValDate. A value of 0 or less means no valuation date.
	 */
	Long cachedLongValueB;
	boolean isChooseBuilding;
	boolean buildingSelected = false, hasValuation = false, fieldsEnabled = false, autoFocusEnabled = true;

	long fieldId;
	int recordIndex;
	int marketValue;
	String ccDate, photoPathSecondary;
	int grossFloorArea, saleableFloorArea, years;
	int floorIndex, unitIndex;
	ArrayList<String> agentCompanyOptions = new ArrayList<>();

	ArrayList<String> districtCodes = new ArrayList<>(), estateNames = new ArrayList<>(), blockNames = new ArrayList<>(), estateBlockNamesZh = new ArrayList<>();
	String pushAlertId;
	private boolean hasPropertyPhotos;
	private boolean hasAgentPhoto;
	private boolean hasStaffPhoto;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpropertynote);
		findView();
		setListener();

		// The assignment sets isChooseBuilding from the extra and tests it in one step. When true,
		// the record is fetched by id and sits at index 0 of the reloaded list. Otherwise the
		// "position" extra indexes the full list.
		if (isChooseBuilding = getIntent().getBooleanExtra("isFromLastTen", false)) {
			fieldId = getIntent().getLongExtra("fieldId", 0);
			getBookmarkId(fieldId);

			recordIndex = 0;
			// This assumes getBookmarkId filled MortgageRecordObjectList with at least one entry.
			// An empty list throws here.
			mortgageRecordObject = MortgageRecordObjectList.get(recordIndex);
		} else {
			getBookmark();
			recordIndex = getIntent().getIntExtra("position", 0);
			mortgageRecordObject = MortgageRecordObjectList.get(recordIndex);
		}

		HitRateManager.getInstance().logHit(_self, HitRateType.property_note.property_note.name(), HitRateType.property_note.edit.name());
		// This defaults to true and is cleared only in the manual-input branch below.
		hasValuation = true;

		ArrayAdapter<CharSequence> agentCompanyAdapter = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, R.array.arrAgentCompany);
		agentCompanyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		agentCompanySpinner.setContentList(getResources().getStringArray(R.array.arrAgentCompany));
		agentCompanySpinner.setMTELSpinnerSelectedListener(this);

		ArrayAdapter<CharSequence> staffCompanyAdapter = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, R.array.arrBankStaffCompany);
		staffCompanyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		staffCompanySpinner.setContentList(getResources().getStringArray(R.array.arrBankStaffCompany));
		staffCompanySpinner.setMTELSpinnerSelectedListener(this);

		// A zero or negative price leaves the field empty rather than showing "0".
		if (MortgageRecordObjectList.get(recordIndex).intPropertyPrice > 0) {
			amountEditText.setText(nf.format((MortgageRecordObjectList.get(recordIndex).intPropertyPrice)));
		}
		cachedLongValueB = MortgageRecordObjectList.get(recordIndex).intValDate;
		// Stored values are narrowed to int. Amounts above Integer.MAX_VALUE would wrap.
		marketValue = (int) MortgageRecordObjectList.get(recordIndex).marketValue;
		photoPathSecondary = MortgageRecordObjectList.get(recordIndex).ref;
		grossFloorArea = (int) MortgageRecordObjectList.get(recordIndex).grossFloorArea;
		saleableFloorArea = (int) MortgageRecordObjectList.get(recordIndex).saleAbleFloorArea;
		years = (int) MortgageRecordObjectList.get(recordIndex).years;
		long nForcedSaleValue = MortgageRecordObjectList.get(recordIndex).forcedSaleValue;
		ccDate = MortgageRecordObjectList.get(recordIndex).ccDate;
		pushAlertId = MortgageRecordObjectList.get(recordIndex).strunitcode;

		if (MortgageRecordObjectList.get(recordIndex).isManualInput == 0) {
			addValuationButton.setClickable(true);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation);
			// The option lists are loaded before setSelected is called, so that each restored
			// index refers to a populated list. The district, estate and building lists are each
			// keyed by the code saved at the level above.
			getAreaJson();
			getDistrictJson(MortgageRecordObjectList.get(recordIndex).strareacode);
			getEstateJson(MortgageRecordObjectList.get(recordIndex).strdistrictcode);
			getBuildingJson(MortgageRecordObjectList.get(recordIndex).strdistrictcode);
			getBlockJson(MortgageRecordObjectList.get(recordIndex).strestatecode, MortgageRecordObjectList
					.get(recordIndex).strphasecode, MortgageRecordObjectList.get(recordIndex).strstreetcode);
			getUnitJson(MortgageRecordObjectList.get(recordIndex).strblockcode);
			// Restore the saved property selection
			areaSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intareacode);
			districtSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intdistrictcode);

			// intchooseBuilding == 1 means the property was picked by building rather than by
			// estate and block. Street and block rows do not apply in that case, so they are
			// hidden.
			if (MortgageRecordObjectList.get(recordIndex).intchooseBuilding == 1) {
				buildingSelected = true;
				streetLayout.setVisibility(View.GONE);
				blockLayout.setVisibility(View.GONE);

				buildingSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intblockcode);
				// "en_US" uses the E fields and "zh_TW" uses the C fields. Any other language
				// falls through to the S fields.
				if (LanguageManager.getLanguage(_self).equals("en_US")) {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaE);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictE);
					buildingSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockE);
				} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaC);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictC);
					buildingSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockC);
				} else {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaS);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictS);
					buildingSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockS);
				}
			} else {
				buildingSelected = false;

				estateSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intestatecode);
				blockSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intblockcode);

				if (LanguageManager.getLanguage(_self).equals("en_US")) {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaE);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictE);
					estateSpinner.setText(MortgageRecordObjectList.get(recordIndex).strestateE);
					blockSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockE);
				} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaC);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictC);
					estateSpinner.setText(MortgageRecordObjectList.get(recordIndex).strestateC);
					blockSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockC);
				} else {
					areaSpinner.setText(MortgageRecordObjectList.get(recordIndex).strareaS);
					districtSpinner.setText(MortgageRecordObjectList.get(recordIndex).strdistrictS);
					estateSpinner.setText(MortgageRecordObjectList.get(recordIndex).strestateS);
					blockSpinner.setText(MortgageRecordObjectList.get(recordIndex).strblockS);
				}

				// The street row is hidden only when all three language variants are empty. A
				// street saved in any language keeps the row visible.
				if (MortgageRecordObjectList.get(recordIndex).strstreetE.equals("") && MortgageRecordObjectList
						.get(recordIndex).strstreetC.equals("") && MortgageRecordObjectList.get(recordIndex)
						.strstreetS.equals("")) {
					streetLayout.setVisibility(View.GONE);
				} else {
					streetSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intstreetcode);
					if (LanguageManager.getLanguage(_self).equals("en_US")) {
						streetSpinner.setText(MortgageRecordObjectList.get(recordIndex).strstreetE);
					} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
						streetSpinner.setText(MortgageRecordObjectList.get(recordIndex).strstreetC);
					} else {
						streetSpinner.setText(MortgageRecordObjectList.get(recordIndex).strstreetS);
					}
				}
			}

			floorSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intfloor);
			// The saved floor and unit text goes through replaceZeroString before display, rather
			// than being shown as stored.
			floorSpinner.setText(replaceZeroString(MortgageRecordObjectList.get(recordIndex).strfloor));

			unitSpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intunitcode);
			unitSpinner.setText(replaceZeroString(MortgageRecordObjectList.get(recordIndex).strunit));

			// The restored floor and unit indexes are cached separately from the spinners.
			floorIndex = (int) MortgageRecordObjectList.get(recordIndex).intfloor;
			unitIndex = (int) MortgageRecordObjectList.get(recordIndex).intunitcode;

			// Areas and market value of zero or less display as "--" instead of a number.
			if (MortgageRecordObjectList.get(recordIndex).saleAbleFloorArea > 0) {
				saleableAreaText.setText(MortgageRecordObjectList.get(recordIndex).saleAbleFloorArea + "");
			} else {
				saleableAreaText.setText("--");
			}

			if (MortgageRecordObjectList.get(recordIndex).grossFloorArea > 0) {
				grossAreaText.setText(MortgageRecordObjectList.get(recordIndex).grossFloorArea + "");
			} else {
				grossAreaText.setText("--");
			}

			if (MortgageRecordObjectList.get(recordIndex).marketValue > 0) {
				marketValueText.setText(nf.format((MortgageRecordObjectList.get(recordIndex).marketValue)));
			} else {
				marketValueText.setText("--");
			}

			if (!MortgageRecordObjectList.get(recordIndex).ref.equals("")) {
				labelArea.setText(MortgageRecordObjectList.get(recordIndex).ref);
			} else {
				labelArea.setText("");
			}

			if (MortgageRecordObjectList.get(recordIndex).intValDate > 0) {
				valuationDateText.setText(dateFormat.format(MortgageRecordObjectList.get(recordIndex).intValDate));
			} else {
				valuationDateText.setText("--");
			}

			if (LanguageManager.getLanguage(_self).equals("en_US")) {
				headerText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameE);
			} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
				headerText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameC);
			} else {
				headerText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameS);
			}

			// In this branch, labelPhoto displays the low valuation percentage.
			yearsText.setText(MortgageRecordObjectList.get(recordIndex).years + "");
			highPercentLabel.setText(MortgageRecordObjectList.get(recordIndex).intValHighPercent + "%");
			labelPhoto.setText(MortgageRecordObjectList.get(recordIndex).intValLowPercent + "%");

			// The price is turned into a string and parsed back, so only a positive amount fills
			// the field. Requesting focus here means that when both prices are set, lowPriceEdit
			// ends up holding focus because it is filled last.
			if (parseAmount(MortgageRecordObjectList.get(recordIndex).intValHighPrice + "") > 0) {
				highPriceEdit.setText(nf.format(MortgageRecordObjectList.get(recordIndex).intValHighPrice));
				highPriceEdit.requestFocus();
			}

			if (parseAmount(MortgageRecordObjectList.get(recordIndex).intValLowPrice + "") > 0) {
				lowPriceEdit.setText(nf.format(MortgageRecordObjectList.get(recordIndex).intValLowPrice));
				lowPriceEdit.requestFocus();
			}

			alertDetailLayout.setVisibility(View.VISIBLE);
			// isValAlertOn == 1 leaves the price fields editable. Otherwise they are disabled, and
			// the on/off highlight colours are swapped between the two labels.
			if (MortgageRecordObjectList.get(recordIndex).isValAlertOn == 1) {
				fieldsEnabled = true;
				alertOnOffImage.setImageResource(R.drawable.btn_on);
				alertLabel.setTextColor(getResources().getColor(R.color.red));
				alertLabelText.setTextColor(getResources().getColor(R.color.deep_gray));
			} else {
				fieldsEnabled = false;
				setPriceFieldsEnabled(false);
				alertOnOffImage.setImageResource(R.drawable.btn_off);
				alertLabel.setTextColor(getResources().getColor(R.color.deep_gray));
				alertLabelText.setTextColor(getResources().getColor(R.color.red));
			}

			// This test depends on labelArea being set to "" and the date to "--" above. The
			// valuation block is hidden only when there is neither a reference nor a date.
			if (labelArea.getText().toString().equals("") && valuationDateText.getText().toString().equals("--")) {
				valuationLayout.setVisibility(View.GONE);
			} else {
				valuationLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// Manual records have no lookup data behind them. The valuation button is disabled and
			// hidden, and every location row is collapsed.
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			if (LanguageManager.getLanguage(_self).equals("en_US")) {
				propertyNameInput.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameE);
				headerText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameE);
			} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
				propertyNameInput.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameC);
				headerText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameC);
			} else {
				propertyNameInput.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameS);
				headerText.setText(MortgageRecordObjectList.get(recordIndex).strPropertyNameS);
			}
			valuationLayout.setVisibility(View.GONE);

			addValuationButton.setVisibility(View.GONE);
			getAreaJson();

			hasValuation = false;
			fieldsEnabled = false;

			alertDetailLayout.setVisibility(View.GONE);

			// -1 with empty text leaves the area spinner with no selection.
			areaSpinner.setSelected(-1);
			areaSpinner.setText("");

			areaLayout.setVisibility(View.GONE);
			buildingLayout.setVisibility(View.GONE);
			estateLayout.setVisibility(View.GONE);
			streetLayout.setVisibility(View.GONE);
			blockLayout.setVisibility(View.GONE);

			buildingRowLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
		}

		// The photo paths are stored in list form, e.g. "[a, b, c]"
		String propertPhotoPathStr = MortgageRecordObjectList.get(recordIndex).strPropertPhotoPath.replace("[", "").replace("]", "").trim();
		// A list with no paths yields [""], a single empty element. The loop below skips blank
		// entries, so hasPropertyPhotos stays false in that case.
		String[] propertPhotoPathStringArray = propertPhotoPathStr.split(", ");

		for (int index = 0; index < propertPhotoPathStringArray.length; index++) {
			// The null check runs after trim() and equals() have already been called on the same
			// value. By this point the value cannot be null, so only the empty test decides.
			if (!propertPhotoPathStringArray[index].trim().equals("") && !(propertPhotoPathStringArray[index].trim() == null)) {
				hasPropertyPhotos = true;
				break;
			}
		}

		// equals() is called before the null check here too. A null path would throw before the
		// null test is reached.
		hasAgentPhoto = !MortgageRecordObjectList.get(recordIndex).strAgentPhotoPath.equals("") && !(MortgageRecordObjectList.get(recordIndex).strAgentPhotoPath == null);
		hasStaffPhoto = !MortgageRecordObjectList.get(recordIndex).strStaffPhotoPath.equals("") && !(MortgageRecordObjectList.get(recordIndex).strStaffPhotoPath == null);

		// Photos are loaded only if at least one property, agent or staff photo path is present.
		if (hasPropertyPhotos || hasAgentPhoto || hasStaffPhoto) {
			loadPhotos(propertPhotoPathStringArray);
		}

		agentCompanySpinner.setText(MortgageRecordObjectList.get(recordIndex).strAgentCompany);
		agentCompanySpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intAgentCompany);
		// The last entry of the company array is treated as "other". Only that choice enables the
		// free-text field and restores the saved custom name.
		if (agentCompanySpinner.getSelectedIndex() == getResources().getStringArray(R.array.arrAgentCompany).length - 1) {
			agentCompanyOtherEdit.setEnabled(true);
			agentCompanyOtherEdit.setText(MortgageRecordObjectList.get(recordIndex).strAgentCompanyOther);
		} else {
			agentCompanyOtherEdit.setEnabled(false);
		}

		staffCompanySpinner.setText(MortgageRecordObjectList.get(recordIndex).strStaffCompany);
		staffCompanySpinner.setSelected((int) MortgageRecordObjectList.get(recordIndex).intStaffCompany);
		// This follows the same "last entry means other" rule as the agent company, applied to the
		// bank staff branch.
		if (staffCompanySpinner.getSelectedIndex() == getResources().getStringArray(R.array.arrBankStaffCompany).length - 1) {
			bankStaffBranchOtherEdit.setEnabled(true);
			bankStaffBranchOtherEdit.setText(MortgageRecordObjectList.get(recordIndex).strStaffCompanyOther);
		} else {
			bankStaffBranchOtherEdit.setEnabled(false);
		}

		areaText.setText(MortgageRecordObjectList.get(recordIndex).strPropertRemark);
		agentNameEdit.setText(MortgageRecordObjectList.get(recordIndex).strAgentName);
		agentPhoneEdit.setText(MortgageRecordObjectList.get(recordIndex).strAgentPhone);
		bankStaffNameEdit.setText(MortgageRecordObjectList.get(recordIndex).strStaffName);
		bankStaffTelEdit.setText(MortgageRecordObjectList.get(recordIndex).strStaffPhone);
	}
}

package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.mtel.jsonbean._estatephasestreets;
import com.mtel.jsonbean._estatphasedatas;
import com.mtel.jsonbean.addPropertyNoteBean;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.HashMap;

public class EditPropertyNoteActivity extends _AbstractActivity implements
		View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener,
		MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener {

	MTELSpinner districtSpinner;
	MTELSpinner buildingSpinner;
	int estateSelectIndex;
	MTELSpinner estateSpinner;
	int floorSelectIndex;
	MTELSpinner streetSpinner;
	int unitSelectIndex;
	MTELSpinner blockSpinner;
	MTELSpinner floorSpinner;
	MTELSpinner unitSpinner;
	HashMap<String, ArrayList<String>> floorUnitCodeList;
	HashMap<String, ArrayList<String>> floorUnitNameList;
	RelativeLayout areaLayout;
	RelativeLayout buildingLayout;
	int recordIndex;
	RelativeLayout streetLayout;
	addPropertyNoteBean noteBean;
	RelativeLayout estateLayout;
	RelativeLayout blockRowLayout;
	RelativeLayout buildingRowLayout;
	TextView addValuationButton;
	RelativeLayout unitLayout;
	TextView noticeText;
	SeekBar highPriceSeekBar;
	SeekBar lowPriceSeekBar;
	TextView highPercentLabel;
	TextView lowPercentLabel;
	EditText highPriceEdit;
	EditText lowPriceEdit;
	EditText agentCompanyOtherEdit;
	EditText bankStaffBranchOtherEdit;
	boolean isbuildingselected = false;
	boolean hasValuation = false;
	boolean isBlockStreetMode = false;
	boolean isFirstLoad = true;
	ArrayList<String> areaCodeList = new ArrayList<>();
	ArrayList<String> areaNameList = new ArrayList<>();
	ArrayList<String> areaNameListTW = new ArrayList<>();
	ArrayList<String> areaNameListSC = new ArrayList<>();
	ArrayList<String> districtCodeList = new ArrayList<>();
	ArrayList<String> districtNameList = new ArrayList<>();
	ArrayList<String> districtNameListTW = new ArrayList<>();
	ArrayList<String> districtNameListSC = new ArrayList<>();
	ArrayList<String> buildingCodeList = new ArrayList<>();
	ArrayList<String> buildingNameList = new ArrayList<>();
	ArrayList<String> buildingNameListTW = new ArrayList<>();
	ArrayList<Double> buildingLatList = new ArrayList<>();
	ArrayList<Double> buildingLngList = new ArrayList<>();
	ArrayList<String> buildingNameListSC = new ArrayList<>();
	ArrayList<String> estateCodeList = new ArrayList<>();
	ArrayList<String> phaseCodeList = new ArrayList<>();
	ArrayList<String> estateNameListEN = new ArrayList<>();
	ArrayList<String> estateNameListTW = new ArrayList<>();
	ArrayList<String> estateNameListSC = new ArrayList<>();
	ArrayList<String> streetAreaCodeList = new ArrayList<>();
	ArrayList<String> streetDistrictCodeList = new ArrayList<>();
	ArrayList<String> streetCodeList = new ArrayList<>();
	ArrayList<String> streetNameListEN = new ArrayList<>();
	ArrayList<String> streetNameListTW = new ArrayList<>();
	ArrayList<String> streetNameListSC = new ArrayList<>();
	ArrayList<String> streetShowList = new ArrayList<>();
	ArrayList<String> streetDeletedList = new ArrayList<>();
	ArrayList<String> streetAddDateList = new ArrayList<>();
	ArrayList<String> streetUpdateDateList = new ArrayList<>();
	ArrayList<Boolean> estateHasStreetsList = new ArrayList<>();
	ArrayList<String> blockCodeList = new ArrayList<>();
	ArrayList<String> blockNameListEN = new ArrayList<>();
	ArrayList<String> blockNameListTW = new ArrayList<>();
	ArrayList<String> blockNameListSC = new ArrayList<>();
	ArrayList<Double> blockLatList = new ArrayList<>();
	ArrayList<Double> blockLngList = new ArrayList<>();
	ArrayList<String> floorCodeList = new ArrayList<>();
	ArrayList<Long> grossFloorList = new ArrayList<>();
	ArrayList<Long> saleableFloorList = new ArrayList<>();
	/**
	 * Market value used as the 0% point for both sliders; 0 disables the slider updates.
	 */
	int marketValue;

	/** Keeps a percentage slider and its label in step with a typed price. */
	public class LtvTextWatcher implements TextWatcher {
		/**
		 * True for the high price field, false for the low one; it selects which field, label and
		 * slider this watcher drives.
		 */
		private boolean isPrimary;
		private EditText input;
		private TextView percentLabel;
		private SeekBar seekBar;

		public LtvTextWatcher(Activity activity, boolean primary) {
			isPrimary = primary;
			if (primary) {
				input = highPriceEdit;
				percentLabel = highPercentLabel;
				seekBar = highPriceSeekBar;
			} else {
				input = lowPriceEdit;
				percentLabel = lowPercentLabel;
				seekBar = lowPriceSeekBar;
			}
		}

		/**
		 * Returns the smallest i in 0..50 with (100 + i) * value / 100 >= loanAmount; ties keep
		 * the later i because of >=. If no step reaches loanAmount, returns 0. Example: value
		 * 1000, loan 1105 gives 11, since 1110 - 1105 = 5 is the least non-negative gap.
		 */
		private int findPercentAbove(long value, long loanAmount) {
			long minDiff = Long.MAX_VALUE;
			int closestPercent = 0;
			for (int i = 0; i <= 50; i++) {
				long adjusted = (100 + i) * value / 100;
				long diff = adjusted - loanAmount;
				if (minDiff >= diff && diff >= 0) {
					closestPercent = i;
					minDiff = diff;
				}
			}
			return closestPercent;
		}

		/**
		 * Mirror of findPercentAbove: returns the i in 0..50 whose (100 - i) * value / 100 is
		 * closest to loanAmount without going over it; returns 0 when no step is at or below
		 * loanAmount.
		 */
		private int findPercentBelow(long value, long loanAmount) {
			long minDiff = Long.MAX_VALUE;
			int closestPercent = 0;
			for (int i = 0; i <= 50; i++) {
				long adjusted = (100 - i) * value / 100;
				long diff = -(adjusted - loanAmount);
				if (minDiff >= diff && diff >= 0) {
					closestPercent = i;
					minDiff = diff;
				}
			}
			return closestPercent;
		}

		public void applyLoanBelowValue(long loanAmount) {
			int percent = 0;
			// Loans at or under half the market value are outside the slider range and leave the
			// slider unchanged; marketValue 0 would make every percent zero.
			long higherBound = marketValue * 50 / 100;
			if (higherBound >= loanAmount || marketValue == 0)
				return;
			if (Math.abs(marketValue - loanAmount) != 0) {
				percent = findPercentBelow(marketValue, loanAmount);
				// Integer division can leave the chosen step still above the loan; one more
				// percent then brings it at or below. Example: marketValue 1000, loan 895 gives 11
				// from the search, which already satisfies 890 <= 895, so no bump.
				if (marketValue * (100 - percent) / 100 > loanAmount) {
					percent += 1;
				}
				// The slider only covers 0..50, so a bumped value of 51 is not shown.
				if (percent <= 50) {
					seekBar.setProgress(percent);
					percentLabel.setText(percent + "%");
					Logger.logDebug("power56", "power56");
				}
			}
		}

		@Override
		public void afterTextChanged(Editable input) {
			// "--" is the placeholder text, not an amount, so it and an empty field are skipped
			// before parsing.
			if (!this.input.getText().toString().equals("--")&& this.input.length() > 0) {
				long loanAmount = parseAmount(this.input.getText().toString());
				// A loan equal to the market value means 0% either way, so nothing is moved.
				if (loanAmount == marketValue)
					return;
				if (isPrimary) {
					// Only a change typed while this field has focus moves the slider, so text set
					// by code from the slider does not loop back into it.
					if (getCurrentFocus() == highPriceEdit) {
						applyLoanAboveValue(loanAmount);
					}
				} else {
					if (getCurrentFocus() == lowPriceEdit) {
						applyLoanBelowValue(loanAmount);
					}
				}
			}
		}

		public void applyLoanAboveValue(long loanAmount) {
			int percent;
			// Only loans at or above the market value are mapped on the upper slider; marketValue
			// 0 would divide nothing useful.
			if (marketValue > loanAmount || marketValue == 0)
				return;
			if (Math.abs(marketValue - loanAmount) != 0) {
				percent = findPercentAbove(marketValue, loanAmount);
				Logger.logDebug("closestPer", "closestPer" + percent);
				// Rounds up when integer division leaves the chosen step below the loan. Example:
				// marketValue 999, loan 1100: the search gives 11 (1108), no bump needed.
				if (marketValue * (100 + percent) / 100 < loanAmount) {
					percent += 1;
				}
				if (percent <= 50) {
					seekBar.setProgress(percent);
					percentLabel.setText(percent + "%");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
	}

	/**
	 * Each spinner level resets every level below it and greys out the valuation button, because a
	 * changed parent makes the lower selections and the loaded lists stale. Only a unit selection
	 * enables the valuation button again.
	 */
	@Override
	public void selceted(MTELSpinner mtelSpinner, int index) {
		// Shown on every selection; it stays unclickable until a unit is chosen.
		addValuationButton.setVisibility(View.VISIBLE);
		switch (mtelSpinner.getId()) {
		case R.id.spDistrict:
			hasValuation = false;
			isbuildingselected = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			estateLayout.setVisibility(View.VISIBLE);
			buildingLayout.setVisibility(View.VISIBLE);
			streetLayout.setVisibility(View.GONE);
			estateSpinner.setText("");
			estateSpinner.setSelected(-1);
			buildingSpinner.setText("");
			buildingSpinner.setSelected(-1);
			blockRowLayout.setVisibility(View.GONE);
			buildingRowLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
			getEstateJson(districtCodeList.get(index));
			getBuildingJson(districtCodeList.get(index));
			mortgageRecordObject.strdistrictcode = districtCodeList.get(index);
			mortgageRecordObject.intdistrictcode = index;
			mortgageRecordObject.strdistrictE = districtNameList.get(index); // return en value
			mortgageRecordObject.strdistrictC = districtNameListTW.get(index); // return tw value
			mortgageRecordObject.strdistrictS = districtNameListSC.get(index); // return cn value
			break;

		case R.id.spEstate:
			hasValuation = false;
			isbuildingselected = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			streetLayout.setVisibility(View.GONE);
			buildingSpinner.setText("");
			buildingSpinner.setSelected(-1);
			streetSpinner.setText("");
			streetSpinner.setSelected(-1);
			blockRowLayout.setVisibility(View.GONE);
			blockSpinner.setText("");
			blockSpinner.setSelected(-1);
			buildingRowLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
			// Street lists are parallel and are rebuilt together for each estate; any list left
			// uncleared would misalign with the others by index.
			streetAreaCodeList.clear();
			streetDistrictCodeList.clear();
			streetCodeList.clear();
			streetNameListEN.clear();
			streetNameListTW.clear();
			streetNameListSC.clear();
			streetShowList.clear();
			streetDeletedList.clear();
			streetAddDateList.clear();
			streetUpdateDateList.clear();
			estateSelectIndex = index;
			// noteBean.datas and estateHasStreetsList are read by the same index as estateCodeList
			// and phaseCodeList, so these lists must be filled in the same order.
			_estatphasedatas phaseInfo = noteBean.datas.get(index);
			if (estateHasStreetsList.get(index)) {
				for (int i = 0; i < phaseInfo.streets.size(); i++) {
					_estatephasestreets streetInfo = phaseInfo.streets.get(i);
					streetAreaCodeList.add(streetInfo.strareacode);
					streetDistrictCodeList.add(streetInfo.strdistrictcode);
					streetCodeList.add(streetInfo.strstreetcode);
					streetNameListEN.add(streetInfo.strstreetE);
					streetNameListTW.add(streetInfo.strstreetC);
					streetNameListSC.add(streetInfo.strstreetS);
					streetShowList.add(streetInfo.intshow);
					streetDeletedList.add(streetInfo.intdeleted);
					streetAddDateList.add(streetInfo.dtadd);
					streetUpdateDateList.add(streetInfo.dtupdate);
				}

				ArrayList<String> arrStreetName = new ArrayList<String>();
				if (LanguageManager.getLanguage(_self).equals("en_US")) {
					arrStreetName.addAll(streetNameListEN);
				} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
					arrStreetName.addAll(streetNameListTW);
				} else {
					arrStreetName.addAll(streetNameListSC);
				}
				// With exactly one street the street spinner stays hidden and its blocks are
				// loaded at once; the record keeps the street code but blank street names.
				if (phaseInfo.streets.size() == 1) { // a single street: go straight to the blocks
					streetSpinner.setSelected(0);
					blockRowLayout.setVisibility(View.GONE);
					blockSpinner.setText("");
					blockSpinner.setSelected(-1);
					buildingRowLayout.setVisibility(View.GONE);
					unitLayout.setVisibility(View.GONE);
					blockRowLayout.setVisibility(View.VISIBLE);
					// Block lookup uses the remembered estate index, since index here belongs to
					// the estate spinner but later street selections arrive with a street index.
					getBlockJson(estateCodeList.get(estateSelectIndex),phaseCodeList.get(estateSelectIndex), streetCodeList.get(0));
					mortgageRecordObject.strstreetcode = streetCodeList.get(0);
					mortgageRecordObject.intstreetcode = 0;
					mortgageRecordObject.strstreetE = ""; // return en value
					mortgageRecordObject.strstreetC = ""; // return tw value
					mortgageRecordObject.strstreetS = ""; // return cn value
					isBlockStreetMode = true;
				} else {
					isBlockStreetMode = false;
					streetLayout.setVisibility(View.VISIBLE);
					ArrayAdapter<String>streetAdapter = new ArrayAdapter<String>(_self,android.R.layout.simple_spinner_dropdown_item, arrStreetName);
					streetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					streetSpinner.setContentList(arrStreetName);
					streetSpinner
							.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
					if (arrStreetName.size() > 0) {
						streetLayout.setVisibility(View.VISIBLE);
						if (arrStreetName.size() == 1)
						{
							streetSpinner.setSelected(0);
							hasValuation = false;
							blockRowLayout.setVisibility(View.GONE);
							blockSpinner.setText("");
							blockSpinner.setSelected(-1);
							buildingRowLayout.setVisibility(View.GONE);
							unitLayout.setVisibility(View.GONE);
							blockRowLayout.setVisibility(View.VISIBLE);
							getBlockJson(estateCodeList.get(estateSelectIndex),phaseCodeList.get(estateSelectIndex), streetCodeList.get(0));
							// This branch reads street names at the estate index, not at 0 as
							// getBlockJson does.
							mortgageRecordObject.strstreetcode = streetCodeList.get(index);
							mortgageRecordObject.intstreetcode = index;
							mortgageRecordObject.strstreetE = streetNameListEN.get(index); // return en value
							mortgageRecordObject.strstreetC = streetNameListTW.get(index); // return tw value
							mortgageRecordObject.strstreetS = streetNameListSC.get(index); // return cn value
						}
					}
				}
			} else {
				blockRowLayout.setVisibility(View.VISIBLE);
				// An estate without streets loads blocks directly with an empty street code.
				getBlockJson(estateCodeList.get(index),phaseCodeList.get(index), "");
			}
			mortgageRecordObject.strestatecode = estateCodeList.get(index);
			mortgageRecordObject.intestatecode = index;
			mortgageRecordObject.strestateE = estateNameListEN.get(index); // return en value
			mortgageRecordObject.strestateC = estateNameListTW.get(index); // return tw value
			mortgageRecordObject.strestateS = estateNameListSC.get(index); // return cn value
			mortgageRecordObject.strphasecode = phaseCodeList.get(index);
			break;

		case R.id.spBlock:
			hasValuation = false;
			buildingRowLayout.setVisibility(View.GONE);
			floorSpinner.setText("");
			floorSpinner.setSelected(-1);
			unitLayout.setVisibility(View.GONE);
			buildingRowLayout.setVisibility(View.VISIBLE);
			getUnitJson(blockCodeList.get(index));
			mortgageRecordObject.strblockcode = blockCodeList.get(index);
			mortgageRecordObject.intblockcode = index;
			mortgageRecordObject.strblockE = blockNameListEN.get(index); // return en value
			mortgageRecordObject.strblockC = blockNameListTW.get(index); // return tw value
			mortgageRecordObject.strblockS = blockNameListSC.get(index); // return cn value
			mortgageRecordObject.fltwgs84latitude = blockLatList.get(index);
			mortgageRecordObject.fltwgs84longitude = blockLngList.get(index);
			break;

		case R.id.spStreet:
			hasValuation = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			blockRowLayout.setVisibility(View.GONE);
			blockSpinner.setText("");
			blockSpinner.setSelected(-1);
			buildingRowLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
			blockRowLayout.setVisibility(View.VISIBLE);
			// estateSelectIndex comes from the last estate selection; a street chosen before any
			// estate would use its initial value 0.
			getBlockJson(estateCodeList.get(estateSelectIndex),phaseCodeList.get(estateSelectIndex), streetCodeList.get(index));
			mortgageRecordObject.strstreetcode = streetCodeList.get(index);
			mortgageRecordObject.intstreetcode = index;
			mortgageRecordObject.strstreetE = streetNameListEN.get(index); // return en value
			mortgageRecordObject.strstreetC = streetNameListTW.get(index); // return tw value
			mortgageRecordObject.strstreetS = streetNameListSC.get(index); // return cn value
			break;

		case R.id.spBuilding:
			hasValuation = false;
			isbuildingselected = true;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			// Choosing a building clears the estate spinner because the two paths are alternatives
			// for the same record fields.
			estateSpinner.setText("");
			estateSpinner.setSelected(-1);
			floorSpinner.setText("");
			floorSpinner.setSelected(-1);
			streetLayout.setVisibility(View.GONE);
			blockRowLayout.setVisibility(View.GONE);
			buildingRowLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
			buildingRowLayout.setVisibility(View.VISIBLE);
			getUnitJson(buildingCodeList.get(index));
			// A building selection fills the same block fields as a block selection, so later
			// steps treat both paths alike.
			mortgageRecordObject.strblockcode = buildingCodeList.get(index);
			mortgageRecordObject.intblockcode = index;
			mortgageRecordObject.strblockE = buildingNameList.get(index);
			mortgageRecordObject.strblockC = buildingNameListTW.get(index);
			mortgageRecordObject.strblockS = buildingNameListSC.get(index);
			mortgageRecordObject.fltwgs84latitude = buildingLatList.get(index);
			mortgageRecordObject.fltwgs84longitude = buildingLngList.get(index);
			break;

		case R.id.spFloor:
			hasValuation = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);

			unitLayout.setVisibility(View.GONE);
			unitSpinner.setText("");
			unitSpinner.setSelected(-1);
			unitLayout.setVisibility(View.VISIBLE);
			ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(_self,
					android.R.layout.simple_spinner_dropdown_item,
					replaceArrZeroString(floorUnitNameList.get(floorCodeList
							.get(index))));
			unitAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			unitSpinner.setContentList(replaceArrZeroString(floorUnitNameList
					.get(floorCodeList.get(index))));
			unitSpinner.setMTELSpinnerSelectedListener(this);
			floorSelectIndex = index;
			mortgageRecordObject.strfloor = floorCodeList.get(index);
			mortgageRecordObject.intfloor = floorSelectIndex;
			mortgageRecordObject.ftgrossfloorarea = grossFloorList.get(index);
			mortgageRecordObject.ftsaleablefloorarea = saleableFloorList.get(index);
			break;

		case R.id.spUnit:
			hasValuation = true;
			addValuationButton.setClickable(true);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation);
			unitSelectIndex = index;
			// floorSelectIndex must still point at the floor whose units fill the unit spinner;
			// the floor case sets it before units are shown.
			mortgageRecordObject.strunitcode = floorUnitCodeList.get(
					floorCodeList.get(floorSelectIndex)).get(unitSelectIndex);
			mortgageRecordObject.intunitcode = unitSelectIndex;
			mortgageRecordObject.strunit = floorUnitNameList.get(
					floorCodeList.get(floorSelectIndex)).get(unitSelectIndex);
			break;

		case R.id.spAgentCompany:
			// The last entry of the company array is the free-text choice; any other choice
			// disables and clears the text field.
			if (index == getResources().getStringArray(R.array.arrAgentCompany).length - 1) {
				agentCompanyOtherEdit.setEnabled(true);
			} else {
				agentCompanyOtherEdit.setEnabled(false);
				agentCompanyOtherEdit.setText("");
			}
			break;

		case R.id.spBankStaffBranch:
			// Same rule as the agent company: only the last entry enables the free-text field.
			if (index == getResources().getStringArray(R.array.arrBankStaffCompany).length - 1) {
				bankStaffBranchOtherEdit.setEnabled(true);
			} else {
				bankStaffBranchOtherEdit.setEnabled(false);
				bankStaffBranchOtherEdit.setText("");
			}
			break;

		case R.id.spArea:
			hasValuation = false;
			isbuildingselected = false;
			addValuationButton.setClickable(false);
			addValuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
			// The area case hides areaLayout and shows it again after the district spinner is
			// cleared, then loads districts for the new area.
			areaLayout.setVisibility(View.GONE);
			districtSpinner.setText("");
			districtSpinner.setSelected(-1);
			estateLayout.setVisibility(View.GONE);
			buildingLayout.setVisibility(View.GONE);
			streetLayout.setVisibility(View.GONE);
			blockRowLayout.setVisibility(View.GONE);
			buildingRowLayout.setVisibility(View.GONE);
			unitLayout.setVisibility(View.GONE);
			areaLayout.setVisibility(View.VISIBLE);
			getDistrictJson(areaCodeList.get(index));
			mortgageRecordObject.strareacode = areaCodeList.get(index);
			mortgageRecordObject.intareacode = index;
			mortgageRecordObject.strareaE = areaNameList.get(index); // return en value
			mortgageRecordObject.strareaC = areaNameListTW.get(index); // return tw value
			mortgageRecordObject.strareaS = areaNameListSC.get(index); // return cn value
			break;
		}
		if (hasValuation) {
			addValuationButton.setVisibility(View.VISIBLE);
		}
		// When the edited record's property name no longer matches the stored record at
		// recordIndex, the dependent fields are reset.
		if (!_AbstractActivity.MortgageRecordObjectList.get(recordIndex).strPropertyNameE.equals(mortgageRecordObject.strPropertyNameE)) {
			resetRecordFields();
		}
	}
}

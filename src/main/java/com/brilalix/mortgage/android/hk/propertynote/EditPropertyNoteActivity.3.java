package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.ncbhk.mortgage.android.hk.R;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing a property note. It loads address levels (area, block and others) from the
 * server into MTELSpinner pickers and listens for clicks, focus, seek bar and spinner events.
 */
public class EditPropertyNoteActivity extends _AbstractActivity implements
        View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener,
        MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener {

    TextView addValuationButton;
    ScrollView scrollView;
    TextView headerText;
    TextView marketValueText;
    TextView labelArea;
    TextView valuationDateText;

    EditText propertyNameInput, amountEditText, highPriceEdit,
            lowPriceEdit, areaText, agentCompanyOtherEdit, agentNameEdit,
            agentPhoneEdit, bankStaffBranchOtherEdit, bankStaffNameEdit,
            bankStaffTelEdit;

    MTELSpinner areaSpinner;
    MTELSpinner districtSpinner;
    MTELSpinner buildingSpinner;
    MTELSpinner estateSpinner;
    MTELSpinner streetSpinner;
    MTELSpinner blockSpinner;
    MTELSpinner floorSpinner;
    MTELSpinner unitSpinner;
    MTELSpinner agentCompanySpinner;
    MTELSpinner staffCompanySpinner;

    ImageView addPhoto1Button, agentImage, addAgentImgCloseImage,
            bankStaffImage, addBankStaffImgCloseImage, addImage,
            alertOnOffImage;
    RelativeLayout valuationResultLayout, addPropertyImgLayout, addAgentImgLayout,
            addBankStaffImgLayout, districtLayout, buildingLayout,
            streetLayout, estateLayout, blockLayout, buildingRowLayout,
            unitLayout;
    TextView saleableAreaText, grossAreaText, yearsText,
            highPercentLabel,
            labelPhoto, labelDate,
            alertLabel, cancelButton, alertLabelText;
    LinearLayout addViewLayout, alertDetailLayout;
    SeekBar grossAreaSeekBar, lowPriceSeekBar;

    /**
     * One flag per pending load. Each load sets its flag to false when it starts and back to true
     * on the main thread when it finishes. The shared progress dialog is dismissed only when all
     * six are true, so concurrent loads keep it visible until the last one completes.
     */
    boolean areaLoaded = true, districtLoaded = true,
            autoFocusEnabled = true, estateLoaded = true,
            blockLoaded = true, isEnabled = true;

    private boolean isActivityDestroyed = false;
    ArrayList<String> areaCodeList = new ArrayList<String>();
    ArrayList<String> areaNameEnList = new ArrayList<String>();
    ArrayList<String> areaNameCList = new ArrayList<String>();
    ArrayList<String> agentCompanyOptions = new ArrayList<String>();
    ArrayList<String> buildingNames = new ArrayList<String>();
    ArrayList<String> blockNames = new ArrayList<String>();
    ArrayList<String> blockCodeList = new ArrayList<String>();
    ArrayList<String> blockNameEnList = new ArrayList<String>();
    ArrayList<String> blockNameCList = new ArrayList<String>();
    ArrayList<String> blockNameSList = new ArrayList<String>();
    ArrayList<Double> blockLatitudeList = new ArrayList<Double>();
    ArrayList<Double> blockLongitudeList = new ArrayList<Double>();
    Handler handler;

    private void findView() {
        addValuationButton = (TextView) findViewById(R.id.btnValuation);
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        headerText = (TextView) findViewById(R.id.txtValutionName);
        marketValueText = (TextView) findViewById(R.id.txtValutionPrice);
        labelArea = (TextView) findViewById(R.id.txtValutionRefNo);
        valuationDateText = (TextView) findViewById(R.id.txtValutionDate);
        saleableAreaText = (TextView) findViewById(R.id.txtSaleableArea);
        grossAreaText = (TextView) findViewById(R.id.txtGrossArea);
        yearsText = (TextView) findViewById(R.id.txtPropertyAge);
        highPercentLabel = (TextView) findViewById(R.id.txtPlusValue);
        labelPhoto = (TextView) findViewById(R.id.txtSubValue);
        alertLabel = (TextView) findViewById(R.id.txtOn);
        alertLabelText = (TextView) findViewById(R.id.txtOff);
        alertOnOffImage = (ImageView) findViewById(R.id.imgAlertBtnOnOff);
        labelDate = (TextView) findViewById(R.id.btnReset);
        cancelButton = (TextView) findViewById(R.id.btnSubmit);
        propertyNameInput = (EditText) findViewById(R.id.edtSearchProperty);
        amountEditText = (EditText) findViewById(R.id.edtPropertyPrice);
        highPriceEdit = (EditText) findViewById(R.id.edtPlusHinsPrice);
        lowPriceEdit = (EditText) findViewById(R.id.edtSubHinsPrice);
        areaText = (EditText) findViewById(R.id.edtRemarks);
        agentCompanyOtherEdit = (EditText) findViewById(R.id.edtAgentCompanyOther);
        agentNameEdit = (EditText) findViewById(R.id.edtAgentName);
        agentPhoneEdit = (EditText) findViewById(R.id.edtAgentTel);
        bankStaffBranchOtherEdit = (EditText) findViewById(R.id.edtBankStaffBranchOther);
        bankStaffNameEdit = (EditText) findViewById(R.id.edtBankStaffName);
        bankStaffTelEdit = (EditText) findViewById(R.id.edtBankStaffTel);
        areaSpinner = (MTELSpinner) findViewById(R.id.spArea);
        districtSpinner = (MTELSpinner) findViewById(R.id.spDistrict);
        buildingSpinner = (MTELSpinner) findViewById(R.id.spBuilding);
        estateSpinner = (MTELSpinner) findViewById(R.id.spEstate);
        streetSpinner = (MTELSpinner) findViewById(R.id.spStreet);
        blockSpinner = (MTELSpinner) findViewById(R.id.spBlock);
        floorSpinner = (MTELSpinner) findViewById(R.id.spFloor);
        unitSpinner = (MTELSpinner) findViewById(R.id.spUnit);
        agentCompanySpinner = (MTELSpinner) findViewById(R.id.spAgentCompany);
        staffCompanySpinner = (MTELSpinner) findViewById(R.id.spBankStaffBranch);
        addPhoto1Button = (ImageView) findViewById(R.id.btnNearBy);
        agentImage = (ImageView) findViewById(R.id.imgAgentNameCard);
        bankStaffImage = (ImageView) findViewById(R.id.imgBankStaffNameCard);
        addImage = (ImageView) findViewById(R.id.imgAdd);
        addAgentImgCloseImage = (ImageView) findViewById(R.id.imgAddAgentImgClose);
        addBankStaffImgCloseImage = (ImageView) findViewById(R.id.imgAddBankStaffImgClose);
        addPropertyImgLayout = (RelativeLayout) findViewById(R.id.LayoutAddPropertyImg);
        addAgentImgLayout = (RelativeLayout) findViewById(R.id.LayoutAddAgentImg);
        addBankStaffImgLayout = (RelativeLayout) findViewById(R.id.LayoutAddBankStaffImg);
        valuationResultLayout = (RelativeLayout) findViewById(R.id.LayoutValutionResult);
        // Kept local because nothing else in the class reads the area row layout.
        RelativeLayout areaLayout = (RelativeLayout) findViewById(R.id.LayoutArea);
        districtLayout = (RelativeLayout) findViewById(R.id.LayoutDistrict);
        buildingLayout = (RelativeLayout) findViewById(R.id.LayoutBuilding);
        estateLayout = (RelativeLayout) findViewById(R.id.LayoutEstate);
        streetLayout = (RelativeLayout) findViewById(R.id.LayoutStreet);
        blockLayout = (RelativeLayout) findViewById(R.id.LayoutBlock);
        buildingRowLayout = (RelativeLayout) findViewById(R.id.LayoutFloor);
        unitLayout = (RelativeLayout) findViewById(R.id.LayoutUnit);
        addViewLayout = (LinearLayout) findViewById(R.id.LayoutAddView);
        alertDetailLayout = (LinearLayout) findViewById(R.id.LayoutPriceHins);
        grossAreaSeekBar = (SeekBar) findViewById(R.id.seekBarPlus);
        lowPriceSeekBar = (SeekBar) findViewById(R.id.seekBarSub);

    }

    /**
     * Fetches the area list for the current language and fills the area spinner. It shows the
     * progress dialog first and clears areaLoaded until the result has been applied on the main
     * thread.
     */
    private void getAreaJson() {
        pd.show();

        areaLoaded = false;
        if (!isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(
                    R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            if (pd.isShowing()) {
                                pd.cancel();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            // The "no network" alert is shown at most once while CoreData.isNoNetworkDialogShow is
            // set, across every load and screen using that flag. When it is already up, only the
            // progress dialog is cancelled so the screen is not left blocked.
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView albox = (TextView) alert
                        .findViewById(android.R.id.message);
                // Centres the alert message text. The message view is looked up only after show(),
                // once the dialog's views exist.
                albox.setGravity(Gravity.CENTER);
            } else {
                if (pd
                        .isShowing()) {
                    pd.cancel();
                }
            }

            return;
        }

        // The network call runs off the main thread. All view changes go through mHandler or
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strjson = CoreData.HTTPDOMAIN_UNITS_AREA
                        + "lang="
                        + LanguageManager
                        .getLanguage(_self);
                JSONObject jsonObject = new JSONObject();
                jsonObject = jsonclass
                        .getJson(strjson);

                // On a timeout the thread stops silently if the activity has been destroyed.
                // Otherwise it falls through to the generic failure message 2 below.
                if (CoreData.isTimeout == true) {
                    if (isActivityDestroyed) {
                        return;
                    }
                } else if (jsonObject == null) {
                    // A null response is reported as message 1, which is kept separate from the
                    // parse or timeout failure message 2.
                    handler.sendEmptyMessage(1);
                    return;
                } else {
                    try {
                        if (isAPIStatusOK(strjson)) {

                            // These four lists are parallel: index i in each refers to the same
                            // "datas" entry. They are cleared together before refilling, so a
                            // repeated load never appends duplicates.
                            areaCodeList.clear();
                            areaNameEnList.clear();
                            areaNameCList.clear();
                            agentCompanyOptions.clear();

                            for (int i = 0; i < jsonObject
                                    .getJSONArray("datas").length(); i++) {
                                // Only the code is trimmed, so code comparisons ignore padding
                                // while display names keep the server text as sent.
                                areaCodeList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strareacode").trim());
                                areaNameEnList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strareaE"));
                                areaNameCList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strareaC"));
                                // agentCompanyOptions holds the strareaS names. It is the fallback
                                // name list for any language other than en_US and zh_TW.
                                agentCompanyOptions.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strareaS"));
                            }

                            // The lists are filled on this worker thread but are read and bound to
                            // the spinner only inside this main-thread post.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    areaLoaded = true;
                                    // Dismiss the progress dialog only once every pending request has finished
                                    if (pd
                                            .isShowing()) {
                                        // Every flag must be true here. A flag left false by a
                                        // load that never finished keeps the dialog open until it
                                        // is cancelled.
                                        if (areaLoaded
                                                && districtLoaded
                                                && autoFocusEnabled
                                                && estateLoaded
                                                && blockLoaded
                                                && isEnabled) {
                                            pd
                                                    .dismiss();
                                        }
                                    }

                                    // Picks the name list by language: "en_US" uses English names,
                                    // "zh_TW" uses strareaC, and anything else uses the strareaS
                                    // list. A copy is taken so the spinner content does not change
                                    // when the lists are cleared by a later load.
                                    List<String> strAreaStringArray = new ArrayList();
                                    strAreaStringArray
                                            .addAll(LanguageManager
                                                    .getLanguage(_self)
                                                    .equals("en_US") ? areaNameEnList
                                                    : (LanguageManager
                                                    .getLanguage(
                                                            _self)
                                                    .equals("zh_TW") ? areaNameCList
                                                    : agentCompanyOptions));
                                    ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(
                                            _self,
                                            android.R.layout.simple_spinner_dropdown_item,
                                            strAreaStringArray);
                                    areaAdapter
                                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    // The spinner is fed the list directly. The ArrayAdapter built
                                    // above is configured but never attached to it.
                                    areaSpinner
                                            .setContentList(strAreaStringArray);
                                    // Registering this activity lets area selections reach the
                                    // spinner-selected callback.
                                    areaSpinner
                                            .setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
                                }
                            });
                        }
                        return;
                    } catch (JSONException e) {
                        Logger.logError(TAG, "getAreaJson JSONException"
                                + e.getMessage());
                    }
                }
                // Reached after a timeout on a live activity or a JSONException. Both cases are
                // reported to the handler as message 2.
                handler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Loads the blocks for the given codes and fills the block spinner. estatescode must not be
     * null because it is compared with equals. An empty estatescode selects the URL form without
     * streetId.
     */
    private void getBlockJson(final String areacode,
                              final String districtcode, final String estatescode) {
        pd.show();

        blockLoaded = false;

        if (!isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(
                    R.string.normal_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            if (pd.isShowing()) {
                                pd.cancel();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(false);
            // Same once-only "no network" alert as in getAreaJson.
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alert = builder.show();
                TextView albox = (TextView) alert
                        .findViewById(android.R.id.message);
                albox.setGravity(Gravity.CENTER);
            } else {
                if (pd
                        .isShowing()) {
                    pd.cancel();
                }
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                String strjson = "";
                // With an empty estatescode, phaseId is just districtcode (for example "P1" + ""
                // gives "P1"). Otherwise phaseId is districtcode and streetId joins both codes, so
                // "P1" and "S2" give "P1S2".
                if (estatescode.equals("")) {
                    strjson = CoreData.HTTPDOMAIN_UNITS_BLOCK
                            + "lang="
                            + LanguageManager
                            .getLanguage(_self)
                            + "&estateId="
                            + Uri.encode(areacode)
                            + "&phaseId="
                            + Uri.encode(districtcode
                            + estatescode);

                } else {
                    strjson = CoreData.HTTPDOMAIN_UNITS_BLOCK
                            + "lang="
                            + LanguageManager
                            .getLanguage(_self)
                            + "&estateId="
                            + Uri.encode(areacode)
                            + "&phaseId="
                            + Uri.encode(districtcode)
                            + "&streetId="
                            + Uri.encode(districtcode
                            + estatescode);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject = jsonclass
                        .getJson(strjson);

                // Timeout handling matches getAreaJson: stop if destroyed, else fall through to
                // message 2.
                if (CoreData.isTimeout == true) {
                    if (isActivityDestroyed) {
                        return;
                    }
                } else if (jsonObject == null) {
                    handler.sendEmptyMessage(1);
                    return;
                } else {
                    try {
                        if (isAPIStatusOK(strjson)) {

                            // Six parallel lists: index i in each refers to the same block. They
                            // are cleared together so codes, names and coordinates stay aligned.
                            blockCodeList.clear();
                            blockNameEnList.clear();
                            blockNameCList.clear();
                            blockNameSList.clear();
                            blockLatitudeList.clear();
                            blockLongitudeList.clear();

                            for (int i = 0; i < jsonObject
                                    .getJSONArray("datas").length(); i++) {
                                blockCodeList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strblockcode").trim());
                                blockNameEnList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strblockE"));
                                blockNameCList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strblockC"));
                                blockNameSList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i).getString(
                                                "strblockS"));

                                // getDouble throws JSONException for a missing or non-numeric
                                // coordinate. That ends the loop with the lists partly filled and
                                // leads to message 2.
                                blockLatitudeList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i)
                                        .getDouble("fltwgs84latitude"));
                                blockLongitudeList.add(jsonObject
                                        .getJSONArray("datas")
                                        .getJSONObject(i)
                                        .getDouble("fltwgs84longitude"));
                            }

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    blockLoaded = true;
                                    // Dismiss the progress dialog only once every pending request has finished
                                    if (pd
                                            .isShowing()) {
                                        // Same all-loads-finished check as in the area callback.
                                        // Any new load flag must be added to both conditions.
                                        if (areaLoaded
                                                && districtLoaded
                                                && autoFocusEnabled
                                                && estateLoaded
                                                && blockLoaded
                                                && isEnabled) {
                                            pd
                                                    .dismiss();
                                        }
                                    }

                                    // Same language choice as for areas: "en_US" uses English
                                    // names, "zh_TW" uses strblockC, and any other language uses
                                    // strblockS.
                                    List<String> blockStringArray = new ArrayList();
                                    blockStringArray
                                            .addAll(LanguageManager
                                                    .getLanguage(_self)
                                                    .equals("en_US") ? blockNameEnList
                                                    : (LanguageManager
                                                    .getLanguage(
                                                            _self)
                                                    .equals("zh_TW") ? blockNameCList
                                                    : blockNameSList));
                                    ArrayAdapter<String> blockAdapter = new ArrayAdapter<String>(
                                            _self,
                                            android.R.layout.simple_spinner_dropdown_item,
                                            blockStringArray);
                                    blockAdapter
                                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    blockSpinner
                                            .setContentList(blockStringArray);
                                    // Registering this activity routes block selections to the
                                    // spinner-selected callback.
                                    blockSpinner
                                            .setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
                                }
                            });

                        }
                        return;
                    } catch (JSONException e) {
                        Logger.logError(TAG, "getBlockJson JSONException"
                                + e.getMessage());
                    }
                }
                // Reached after a timeout on a live activity or a JSONException, reported as
                // message 2.
                handler.sendEmptyMessage(2);
            }
        }).start();

    }

}

package com.brilalix.mortgage.android.hk.valuation;

import android.MTEL.spinner.MTELSpinner;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.propertynote.AddPropertyNoteNearByActivity;
import com.brilalix.mortgage.android.hk.propertynote.PropertyNoteDetailActivity;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.mtel.jsonbean._estatephasestreets;
import com.mtel.jsonbean._estatphasedatas;
import com.mtel.jsonbean.addPropertyNoteBean;
import com.ncbhk.mortgage.android.hk.R;

import common.data.json.mapper.JsonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for clicks, seek bar moves, spinner selections, empty spinners
 * and focus changes, so every control on the screen ends up in one of this class's callbacks;
 * selceted and onClick branch on the view id to tell the sources apart.
 */
public class ValuationActivity extends _AbstractActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MTELSpinner.MTELSpinnerSelcetedListener,
        MTELSpinner.MTELSpinnerNoContentListener, View.OnFocusChangeListener {

    ImageView nearByButton, alertToggle;

    TextView valuationButton, valuationNameText, valuationPriceText, refNoText, valuationDateText, saleableAreaText,
            grossAreaText, propertyAgeText, plusValueText, subValueText, onText, offText, resetButton, submitButton;

    EditText plusPriceEdit, subPriceEdit;

    RelativeLayout valuationResultLayout, areaLayout, districtLayout, buildingLayout, estateLayout, streetLayout,
            blockLayout, floorLayout, unitLayout;

    LinearLayout priceHinsLayout;

    MTELSpinner areaSpinner, districtSpinner, buildingSpinner, estateSpinner, streetSpinner, blockSpinner,
            floorSpinner, unitSpinner;

    SeekBar plusSeekBar, subSeekBar;

    /**
     * propertyName is built from the spinner texts when the valuation button is pressed and is
     * shown in the result; successStatus, refNo and ccDate come from the valuation response.
     * districtCode, blockCode, estateCode and phaseCode are set only by onActivityResult and are
     * matched against the loaded lists while a restore is pending.
     */
    String propertyName = "", ccDate = "", successStatus = "", refNo = "", districtCode, blockCode, estateCode, phaseCode;
    /**
     * The first five values are overwritten by each valuation response; plusPercent and subPercent
     * mirror the two seek bars and are updated in onProgressChanged.
     */
    int forcedSaleValue = 0, grossFloorArea = 0, marketValue = 0, propertyYears = 0, saleableFloorArea = 0,
            plusPercent = 0, subPercent = 0;
    /**
     * highPrice and lowPrice are the market value plus or minus the current seek bar percentage;
     * editDate and valuationDate come from getCurrentDate at submit time and at response time
     * respectively.
     */
    Long highPrice = 0L, lowPrice = 0L, editDate = 0L, valuationDate = 0L;
    /**
     * Set in onStop and cleared in onResume; each worker thread checks it after a timeout and
     * sends no message while the screen is stopped, so no timeout dialog is built for a stopped
     * screen.
     */
    private boolean stopped = false;
    /**
     * True only after a pick in the building spinner; saveValuation uses it to choose the property
     * name form without estate and street and to set intchooseBuilding to 1.
     */
    boolean isBuildingSelected = false;

    /**
     * estateIndex is kept from the estate pick so later street picks fetch blocks of the same
     * estate. floorIndex indexes floorNames in its sorted, de-duplicated order, and unitIndex
     * indexes that floor's list in floorUnitCodes and floorUnitNames.
     */
    int estateIndex, floorIndex, unitIndex;

    /**
     * Set by getUnitJson when the block or building has exactly one record standing for the whole
     * building; it hides the floor and unit pickers and makes the valuation use unitCodes.get(0).
     */
    boolean singleUnit = false;
    /**
     * Set on each estate pick: true when the estate has exactly one street, which is then chosen
     * automatically; it changes the property name form in onClick and saveValuation.
     */
    boolean singleStreet = false;

    /**
     * alertOn follows the alert toggle; valuationDone turns true only after a successful response
     * and makes back and reset ask for confirmation; unitSelected gates both the valuation and the
     * submit buttons.
     */
    boolean alertOn = false;
    boolean valuationDone = false;
    boolean unitSelected = false;

    /**
     * The mapped estate response; an estate pick reads its streets through
     * estateData.datas.get(pos), so it relies on datas having the same order as estateCodes, which
     * getEstateJson fills from the same loop.
     */
    addPropertyNoteBean estateData;
    /**
     * True while a location returned from the nearby screen is being re-selected level by level;
     * each loader auto-selects only while it holds. loadFlags is allocated in onActivityResult
     * just before this turns true, so every read of the array happens under this flag.
     */
    boolean pendingRestore = false;
    boolean[] loadFlags; // area, district, block or building

    /**
     * areaCode and isBuilding come from onActivityResult; isBuilding makes the restore load
     * buildings instead of estates.
     */
    String areaCode;
    boolean isBuilding = false;
    /**
     * buildingsLoaded and estatesLoaded pair up the two loads started for one district so pd is
     * dismissed only after both results have been posted; both are set back to false at that
     * point, ready for the next district.
     */
    boolean buildingsLoaded = false;
    boolean estatesLoaded = false;

    /**
     * Parallel lists: each loader clears and refills a group together, so index i of a code list
     * matches index i of the English, traditional and simplified name lists, and a spinner
     * position picks the same index in all of them. The street lists are filled from estateData on
     * an estate pick, not from a request of their own.
     */
    ArrayList<String> areaCodes = new ArrayList<>(), areaNamesE = new ArrayList<>(), areaNamesC = new ArrayList<>(),
            areaNamesS = new ArrayList<>(), districtCodes = new ArrayList<>(), districtNamesE = new ArrayList<>(),
            districtNamesC = new ArrayList<>(), districtNamesS = new ArrayList<>(),

    buildingCodes = new ArrayList<>(), buildingNamesE = new ArrayList<>(), buildingNamesC = new ArrayList<>(),
            buildingNamesS = new ArrayList<>(),

    estateCodes = new ArrayList<>(), estatePhaseCodes = new ArrayList<>(), estateNamesE = new ArrayList<>(),
            estateNamesC = new ArrayList<>(), estateNamesS = new ArrayList<>(),

    streetAreaCodes = new ArrayList<>(), streetDistrictCodes = new ArrayList<>(), streetCodes = new ArrayList<>(),
            streetNamesE = new ArrayList<>(), streetNamesC = new ArrayList<>(), streetNamesS = new ArrayList<>(),
            streetShow = new ArrayList<>(), streetDeleted = new ArrayList<>(), streetAddDates = new ArrayList<>(),
            streetUpdateDates = new ArrayList<>();

    /**
     * Coordinates of each building, in the same order as buildingCodes; a building pick copies
     * them into the record.
     */
    ArrayList<Double> buildingLatitudes = new ArrayList<>(), buildingLongitudes = new ArrayList<>();

    /**
     * isStreet flags per building and per estate; only estateIsStreet decides whether an estate
     * pick builds a street list.
     */
    ArrayList<Boolean> buildingIsStreet = new ArrayList<>(), estateIsStreet = new ArrayList<>();

    /**
     * Refilled by getBlockJson in one loop together with the coordinates below, so codes, names
     * and coordinates share an index.
     */
    ArrayList<String> blockCodes = new ArrayList<>(), blockNamesE = new ArrayList<>(), blockNamesC = new ArrayList<>(),
            blockNamesS = new ArrayList<>();

    ArrayList<Double> blockLatitudes = new ArrayList<>(), blockLongitudes = new ArrayList<>();

    /**
     * One entry per record of the unit response, in response order, with codes trimmed; floorNames
     * is the exception, because getUnitJson rewrites it as the unique, sorted floor list after the
     * loop.
     */
    ArrayList<String> unitDistrictCodes = new ArrayList<>(), unitEstateCodes = new ArrayList<>(),
            unitPhaseCodes = new ArrayList<>(), unitStreetCodes = new ArrayList<>(),
            unitBlockCodes = new ArrayList<>(), unitCodes = new ArrayList<>(), floorNames = new ArrayList<>(),
            floorNumbers = new ArrayList<>(), unitNames = new ArrayList<>();

    /**
     * Gross and saleable areas per unit record, read back by row index after a unit pick, or from
     * row 0 for a whole-building record.
     */
    ArrayList<Long> grossAreas = new ArrayList<>(), saleableAreas = new ArrayList<>();
    ArrayList<String> unitShow = new ArrayList<>(), unitDeleted = new ArrayList<>(), unitAddDates = new ArrayList<>(),
            unitUpdateDates = new ArrayList<>();
    /**
     * Both maps are keyed by floor name and replaced on every unit load; each value lists that
     * floor's unit codes or names in response order, taken untrimmed from the JSON.
     */
    HashMap<String, ArrayList<String>> floorUnitCodes, floorUnitNames;

    // what: 1 = empty response, 2 = timeout, 3 = save after the push alert request
    Handler handler = new Handler() {
        // The handler is created while the activity is constructed, so its messages are handled on
        // that thread and can touch views; worker threads use it to report an empty response, a
        // timeout, or a finished alert request. Case 3 and default return early because builder is
        // only assigned in cases 1 and 2.
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder;
            switch (msg.what) {
                // An empty response shows a message whose only button closes the whole screen.
                case 1:
                    builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.remind_certPinning);
                    builder.setNegativeButton(R.string.security_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    break;
                // A timeout only closes the message and pd, leaving the screen as it was so the
                // user can pick again.
                case 2:
                    builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.error_msg6);
                    builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    });
                    break;
                case 3:
                    // Reached when postPushAlertOnOff, given this handler in onClick, reports
                    // back; UnitPushId must be in the record before saveValuation bookmarks it.
                    mortgageRecordObject.UnitPushId = UnitIdforAlertPush;
                    saveValuation();
                    return;
                default:
                    return;
            }
            // Not cancelable, so the dialog can only be left through its button; the message view
            // is looked up after show because the platform's android.R.id.message view exists only
            // once the dialog is shown.
            builder.setCancelable(false);
            TextView messageText = (TextView) builder.show().findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    };

    /**
     * findView must run before setListener and before any loader, because they use the view fields
     * it assigns. The valuation button starts disabled and is enabled only once a unit, or a
     * single whole-building record, is known. The terms dialog and the area request start
     * together.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valuation);
        findView();
        setListener();
        HitRateManager.getInstance().logHit(_self, HitRateType.instant_valuation.instant_valuation.name(),
                HitRateType.instant_valuation.instant_valuation_section.name());
        valuationButton.setClickable(false);
        valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
        showTncDialog();
        getAreaJson();

        preInternalSQL();

        ((ImageView) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a valuation on screen the back arrow asks to reset instead of leaving;
                // otherwise it closes the screen.
                if (valuationDone) {
                    confirmResetValuation();
                } else {
                    _self.finish();
                }
            }
        });

    }

    /**
     * Shows the valuation terms in a non-cancelable dialog: declining finishes the activity,
     * accepting dismisses it, and if isValutionTNCAccepted is false at that moment a second,
     * non-cancelable message is shown whose button opens the terms again.
     */
    protected void showTncDialog() {
        AlertDialog.Builder tncDialog = new AlertDialog.Builder(_self);
        LinearLayout tncView = (LinearLayout) ((LayoutInflater) _self.getSystemService(_self.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.tncdialog, null);
        TextView contentTextView = (TextView) tncView.findViewById(R.id.text_valution_property_tnc_content);
        // Without tncObjectList the layout's own text stays in place.
        if (tncObjectList != null) {
            contentTextView.setText(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.TNCPropertyValuation));
        }

        isValutionTNCAccepted = true;
        tncDialog.setPositiveButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_accept),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isValutionTNCAccepted) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                            builder.setMessage(getResources().getString(R.string.error_msg2));
                            builder.setPositiveButton(getResources().getString(R.string.normal_yes),
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showTncDialog();
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setCancelable(false);
                            AlertDialog dialog2 = builder.create();
                            dialog2.show();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.apply_now_aip_tnc_dialog_not_accept),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _self.finish();
                        isValutionTNCAccepted = false;
                    }
                });
        tncDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                isValutionTNCAccepted = false;
            }
        });
        tncDialog.setCancelable(false);
        tncDialog.setView(tncView);
        tncDialog.create().show();
    }

    /**
     * Binds every view field once; the casts must match the view types in activity_valuation, and
     * all other methods assume these fields are set.
     */
    private void findView() {
        nearByButton = (ImageView) findViewById(R.id.btnNearBy);
        valuationButton = (TextView) findViewById(R.id.btnValution);
        valuationNameText = (TextView) findViewById(R.id.txtValutionName);
        valuationPriceText = (TextView) findViewById(R.id.txtValutionPrice);
        refNoText = (TextView) findViewById(R.id.txtValutionRefNo);
        valuationDateText = (TextView) findViewById(R.id.txtValutionDate);
        saleableAreaText = (TextView) findViewById(R.id.txtSaleableArea);
        grossAreaText = (TextView) findViewById(R.id.txtGrossArea);
        propertyAgeText = (TextView) findViewById(R.id.txtPropertyAge);
        plusValueText = (TextView) findViewById(R.id.txtPlusValue);
        subValueText = (TextView) findViewById(R.id.txtSubValue);
        onText = (TextView) findViewById(R.id.txtOn);
        offText = (TextView) findViewById(R.id.txtOff);
        resetButton = (TextView) findViewById(R.id.btnReset);
        submitButton = (TextView) findViewById(R.id.btnSubmit);

        plusPriceEdit = (EditText) findViewById(R.id.edtPlusHinsPrice);
        subPriceEdit = (EditText) findViewById(R.id.edtSubHinsPrice);

        valuationResultLayout = (RelativeLayout) findViewById(R.id.LayoutValutionResult);
        areaLayout = (RelativeLayout) findViewById(R.id.LayoutArea);
        districtLayout = (RelativeLayout) findViewById(R.id.LayoutDistrict);
        buildingLayout = (RelativeLayout) findViewById(R.id.LayoutBuilding);
        estateLayout = (RelativeLayout) findViewById(R.id.LayoutEstate);
        streetLayout = (RelativeLayout) findViewById(R.id.LayoutStreet);
        blockLayout = (RelativeLayout) findViewById(R.id.LayoutBlock);
        floorLayout = (RelativeLayout) findViewById(R.id.LayoutFloor);
        unitLayout = (RelativeLayout) findViewById(R.id.LayoutUnit);

        areaSpinner = (MTELSpinner) findViewById(R.id.spArea);
        districtSpinner = (MTELSpinner) findViewById(R.id.spDistrict);
        buildingSpinner = (MTELSpinner) findViewById(R.id.spBuilding);
        estateSpinner = (MTELSpinner) findViewById(R.id.spEstate);
        streetSpinner = (MTELSpinner) findViewById(R.id.spStreet);
        blockSpinner = (MTELSpinner) findViewById(R.id.spBlock);
        floorSpinner = (MTELSpinner) findViewById(R.id.spFloor);
        unitSpinner = (MTELSpinner) findViewById(R.id.spUnit);

        plusSeekBar = (SeekBar) findViewById(R.id.seekBarPlus);
        subSeekBar = (SeekBar) findViewById(R.id.seekBarSub);

        alertToggle = (ImageView) findViewById(R.id.imgAlertBtnOnOff);

        priceHinsLayout = (LinearLayout) findViewById(R.id.LayoutPriceHins);
    }

    /**
     * Loads the area list, the first level of the cascade. It shares its shape with the other
     * loaders: show pd, and when offline show the no-network message; otherwise fetch on a new
     * thread, replace the level's lists there, and post the spinner update through mHandler. While
     * pendingRestore is true the posted code also selects the stored area and starts the district
     * load.
     */
    private void getAreaJson() {
        pd.show();
        pd.setCancelable(false);
        if (isInternetConnection() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing())
                        pd.cancel();
                    CoreData.isNoNetworkDialogShow = false;
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            // CoreData.isNoNetworkDialogShow is shared by all loaders, so when two start together,
            // as the estate and building loads after a district pick do, only the first shows the
            // message and the second just cancels pd; the message's button clears the flag again.
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog noNetWorkDialog = builder.show();
                TextView messageText = (TextView) noNetWorkDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else {
                if (pd.isShowing()) {
                    pd.cancel();
                }
            }
        } else {
            // Query parameters are appended straight to the base constant, so the constant must
            // already end with its separator; the language code chooses the language of the
            // returned names.
            final String andUrl = CoreData.HTTPDOMAIN_UNITS_AREA + "lang=" + LanguageManager.getLanguage(_self);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // fetchJson blocks, which is why it runs on this thread. CoreData.isTimeout is
                    // checked before the result, so a timeout wins even when an object came back;
                    // a null object otherwise sends message 1.
                    JSONObject jObject = jsonclass.fetchJson(andUrl);
                    if (CoreData.isTimeout) {
                        if (stopped) return;
                        handler.sendEmptyMessage(2);
                    } else if (jObject != null) {

                        try {
                            // Only when isAPIStatusOK accepts the response are the lists replaced
                            // and the update posted; otherwise the old lists stay as they were.
                            if (isAPIStatusOK(andUrl)) {
                                // Codes are trimmed when stored, because the restore code compares
                                // them with trimmed codes from the returned intent.
                                areaCodes.clear();
                                areaNamesE.clear();
                                areaNamesC.clear();
                                areaNamesS.clear();

                                // A missing key throws JSONException, which is caught below; the
                                // lists then hold only the records read so far and nothing is
                                // posted.
                                for (int i = 0; i < jObject.getJSONArray("datas").length(); i++) {
                                    areaCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strareacode").trim());
                                    areaNamesE.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strareaE"));
                                    areaNamesC.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strareaC"));
                                    areaNamesS.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strareaS"));
                                }
                                // The spinner text list is chosen by language: en_US takes the
                                // English names, zh_TW the traditional names, and any other value
                                // the simplified names.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pd.isShowing()) pd.dismiss();
                                        ArrayList<String> areaAlNames = new ArrayList<>();
                                        areaAlNames.addAll(LanguageManager.getLanguage(_self)
                                                .equals("en_US") ? areaNamesE : LanguageManager
                                                .getLanguage(_self).equals("zh_TW") ? areaNamesC : areaNamesS);
                                        ArrayAdapter<String> areaSpinnerList = new ArrayAdapter<>(
                                                _self, android.R.layout.simple_spinner_dropdown_item,
                                                areaAlNames);
                                        areaSpinnerList
                                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        // The spinner receives a fresh copy of the chosen names,
                                        // so later clears of the name lists on a worker thread do
                                        // not change what it shows.
                                        areaSpinner.setContentList(areaAlNames);
                                        areaSpinner.setMTELSpinnerSelectedListener(ValuationActivity.this);

                                        // On restore the first area whose code equals areaCode is
                                        // selected, copied into the record, and the district load
                                        // is started for it; with no match nothing is chained and
                                        // pendingRestore stays true.
                                        if (pendingRestore) {
                                            for (int i = 0; i < areaCodes.size(); i++) {
                                                if (areaCodes.get(i).equals(areaCode)) {
                                                    areaSpinner.setSelected(i);
                                                    mortgageRecordObject.strareacode = areaCodes.get(i);
                                                    mortgageRecordObject.intareacode = i;
                                                    mortgageRecordObject.strareaE = areaNamesE.get(i);
                                                    mortgageRecordObject.strareaC = areaNamesC.get(i);
                                                    mortgageRecordObject.strareaS = areaNamesS.get(i);
                                                    getDistrictJson(areaCode);
                                                    loadFlags[0] = true;
                                                    checkLoadComplete();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Loads the estates of a district. Unlike the other loaders it maps the response into
     * addPropertyNoteBean and keeps it as estateData, because an estate pick later needs the
     * nested street list of that estate.
     */
    private void getEstateJson(final String districtId) {
        pd.show();
        pd.setCancelable(false);
        if (isInternetConnection() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing())
                        pd.cancel();
                    CoreData.isNoNetworkDialogShow = false;
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog noNetWorkDialog = builder.show();
                TextView messageText = (TextView) noNetWorkDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else {
                if (pd.isShowing()) {
                    pd.cancel();
                }
            }
        } else {
            // The district id goes through Uri.encode so spaces or reserved characters do not
            // break the query.
            final String andUrl = CoreData.HTTPDOMAIN_UNITS_ESTATE + "lang=" + LanguageManager.getLanguage(_self)
                    + "&districtId=" + Uri.encode(districtId);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    JSONObject jObject = jsonclass.fetchJson(andUrl);
                    if (CoreData.isTimeout) {
                        if (stopped) return;
                        handler.sendEmptyMessage(2);
                    } else if (jObject != null) {
                        if (isAPIStatusOK(andUrl)) {
                            // The raw JSON for this URL is taken from JsonMapper.getRawData and
                            // mapped whole, rather than read key by key from jObject.
                            String jsonString = JsonMapper.getRawData(andUrl);

                            // The street lists are cleared as well, since any street list built
                            // from the previous estateData no longer matches the new estates.
                            estateCodes.clear();
                            estatePhaseCodes.clear();
                            estateNamesE.clear();
                            estateNamesC.clear();
                            estateNamesS.clear();
                            streetAreaCodes.clear();
                            streetDistrictCodes.clear();
                            streetCodes.clear();
                            streetNamesE.clear();
                            streetNamesC.clear();
                            streetNamesS.clear();
                            streetShow.clear();
                            streetDeleted.clear();
                            streetAddDates.clear();
                            streetUpdateDates.clear();
                            estateIsStreet.clear();

                            if (!(jsonString == null) || !(jsonString == "")) {
                                estateData = JsonMapper.fromJson(jsonString, new addPropertyNoteBean());

                                // When mapping yields null, all lists stay empty and the posted
                                // code shows an empty spinner and registers the no-content
                                // callback.
                                if (estateData != null) {
                                    for (int i = 0; i < estateData.datas.size(); i++) {
                                        _estatphasedatas estateAtIndex = estateData.datas.get(i);
                                        estateCodes.add(estateAtIndex.strestatecode.trim());
                                        estatePhaseCodes.add(estateAtIndex.strphasecode.trim());
                                        estateNamesE.add(estateAtIndex.strestatephaseE);
                                        estateNamesC.add(estateAtIndex.strestatephaseC);
                                        estateNamesS.add(estateAtIndex.strestatephaseS);
                                        // Codes are trimmed here as in the other loaders; the
                                        // restore below trims estateCode too before comparing.
                                        estateIsStreet.add(estateAtIndex.isStreet);
                                    }
                                }
                            }

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Set on every posted estate result, so the pd check below
                                    // completes as soon as the building result has also arrived,
                                    // whichever of the two comes first.
                                    estatesLoaded = true;

                                    // the progress dialog closes once both estates and buildings are loaded
                                    if (estatesLoaded && buildingsLoaded) {
                                        // Both flags are cleared once pd is dismissed, so the next
                                        // district pick waits for its own two results.
                                        estatesLoaded = false;
                                        buildingsLoaded = false;

                                        pd.dismiss();
                                    }

                                    ArrayList<String> estateAlNames = new ArrayList<>();
                                    estateAlNames.addAll(LanguageManager.getLanguage(_self)
                                            .equals("en_US") ? estateNamesE : LanguageManager.getLanguage(_self)
                                            .equals("zh_TW") ? estateNamesC : estateNamesS);

                                    ArrayAdapter<String> estateSpinnerList = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, estateAlNames);
                                    estateSpinnerList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    estateSpinner.setContentList(estateAlNames);
                                    estateSpinner.setMTELSpinnerSelectedListener(ValuationActivity.this);

                                    // A non-empty list shows the estate row; an empty one
                                    // registers this activity for the no-content callback, so
                                    // handleNoContentEvent can tell the user there is no record.
                                    if (estateAlNames.size() > 0) {
                                        estateLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        estateSpinner.setMTELSpinnerNoContentListener(ValuationActivity.this);
                                    }

                                    // On restore the first estate whose trimmed code matches is
                                    // selected and copied, including its phase code, and blocks
                                    // are loaded with the restored estateCode and phaseCode and no
                                    // street; this level sets no load flag, the block loader sets
                                    // index 2.
                                    if (pendingRestore) {
                                        for (int i = 0; i < estateCodes.size(); i++) {
                                            if (estateCodes.get(i).trim().equals(estateCode.trim())) {
                                                estateSpinner.setSelected(i);
                                                mortgageRecordObject.strestatecode = estateCodes.get(i);
                                                mortgageRecordObject.intestatecode = i;
                                                mortgageRecordObject.strestateE = estateNamesE.get(i);
                                                mortgageRecordObject.strestateC = estateNamesC.get(i);
                                                mortgageRecordObject.strestateS = estateNamesS.get(i);
                                                mortgageRecordObject.strphasecode = estatePhaseCodes.get(i);
                                                if (blockCodes != null) {
                                                    getBlockJson(estateCode, phaseCode, "");
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Loads the blocks of an estate phase, optionally narrowed to one street. An empty streetId
     * leaves out the street parameter; otherwise the street parameter is the phase id followed by
     * the street id, so phaseId "P1" and streetId "S9" send "P1S9".
     */
    private void getBlockJson(final String estateId, final String phaseId, final String streetId) {
        pd.show();
        pd.setCancelable(false);
        if (isInternetConnection() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing())
                        pd.cancel();
                    CoreData.isNoNetworkDialogShow = false;
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog noNetWorkDialog = builder.show();
                TextView messageText = (TextView) noNetWorkDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else {
                if (pd.isShowing()) {
                    pd.cancel();
                }
            }
        } else {
            final String andUrl;

            if (streetId.equals("")) {
                andUrl = CoreData.HTTPDOMAIN_UNITS_BLOCK + "lang=" + LanguageManager.getLanguage(_self)
                        + "&estateId=" + Uri.encode(estateId) + "&phaseId=" + Uri.encode(phaseId);
            } else {
                andUrl = CoreData.HTTPDOMAIN_UNITS_BLOCK + "lang=" + LanguageManager.getLanguage(_self)
                        + "&estateId=" + Uri.encode(estateId) + "&phaseId=" + Uri.encode(phaseId)
                        + "&streetId=" + Uri.encode(phaseId + streetId);
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObject = jsonclass.fetchJson(andUrl);
                    if (CoreData.isTimeout) {
                        if (stopped) return;
                        handler.sendEmptyMessage(2);
                    } else if (jObject != null) {
                        try {
                            if (isAPIStatusOK(andUrl)) {
                                // Block codes, names and coordinates are replaced together so they
                                // keep one index; coordinates are read with getDouble and later
                                // copied into the record on a pick.
                                blockCodes.clear();
                                blockNamesE.clear();
                                blockNamesC.clear();
                                blockNamesS.clear();
                                blockLatitudes.clear();
                                blockLongitudes.clear();

                                for (int i = 0; i < jObject.getJSONArray("datas").length(); i++) {

                                    blockCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockcode").trim());
                                    blockNamesE.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockE"));
                                    blockNamesC.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockC"));
                                    blockNamesS.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockS"));
                                    blockLatitudes.add(jObject.getJSONArray("datas").getJSONObject(i).getDouble("fltwgs84latitude"));
                                    blockLongitudes.add(jObject.getJSONArray("datas").getJSONObject(i).getDouble("fltwgs84longitude"));
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pd.isShowing()) {
                                            pd.dismiss();
                                        }

                                        ArrayList<String> blockAlNames = new ArrayList<>();
                                        blockAlNames.addAll(LanguageManager.getLanguage(_self)
                                                .equals("en_US") ? blockNamesE : LanguageManager
                                                .getLanguage(_self).equals("zh_TW") ? blockNamesC : blockNamesS);
                                        ArrayAdapter<String> blockSpinnerList = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, blockAlNames);
                                        blockSpinnerList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        blockSpinner.setContentList(blockAlNames);
                                        blockSpinner.setMTELSpinnerSelectedListener(ValuationActivity.this);

                                        // On restore every block whose code equals blockCode is
                                        // selected and copied, and the loop does not break, so
                                        // with repeated codes the last match is the one kept;
                                        // setting loadFlags[2] lets checkLoadComplete end the
                                        // restore.
                                        if (pendingRestore) {
                                            for (int i = 0; i < blockCodes.size(); i++) {
                                                if (blockCodes.get(i).trim().equals(blockCode)) {
                                                    blockSpinner.setSelected(i);
                                                    mortgageRecordObject.strblockcode = blockCodes.get(i);
                                                    mortgageRecordObject.intblockcode = i;
                                                    mortgageRecordObject.strblockE = blockNamesE.get(i);
                                                    mortgageRecordObject.strblockC = blockNamesC.get(i);
                                                    mortgageRecordObject.strblockS = blockNamesS.get(i);
                                                    mortgageRecordObject.fltwgs84latitude = blockLatitudes.get(i);
                                                    mortgageRecordObject.fltwgs84longitude = blockLongitudes.get(i);
                                                    loadFlags[2] = true;
                                                    checkLoadComplete();
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Loads the buildings of a district, which are stored like blocks: the response uses the block
     * keys and adds isStreet. A building pick goes straight to the unit load, skipping the estate,
     * street and block levels.
     */
    private void getBuildingJson(final String districtId) {
        pd.show();
        pd.setCancelable(false);
        if (isInternetConnection() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing())
                        pd.cancel();
                    CoreData.isNoNetworkDialogShow = false;
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog noNetWorkDialog = builder.show();
                TextView messageText = (TextView) noNetWorkDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else {
                if (pd.isShowing()) {
                    pd.cancel();
                }
            }
        } else {
            // This endpoint takes the language as "language=" while the other loaders use "lang=".
            final String andUrl = CoreData.HTTPDOMAIN_UNITS_BUILDING + "language="
                    + LanguageManager.getLanguage(_self) + "&districtId=" + Uri.encode(districtId);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObject = jsonclass.fetchJson(andUrl);
                    if (CoreData.isTimeout) {
                        if (stopped) return;
                        handler.sendEmptyMessage(2);
                    } else if (jObject != null) {
                        try {
                            if (isAPIStatusOK(andUrl)) {

                                buildingCodes.clear();
                                buildingNamesE.clear();
                                buildingNamesC.clear();
                                buildingLatitudes.clear();
                                buildingLongitudes.clear();
                                buildingNamesS.clear();
                                buildingIsStreet.clear();

                                for (int i = 0; i < jObject.getJSONArray("datas").length(); i++) {

                                    buildingCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockcode").trim());
                                    buildingNamesE.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockE"));
                                    buildingNamesC.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockC"));
                                    buildingNamesS.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockS"));
                                    buildingLatitudes.add(jObject.getJSONArray("datas").getJSONObject(i).getDouble("fltwgs84latitude"));
                                    buildingLongitudes.add(jObject.getJSONArray("datas").getJSONObject(i).getDouble("fltwgs84longitude"));
                                    buildingIsStreet.add(jObject.getJSONArray("datas").getJSONObject(i).getBoolean("isStreet"));
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Mirrors estatesLoaded in getEstateJson; when only
                                        // buildings are loaded, loadEstatesOrBuildings has already
                                        // set estatesLoaded, so this result alone dismisses pd.
                                        buildingsLoaded = true;

                                        // the progress dialog closes once both estates and buildings are loaded
                                        if (estatesLoaded && buildingsLoaded) {
                                            estatesLoaded = false;
                                            buildingsLoaded = false;

                                            pd.dismiss();
                                        }

                                        ArrayList<String> buildingAlNames = new ArrayList<>();
                                        buildingAlNames.addAll(LanguageManager.getLanguage(_self)
                                                .equals("en_US") ? buildingNamesE : LanguageManager
                                                .getLanguage(_self).equals("zh_TW") ? buildingNamesC : buildingNamesS);
                                        ArrayAdapter<String> buildingSpinnerList = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, buildingAlNames);
                                        buildingSpinnerList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        buildingSpinner.setContentList(buildingAlNames);
                                        buildingSpinner.setMTELSpinnerSelectedListener(ValuationActivity.this);

                                        if (buildingAlNames.size() > 0) {
                                            buildingLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            buildingSpinner.setMTELSpinnerNoContentListener(ValuationActivity.this);
                                        }

                                        // On restore the stored blockCode is matched against
                                        // building codes, since a restored record holds either a
                                        // block or a building in the same fields; it sets the same
                                        // flag, index 2, as the block loader.
                                        if (pendingRestore) {
                                            for (int i = 0; i < buildingCodes.size(); i++) {
                                                if (buildingCodes.get(i).trim().equals(blockCode)) {
                                                    buildingSpinner.setSelected(i);
                                                    mortgageRecordObject.strblockcode = buildingCodes.get(i);
                                                    mortgageRecordObject.intblockcode = i;
                                                    mortgageRecordObject.strblockE = buildingNamesE.get(i);
                                                    mortgageRecordObject.strblockC = buildingNamesC.get(i);
                                                    mortgageRecordObject.strblockS = buildingNamesS.get(i);
                                                    mortgageRecordObject.fltwgs84latitude = buildingLatitudes.get(i);
                                                    mortgageRecordObject.fltwgs84longitude = buildingLongitudes.get(i);
                                                    loadFlags[2] = true;
                                                    checkLoadComplete();
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Asks the server to value one unit. The response fields are stored on the worker thread, and
     * the posted code records the valuation time and either shows the result or an error.
     */
    private void requestValuation(final String unitId) {
        pd.show();
        if (isInternetConnection() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing())
                        pd.cancel();
                    CoreData.isNoNetworkDialogShow = false;
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog noNetWorkDialog = builder.show();
                TextView messageText = (TextView) noNetWorkDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else {
                if (pd.isShowing()) {
                    pd.cancel();
                }
            }
        } else {
            // Here the unit parameter starts with "&" and no language is sent, so the base
            // constant supplies the rest of the query.
            final String andUrl = CoreData.HTTPDOMAIN_UNITS_EVALUATE_PRICE + "&unitId=" + Uri.encode(unitId);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObject = jsonclass.fetchJson(andUrl);
                    if (CoreData.isTimeout) {
                        if (stopped) return;
                        handler.sendEmptyMessage(2);
                    } else if (jObject != null) {
                        try {
                            if (isAPIStatusOK(andUrl)) {

                                // If datas holds several records each one overwrites the fields,
                                // so the last record wins; with an empty array no field changes
                                // and the check below sees what the previous request left.
                                for (int i = 0; i < jObject.getJSONArray("datas").length(); i++) {
                                    forcedSaleValue = jObject.getJSONArray("datas").getJSONObject(i).getInt("forcedSaleValue");
                                    successStatus = jObject.getJSONArray("datas").getJSONObject(i).getString("success");
                                    refNo = jObject.getJSONArray("datas").getJSONObject(i).getString("ref");
                                    grossFloorArea = jObject.getJSONArray("datas").getJSONObject(i).getInt("grossFloorArea");
                                    ccDate = jObject.getJSONArray("datas").getJSONObject(i).getString("ccDate");
                                    marketValue = jObject.getJSONArray("datas").getJSONObject(i).getInt("marketValue");
                                    propertyYears = jObject.getJSONArray("datas").getJSONObject(i).getInt("years");
                                    saleableFloorArea = jObject.getJSONArray("datas").getJSONObject(i).getInt("saleAbleFloorArea");
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pd.isShowing()) {
                                            pd.dismiss();
                                        }

                                        // The valuation date is taken when the response is
                                        // handled, not when the button was pressed.
                                        valuationDate = getCurrentDate();

                                        // A valuation counts only with a positive market value and
                                        // success equal to "Y"; anything else shows error_msg4 and
                                        // leaves valuationDone false.
                                        if (marketValue > 0 && successStatus.equals("Y")) {
                                            valuationDone = true;
                                            showValuationResult();
                                        } else {
                                            showErrorDialog(getResources().getString(R.string.error_msg4));
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Loads the floors and units of a block or building and decides whether the pickers are needed
     * at all. Each record's fields go into the unit lists in response order; floor names are then
     * reduced to a sorted unique list and units are grouped by floor into the two maps.
     */
    private void getUnitJson(final String blockId) {
        pd.show();
        pd.setCancelable(false);

        if (isInternetConnection() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing())
                        pd.cancel();
                    CoreData.isNoNetworkDialogShow = false;
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog noNetWorkDialog = builder.show();
                TextView messageText = (TextView) noNetWorkDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else {
                if (pd.isShowing()) {
                    pd.cancel();
                }
            }
        } else {
            final String andUrl = CoreData.HTTPDOMAIN_UNITS_UNIT + "lang="
                    + LanguageManager.getLanguage(_self) + "&blockId=" + Uri.encode(blockId);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObject = jsonclass.fetchJson(andUrl);
                    if (CoreData.isTimeout) {
                        if (stopped) return;
                        handler.sendEmptyMessage(2);
                    } else if (jObject != null) {

                        try {
                            if (isAPIStatusOK(andUrl)) {

                                unitDistrictCodes.clear();
                                unitEstateCodes.clear();
                                unitPhaseCodes.clear();
                                unitStreetCodes.clear();
                                unitBlockCodes.clear();
                                unitCodes.clear();
                                floorNames.clear();
                                floorNumbers.clear();
                                unitNames.clear();
                                grossAreas.clear();
                                saleableAreas.clear();
                                unitShow.clear();
                                unitDeleted.clear();
                                unitAddDates.clear();
                                unitUpdateDates.clear();

                                // New maps are created on each load rather than cleared.
                                floorUnitCodes = new HashMap<>();
                                floorUnitNames = new HashMap<>();

                                for (int i = 0; i < jObject.getJSONArray("datas").length(); i++) {
                                    unitDistrictCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strdistrictcode").trim());
                                    unitEstateCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strestatecode").trim());
                                    unitPhaseCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strphasecode").trim());
                                    unitStreetCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strstreetcode").trim());
                                    unitBlockCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strblockcode").trim());
                                    unitCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strunitcode").trim());

                                    floorNames.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strfloor"));
                                    floorNumbers.add(jObject.getJSONArray("datas").getJSONObject(i).getString("intfloor"));
                                    unitNames.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strunit"));
                                    grossAreas.add(jObject.getJSONArray("datas").getJSONObject(i).getLong("ftgrossfloorarea"));
                                    saleableAreas.add(jObject.getJSONArray("datas").getJSONObject(i).getLong("ftsaleablefloorarea"));
                                    unitShow.add(jObject.getJSONArray("datas").getJSONObject(i).getString("intshow"));
                                    unitDeleted.add(jObject.getJSONArray("datas").getJSONObject(i).getString("intdeleted"));
                                    unitAddDates.add(jObject.getJSONArray("datas").getJSONObject(i).getString("dtadd"));
                                    unitUpdateDates.add(jObject.getJSONArray("datas").getJSONObject(i).getString("dtupdate"));
                                }

                                // The floor names are de-duplicated and then sorted by
                                // sortFloorCodes, so the spinner index maps to this sorted list, not
                                // to the order of the response.
                                HashSet<String> uniqueFloorsSet = new HashSet<>();
                                uniqueFloorsSet.addAll(floorNames);
                                floorNames.clear();
                                ArrayList<String> uniqueFloorsList = new ArrayList<>();
                                uniqueFloorsList.addAll(uniqueFloorsSet);
                                uniqueFloorsList = sortFloorCodes(uniqueFloorsList);
                                floorNames.addAll(uniqueFloorsList);

                                // For each unique floor every record is scanned, and its unit code
                                // and name are added when its floor name matches; for floors "2",
                                // "1", "2" with units "A", "B", "C", floorUnitNames maps "2" to
                                // ["A", "C"] and "1" to ["B"]. The work grows with floors times
                                // records.
                                for (int i = 0; i < floorNames.size(); ++i) {
                                    ArrayList<String> unitCodesForFloor = new ArrayList<>();
                                    ArrayList<String> unitNamesForFloor = new ArrayList<>();
                                    for (int j = 0; j < jObject.getJSONArray("datas").length(); ++j) {
                                        if (floorNames.get(i)
                                                .equals(jObject.getJSONArray("datas").getJSONObject(j).getString("strfloor"))) {
                                            unitCodesForFloor.add(jObject.getJSONArray("datas").getJSONObject(j)
                                                    .getString("strunitcode"));
                                            unitNamesForFloor.add(jObject.getJSONArray("datas").getJSONObject(j)
                                                    .getString("strunit"));
                                        }
                                    }
                                    floorUnitCodes.put(floorNames.get(i), unitCodesForFloor);
                                    floorUnitNames.put(floorNames.get(i), unitNamesForFloor);
                                }

                                // a single record with floor "000" and unit "0000" stands for a whole building
                                if (jObject.getJSONArray("datas").length() != 1) {
                                    // Any count other than one record, including zero, means the
                                    // floor and unit pickers are used.
                                    singleUnit = false;
                                } else if (jObject.getJSONArray("datas").getJSONObject(0)
                                        .getString("strfloor").equals("000")
                                        && jObject.getJSONArray("datas").getJSONObject(0)
                                        .getString("strunit").equals("0000")) {
                                    singleUnit = true;
                                } else {
                                    singleUnit = false;
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pd.isShowing()) {
                                            pd.dismiss();
                                        }

                                        // With a whole-building record there is nothing to pick:
                                        // the valuation button is enabled, the floor and unit rows
                                        // are hidden, and row 0 is copied into the record with
                                        // both indexes set to zero. unitSelected becomes true here
                                        // so the valuation click passes its check.
                                        if (singleUnit) {
                                            valuationButton.setClickable(true);
                                            valuationButton.setBackgroundResource(R.drawable.addnode_valuation);
                                            floorLayout.setVisibility(View.GONE);
                                            unitLayout.setVisibility(View.GONE);
                                            unitSelected = true;

                                            floorSpinner.setText("");
                                            floorSpinner.setSelected(-1);
                                            unitSpinner.setText("");
                                            unitSpinner.setSelected(-1);

                                            mortgageRecordObject.strfloor = floorNames.get(0);
                                            mortgageRecordObject.intfloor = 0L;
                                            mortgageRecordObject.ftgrossfloorarea = grossAreas.get(0);
                                            mortgageRecordObject.ftsaleablefloorarea = saleableAreas.get(0);
                                            mortgageRecordObject.strunitcode = unitCodes.get(0);
                                            mortgageRecordObject.intunitcode = 0L;
                                            mortgageRecordObject.strunit = unitNames.get(0);
                                        } else {
                                            // selceted uses the floor spinner position directly as
                                            // an index into floorNames, so the list passed through
                                            // replaceArrZeroString must keep the same order and
                                            // length.
                                            ArrayAdapter<String> floorSpinnerList = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, replaceArrZeroString(floorNames));
                                            floorSpinnerList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            floorSpinner.setContentList(replaceArrZeroString(floorNames));
                                            floorSpinner.setMTELSpinnerSelectedListener(ValuationActivity.this);
                                            // Valuation stays disabled until a unit is picked in
                                            // selceted.
                                            valuationButton.setClickable(false);
                                            valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }

                }
            });
            thread.start();
        }
    }

    /**
     * Loads the districts of an area. On restore it selects the stored district, then calls
     * loadEstatesOrBuildings, which loads from the districtCode field and the isBuilding flag
     * rather than from the matched list entry.
     */
    private void getDistrictJson(final String areaId) {
        pd.show();
        pd.setCancelable(false);

        if (isInternetConnection() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
            builder.setMessage(R.string.error_msg6);
            builder.setNegativeButton(R.string.normal_yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pd.isShowing())
                        pd.cancel();
                    CoreData.isNoNetworkDialogShow = false;
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            if (CoreData.isNoNetworkDialogShow == false) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog noNetWorkDialog = builder.show();
                TextView messageText = (TextView) noNetWorkDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            } else {
                if (pd.isShowing()) {
                    pd.cancel();
                }
            }
        } else {
            final String andUrl = CoreData.HTTPDOMAIN_UNITS_DISTRICT + "lang="
                    + LanguageManager.getLanguage(_self) + "&areaId=" + Uri.encode(areaId);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObject = jsonclass.fetchJson(andUrl);
                    jObject = jsonclass.fetchJson(andUrl);
                    if (CoreData.isTimeout) {
                        if (stopped) return;
                        handler.sendEmptyMessage(2);
                    } else if (jObject != null) {

                        try {
                            if (isAPIStatusOK(andUrl)) {

                                districtCodes.clear();
                                districtNamesE.clear();
                                districtNamesC.clear();
                                districtNamesS.clear();
                                for (int i = 0; i < jObject.getJSONArray("datas").length(); i++) {
                                    // Trimmed like the area codes, so the restore comparison
                                    // against districtCode can match.
                                    districtCodes.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strdistrictcode").trim());
                                    districtNamesE.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strdistrictE"));
                                    districtNamesC.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strdistrictC"));
                                    districtNamesS.add(jObject.getJSONArray("datas").getJSONObject(i).getString("strdistrictS"));
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (pd.isShowing()) {
                                            pd.dismiss();
                                        }

                                        ArrayList<String> districtAlNames = new ArrayList<>();
                                        districtAlNames.addAll(LanguageManager.getLanguage(_self)
                                                .equals("en_US") ? districtNamesE : LanguageManager
                                                .getLanguage(_self).equals("zh_TW") ? districtNamesC : districtNamesS);
                                        ArrayAdapter<String> districtSpinnerList = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, districtAlNames);
                                        districtSpinnerList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        districtSpinner.setContentList(districtAlNames);
                                        districtSpinner.setMTELSpinnerSelectedListener(ValuationActivity.this);

                                        if (pendingRestore) {
                                            for (int i = 0; i < districtCodes.size(); i++) {
                                                if (districtCodes.get(i).trim().equals(districtCode)) {
                                                    districtSpinner.setSelected(i);
                                                    mortgageRecordObject.strdistrictcode = districtCodes.get(i);
                                                    mortgageRecordObject.intdistrictcode = i;
                                                    mortgageRecordObject.strdistrictE = districtNamesE.get(i);
                                                    mortgageRecordObject.strdistrictC = districtNamesC.get(i);
                                                    mortgageRecordObject.strdistrictS = districtNamesS.get(i);
                                                    loadEstatesOrBuildings();
                                                    loadFlags[1] = true;
                                                    checkLoadComplete();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }

                }
            });
            thread.start();
        }
    }

    /**
     * Wires each control to this activity; each price edit also gets its own PriceTextWatcher,
     * whose flag picks the matching seek bar and percent label.
     */
    private void setListener() {
        nearByButton.setOnClickListener(this);
        valuationButton.setOnClickListener(this);

        plusSeekBar.setOnSeekBarChangeListener(this);
        subSeekBar.setOnSeekBarChangeListener(this);

        alertToggle.setOnClickListener(this);

        resetButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        plusPriceEdit.setOnFocusChangeListener(this);
        subPriceEdit.setOnFocusChangeListener(this);
        plusPriceEdit.addTextChangedListener(new PriceTextWatcher(this, true));
        subPriceEdit.addTextChangedListener(new PriceTextWatcher(this, false));
    }

    /**
     * Ends the restore once all three levels have reported. With area and block set but district
     * not, allDone stays false and pendingRestore stays true.
     */
    public void checkLoadComplete() {
        boolean allDone = true;
        for (int i = 0; i < loadFlags.length; i++) {
            if (!loadFlags[i]) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            pendingRestore = false;
        }
    }

    /**
     * Starts the district's second level during a restore. For a building the estatesLoaded flag
     * is set first because no estate load will run, so the building result alone can dismiss pd.
     * It also makes the rows from area to floor visible; the street and unit rows are left as they
     * are.
     */
    public void loadEstatesOrBuildings() {
        if (isBuilding) { estatesLoaded = true; getBuildingJson(districtCode); } else getEstateJson(districtCode);

        areaLayout.setVisibility(View.VISIBLE);
        districtLayout.setVisibility(View.VISIBLE);
        buildingLayout.setVisibility(View.VISIBLE);
        estateLayout.setVisibility(View.VISIBLE);
        blockLayout.setVisibility(View.VISIBLE);
        floorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps a price edit and its seek bar in step while the user types. The constructor copies the
     * edit, label and seek bar fields, so it must be built after findView has set them, as
     * setListener does.
     */
    public class PriceTextWatcher implements TextWatcher {
        private EditText priceEdit;
        private TextView percentText;
        private SeekBar seekBar;
        private boolean isPlusField;

        public PriceTextWatcher(Activity act, boolean plusView) {
            isPlusField = plusView;
            if (plusView == true) {
                priceEdit = plusPriceEdit;
                percentText = plusValueText;
                seekBar = plusSeekBar;
            } else {
                priceEdit = subPriceEdit;
                percentText = subValueText;
                seekBar = subSeekBar;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            // "--" is the placeholder that setInputsEnabled and onProgressChanged write, and empty
            // text carries no price, so neither moves the bar.
            if (priceEdit.getText().toString().equals("--") || priceEdit.length() <= 0) {
                return;
            }

            // A price equal to the market value is ignored. The bar is moved only while this edit
            // itself has focus, so text written into it by onProgressChanged or onFocusChange does
            // not loop back into the bar.
            long newPrice = parseAmount(priceEdit.getText().toString());
            if (newPrice == marketValue) return;
            boolean plusView = isPlusField;
            View focused = getCurrentFocus();

            if (plusView) {
                if (focused == plusPriceEdit) {
                    syncPlusSeek(newPrice);
                }
            } else {
                if (focused == subPriceEdit) {
                    syncSubSeek(newPrice);
                }
            }
        }

        /**
         * Returns the smallest percent from 0 to 50 whose raised price is at or above the typed
         * price: it keeps the smallest non-negative gap, and on equal gaps the later percent wins.
         * With market value 1,000,000 and 1,125,000 typed, 12 gives 1,120,000 (gap -5,000,
         * skipped) and 13 gives 1,130,000 (gap 5,000), so 13 is returned. Above 150% no gap is
         * non-negative and 0 is returned.
         */
        private int findClosestPlusPercent(long marketValue, long typedPrice) {

            long minDiff = Long.MAX_VALUE;
            int bestPercent = 0;

            for (int i = 0; i <= 50; i++) {
                long optimalHins =
                        (100 + i) * marketValue / 100;

                long diff =
                        optimalHins - typedPrice;

                if (minDiff >= diff && diff >= 0) {
                    minDiff = diff;
                    bestPercent = i;
                }
            }
            return bestPercent;
        }

        /**
         * Mirror of findClosestPlusPercent for lowered prices: the gap is typed minus lowered
         * price, so it returns the smallest percent whose price is at or below the typed price.
         * With market value 1,000,000 and 875,000 typed, 12 gives 880,000 (gap -5,000, skipped)
         * and 13 gives 870,000 (gap 5,000), so 13 is returned.
         */
        private int findClosestSubPercent(long marketValue, long typedPrice) {

            long minDiff = Long.MAX_VALUE;
            int bestPercent = 0;

            for (int i = 0; i <= 50; i++) {
                long optimalHins =
                        (100 - i) * marketValue / 100;

                long diff = optimalHins - typedPrice;
                diff = -diff;

                if (minDiff >= diff && diff >= 0) {
                    minDiff = diff;
                    bestPercent = i;
                }
            }
            return bestPercent;
        }

        /**
         * Moves the lower seek bar to match a typed price. Prices at or below half the market
         * value, a zero market value or a price equal to it leave the bar alone; marketValue is
         * widened to long before multiplying so a large value cannot overflow int.
         */
        public void syncSubSeek(long typedPrice) {

            if ((long) marketValue * 50 / 100 >= typedPrice ||
                    marketValue == 0 ||
                    Math.abs(marketValue - typedPrice) == 0)
                return;

            // The chosen percent is raised by one when its price is still above the typed price,
            // and anything past 50 is dropped. For 875,000 against 1,000,000 the bar and label
            // become 13 and "13%".
            int closestPer = findClosestSubPercent(marketValue, typedPrice);
            closestPer += (((long) marketValue * (100 - closestPer) / 100) > typedPrice) ? 1 : 0;
            if (closestPer > 50) return;
            seekBar.setProgress(closestPer);
            percentText.setText(closestPer + "%");
        }

        /**
         * Moves the upper seek bar to match a typed price; prices below or equal to the market
         * value and a zero market value are ignored. For 1,125,000 against 1,000,000,
         * findClosestPlusPercent gives 13, whose price 1,130,000 is not below the typed price, so
         * the bar and label become 13 and "13%".
         */
        public void syncPlusSeek(long typedPrice) {
            if (marketValue > typedPrice || marketValue == 0 || Math.abs(marketValue - typedPrice) == 0)
                return;
            int closestPer = findClosestPlusPercent(marketValue, typedPrice);
            Logger.logDebug("closestPer", "closestPer" + closestPer);
            closestPer += (((long) marketValue * (closestPer + 100) / 100) < typedPrice) ? 1 : 0;
            if (closestPer > 50) return;
            seekBar.setProgress(closestPer);
            percentText.setText(closestPer + "%");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Strips thousands separators and parses the rest; text that isNumeric rejects yields 0, so
     * "1,200,000" gives 1200000 and "--" gives 0.
     */
    public long parseAmount(String amount) {
        if (amount.contains(",")) amount = amount.replace(",", "");
        if (isNumeric(amount)) return Long.parseLong(amount); else return 0;
    }

    /**
     * Absolute difference as a percentage of oldValue, in double arithmetic: 1,000,000 to
     * 1,125,000 gives 12.5. An oldValue of 0 divides by zero in double and gives Infinity or NaN
     * rather than an exception.
     */
    public double percentDiff(long oldValue, long newValue) {
        return Math.abs(newValue - oldValue) / (double) oldValue * 100;
    }

    /**
     * Uses Double.parseDouble only as a test, catching NumberFormatException for text that is not
     * a number.
     */
    public boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Handles the screen's buttons by view id: the nearby picker, reset, valuation, submit and the
     * alert toggle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNearBy:
                // The result comes back through onActivityResult, which checks resultCode 6 rather
                // than the request code.
                intent.putExtra("frompage", "addproperty");
                intent.setClass(ValuationActivity.this._self, AddPropertyNoteNearByActivity.class);
                startActivityForResult(intent, 6);
                break;
            case R.id.btnReset:
                // After a valuation the reset asks with the valuation message, before it with the
                // general reset message; both end in ResetAllView.
                if (valuationDone) {
                    confirmResetValuation();
                } else {
                    confirmReset();
                }
                break;
            case R.id.btnValution:
                HitRateManager.getInstance().logHit(_self, HitRateType.instant_valuation.instant_valuation.name(),
                        HitRateType.instant_valuation.valuation.name());
                // Valuation needs a picked unit, or a whole-building record from getUnitJson,
                // which also sets unitSelected; otherwise error_msg1 is shown.
                if (unitSelected) {
                    if (singleUnit) {
                        if (singleStreet) {
                            // The property name is built from the spinner texts in the app
                            // language. English joins the parts with commas and collapses ", , "
                            // so an empty level such as a blank street leaves no empty slot: "A, ,
                            // X, D, R" becomes "A, X, D, R". Estate and building texts are joined
                            // without a separator because an estate pick clears the building
                            // spinner and a building pick clears the estate spinner.
                            propertyName =
                                    LanguageManager.getLanguage(_self).equals("en_US") ?
                                            (blockSpinner.getText().toString() + ", " +
                                                    streetSpinner.getText().toString() + ", " +
                                                    estateSpinner.getText().toString() +
                                                    buildingSpinner.getText().toString() + ", " +
                                                    districtSpinner.getText().toString() + ", " +
                                                    areaSpinner.getText().toString())
                                                    .replace(", , ", ", ") :
                                            LanguageManager.getLanguage(_self).equals("zh_TW") ?
                                                    areaSpinner.getText().toString() +
                                                            districtSpinner.getText().toString() +
                                                            buildingSpinner.getText().toString() +
                                                            estateSpinner.getText().toString() +
                                                            streetSpinner.getText().toString() +
                                                            blockSpinner.getText().toString()
                                                    :
                                                    areaSpinner.getText().toString() +
                                                            districtSpinner.getText().toString() +
                                                            buildingSpinner.getText().toString() +
                                                            estateSpinner.getText().toString() +
                                                            streetSpinner.getText().toString() +
                                                            blockSpinner.getText().toString();
                        } else {
                            // With more than one street the English name is prefixed with the
                            // block label, and the Chinese forms end with it.
                            propertyName =
                                    LanguageManager.getLanguage(_self).equals("en_US") ?
                                            (getResources().getString(R.string.valution_page_block_e) + " " +
                                                    blockSpinner.getText().toString() + ", " +
                                                    streetSpinner.getText().toString() + ", " +
                                                    estateSpinner.getText().toString() +
                                                    buildingSpinner.getText().toString() + ", " +
                                                    districtSpinner.getText().toString() + ", " +
                                                    areaSpinner.getText().toString())
                                                    .replace(", , ", ", ") :
                                            LanguageManager.getLanguage(_self).equals("zh_TW") ?
                                                    areaSpinner.getText().toString() +
                                                            districtSpinner.getText().toString() +
                                                            buildingSpinner.getText().toString() +
                                                            estateSpinner.getText().toString() +
                                                            streetSpinner.getText().toString() +
                                                            blockSpinner.getText().toString() +
                                                            getResources()
                                                                    .getString(R.string.valution_page_block_c)
                                                    :
                                                    areaSpinner.getText().toString() +
                                                            districtSpinner.getText().toString() +
                                                            buildingSpinner.getText().toString() +
                                                            estateSpinner.getText().toString() +
                                                            streetSpinner.getText().toString() +
                                                            blockSpinner.getText().toString() +
                                                            getResources()
                                                                    .getString(R.string.valution_page_block_s);
                        }
                        // A whole-building record is valued by its only unit code.
                        requestValuation(unitCodes.get(0));
                    } else {
                        // For a picked unit the English name starts with unit and floor, filled
                        // through the "XXX" slots of the room and floor strings, while the Chinese
                        // forms start with area and end with floor and room.
                        propertyName = LanguageManager.getLanguage(_self).equals("en_US") ? getResources()
                                .getString(R.string.valution_page_room_e)
                                .replace("XXX", unitSpinner.getText().toString() + ", " +
                                        getResources()
                                                .getString(R.string.valution_page_floor_e)
                                                .replace("XXX", floorSpinner.getText().toString()) + ", " +
                                        getResources()
                                                .getString(R.string.valution_page_block_e) + " "
                                        + blockSpinner.getText().toString() + ", " +
                                        streetSpinner.getText().toString() + ", " +
                                        estateSpinner.getText().toString() +
                                        buildingSpinner.getText().toString() + ", " +
                                        districtSpinner.getText().toString() + ", " +
                                        areaSpinner.getText().toString()).replace(", , ", ", ")
                                : LanguageManager.getLanguage(_self).equals("zh_TW") ?
                                areaSpinner.getText().toString() +
                                        districtSpinner.getText().toString() +
                                        buildingSpinner.getText().toString() +
                                        estateSpinner.getText().toString() +
                                        streetSpinner.getText().toString() +
                                        blockSpinner.getText().toString() + " " +
                                        getResources()
                                                .getString(R.string.valution_page_floor_c)
                                                .replace("XXX", floorSpinner.getText().toString()) +
                                        getResources()
                                                .getString(R.string.valution_page_room_c)
                                                .replace("XXX", unitSpinner.getText().toString())
                                :
                                areaSpinner.getText().toString() +
                                        districtSpinner.getText().toString() +
                                        buildingSpinner.getText().toString() +
                                        estateSpinner.getText().toString() +
                                        streetSpinner.getText().toString() +
                                        blockSpinner.getText().toString() + " " +
                                        getResources()
                                                .getString(R.string.valution_page_floor_s)
                                                .replace("XXX", floorSpinner.getText().toString()) +
                                        getResources()
                                                .getString(R.string.valution_page_room_s)
                                                .replace("XXX", unitSpinner.getText().toString());
                        // The unit code comes from the floor map by the stored floor and unit
                        // indexes, not from the trimmed unitCodes list.
                        requestValuation(floorUnitCodes.get(floorNames.get(floorIndex)).get(unitIndex));
                    }
                } else {
                    showErrorDialog(getResources().getString(R.string.error_msg1));
                }
                break;
            case R.id.btnSubmit:
                HitRateManager.getInstance().logHit(_self, HitRateType.instant_valuation.instant_valuation.name(),
                        HitRateType.instant_valuation.submit_add_note.name());
                // Submitting needs fewer than 20 saved records, then a picked unit and a finished
                // valuation, each checked in that order with its own message.
                if (MortgageRecordObjectList.size() < 20) {
                    if (unitSelected && valuationDone) {
                        // The edit date is the time of submission; the valuation dates stay as
                        // recorded when the response arrived.
                        editDate = getCurrentDate();

                        // Both bars at 0% means there are no bounds to watch, so the alert is
                        // switched off before the branch below.
                        if (plusValueText.getText().toString().equals("0%") &&
                                subValueText.getText().toString().equals("0%")) {
                            alertOn = false;
                            mortgageRecordObject.isValAlertOn = 0L;
                        }

                        // With the alert on, saving waits for postPushAlertOnOff, which is given
                        // the handler so message 3 can store the push id and call saveValuation;
                        // with it off the record is saved at once.
                        if (alertOn) {
                            postPushAlertOnOff(this,
                                    singleUnit ?
                                            unitCodes.get(0) :
                                            floorUnitCodes.get(floorNames.get(floorIndex)).get(unitIndex),
                                    plusPriceEdit.getText().toString(),
                                    subPriceEdit.getText().toString(),
                                    alertOn, false, "", handler);
                        } else {
                            saveValuation();
                        }
                    } else {
                        showErrorDialog(getString(R.string.mortgage_select_unit));
                    }
                } else {
                    showErrorDialog(getResources().getString(R.string.main_page_max_error_msg));
                }
                break;
            case R.id.imgAlertBtnOnOff:
                // Turning on enables the bars and edits; turning off goes through
                // setInputsEnabled(false), which also resets both bars to 0 and both edits to
                // "--". The record's isValAlertOn mirrors alertOn as 1 or 0.
                if (!alertOn) {
                    alertOn = true;
                    setInputsEnabled(true);
                    alertToggle.setImageResource(R.drawable.btn_on);
                    mortgageRecordObject.isValAlertOn = 1L;
                    onText.setTextColor(getResources().getColor(R.color.red));
                    offText.setTextColor(getResources().getColor(R.color.deep_gray));
                } else {
                    alertOn = false;
                    setInputsEnabled(false);
                    alertToggle.setImageResource(R.drawable.btn_off);
                    mortgageRecordObject.isValAlertOn = 0L;
                    onText.setTextColor(getResources().getColor(R.color.deep_gray));
                    offText.setTextColor(getResources().getColor(R.color.red));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Switches the screen from picking to result mode: the valuation button gives way to submit,
     * the result and price bound rows appear, and the inputs start disabled and reset. The
     * response values are then shown and copied into the record.
     */
    private void showValuationResult() {
        valuationButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        valuationResultLayout.setVisibility(View.VISIBLE);
        priceHinsLayout.setVisibility(View.VISIBLE);

        setInputsEnabled(false);

        // A zero or negative area is shown as "--" instead of a number.
        if (grossFloorArea <= 0)
            grossAreaText.setText("--");
        else
            grossAreaText.setText(grossFloorArea + "");

        if (saleableFloorArea <= 0)
            saleableAreaText.setText("--");
        else
            saleableAreaText.setText(saleableFloorArea + "");

        valuationNameText.setText(propertyName);
        valuationPriceText.setText(nf.format(marketValue));
        refNoText.setText(refNo);
        valuationDateText.setText(dateFormat.format(valuationDate));

        propertyAgeText.setText(propertyYears + "");

        if (plusPercent > 0) plusPriceEdit.setText(nf.format(marketValue));
        if (subPercent > 0) subPriceEdit.setText(nf.format(marketValue));

        // Both bounds come from the bars, which setInputsEnabled(false) has just set to 0, so with
        // market value 1,000,000 both start at 1,000,000; casting to long before multiplying keeps
        // large values from overflowing int.
        highPrice =
                (long) marketValue + (long) marketValue * plusSeekBar.getProgress() / 100L;
        lowPrice =
                (long) marketValue - (long) marketValue * subSeekBar.getProgress() / 100L;

        mortgageRecordObject.intValHighPrice = highPrice;
        mortgageRecordObject.intValHighPercent = plusSeekBar.getProgress();
        mortgageRecordObject.intValLowPrice = lowPrice;
        mortgageRecordObject.intValLowPercent = subSeekBar.getProgress();

        mortgageRecordObject.forcedSaleValue = forcedSaleValue;
        mortgageRecordObject.ref = refNo;
        mortgageRecordObject.grossFloorArea = grossFloorArea;
        mortgageRecordObject.ccDate = ccDate;
        mortgageRecordObject.marketValue = marketValue;
        mortgageRecordObject.years = propertyYears;
        mortgageRecordObject.saleAbleFloorArea = saleableFloorArea;
    }

    /**
     * Writes the property name in English, traditional and simplified Chinese into the record,
     * stamps the dates, bookmarks the record and opens its detail screen. A building pick leaves
     * out estate and street; a whole-building record is then renamed without floor and unit, with
     * or without the block label depending on singleStreet.
     */
    private void saveValuation() {

        // Unit names: English reads unit, floor, block, street, estate, district, area, collapsing
        // ", , " left by empty parts such as a blank street; the Chinese forms read from area down
        // to room.
        if (isBuildingSelected == false) {
            mortgageRecordObject.intchooseBuilding = 0L;
            mortgageRecordObject.strPropertyNameE = (getResources()
                    .getString(R.string.valution_page_room_e)
                    .replace("XXX", replaceZeroString(mortgageRecordObject.strunit)) + ", " +
                    getResources()
                            .getString(R.string.valution_page_floor_e)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) + ", " +
                    getResources().getString(R.string.valution_page_block_e) + " "
                    + mortgageRecordObject.strblockE + ", " +
                    mortgageRecordObject.strstreetE + ", " +
                    mortgageRecordObject.strestateE + ", " +
                    mortgageRecordObject.strdistrictE + ", " +
                    mortgageRecordObject.strareaE).replace(", , ", ", ");

            mortgageRecordObject.strPropertyNameC = mortgageRecordObject.strareaC +
                    mortgageRecordObject.strdistrictC +
                    mortgageRecordObject.strestateC +
                    mortgageRecordObject.strstreetC +
                    mortgageRecordObject.strblockC + " " +
                    getResources()
                            .getString(R.string.valution_page_floor_c)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) +
                    getResources()
                            .getString(R.string.valution_page_room_c)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strunit));

            mortgageRecordObject.strPropertyNameS = mortgageRecordObject.strareaS +
                    mortgageRecordObject.strdistrictS +
                    mortgageRecordObject.strestateS +
                    mortgageRecordObject.strstreetS +
                    mortgageRecordObject.strblockS + " " +
                    getResources()
                            .getString(R.string.valution_page_floor_s)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) +
                    getResources()
                            .getString(R.string.valution_page_room_s)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strunit));

        } else {
            mortgageRecordObject.intchooseBuilding = 1L;
            mortgageRecordObject.strPropertyNameE = (getResources()
                    .getString(R.string.valution_page_room_e)
                    .replace("XXX", replaceZeroString(mortgageRecordObject.strunit)) + ", " +
                    getResources()
                            .getString(R.string.valution_page_floor_e)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) + ", " +
                    mortgageRecordObject.strblockE + ", " +
                    mortgageRecordObject.strdistrictE + ", " +
                    mortgageRecordObject.strareaE).replace(", , ", ", ");

            mortgageRecordObject.strPropertyNameC = mortgageRecordObject.strareaC +
                    mortgageRecordObject.strdistrictC +
                    mortgageRecordObject.strblockC + " " +
                    getResources()
                            .getString(R.string.valution_page_floor_c)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) +
                    getResources()
                            .getString(R.string.valution_page_room_c)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strunit));

            mortgageRecordObject.strPropertyNameS = mortgageRecordObject.strareaS +
                    mortgageRecordObject.strdistrictS +
                    mortgageRecordObject.strblockS + " " +
                    getResources()
                            .getString(R.string.valution_page_floor_s)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strfloor)) +
                    getResources()
                            .getString(R.string.valution_page_room_s)
                            .replace("XXX", replaceZeroString(mortgageRecordObject.strunit));
        }
        // These names replace whatever the branch above wrote, so a whole-building record is named
        // without floor and unit.
        if (singleUnit) {
            if (singleStreet) {
                mortgageRecordObject.strPropertyNameE =
                        (
                                mortgageRecordObject.strblockE + ", " +
                                        mortgageRecordObject.strstreetE + ", " +
                                        mortgageRecordObject.strestateE + ", " +
                                        mortgageRecordObject.strdistrictE + ", " +
                                        mortgageRecordObject.strareaE)
                                .replace(", , ", ", ");

                mortgageRecordObject.strPropertyNameC =
                        mortgageRecordObject.strareaC +
                                mortgageRecordObject.strdistrictC +
                                mortgageRecordObject.strestateC +
                                mortgageRecordObject.strstreetC +
                                mortgageRecordObject.strblockC;

                mortgageRecordObject.strPropertyNameS = mortgageRecordObject.strareaS +
                        mortgageRecordObject.strdistrictS +
                        mortgageRecordObject.strestateS +
                        mortgageRecordObject.strstreetS +
                        mortgageRecordObject.strblockS;

            } else {
                mortgageRecordObject.strPropertyNameE =
                        (
                                getResources().getString(R.string.valution_page_block_e) + " "
                                        + mortgageRecordObject.strblockE + ", " +
                                        mortgageRecordObject.strstreetE + ", " +
                                        mortgageRecordObject.strestateE + ", " +
                                        mortgageRecordObject.strdistrictE + ", " +
                                        mortgageRecordObject.strareaE)
                                .replace(", , ", ", ");

                mortgageRecordObject.strPropertyNameC =
                        mortgageRecordObject.strareaC +
                                mortgageRecordObject.strdistrictC +
                                mortgageRecordObject.strestateC +
                                mortgageRecordObject.strstreetC +
                                mortgageRecordObject.strblockC +
                                getResources().getString(R.string.valution_page_block_c);

                mortgageRecordObject.strPropertyNameS = mortgageRecordObject.strareaS +
                        mortgageRecordObject.strdistrictS +
                        mortgageRecordObject.strestateS +
                        mortgageRecordObject.strstreetS +
                        mortgageRecordObject.strblockS +
                        getResources().getString(R.string.valution_page_block_s);
            }
        }

        // The first valuation date and the latest valuation date are both the time of this
        // valuation.
        mortgageRecordObject.intEditDate = editDate;
        mortgageRecordObject.intValDate = valuationDate;
        mortgageRecordObject.intFirstValDate = valuationDate;
        bookmark(mortgageRecordObject);

        // The detail screen is given the last index of MortgageRecordObjectList, read after
        // bookmark has run.
        int newPosition = MortgageRecordObjectList.size() - 1;
        intent.putExtra("position", newPosition);
        intent.setClass(_self, PropertyNoteDetailActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns the screen to its first state: the alert, valuation, unit, building and single-unit
     * flags are cleared, every picker is emptied, every row below area is hidden and the result is
     * cleared. The loaded area list and the record's fields are kept, so the user starts again
     * from the area spinner. Clearing pendingRestore stops a restore still arriving from
     * auto-selecting.
     */
    public void ResetAllView() {
        pendingRestore = false;
        alertOn = false;
        priceHinsLayout.setVisibility(View.GONE);
        valuationButton.setVisibility(View.VISIBLE);
        valuationButton.setClickable(false);
        valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
        submitButton.setVisibility(View.GONE);
        valuationDone = false;
        unitSelected = false;
        isBuildingSelected = false;
        singleUnit = false;
        areaSpinner.setText("");
        areaSpinner.setSelected(-1);
        districtSpinner.setText("");
        districtSpinner.setSelected(-1);
        buildingSpinner.setText("");
        buildingSpinner.setSelected(-1);
        estateSpinner.setText("");
        estateSpinner.setSelected(-1);
        streetSpinner.setText("");
        streetSpinner.setSelected(-1);
        blockSpinner.setText("");
        blockSpinner.setSelected(-1);
        floorSpinner.setText("");
        floorSpinner.setSelected(-1);
        unitSpinner.setText("");
        unitSpinner.setSelected(-1);
        districtLayout.setVisibility(View.GONE);
        buildingLayout.setVisibility(View.GONE);
        estateLayout.setVisibility(View.GONE);
        streetLayout.setVisibility(View.GONE);
        blockLayout.setVisibility(View.GONE);
        floorLayout.setVisibility(View.GONE);
        unitLayout.setVisibility(View.GONE);
        valuationResultLayout.setVisibility(View.GONE);
        alertToggle.setImageResource(R.drawable.btn_off);
        grossAreaText.setText("");
        saleableAreaText.setText("");
        valuationNameText.setText("");
        valuationPriceText.setText("");
        valuationDateText.setText("");
        propertyAgeText.setText("");
        plusPriceEdit.setText("");
        subPriceEdit.setText("");
    }

    /**
     * Asks before the full reset; No only closes the dialog.
     */
    public void confirmReset() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(
                R.string.apply_now_aip_alert_reset));
        builder.setPositiveButton(
                getResources().getString(R.string.normal_yes),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResetAllView();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                getResources().getString(R.string.normal_no),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Clears only the result part and the valuation flags, keeping the pickers; selceted calls it
     * first on every pick, so any change in the location hides a previous valuation. unitSelected
     * is cleared here and set again by a unit pick.
     */
    public void resetResultViews() {
        alertOn = false;
        priceHinsLayout.setVisibility(View.GONE);
        valuationButton.setVisibility(View.VISIBLE);
        valuationButton.setClickable(false);
        valuationButton.setBackgroundResource(R.drawable.addnode_valuation_alpha);
        submitButton.setVisibility(View.GONE);
        valuationDone = false;
        unitSelected = false;
        valuationResultLayout.setVisibility(View.GONE);
        alertToggle.setImageResource(R.drawable.btn_off);
        grossAreaText.setText("");
        saleableAreaText.setText("");
        valuationNameText.setText("");
        valuationPriceText.setText("");
        valuationDateText.setText("");
        propertyAgeText.setText("");
        plusPriceEdit.setText("");
        subPriceEdit.setText("");
    }

    /**
     * Same confirmation as confirmReset but with the valuation message; Yes clears everything
     * through ResetAllView.
     */
    public void confirmResetValuation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(
                R.string.valution_property_confirm_reset_msg));
        builder.setPositiveButton(
                getResources().getString(R.string.normal_yes),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        valuationDone = false;
                        ResetAllView();
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                getResources().getString(R.string.normal_no),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * super.onKeyDown runs first for every key. For back, a shown valuation opens the reset
     * confirmation and the method returns false; without one it returns true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (valuationDone) {
                confirmResetValuation();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the label, the stored percent, the bound and the price edit in step with a bar. Upper
     * bound: market value plus percent, so 13% of 1,000,000 gives 1,130,000; 0% writes "--".
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean arg2) {
        String percentString;
        switch (seekBar.getId()) {
            case R.id.seekBarPlus:
                percentString = String.valueOf(i) + "%";
                plusValueText.setText(percentString);
                plusPercent = i;

                highPrice = (long) marketValue + (long) marketValue * plusPercent / 100L;
                if (i == 0) {
                    plusPriceEdit.setText("--");
                } else {
                    // The edit is rewritten only when it shows "--" or its own percent is 1 or
                    // more away from the bar. A typed 1,125,000 is 12.5% above; when syncPlusSeek
                    // moves the bar to 13 the gap is 0.5, so the typed text stays.
                    if (plusPriceEdit.getText().toString().equals("--") || (Math.abs(plusPercent - percentDiff(marketValue, parseAmount(plusPriceEdit.getText().toString())))) >= 1.0) {
                        plusPriceEdit.setText(nf.format(highPrice));
                    }
                }

                // The record holds the bound and percent of the bar, whatever text the edit shows.
                mortgageRecordObject.intValHighPrice = highPrice;
                mortgageRecordObject.intValHighPercent = plusPercent;

                break;
            case R.id.seekBarSub:
                percentString = String.valueOf(i) + "%";
                subValueText.setText(percentString);
                subPercent = i;

                // Lower bound: market value minus percent, so 13% of 1,000,000 gives 870,000; the
                // same 1-percent rule keeps a typed 875,000 (12.5% below) when the bar is at 13.
                lowPrice = (long) marketValue - (long) marketValue * subPercent / 100L;
                if (i == 0) {
                    subPriceEdit.setText("--");
                } else {
                    if (subPriceEdit.getText().toString().equals("--") || (Math.abs(subPercent - percentDiff(marketValue, parseAmount(subPriceEdit.getText().toString()))) >= 1.0)) {
                        subPriceEdit.setText(nf.format(lowPrice));
                    }
                }

                // As for the upper bound, the record follows the bar rather than the edit text.
                mortgageRecordObject.intValLowPrice = lowPrice;
                mortgageRecordObject.intValLowPercent = subPercent;

                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets worker threads report timeouts again after the screen returns.
        stopped = false;
        getBookmark();
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here on a worker thread that times out returns without sending message 2.
        stopped = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Called for an estate or building spinner that was given an empty list; shows the no-record
     * message with a single OK.
     */
    @Override
    public void handleNoContentEvent(MTELSpinner mtelSpinner) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.valution_property_no_record)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Enables or disables both bars and both edits together; disabling also moves both bars to 0
     * and puts "--" in both edits, so no stale bound stays visible.
     */
    private void setInputsEnabled(boolean enabled) {
        plusSeekBar.setEnabled(enabled);
        plusPriceEdit.setEnabled(enabled);
        subSeekBar.setEnabled(enabled);
        subPriceEdit.setEnabled(enabled);

        if (!enabled) {
            plusSeekBar.setProgress(0);
            plusPriceEdit.setText("--");
            subSeekBar.setProgress(0);
            subPriceEdit.setText("--");
        }
    }

    /**
     * Dispatches a spinner pick by spinner id. Each level clears and hides the levels below it,
     * starts the load for the next level with the picked code, and copies the pick into the
     * record, so pos must be a valid index into that level's lists.
     */
    @Override
    public void selceted(MTELSpinner arg0, final int pos) {
        resetResultViews();
        switch (arg0.getId()) {
            case R.id.spArea:
                unitSelected = false;
                isBuildingSelected = false;
                districtSpinner.setText("");
                districtSpinner.setSelected(-1);

                estateSpinner.setText("");
                estateSpinner.setSelected(-1);

                streetSpinner.setText("");
                streetSpinner.setSelected(-1);

                blockSpinner.setText("");
                blockSpinner.setSelected(-1);

                floorSpinner.setText("");
                floorSpinner.setSelected(-1);

                unitSpinner.setText("");
                unitSpinner.setSelected(-1);

                districtLayout.setVisibility(View.GONE);
                estateLayout.setVisibility(View.GONE);
                buildingLayout.setVisibility(View.GONE);
                streetLayout.setVisibility(View.GONE);
                blockLayout.setVisibility(View.GONE);
                floorLayout.setVisibility(View.GONE);
                unitLayout.setVisibility(View.GONE);
                // Only the district row is shown again; the lower rows wait for their own picks.
                districtLayout.setVisibility(View.VISIBLE);

                getDistrictJson(areaCodes.get(pos));
                mortgageRecordObject.strareacode = areaCodes.get(pos);
                mortgageRecordObject.intareacode = pos;
                mortgageRecordObject.strareaE = areaNamesE.get(pos);
                mortgageRecordObject.strareaC = areaNamesC.get(pos);
                mortgageRecordObject.strareaS = areaNamesS.get(pos);
                break;
            case R.id.spDistrict:
                unitSelected = false;
                isBuildingSelected = false;
                estateSpinner.setText("");
                estateSpinner.setSelected(-1);

                buildingSpinner.setText("");
                buildingSpinner.setSelected(-1);

                streetSpinner.setText("");
                streetSpinner.setSelected(-1);

                blockSpinner.setText("");
                blockSpinner.setSelected(-1);

                floorSpinner.setText("");
                floorSpinner.setSelected(-1);

                unitSpinner.setText("");
                unitSpinner.setSelected(-1);

                // A district can hold both estates and standalone buildings, so both rows are
                // shown and both loads started; pd closes once both results are posted.
                estateLayout.setVisibility(View.VISIBLE);
                buildingLayout.setVisibility(View.VISIBLE);
                streetLayout.setVisibility(View.GONE);
                blockLayout.setVisibility(View.GONE);
                floorLayout.setVisibility(View.GONE);
                unitLayout.setVisibility(View.GONE);

                Logger.logInfo("strdistrictcode.get(position)", districtCodes.get(pos));

                getEstateJson(districtCodes.get(pos));
                getBuildingJson(districtCodes.get(pos));
                mortgageRecordObject.strdistrictcode = districtCodes.get(pos);
                mortgageRecordObject.intdistrictcode = pos;
                mortgageRecordObject.strdistrictE = districtNamesE.get(pos);
                mortgageRecordObject.strdistrictC = districtNamesC.get(pos);
                mortgageRecordObject.strdistrictS = districtNamesS.get(pos);
                break;
            // A building is treated as a block: its code goes straight to getUnitJson, its name
            // and coordinates fill the block fields, and isBuildingSelected makes saveValuation
            // name it without estate and street.
            case R.id.spBuilding:
                unitSelected = false;
                isBuildingSelected = true;
                estateSpinner.setText("");
                estateSpinner.setSelected(-1);

                floorSpinner.setText("");
                floorSpinner.setSelected(-1);

                streetLayout.setVisibility(View.GONE);
                blockLayout.setVisibility(View.GONE);
                floorLayout.setVisibility(View.GONE);
                unitLayout.setVisibility(View.GONE);

                floorLayout.setVisibility(View.VISIBLE);
                getUnitJson(buildingCodes.get(pos));
                mortgageRecordObject.strblockcode = buildingCodes.get(pos);
                mortgageRecordObject.intblockcode = pos;
                mortgageRecordObject.strblockE = buildingNamesE.get(pos);
                mortgageRecordObject.strblockC = buildingNamesC.get(pos);
                mortgageRecordObject.strblockS = buildingNamesS.get(pos);
                mortgageRecordObject.fltwgs84latitude = buildingLatitudes.get(pos);
                mortgageRecordObject.fltwgs84longitude = buildingLongitudes.get(pos);
                break;
            case R.id.spEstate:
                unitSelected = false;
                isBuildingSelected = false;
                buildingSpinner.setText("");
                buildingSpinner.setSelected(-1);

                streetSpinner.setText("");
                streetSpinner.setSelected(-1);

                blockSpinner.setText("");
                blockSpinner.setSelected(-1);

                floorSpinner.setText("");
                floorSpinner.setSelected(-1);

                unitSpinner.setText("");
                unitSpinner.setSelected(-1);

                streetLayout.setVisibility(View.GONE);
                blockLayout.setVisibility(View.GONE);
                floorLayout.setVisibility(View.GONE);
                unitLayout.setVisibility(View.GONE);

                streetAreaCodes.clear();
                streetDistrictCodes.clear();
                streetCodes.clear();
                streetNamesE.clear();
                streetNamesC.clear();
                streetNamesS.clear();
                streetShow.clear();
                streetDeleted.clear();
                streetAddDates.clear();
                streetUpdateDates.clear();

                // estateIndex is saved for later street picks, and the estate's streets are read
                // from estateData at the same position as estateCodes.
                estateIndex = pos;
                _estatphasedatas estateAtIndex = estateData.datas.get(pos);
                // Estates marked isStreet list their streets; others go straight to blocks with an
                // empty street id.
                if (estateIsStreet.get(pos)) {

                    for (int i = 0; i < estateAtIndex.streets.size(); i++) {

                        _estatephasestreets streetAtIndex = estateAtIndex.streets.get(i);
                        streetAreaCodes.add(streetAtIndex.strareacode);
                        streetDistrictCodes.add(streetAtIndex.strdistrictcode);
                        streetCodes.add(streetAtIndex.strstreetcode);
                        streetNamesE.add(streetAtIndex.strstreetE);
                        streetNamesC.add(streetAtIndex.strstreetC);
                        streetNamesS.add(streetAtIndex.strstreetS);
                        streetShow.add(streetAtIndex.intshow);
                        streetDeleted.add(streetAtIndex.intdeleted);
                        streetAddDates.add(streetAtIndex.dtadd);
                        streetUpdateDates.add(streetAtIndex.dtupdate);
                    }


                    ArrayList<String> streetAlNames = new ArrayList<>();
                    streetAlNames.addAll(LanguageManager.getLanguage(_self)
                            .equals("en_US") ? streetNamesE : LanguageManager
                            .getLanguage(_self).equals("zh_TW") ? streetNamesC : streetNamesS);

                    // With exactly one street it is selected without showing the street row,
                    // blocks are loaded for it, and the record keeps its code but empty street
                    // names, so the property names built later skip the street.
                    if (estateAtIndex.streets.size() == 1) {
                        streetSpinner.setContentList(streetAlNames);
                        streetSpinner.setSelected(0);

                        blockLayout.setVisibility(View.GONE);
                        blockSpinner.setText("");
                        blockSpinner.setSelected(-1);

                        floorLayout.setVisibility(View.GONE);
                        unitLayout.setVisibility(View.GONE);

                        blockLayout.setVisibility(View.VISIBLE);
                        getBlockJson(estateCodes.get(estateIndex), estatePhaseCodes.get(estateIndex), streetCodes.get(0));

                        mortgageRecordObject.strstreetcode = streetCodes.get(0);
                        mortgageRecordObject.intstreetcode = 0L;
                        mortgageRecordObject.strstreetE = "";
                        mortgageRecordObject.strstreetC = "";
                        mortgageRecordObject.strstreetS = "";
                        singleStreet = true;

                    } else {
                        // With several streets the row is shown and the user picks one; blocks
                        // load only after that pick, in the spStreet case.
                        singleStreet = false;
                        streetLayout.setVisibility(View.VISIBLE);
                        ArrayAdapter<String> streetSpinnerList = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, streetAlNames);
                        streetSpinnerList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        streetSpinner.setContentList(streetAlNames);
                        streetSpinner.setMTELSpinnerSelectedListener(this);

                        if (streetAlNames.size() > 0) {
                            streetLayout.setVisibility(View.VISIBLE);

                            if (streetAlNames.size() == 1) {
                                streetSpinner.setSelected(0);

                                unitSelected = false;
                                pendingRestore = false;

                                blockLayout.setVisibility(View.GONE);
                                blockSpinner.setText("");
                                blockSpinner.setSelected(-1);

                                floorLayout.setVisibility(View.GONE);
                                unitLayout.setVisibility(View.GONE);

                                blockLayout.setVisibility(View.VISIBLE);
                                getBlockJson(estateCodes.get(estateIndex), estatePhaseCodes.get(estateIndex), streetCodes.get(0));

                                mortgageRecordObject.strstreetcode = streetCodes.get(pos);
                                mortgageRecordObject.intstreetcode = pos;
                                mortgageRecordObject.strstreetE = streetNamesE.get(pos);
                                mortgageRecordObject.strstreetC = streetNamesC.get(pos);
                                mortgageRecordObject.strstreetS = streetNamesS.get(pos);
                            }
                        }
                    }
                } else {
                    // No street: the record's street fields are emptied so names built later have
                    // nothing for that level, and blocks are loaded for the estate and phase
                    // alone.
                    singleStreet = false;
                    mortgageRecordObject.strstreetcode = "";
                    mortgageRecordObject.strstreetE = "";
                    mortgageRecordObject.strstreetC = "";
                    mortgageRecordObject.strstreetS = "";
                    blockLayout.setVisibility(View.VISIBLE);
                    getBlockJson(estateCodes.get(pos), estatePhaseCodes.get(pos), "");
                }

                // The estate itself is recorded after the street handling, in every branch.
                mortgageRecordObject.strestatecode = estateCodes.get(pos);
                mortgageRecordObject.intestatecode = pos;
                mortgageRecordObject.strestateE = estateNamesE.get(pos);
                mortgageRecordObject.strestateC = estateNamesC.get(pos);
                mortgageRecordObject.strestateS = estateNamesS.get(pos);
                mortgageRecordObject.strphasecode = estatePhaseCodes.get(pos);
                break;
            // Uses estateIndex from the estate pick, since this pos indexes the street lists, not
            // the estates.
            case R.id.spStreet:
                unitSelected = false;

                blockSpinner.setText("");
                blockSpinner.setSelected(-1);

                floorSpinner.setText("");
                floorSpinner.setSelected(-1);

                unitSpinner.setText("");
                unitSpinner.setSelected(-1);

                blockLayout.setVisibility(View.GONE);
                floorLayout.setVisibility(View.GONE);
                unitLayout.setVisibility(View.GONE);

                blockLayout.setVisibility(View.VISIBLE);
                getBlockJson(estateCodes.get(estateIndex), estatePhaseCodes.get(estateIndex), streetCodes.get(pos));
                mortgageRecordObject.strstreetcode = streetCodes.get(pos);
                mortgageRecordObject.intstreetcode = pos;
                mortgageRecordObject.strstreetE = streetNamesE.get(pos);
                mortgageRecordObject.strstreetC = streetNamesC.get(pos);
                mortgageRecordObject.strstreetS = streetNamesS.get(pos);
                break;
            // Picking a block loads its floors and units and copies its name and coordinates into
            // the record.
            case R.id.spBlock:
                unitSelected = false;

                floorSpinner.setText("");
                floorSpinner.setSelected(-1);

                unitSpinner.setText("");
                unitSpinner.setSelected(-1);

                floorLayout.setVisibility(View.GONE);
                unitLayout.setVisibility(View.GONE);

                floorLayout.setVisibility(View.VISIBLE);
                getUnitJson(blockCodes.get(pos));
                mortgageRecordObject.strblockcode = blockCodes.get(pos);
                mortgageRecordObject.intblockcode = pos;
                mortgageRecordObject.strblockE = blockNamesE.get(pos);
                mortgageRecordObject.strblockC = blockNamesC.get(pos);
                mortgageRecordObject.strblockS = blockNamesS.get(pos);
                mortgageRecordObject.fltwgs84latitude = blockLatitudes.get(pos);
                mortgageRecordObject.fltwgs84longitude = blockLongitudes.get(pos);
                break;
            // Fills the unit spinner with the units of the picked floor from floorUnitNames;
            // intfloor stores the spinner index, not a floor number.
            case R.id.spFloor:
                unitSelected = false;

                unitSpinner.setText("");
                unitSpinner.setSelected(-1);

                unitLayout.setVisibility(View.GONE);
                unitLayout.setVisibility(View.VISIBLE);
                ArrayAdapter<String> unitSpinnerList = new ArrayAdapter<>(_self, android.R.layout.simple_spinner_dropdown_item, replaceArrZeroString(floorUnitNames.get(floorNames.get(pos))));
                unitSpinnerList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                unitSpinner.setContentList(replaceArrZeroString(floorUnitNames.get(floorNames.get(pos))));
                unitSpinner.setMTELSpinnerSelectedListener(this);
                floorIndex = pos;
                mortgageRecordObject.strfloor = floorNames.get(pos);
                mortgageRecordObject.intfloor = floorIndex;
                break;
            // The unit pick is the last step: it enables valuation and records the unit code and
            // name from the floor maps.
            case R.id.spUnit:
                valuationButton.setClickable(true);
                valuationButton.setBackgroundResource(R.drawable.addnode_valuation);
                unitSelected = true;
                unitIndex = pos;
                mortgageRecordObject.strunitcode = floorUnitCodes.get(floorNames.get(floorIndex)).get(unitIndex);
                mortgageRecordObject.intunitcode = unitIndex;
                mortgageRecordObject.strunit = floorUnitNames.get(floorNames.get(floorIndex)).get(unitIndex);
                // The area lists hold one entry per unit in response order.
                int unitRow = unitCodes.indexOf(mortgageRecordObject.strunitcode.trim());
                // indexOf finds the unit's row in the trimmed unitCodes, so if the picked code
                // sits at row 4 both areas are read from row 4.
                mortgageRecordObject.ftgrossfloorarea = grossAreas.get(unitRow);
                mortgageRecordObject.ftsaleablefloorarea = saleableAreas.get(unitRow);
                break;
            default:
                break;
        }
    }

    /**
     * Restores a location chosen on the nearby screen when resultCode is 6. It allocates three
     * load flags, sets pendingRestore, stores the trimmed codes (phaseCode untrimmed) and the
     * isBuilding flag, then restarts the chain at the area load: the area selects the district,
     * the district starts estates or buildings, the estate starts blocks, and the block or
     * building sets the last flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 6) {
            loadFlags = new boolean[3];
            pendingRestore = true;

            areaCode = data.getStringExtra("strareacode").trim();

            districtCode = data.getStringExtra("strdistrictcode").trim();
            estateCode = data.getStringExtra("strestatecode").trim();
            blockCode = data.getStringExtra("strblockcode").trim();

            data.getStringExtra("strblock");
            data.getStringExtra("strestatephase");
            phaseCode = data.getStringExtra("strphasecode");

            isBuilding = data.getBooleanExtra("isBuilding", false);

            getAreaJson();
        }
    }

    /**
     * Normalises a typed price when a price edit gains or loses focus: it reformats the text, sets
     * the bar from it, and on losing focus clamps it between the market value and 150% or 50% of
     * it. Any parse failure is caught and printed, leaving the text as typed.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edtPlusHinsPrice:

                if (plusPriceEdit.getText().toString().equals("--")) return;

                try {

                    if (!plusPriceEdit.getText().toString().replace(",", "").equals("")) {
                        Long plusHDelta, totalPlus;

                        // The text is parsed with commas removed and written back through
                        // nf.format; later reads strip commas again, so they parse only if that
                        // output holds nothing but digits and commas, otherwise the catch takes
                        // over.
                        plusHDelta = Long.valueOf(plusPriceEdit.getText().toString().replace(",", ""));

                        plusPriceEdit.setText(nf.format(plusHDelta));
                        totalPlus = (long) marketValue + (long) marketValue * 50L / 100L;
                        plusHDelta = Long.valueOf(plusPriceEdit.getText().toString().replace(",", "")) -
                                (long) marketValue;
                        totalPlus = totalPlus - (long) marketValue;

                        // The bar percent is the rise over the 50% span, scaled to 50: with market
                        // value 1,000,000 and 1,125,000 typed, 125,000 / 500,000 * 50 = 12.5,
                        // truncated to 12. onProgressChanged then keeps the text because 12.5% is
                        // within 1 of 12.
                        int percent = (int) ((double) Double.valueOf(plusHDelta) / Double.valueOf(totalPlus) * 50);
                        plusSeekBar.setProgress(percent);

                        if (plusPriceEdit.getText().toString().equals("--")) {
                            plusPriceEdit.setText(nf.format(mortgageRecordObject.marketValue));
                        }

                        // Only on losing focus is the price clamped: for a 1,000,000 market value
                        // anything above 1,500,000 becomes 1,500,000 at 50%, and anything below
                        // 1,000,000 becomes 1,000,000 at 0%.
                        if (!hasFocus) {
                            totalPlus = (long) marketValue + (long) marketValue * 50L / 100L;

                            if (Long.valueOf(plusPriceEdit.getText().toString().replace(",", "")) > totalPlus) {
                                plusPriceEdit.setText(nf.format(totalPlus));
                                plusSeekBar.setProgress(50);
                            } else if (Long.valueOf(plusPriceEdit.getText().toString().replace(",", "")) < (long) marketValue) {
                                plusPriceEdit.setText(nf.format(marketValue));
                                plusSeekBar.setProgress(0);
                            }
                        }

                        // A price equal to the record's market value means no bound, so it is
                        // shown as the placeholder.
                        if (plusPriceEdit.getText().toString().equals(nf.format(mortgageRecordObject.marketValue))) {
                            plusPriceEdit.setText("--");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.edtSubHinsPrice:
                // The lower edit mirrors the upper one, using the drop below the market value
                // instead of the rise.
                if (subPriceEdit.getText().toString().equals("--")) return;

                try {
                    if (!subPriceEdit.getText().toString().replace(",", "").equals("")) {
                        Long subHDelta, totalSub;

                        subHDelta = Long.valueOf(subPriceEdit.getText().toString().replace(",", ""));

                        subPriceEdit.setText(nf.format(subHDelta));

                        totalSub = (long) marketValue - (long) marketValue * 50L / 100L;
                        subHDelta = (long) marketValue - Long.valueOf(subPriceEdit.getText().toString().replace(",", ""));

                        totalSub = (long) marketValue - totalSub;

                        // With market value 1,000,000 and 875,000 typed, the drop 125,000 over the
                        // 500,000 span times 50 gives 12.5, truncated to 12.
                        int percent = (int) ((double) Double.valueOf(subHDelta) / Double.valueOf(totalSub) * 50);
                        subSeekBar.setProgress(percent);

                        if (subPriceEdit.getText().toString().equals("--")) {
                            subPriceEdit.setText(nf.format(mortgageRecordObject.marketValue));
                        }

                        if (!hasFocus) {
                            totalSub = (long) marketValue - (long) marketValue * 50L / 100L;

                            // On losing focus, prices at or below half the market value become
                            // exactly half at 50%, and prices at or above the market value become
                            // the market value at 0%.
                            if (Long.valueOf(subPriceEdit.getText().toString().replace(",", "")) <= totalSub) {
                                subPriceEdit.setText(nf.format(totalSub));
                                subSeekBar.setProgress(50);
                            } else if (Long.valueOf(subPriceEdit.getText().toString().replace(",", "")) >= (long) marketValue) {
                                subPriceEdit.setText(nf.format(marketValue));
                                subSeekBar.setProgress(0);
                            }
                        }

                        if (subPriceEdit.getText().toString().equals(nf.format(mortgageRecordObject.marketValue))) {
                            subPriceEdit.setText("--");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }
}

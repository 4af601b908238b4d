/*
 * Shows two tabs: a list of property news fetched once at start, and a price-trend lookup where
 * the user narrows down a property through chained spinners (area, district, estate or building,
 * street, block, floor, unit). Every fetch method checks connectivity, calls pd.show(), and
 * downloads JSON on a new worker thread. The list fetches refill parallel ArrayList fields and
 * then post a Runnable through mHandler, so the next spinner is filled on the UI thread with names
 * in the current language. A choice in selceted clears or hides the levels below it, for most
 * levels starts the next fetch, and copies the chosen row into mortgageRecordObject. The valuation
 * button later sends that record's block code to the price-trend endpoint and opens
 * PropertyPriceTrendActivity. Timeouts and null responses go to handler as message 2 or 1, and
 * isStop, set in onStop and cleared in onResume, keeps background callbacks from opening dialogs
 * after the screen stops.
 */
package com.brilalix.mortgage.android.hk.properynews;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import lib.common.net.http.JsonFetcher;
import common.data.json.mapper.JsonMapper;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.mortgageplaninfo.TNCMortgagePlanUtil;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;
import com.brilalix.mortgage.android.hk.share.SectionLayout;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.mtel.jsonbean._estatephasestreets;
import com.mtel.jsonbean._estatphasedatas;
import com.mtel.jsonbean.addPropertyNoteBean;
import com.ncbhk.mortgage.android.hk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own spinner-selection, spinner-no-content and click listener, so every
 * spinner and header registers this instance, and selceted and onClick branch on the view id to
 * tell which control fired.
 */
public class PropertyNewsActivity extends _AbstractActivity implements
		MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener,
		View.OnClickListener {
	/**
	 * The two header texts act as tab switches; onClick swaps their background and text colour so
	 * the active tab is white on the selected drawable.
	 */
	private TextView txt_header1;
	private TextView txt_header2;
	/**
	 * Enabled only by a building or block selection, the two places that write
	 * mortgageRecordObject.strblockcode, which getPriceTrendData sends as the query value.
	 */
	Button btnValution;
	/**
	 * Declared as a TextView but registered in setListener like the button, so a tap reaches
	 * onClick and opens the reset confirmation.
	 */
	TextView btnReset;
	/**
	 * Receives one section per news item in makeNewsView; it stays empty when the news response
	 * has no items.
	 */
	private SectionLayout newsLayout;

	/**
	 * Keyed by a floor label from strfloor and holding that floor's unit codes in response order;
	 * mMapstrunit holds the unit labels for the same floor in the same order, so one unit index
	 * picks matching entries from both maps. getUnitJson replaces both maps on each successful
	 * parse.
	 */
	HashMap<String, ArrayList<String>> mMapstrunitcode;
	HashMap<String, ArrayList<String>> mMapstrunit;

	/**
	 * True only after a building is picked; getPriceTrendData reads it to take the trend screen's
	 * title from spBuilding instead of spEstate.
	 */
	boolean isChooseBuilding = false;
	boolean isSelectUnit = false;
	boolean isHinsOn = false;
	boolean isValute = false;
	/**
	 * Set by getUnitJson when the unit response is a single placeholder row; the floor and unit
	 * spinners are then skipped and the record is filled from that row.
	 */
	boolean isOnlyOneBlock = false;
	boolean isOnlyOneStreet = false;
	boolean isBuilding = false;
	/**
	 * The district selection starts the estate and building fetches together, and each posted
	 * Runnable sets its own flag. The second one to finish finds both flags true, resets them so
	 * the next district selection starts from false, and dismisses pd.
	 */
	boolean isBuildingAPIDone = false;
	boolean isEstateAPIDone = false;
	boolean loadingFinished = true;
	boolean redirect = false;

	/**
	 * Each level's spinner sits in one of these containers; showing or hiding the container is how
	 * the cascade reveals or removes a level.
	 */
	RelativeLayout LayoutArea;
	RelativeLayout LayoutDistrict;
	RelativeLayout LayoutBuilding;
	RelativeLayout LayoutEstate;
	RelativeLayout LayoutStreet;
	RelativeLayout LayoutBlock;
	RelativeLayout LayoutFloor;
	RelativeLayout LayoutUnit;
	RelativeLayout LayoutTNC;

	/**
	 * The spinners' content lists hold display names only; a selected position is mapped back to
	 * codes through the parallel lists filled by the matching fetch.
	 */
	MTELSpinner spArea;
	MTELSpinner spDistrict;
	MTELSpinner spBuilding;
	MTELSpinner spEstate;
	MTELSpinner spStreet;
	MTELSpinner spBlock;
	MTELSpinner spFloor;
	MTELSpinner spUnit;

	/**
	 * The drawer holding the terms WebView; imgArrow points down while it is open and up while it
	 * is closed.
	 */
	SlidingDrawer sdTNC;
	ImageView imgArrow;

	/**
	 * The mapped estate response. The estate selection reads datas at the selected position to get
	 * that estate's streets, so it must belong to the same response that filled the strestate
	 * lists.
	 */
	addPropertyNoteBean addPropertyNoteBeanEstatePhaseList;

	/**
	 * Kept because a later street selection only receives the street index and still needs the
	 * estate and phase codes of the estate chosen earlier.
	 */
	int spEstatePos;
	/**
	 * Read by the unit selection to find the key of the floor picked earlier in mMapstrunitcode
	 * and mMapstrunit.
	 */
	int spFloorPos;
	int spUnitPos;

	private WebView wvTNC;
	/**
	 * Taken from status.datetime of the price-trend response and passed to the trend screen as the
	 * serverTime extra.
	 */
	String serverTime;
	
	/**
	 * Read from worker threads and certificate callbacks; true means onStop has run, so timeout
	 * dialogs and certificate dialogs are skipped.
	 */
	private boolean isStop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_propertynews);

		findView();
		setListener();
		getNews();

		initSlidingDrawer();
		tncScrollDialog();
		setCurrentView();
		isStop = false;
		HitRateManager.getInstance().logHit(_self,
				HitRateType.price_new.price_new.name(),
				HitRateType.price_new.price_new_section.name());
	}

	/**
	 * Caches every view the activity touches; it must run before any other method reads these
	 * fields, or they are still null.
	 */
	private void findView() {
		txt_header1 = (TextView) findViewById(R.id.txt_header1);
		txt_header2 = (TextView) findViewById(R.id.txt_header2);

		btnValution = (Button) findViewById(R.id.btnValution);
		btnReset = (TextView) findViewById(R.id.btnReset);

		newsLayout = (SectionLayout) findViewById(R.id.news_layout);

		LayoutArea = (RelativeLayout) findViewById(R.id.LayoutArea);
		LayoutDistrict = (RelativeLayout) findViewById(R.id.LayoutDistrict);
		LayoutBuilding = (RelativeLayout) findViewById(R.id.LayoutBuilding);
		LayoutEstate = (RelativeLayout) findViewById(R.id.LayoutEstate);
		LayoutStreet = (RelativeLayout) findViewById(R.id.LayoutStreet);
		LayoutBlock = (RelativeLayout) findViewById(R.id.LayoutBlock);
		LayoutFloor = (RelativeLayout) findViewById(R.id.LayoutFloor);
		LayoutUnit = (RelativeLayout) findViewById(R.id.LayoutUnit);

		spArea = (MTELSpinner) findViewById(R.id.spArea);
		spDistrict = (MTELSpinner) findViewById(R.id.spDistrict);
		spBuilding = (MTELSpinner) findViewById(R.id.spBuilding);
		spEstate = (MTELSpinner) findViewById(R.id.spEstate);
		spStreet = (MTELSpinner) findViewById(R.id.spStreet);
		spBlock = (MTELSpinner) findViewById(R.id.spBlock);
		spFloor = (MTELSpinner) findViewById(R.id.spFloor);
		spUnit = (MTELSpinner) findViewById(R.id.spUnit);

		imgArrow = (ImageView) findViewById(R.id.imgArrow);

		sdTNC = (SlidingDrawer) findViewById(R.id.sdTNC);
		LayoutTNC = (RelativeLayout) findViewById(R.id.LayoutTNC);

	}

	private void setListener() {
		txt_header1.setOnClickListener(this);
		txt_header2.setOnClickListener(this);
		btnValution.setOnClickListener(this);
		btnReset.setOnClickListener(this);
		LayoutTNC.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		if (findViewById(R.id.LayoutBtn).getVisibility() == View.VISIBLE) {
			txt_header1.callOnClick();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// News tab: shows news_layout, hides the trend form and its button row, and records
		// currentSection 1 so setCurrentView does not reopen the trend tab.
		case R.id.txt_header1: {

			HitRateManager.getInstance().logHit(_self,
					HitRateType.price_new.price_new.name(),
					HitRateType.price_new.news_page.name());

			findViewById(R.id.news_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_property_news_pricetrend).setVisibility(
					View.GONE);
			findViewById(R.id.LayoutBtn).setVisibility(View.GONE);

			txt_header1
					.setBackgroundResource(R.drawable.calculator_each_installment_2);
			txt_header2
					.setBackgroundResource(R.drawable.calculator_calculators_two_2);

			txt_header1.setTextColor(getResources().getColor(R.color.white));
			txt_header2.setTextColor(getResources().getColor(R.color.red));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sdTNC
					.getLayoutParams();

			// The one-argument addRule sets the rule to true, anchoring the terms drawer to the
			// bottom of the parent now that the button row is hidden.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			sdTNC.setLayoutParams(params);

			currentSection = 1;

		}
			break;
		case R.id.txt_header2: {
			HitRateManager.getInstance().logHit(_self,
					HitRateType.price_new.price_new.name(),
					HitRateType.price_new.price_trend_page.name());

			// The area list is downloaded again every time this tab is opened, so its content
			// follows the language current at that moment.
			getAreaJson();
			findViewById(R.id.news_layout).setVisibility(View.GONE);
			findViewById(R.id.ll_header).setVisibility(View.VISIBLE);
			findViewById(R.id.LayoutBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_property_news_pricetrend).setVisibility(
					View.VISIBLE);

			txt_header1
					.setBackgroundResource(R.drawable.calculator_calculators_two_2);
			txt_header2
					.setBackgroundResource(R.drawable.calculator_each_installment_2);

			txt_header1.setTextColor(getResources().getColor(R.color.red));
			txt_header2.setTextColor(getResources().getColor(R.color.white));

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sdTNC
					.getLayoutParams();

			// Passing 0 removes the bottom alignment, and the ABOVE rule stacks the drawer over
			// the visible button row so the two do not overlap.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.ABOVE, findViewById(R.id.LayoutBtn)
					.getId());
			sdTNC.setLayoutParams(params);

			// Remembered so setCurrentView can reopen this tab, which reloads the areas, when the
			// language has changed.
			currentSection = 2;

		}
			break;
		case R.id.btnValution:
			HitRateManager.getInstance().logHit(_self,
					HitRateType.price_new.price_new.name(),
					HitRateType.price_new.valuation_price_trend.name());

			// The request uses whatever block code the last building or block selection stored in
			// mortgageRecordObject.
			getPriceTrendData();
			break;
		case R.id.btnReset:
			resetAlertDialog();

			break;
		default:

			break;
		}

	}

	/**
	 * Only the positive button runs ResetAllView; the negative button and a cancel leave every
	 * selection as it was.
	 */
	public void resetAlertDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.apply_now_aip_alert_reset));
		builder.setCancelable(true);
		builder.setPositiveButton(
				getResources().getString(R.string.normal_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ResetAllView();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.normal_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Clears the text of every spinner, sets each selection to -1 and hides every level below the
	 * area, whose list stays loaded. It does not clear mortgageRecordObject; the valuation button
	 * stays disabled until a building or block selection writes a new block code.
	 */
	public void ResetAllView() {
		isHinsOn = false;
		isValute = false;
		isSelectUnit = false;
		isChooseBuilding = false;
		isOnlyOneBlock = false;

		spArea.setText("");
		spArea.setSelected(-1);
		spDistrict.setText("");
		spDistrict.setSelected(-1);
		spBuilding.setText("");
		spBuilding.setSelected(-1);
		spEstate.setText("");
		spEstate.setSelected(-1);
		spStreet.setText("");
		spStreet.setSelected(-1);
		spBlock.setText("");
		spBlock.setSelected(-1);
		spFloor.setText("");
		spFloor.setSelected(-1);
		spUnit.setText("");
		spUnit.setSelected(-1);

		LayoutDistrict.setVisibility(View.GONE);
		LayoutBuilding.setVisibility(View.GONE);
		LayoutEstate.setVisibility(View.GONE);
		LayoutStreet.setVisibility(View.GONE);
		LayoutBlock.setVisibility(View.GONE);
		LayoutFloor.setVisibility(View.GONE);
		LayoutUnit.setVisibility(View.GONE);

		btnValution.setEnabled(false);
		btnValution.setBackgroundResource(R.drawable.addnode_valuation_alpha);
	}

	/**
	 * Parallel lists: index i in each list comes from row i of the response's datas array. The E,
	 * C and S name lists are chosen by language (en_US uses E, zh_TW uses C, anything else uses
	 * S), and a spinner position indexes all of them.
	 */
	ArrayList<String> strareacode = new ArrayList<String>();
	ArrayList<String> strareaE = new ArrayList<String>();
	ArrayList<String> strareaC = new ArrayList<String>();
	ArrayList<String> strareaS = new ArrayList<String>();

	ArrayList<String> strdistrictcode = new ArrayList<String>();
	ArrayList<String> strdistrictE = new ArrayList<String>();
	ArrayList<String> strdistrictC = new ArrayList<String>();
	ArrayList<String> strdistrictS = new ArrayList<String>();

	/**
	 * Rows from the new-building endpoint; a building selection copies its code, names and
	 * coordinates at the chosen position straight into the block fields of the record.
	 */
	ArrayList<String> Buildingstrblockcode = new ArrayList<String>();
	ArrayList<String> BuildingstrblockE = new ArrayList<String>();
	ArrayList<String> BuildingstrblockC = new ArrayList<String>();
	ArrayList<Double> Buildingfltwgs84latitude = new ArrayList<Double>();
	ArrayList<Double> Buildingfltwgs84longitude = new ArrayList<Double>();
	ArrayList<String> BuildingstrblockS = new ArrayList<String>();
	ArrayList<Boolean> BuildingisStreet = new ArrayList<Boolean>();

	/**
	 * Filled from the mapped estate bean in one loop, so index i of each list, and isStreet, match
	 * datas.get(i) of addPropertyNoteBeanEstatePhaseList.
	 */
	ArrayList<String> strestatecode = new ArrayList<String>();
	ArrayList<String> strphasecode = new ArrayList<String>();
	ArrayList<String> strestatephaseE = new ArrayList<String>();
	ArrayList<String> strestatephaseC = new ArrayList<String>();
	ArrayList<String> strestatephaseS = new ArrayList<String>();


	/**
	 * Rebuilt from the chosen estate's streets on every estate selection; a street position
	 * indexes these lists.
	 */
	ArrayList<String> strStreetsstrareacode = new ArrayList<String>();
	ArrayList<String> strStreetsstrdistrictcode = new ArrayList<String>();
	ArrayList<String> strStreetsstrstreetcode = new ArrayList<String>();
	ArrayList<String> strStreetsstrstreetE = new ArrayList<String>();
	ArrayList<String> strStreetsstrstreetC = new ArrayList<String>();
	ArrayList<String> strStreetsstrstreetS = new ArrayList<String>();
	ArrayList<String> strStreetsintshow = new ArrayList<String>();
	ArrayList<String> strStreetsintdeleted = new ArrayList<String>();
	ArrayList<String> strStreetsdtadd = new ArrayList<String>();
	ArrayList<String> strStreetsdtupdate = new ArrayList<String>();
	ArrayList<Boolean> isStreet = new ArrayList<Boolean>();

	/**
	 * Block rows for the current estate, phase and street, refilled by getBlockJson and read by
	 * the block selection.
	 */
	ArrayList<String> strblockcode = new ArrayList<String>();
	ArrayList<String> strblockE = new ArrayList<String>();
	ArrayList<String> strblockC = new ArrayList<String>();
	ArrayList<String> strblockS = new ArrayList<String>();
	ArrayList<Double> fltwgs84latitude = new ArrayList<Double>();
	ArrayList<Double> fltwgs84longitude = new ArrayList<Double>();
	ArrayList<String> strUnitdistrictcode = new ArrayList<String>();
	ArrayList<String> strUnitestatecode = new ArrayList<String>();
	ArrayList<String> strUnitphasecode = new ArrayList<String>();
	ArrayList<String> strstreetcode = new ArrayList<String>();
	ArrayList<String> strUnitblockcode = new ArrayList<String>();
	/**
	 * One entry per unit row, except strfloor, which getUnitJson rewrites into a sorted list of
	 * distinct floors after parsing. The area and code lists stay aligned by row, so the floor and
	 * unit selections find a row through strunitcode.indexOf instead of using the floor position.
	 */
	ArrayList<String> strunitcode = new ArrayList<String>();
	ArrayList<String> strfloor = new ArrayList<String>();
	ArrayList<String> intfloor = new ArrayList<String>();
	ArrayList<String> strunit = new ArrayList<String>();
	ArrayList<Long> ftgrossfloorarea = new ArrayList<Long>();
	ArrayList<Long> ftsaleablefloorarea = new ArrayList<Long>();
	ArrayList<String> intshow = new ArrayList<String>();
	ArrayList<String> intdeleted = new ArrayList<String>();
	ArrayList<String> dtadd = new ArrayList<String>();
	ArrayList<String> dtupdate = new ArrayList<String>();

	ArrayList<String> strGPSblockcode = new ArrayList<String>();
	ArrayList<String> strGPSblock = new ArrayList<String>();
	ArrayList<String> fltGPSwgs84latitude = new ArrayList<String>();
	ArrayList<String> fltGPSwgs84longitude = new ArrayList<String>();

	/** HTTP Get Area Json **/
	private void getAreaJson() {
		// pd.show() runs first. With no connection, a no-network dialog appears only while
		// CoreData.isNoNetworkDialogShow is false, and the flag is then set so repeated calls do
		// not stack dialogs; if the flag was already set, pd is just cancelled.
		pd.show();
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog0 = builder.show();
				TextView messageText0 = (TextView) dialog0
						.findViewById(android.R.id.message);
				messageText0.setGravity(Gravity.CENTER);
			} else if (pd.isShowing()) {
				pd.cancel();
			}

			return;
		} else {
			// The download runs on its own thread; the lists are written here and read later in
			// the Runnable posted to mHandler, which runs on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					String endpoint = CoreData.HTTPDOMAIN_UNITS_AREA + "lang="
							+ LanguageManager.getLanguage(_self);
					JSONObject jsonObject = jsonclass.fetchJson(endpoint);
					// A timeout posts message 2 (network-error dialog) unless the activity has
					// stopped; a null result without a timeout posts message 1 below, whose
					// confirm button finishes the activity.
					if (CoreData.isTimeout) {
						if (isStop)
							return;
						handler.sendEmptyMessage(2);
						return;
					}
					if (jsonObject != null) {
						Logger.logDebug("getAreaJson", jsonObject.toString());

						try {
							// When the status check fails, the method returns here without
							// posting, so nothing on this path dismisses pd.
							if (!isAPIStatusOK(endpoint)) {
								return;
							}
							// Cleared only after the response and status have passed, so a failed
							// request keeps the previous area lists.
							strareacode.clear();
							strareaE.clear();
							strareaC.clear();
							strareaS.clear();

							for (int i = 0; i < jsonObject.getJSONArray(
									"datas").length(); i++) {
								// Only the code is trimmed because it is later sent as the areaId
								// query value; the display names are kept as received.
								strareacode
										.add(jsonObject.getJSONArray("datas")
												.getJSONObject(i)
												.getString("strareacode")
												.trim());
								strareaE.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strareaE"));
								strareaC.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strareaC"));
								strareaS.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strareaS"));
							}

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (pd.isShowing()) {
										pd.dismiss();
									}
									ArrayList<String> Strarea = new ArrayList<String>();
									// Picks the name list for the current language; for example
									// "en_US" selects strareaE, "zh_TW" selects strareaC, and any
									// other value selects strareaS. The list is copied, so the
									// spinner holds its own list.
									Strarea.addAll(LanguageManager
											.getLanguage(_self).equals(
													"en_US") ? strareaE
											: LanguageManager
													.getLanguage(_self)
													.equals("zh_TW") ? strareaC
													: strareaS);

									ArrayAdapter<String> adapterEcStrArea = new ArrayAdapter<String>(
											_self,
											android.R.layout.simple_spinner_dropdown_item,
											Strarea);
									adapterEcStrArea
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

									// The spinner holds names in the same order as strareacode, so
									// the position it reports to selceted indexes the code lists
									// directly.
									spArea.setContentList(Strarea);
									spArea.setMTELSpinnerSelectedListener(PropertyNewsActivity.this);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/** HTTP Get District Json **/
	private void getDistrictJson(final String areaCode) {
		// Same connectivity and threading pattern as getAreaJson; the district list fills
		// spDistrict, whose container the area selection made visible before calling this.
		pd.show();
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog0 = builder.show();
				TextView messageText0 = (TextView) dialog0
						.findViewById(android.R.id.message);
				messageText0.setGravity(Gravity.CENTER);
			} else if (pd.isShowing()) {
				pd.cancel();
			}

			return;
		} else {
			new Thread(new Runnable() {
				public void run() {
					String endpoint = CoreData.HTTPDOMAIN_UNITS_DISTRICT + "lang="
							+ LanguageManager.getLanguage(_self) + "&areaId="
							+ areaCode;
					jsonclass.fetchJson(endpoint);
					JSONObject jsonObject = jsonclass.fetchJson(endpoint);

					if (CoreData.isTimeout) {
						if (isStop)
							return;
						handler.sendEmptyMessage(2);
						return;
					}
					if (jsonObject != null) {
						Logger.logDebug("getDistrictJson", jsonObject.toString());

						try {
							if (!isAPIStatusOK(endpoint)) {
								return;
							}

							// A JSONException from a missing field is only printed; the lists keep
							// the rows added before it and the spinner is not refilled.
							strdistrictcode.clear();
							strdistrictE.clear();
							strdistrictC.clear();
							strdistrictS.clear();

							for (int i = 0; i < jsonObject.getJSONArray(
									"datas").length(); i++) {
								strdistrictcode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strdistrictcode").trim());
								strdistrictE.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strdistrictE"));
								strdistrictC.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strdistrictC"));
								strdistrictS.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strdistrictS"));
							}

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (pd.isShowing()) {
										pd.dismiss();
									}
									ArrayList<String> StrDC = new ArrayList<String>();
									StrDC.addAll(LanguageManager
											.getLanguage(_self).equals(
													"en_US") ? strdistrictE
											: LanguageManager
													.getLanguage(_self)
													.equals("zh_TW") ? strdistrictC
													: strdistrictS);

									ArrayAdapter<String> EcStrDistrict = new ArrayAdapter<String>(
											_self,
											android.R.layout.simple_spinner_dropdown_item,
											StrDC);
									EcStrDistrict
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

									spDistrict.setContentList(StrDC);
									spDistrict.setMTELSpinnerSelectedListener(PropertyNewsActivity.this);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/** HTTP Get building Json **/
	private void getBuildingJson(final String districtCode) {
		// Started together with getEstateJson by a district selection; pd is dismissed only once
		// both have posted their results, through the isBuildingAPIDone and isEstateAPIDone flags.
		pd.show();
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog0 = builder.show();
				TextView messageText0 = (TextView) dialog0
						.findViewById(android.R.id.message);
				messageText0.setGravity(Gravity.CENTER);
			} else if (pd.isShowing()) {
				pd.cancel();
			}

			return;
		} else {
			new Thread(new Runnable() {
				public void run() {
					String endpoint = CoreData.HTTPDOMAIN_UNITS_NEW_BUILDING
							+ "language="
							+ LanguageManager.getLanguage(_self)
							+ "&districtId=" + Uri.encode(districtCode);
					JSONObject jsonObject = jsonclass.fetchJson(endpoint);

					if (CoreData.isTimeout) {
						if (isStop)
							return;
						handler.sendEmptyMessage(2);
						return;
					}
					if (jsonObject != null) {
						Logger.logDebug("getBuildingJson", jsonObject.toString());

						try {
							if (!isAPIStatusOK(endpoint)) {
								return;
							}
							Buildingstrblockcode.clear();
							BuildingstrblockE.clear();
							BuildingstrblockC.clear();
							Buildingfltwgs84latitude.clear();
							Buildingfltwgs84longitude.clear();
							BuildingstrblockS.clear();
							BuildingisStreet.clear();

							// getDouble and getBoolean throw JSONException for a missing or
							// mistyped field; the catch below only prints it, so the building
							// spinner is not refilled for that response.
							for (int i = 0; i < jsonObject
									.getJSONArray("datas").length(); i++) {
								Buildingstrblockcode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockcode").trim());
								BuildingstrblockE.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockE"));
								BuildingstrblockC.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockC"));
								BuildingstrblockS.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockS"));
								Buildingfltwgs84latitude.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getDouble("fltwgs84latitude"));
								Buildingfltwgs84longitude.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getDouble("fltwgs84longitude"));
								BuildingisStreet.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getBoolean("isStreet"));
							}

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									isBuildingAPIDone = true;
									// the progress dialog closes once both estate and building lists are loaded
									if (isEstateAPIDone && isBuildingAPIDone) {
										isEstateAPIDone = false;
										isBuildingAPIDone = false;
										pd.dismiss();
									}

									ArrayList<String> NewBuilding = new ArrayList<String>();
									NewBuilding.addAll(LanguageManager
											.getLanguage(_self).equals(
													"en_US") ? BuildingstrblockE
											: LanguageManager
													.getLanguage(_self)
													.equals("zh_TW") ? BuildingstrblockC
													: BuildingstrblockS);

									ArrayAdapter<String> EcStrBuilding = new ArrayAdapter<String>(
											_self,
											android.R.layout.simple_spinner_dropdown_item,
											NewBuilding);
									EcStrBuilding
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

									spBuilding.setContentList(NewBuilding);
									spBuilding.setMTELSpinnerSelectedListener(PropertyNewsActivity.this);
									// The building level appears only when the district has at
									// least one building, while the estate level is shown even
									// when empty.
									if (NewBuilding.size() > 0) {
										LayoutBuilding
												.setVisibility(View.VISIBLE);
									} else {
										LayoutBuilding.setVisibility(View.GONE);
									}
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/** HTTP Get Block Json **/
	private void getBlockJson(final String estateCode, final String phaseCode,
			final String streetCode) {
		// Same connectivity and threading pattern as the other fetches; an empty streetCode
		// selects the URL without a streetId parameter.
		pd.show();
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog0 = builder.show();
				TextView messageText0 = (TextView) dialog0
						.findViewById(android.R.id.message);
				messageText0.setGravity(Gravity.CENTER);
			} else if (pd.isShowing()) {
				pd.cancel();
			}

			return;
		} else {
			new Thread(new Runnable() {
				public void run() {
					String endpoint;
					if (streetCode.equals("")) {
						endpoint = CoreData.HTTPDOMAIN_UNITS_BLOCK + "lang="
								+ LanguageManager.getLanguage(_self)
								+ "&estateId=" + Uri.encode(estateCode)
								+ "&phaseId="
								+ Uri.encode(phaseCode);
					} else {
						// The streetId sent is the phase code followed by the street code before
						// encoding; for example phase "P1" and street "S2" give streetId=P1S2.
						endpoint = CoreData.HTTPDOMAIN_UNITS_BLOCK + "lang="
								+ LanguageManager.getLanguage(_self)
								+ "&estateId=" + Uri.encode(estateCode)
								+ "&phaseId=" + Uri.encode(phaseCode)
								+ "&streetId="
								+ Uri.encode(phaseCode + streetCode);
					}
					JSONObject jsonObject = jsonclass.fetchJson(endpoint);
					if (CoreData.isTimeout) {
						// The same rule as the other fetches, written the other way round: the
						// timeout dialog is posted only while the activity has not stopped, and
						// the thread ends either way.
						if (!isStop)
							handler.sendEmptyMessage(2);
						return;
					}
					if (jsonObject != null) {
						Logger.logDebug("getBlockJson", jsonObject.toString());

						try {
							if (!isAPIStatusOK(endpoint)) {
								return;
							}
							strblockcode.clear();
							strblockE.clear();
							strblockC.clear();
							strblockS.clear();
							fltwgs84latitude.clear();
							fltwgs84longitude.clear();

							for (int i = 0; i < jsonObject.getJSONArray(
									"datas").length(); i++) {
								strblockcode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockcode").trim());
								strblockE.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockE"));
								strblockC.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockC"));
								strblockS.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockS"));
								fltwgs84latitude.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getDouble("fltwgs84latitude"));
								fltwgs84longitude.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getDouble("fltwgs84longitude"));
							}

							// The block spinner is filled with the localized names; LayoutBlock
							// was already made visible by the estate or street selection that
							// started this fetch.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (pd.isShowing()) {
										pd.dismiss();
									}
									ArrayList<String> StrB = new ArrayList<String>();
									StrB.addAll(LanguageManager
											.getLanguage(_self)
											.equals("en_US") ? strblockE
											: LanguageManager
													.getLanguage(_self)
													.equals("zh_TW") ? strblockC
													: strblockS);

									ArrayAdapter<String> EcStrB = new ArrayAdapter<String>(
											_self,
											android.R.layout.simple_spinner_dropdown_item,
											StrB);
									EcStrB.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

									spBlock.setContentList(StrB);
									spBlock.setMTELSpinnerSelectedListener(PropertyNewsActivity.this);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/** HTTP Get Estate Json **/
	private void getEstateJson(final String districtCode) {
		// Unlike the other lists, the estate response is read as raw text and mapped into
		// addPropertyNoteBean, so each estate keeps its nested streets for the later estate
		// selection.
		pd.show();
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog0 = builder.show();
				TextView messageText0 = (TextView) dialog0
						.findViewById(android.R.id.message);
				messageText0.setGravity(Gravity.CENTER);
			} else if (pd.isShowing()) {
				pd.cancel();
			}

			return;
		} else {
			new Thread(new Runnable() {
				public void run() {
					String endpoint = CoreData.HTTPDOMAIN_UNITS_NEW_ESTATE + "lang="
							+ LanguageManager.getLanguage(_self)
							+ "&districtId=" + Uri.encode(districtCode);
					JSONObject jsonObject = jsonclass.fetchJson(endpoint);

					if (CoreData.isTimeout) {
						if (isStop)
							return;
						handler.sendEmptyMessage(2);
						return;
					}
					if (jsonObject != null) {
						Logger.logDebug("getEstateJson", jsonObject.toString());
						if (!isAPIStatusOK(endpoint)) {
							return;
						}
						// The raw text of the same request is fetched through
						// JsonMapper.getRawData using the endpoint as the lookup value, and it is
						// mapped instead of the JSONObject above.
						String sb = JsonMapper.getRawData(endpoint);
						strestatecode.clear();
						strphasecode.clear();
						strestatephaseE.clear();
						strestatephaseC.clear();
						strestatephaseS.clear();
						strStreetsstrareacode.clear();
						strStreetsstrdistrictcode.clear();
						strStreetsstrstreetcode.clear();
						strStreetsstrstreetE.clear();
						strStreetsstrstreetC.clear();
						strStreetsstrstreetS.clear();
						strStreetsintshow.clear();
						strStreetsintdeleted.clear();
						strStreetsdtadd.clear();
						strStreetsdtupdate.clear();
						isStreet.clear();
						if (sb != null || sb != "") {
							addPropertyNoteBeanEstatePhaseList = (addPropertyNoteBean) JsonMapper
									.fromJson(sb, new addPropertyNoteBean());
							// A null mapping result leaves every estate and street list empty; the
							// posted Runnable then gives the spinner an empty list and registers
							// the no-content listener.
							if (addPropertyNoteBeanEstatePhaseList != null) {
								for (int i = 0; i < addPropertyNoteBeanEstatePhaseList.datas
										.size(); i++) {
									_estatphasedatas datas = addPropertyNoteBeanEstatePhaseList.datas
											.get(i);

									strestatecode.add(datas.strestatecode
											.trim());
									strphasecode.add(datas.strphasecode.trim());
									strestatephaseE
											.add(datas.strestatephaseE);
									strestatephaseC
											.add(datas.strestatephaseC);
									strestatephaseS
											.add(datas.strestatephaseS);
									isStreet.add(datas.isStreet);
								}

							}
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								isEstateAPIDone = true;
								// the progress dialog closes once both estate and building lists are loaded
								if (isEstateAPIDone && isBuildingAPIDone) {
									isEstateAPIDone = false;
									isBuildingAPIDone = false;
									pd.dismiss();
								}
								ArrayList<String> StrEP = new ArrayList<String>();
								StrEP.addAll(LanguageManager
										.getLanguage(_self)
										.equals("en_US") ? strestatephaseE
										: LanguageManager.getLanguage(_self)
												.equals("zh_TW") ? strestatephaseC
												: strestatephaseS);

								ArrayAdapter<String> EcStrEstat = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										StrEP);
								EcStrEstat
										.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

								spEstate.setContentList(StrEP);
								spEstate.setMTELSpinnerSelectedListener(PropertyNewsActivity.this);

								// The no-content listener is registered only when no estate was
								// returned; handleNoContentEvent then shows the no-record message
								// for that spinner.
								if (StrEP.size() <= 0) {
									spEstate.setMTELSpinnerNoContentListener(PropertyNewsActivity.this);
								}
								LayoutEstate.setVisibility(View.VISIBLE);
							}
						});

					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/** HTTP Get unit Json **/
	private void getUnitJson(final String blockCode) {
		// Same connectivity and threading pattern as the other fetches. Unlike them, a
		// JSONException here also posts a Runnable that dismisses pd.
		pd.show();
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog0 = builder.show();
				TextView messageText0 = (TextView) dialog0
						.findViewById(android.R.id.message);
				messageText0.setGravity(Gravity.CENTER);
			} else if (pd.isShowing()) {
				pd.cancel();
			}

			return;
		} else {
			new Thread(new Runnable() {
				public void run() {
					String endpoint = CoreData.HTTPDOMAIN_UNITS_UNIT + "lang="
							+ LanguageManager.getLanguage(_self) + "&blockId="
							+ Uri.encode(blockCode);
					JSONObject jsonObject = jsonclass.fetchJson(endpoint);

					if (CoreData.isTimeout) {
						if (isStop)
							return;
						handler.sendEmptyMessage(2);
						return;
					}
					if (jsonObject != null) {
						try {
							if (!isAPIStatusOK(endpoint)) {
								return;
							}
							strUnitdistrictcode.clear();
							strUnitestatecode.clear();
							strUnitphasecode.clear();
							strstreetcode.clear();
							strUnitblockcode.clear();
							strunitcode.clear();
							strfloor.clear();
							intfloor.clear();
							strunit.clear();
							ftgrossfloorarea.clear();
							ftsaleablefloorarea.clear();
							intshow.clear();
							intdeleted.clear();
							dtadd.clear();
							dtupdate.clear();
							// New maps on each parse, so floors from an earlier block never remain
							// as keys.
							mMapstrunitcode = new HashMap<String, ArrayList<String>>();
							mMapstrunit = new HashMap<String, ArrayList<String>>();

							for (int i = 0; i < jsonObject.getJSONArray(
									"datas").length(); i++) {
								strUnitdistrictcode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strdistrictcode").trim());
								strUnitestatecode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strestatecode").trim());
								strUnitphasecode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strphasecode").trim());
								strstreetcode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strstreetcode").trim());
								strUnitblockcode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strblockcode").trim());
								strunitcode.add(jsonObject
										.getJSONArray("datas")
										.getJSONObject(i)
										.getString("strunitcode").trim());
								strfloor.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i).getString("strfloor"));
								intfloor.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i).getString("intfloor"));
								strunit.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i).getString("strunit"));
								ftgrossfloorarea.add(jsonObject
										.getJSONArray("datas").getJSONObject(i)
										.getLong("ftgrossfloorarea"));
								ftsaleablefloorarea
										.add(jsonObject.getJSONArray("datas")
												.getJSONObject(i)
												.getLong("ftsaleablefloorarea"));
								intshow.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i).getString("intshow"));
								intdeleted.add(jsonObject
										.getJSONArray("datas").getJSONObject(i)
										.getString("intdeleted"));
								dtadd.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i).getString("dtadd"));
								dtupdate.add(jsonObject.getJSONArray("datas")
										.getJSONObject(i).getString("dtupdate"));
							}

							// Collapse duplicate floor labels, since every unit row carries its
							// floor. The HashSet loses the server order, so the list is re-sorted
							// with sortFloorCodes before it feeds the floor spinner.
							HashSet<String> unique = new HashSet<String>(strfloor);
							strfloor.clear();
	                        ArrayList<String> strfloor1 = new ArrayList<String>();
	                        strfloor1.addAll(unique);
	                        strfloor.addAll(sortFloorCodes(strfloor1));

							// For each distinct floor, every response row is scanned and the rows
							// on that floor add their code and label in response order. For
							// example, rows (1/F, A), (1/F, B), (2/F, A) give "1/F" -> [A, B] and
							// "2/F" -> [A]. The codes stored here are untrimmed, unlike
							// strunitcode.
							for (int i = 0; i < strfloor.size(); i++) {
								ArrayList<String> listunitcode = new ArrayList<String>();
								ArrayList<String> listunit = new ArrayList<String>();
								for (int j = 0; j < jsonObject.getJSONArray(
										"datas").length(); j++) {

									if (strfloor.get(i).equals(
											jsonObject.getJSONArray("datas")
													.getJSONObject(j)
													.getString("strfloor"))) {
										listunitcode.add(jsonObject
												.getJSONArray("datas")
												.getJSONObject(j)
												.getString("strunitcode"));
										listunit.add(jsonObject
												.getJSONArray("datas")
												.getJSONObject(j)
												.getString("strunit"));
									}
								}
								mMapstrunitcode.put(strfloor.get(i),
										listunitcode);
								mMapstrunit.put(strfloor.get(i), listunit);
							}

							// a single "000"/"0000" record means the block has no floors or units to choose
							if (jsonObject.getJSONArray("datas").length() != 1) {
								isOnlyOneBlock = false;
							} else {
								// A lone row whose floor is "000" and whose unit is "0000" means
								// the block itself is the whole property, so floor and unit
								// selection is skipped.
								if (jsonObject.getJSONArray("datas")
										.getJSONObject(0).getString("strfloor")
										.equals("000")
										&& jsonObject.getJSONArray("datas")
												.getJSONObject(0)
												.getString("strunit")
												.equals("0000")) {
									isOnlyOneBlock = true;
								} else {
									isOnlyOneBlock = false;
								}
							}

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (pd.isShowing()) {
										pd.dismiss();
									}
									// Multi-row case: the floor spinner shows
									// replaceArrZeroString(strfloor) for display, while its
									// positions still index the sorted strfloor itself.
									if (!isOnlyOneBlock) {
										ArrayAdapter<String> EcStrUF = new ArrayAdapter<String>(
												_self,
												android.R.layout.simple_spinner_dropdown_item,
												replaceArrZeroString(strfloor));
										EcStrUF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

										spFloor.setContentList(replaceArrZeroString(strfloor));
										spFloor.setMTELSpinnerSelectedListener(PropertyNewsActivity.this);

									} else {
										// Single-placeholder case: the floor and unit levels are
										// hidden and cleared, isSelectUnit becomes true, and the
										// record takes row 0's floor, unit code and areas, with
										// index 0 for both floor and unit.
										LayoutFloor.setVisibility(View.GONE);
										LayoutUnit.setVisibility(View.GONE);
										isSelectUnit = true;
										
										spFloor.setText("");
										spFloor.setSelected(-1);
										spUnit.setText("");
										spUnit.setSelected(-1);
										mortgageRecordObject.strfloor = strfloor
												.get(0);
										mortgageRecordObject.intfloor = 0;
										mortgageRecordObject.ftgrossfloorarea = ftgrossfloorarea
												.get(0);
										mortgageRecordObject.ftsaleablefloorarea = ftsaleablefloorarea
												.get(0);

										mortgageRecordObject.strunitcode = strunitcode
												.get(0);
										mortgageRecordObject.intunitcode = 0;
										mortgageRecordObject.strunit = strunit
												.get(0);

									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (pd.isShowing()) {
										pd.dismiss();
									}
								}
							});
						}
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/** HTTP Get getPriceTrendData Json **/
	protected void getPriceTrendData() {
		// Sends the block code stored by the last building or block selection; the response's
		// datas list becomes the JSON string handed to PropertyPriceTrendActivity.
		pd.show();
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog dialog0 = builder.show();
				TextView messageText0 = (TextView) dialog0
						.findViewById(android.R.id.message);
				messageText0.setGravity(Gravity.CENTER);
			} else if (pd.isShowing()) {
				pd.cancel();
			}

			return;
		} else {
			new Thread(new Runnable() {
				public void run() {
					String endpoint = CoreData.HTTPDOMAIN_PRICETREND
							+ Uri.encode(mortgageRecordObject.strblockcode);
					Logger.logDebug("getPriceTrendData url", endpoint);
					JSONObject jsonObject = jsonclass.fetchJson(endpoint);

					if (CoreData.isTimeout) {
						if (isStop)
							return;
						handler.sendEmptyMessage(2);
						return;

					}
					if (jsonObject != null) {
						Logger.logDebug("getPriceTrendData", jsonObject.toString());
						if (!isAPIStatusOK(endpoint)) {
							return;
						}
						Logger.logDebug("result", jsonObject.toString());

						try {
							// A missing status object or datetime key throws JSONException, which
							// is printed and leaves serverTime at its previous value.
							serverTime = jsonObject.getJSONObject("status")
									.get("datetime").toString();
							if (serverTime == null
									|| serverTime.equals("")) { // default with
																// current
																// system time
																// if
																// unavailable
								Long currentDateTime = System
										.currentTimeMillis() / 1000;
								// The fallback is the current time in whole seconds, since
								// currentTimeMillis is divided by 1000; for example 1700000000123
								// ms becomes "1700000000".
								serverTime = currentDateTime.toString();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						/*** Convert JsonObject ***/
						final ProperyPriceTrendObject mProperyPriceTrendObject = (ProperyPriceTrendObject) JsonMapper
								.fromJson(jsonObject.toString(),
										new ProperyPriceTrendObject());
						// The mapped object's datas list is read on the worker thread, so the
						// mapping has to produce a non-null datas list for this line and the
						// posted size check.
						Logger.logDebug("ProperyPriceTrendObject", ""
								+ mProperyPriceTrendObject.datas.size());

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (pd.isShowing()) {
									pd.dismiss();
								}
								// An empty datas list opens no activity and shows the no-record
								// alert instead.
								if (mProperyPriceTrendObject.datas.size() > 0) {
									// Reverses the list in place before it is serialized, so the
									// trend screen gets the rows in the opposite order to the
									// response; for example [a, b, c] is sent as [c, b, a].
									Collections
											.reverse(mProperyPriceTrendObject.datas);
									// Goto PriceTrend Activity
									String strPriceTrendData = getPriceTrendString(mProperyPriceTrendObject);

									if (strPriceTrendData != null
											|| !strPriceTrendData.equals("")) {
										Intent intent = new Intent(
												PropertyNewsActivity.this,
												PropertyPriceTrendActivity.class);
										intent.putExtra("serverTime",
												serverTime);
										// The name shown on the trend screen is the chosen
										// building's, or else the estate's.
										intent.putExtra(
												"estateName",
												(isChooseBuilding ? spBuilding : spEstate).getText()
														.toString());
										intent.putExtra("strPriceTrendData",
												strPriceTrendData);
										startActivity(intent);
									}
								} else {
									alert(getResources()
											.getString(
													R.string.property_news_no_record));
								}

							}
						});
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/** Return the price trend data as JSON **/
	private String getPriceTrendString(final ProperyPriceTrendObject obj) {

		// Only the datas list is serialized; the status part of the response, including the
		// datetime, goes to the trend screen separately as serverTime.
		String str = JsonMapper.toJson(obj.datas);
		Logger.logDebug("str", str);
		return str;

	}

	/**
	 * A single OK button that only dismisses; setCancelable(false) means back does not close it.
	 */
	public void alert(String str) {
		new AlertDialog.Builder(this).setMessage(str).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Built with the no-argument constructor on the thread that creates the activity, so messages
	 * sent from worker threads are handled on that thread's looper. Message 1 (null response)
	 * offers only a confirm button that finishes the activity; message 2 (timeout) dismisses both
	 * the dialog and pd.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder;
			AlertDialog alertDialog;
			TextView msgText;
			switch (msg.what){
			case 1:
				builder = new AlertDialog.Builder(_self);
				builder.setMessage(R.string.remind_certPinning);
				builder.setNegativeButton(R.string.security_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								finish();
							}
						});
				builder.setCancelable(false);
				alertDialog = builder.show();
				msgText = (TextView) alertDialog.findViewById(android.R.id.message);
				msgText.setGravity(Gravity.CENTER);
				break;
			case 2:
				builder = new AlertDialog.Builder(_self);
				builder.setMessage(R.string.error_msg6);
				builder.setNegativeButton(R.string.normal_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (pd.isShowing()) {
									pd.dismiss();
								}
							}
						});
				builder.setCancelable(false);
				alertDialog = builder.show();
				msgText = (TextView) alertDialog
						.findViewById(android.R.id.message);
				msgText.setGravity(Gravity.CENTER);
				break;
			}
		}
	};

	/**
	 * position indexes the lists filled by the fetch that fed this spinner. Each case clears or
	 * hides the levels below, sets the valuation button, starts the next fetch where there is one,
	 * and copies the chosen row into mortgageRecordObject.
	 */
	@Override
	public void selceted(MTELSpinner spinner, int position) {
		switch (spinner.getId()) {
		case R.id.spArea:

			isSelectUnit = false;
			isChooseBuilding = false;
			spDistrict.setText("");
			spDistrict.setSelected(-1);
			spEstate.setText("");
			spEstate.setSelected(-1);
			spStreet.setText("");
			spStreet.setSelected(-1);
			spBlock.setText("");
			spBlock.setSelected(-1);
			spFloor.setText("");
			spFloor.setSelected(-1);
			spUnit.setText("");
			spUnit.setSelected(-1);

			LayoutDistrict.setVisibility(View.GONE);
			LayoutEstate.setVisibility(View.GONE);
			LayoutBuilding.setVisibility(View.GONE);
			LayoutStreet.setVisibility(View.GONE);
			LayoutBlock.setVisibility(View.GONE);
			LayoutFloor.setVisibility(View.GONE);
			LayoutUnit.setVisibility(View.GONE);

			btnValution.setEnabled(false);
			btnValution.setBackgroundResource(R.drawable.addnode_valuation_alpha);

			// The district container is shown before the fetch finishes; the record's area fields
			// are written right after the asynchronous district request starts, from the area
			// lists that are still current.
			LayoutDistrict.setVisibility(View.VISIBLE);
			getDistrictJson(strareacode.get(position));
			mortgageRecordObject.strareacode = strareacode.get(position);
			mortgageRecordObject.intareacode = position;
			mortgageRecordObject.strareaE = strareaE.get(position);
			mortgageRecordObject.strareaC = strareaC.get(position);
			mortgageRecordObject.strareaS = strareaS.get(position);

			break;
		case R.id.spDistrict:

			isSelectUnit = false;
			isChooseBuilding = false;
			spEstate.setText("");
			spEstate.setSelected(-1);
			spBuilding.setText("");
			spBuilding.setSelected(-1);
			spStreet.setText("");
			spStreet.setSelected(-1);
			spBlock.setText("");
			spBlock.setSelected(-1);
			spFloor.setText("");
			spFloor.setSelected(-1);
			spUnit.setText("");
			spUnit.setSelected(-1);

			LayoutEstate.setVisibility(View.GONE);
			LayoutBuilding.setVisibility(View.GONE);
			LayoutStreet.setVisibility(View.GONE);
			LayoutBlock.setVisibility(View.GONE);
			LayoutFloor.setVisibility(View.GONE);
			LayoutUnit.setVisibility(View.GONE);

			// Both requests run at once on separate threads; whichever posts last dismisses pd
			// through the two done flags.
			getEstateJson(strdistrictcode.get(position));
			getBuildingJson(strdistrictcode.get(position));
			mortgageRecordObject.strdistrictcode = strdistrictcode.get(position);
			mortgageRecordObject.intdistrictcode = position;
			mortgageRecordObject.strdistrictE = strdistrictE.get(position);
			mortgageRecordObject.strdistrictC = strdistrictC.get(position);
			mortgageRecordObject.strdistrictS = strdistrictS.get(position);

			btnValution.setEnabled(false);
			btnValution.setBackgroundResource(R.drawable.addnode_valuation_alpha);

			break;
		// Choosing a building ends the cascade: streets, blocks, floors and units are hidden, the
		// valuation button is enabled at once, and the building's row fills the block fields that
		// getPriceTrendData sends.
		case R.id.spBuilding:
			isSelectUnit = false;
			isChooseBuilding = true;
			spEstate.setText("");
			spEstate.setSelected(-1);
			spFloor.setText("");
			spFloor.setSelected(-1);
			
			LayoutStreet.setVisibility(View.GONE);
			LayoutBlock.setVisibility(View.GONE);
			LayoutFloor.setVisibility(View.GONE);
			LayoutUnit.setVisibility(View.GONE);

			btnValution.setEnabled(true);
			btnValution.setBackgroundResource(R.drawable.addnode_valuation);

			mortgageRecordObject.strblockcode = Buildingstrblockcode.get(position);
			mortgageRecordObject.intblockcode = position;
			mortgageRecordObject.strblockE = BuildingstrblockE.get(position);
			mortgageRecordObject.strblockC = BuildingstrblockC.get(position);
			mortgageRecordObject.strblockS = BuildingstrblockS.get(position);
			mortgageRecordObject.fltwgs84latitude = Buildingfltwgs84latitude.get(position);
			mortgageRecordObject.fltwgs84longitude = Buildingfltwgs84longitude.get(position);

			break;
		// Choosing an estate clears the previous street lists and disables valuation until a block
		// is chosen. The estate's isStreet decides whether blocks are fetched directly or through
		// a street.
		case R.id.spEstate:

			isSelectUnit = false;
			isChooseBuilding = false;
			spBuilding.setText("");
			spBuilding.setSelected(-1);
			spStreet.setText("");
			spStreet.setSelected(-1);
			spBlock.setText("");
			spBlock.setSelected(-1);
			spFloor.setText("");
			spFloor.setSelected(-1);
			spUnit.setText("");
			spUnit.setSelected(-1);

			LayoutStreet.setVisibility(View.GONE);
			LayoutBlock.setVisibility(View.GONE);
			LayoutFloor.setVisibility(View.GONE);
			LayoutUnit.setVisibility(View.GONE);
			strStreetsstrareacode.clear();
			strStreetsstrdistrictcode.clear();
			strStreetsstrstreetcode.clear();
			strStreetsstrstreetE.clear();
			strStreetsstrstreetC.clear();
			strStreetsstrstreetS.clear();
			strStreetsintshow.clear();
			strStreetsintdeleted.clear();
			strStreetsdtadd.clear();
			strStreetsdtupdate.clear();


			btnValution.setEnabled(false);
			btnValution.setBackgroundResource(R.drawable.addnode_valuation_alpha);

			spEstatePos = position;
			
			// datas and the strestate lists were filled in one loop in getEstateJson, so the same
			// position selects the matching estate in both.
			_estatphasedatas datas = addPropertyNoteBeanEstatePhaseList.datas.get(position);
			if (isStreet.get(position)) {
				

				for (int j = 0; j < datas.streets.size(); j++) {
					_estatephasestreets streets = datas.streets.get(j);
					strStreetsstrareacode.add(streets.strareacode);
					strStreetsstrdistrictcode.add(streets.strdistrictcode);
					strStreetsstrstreetcode.add(streets.strstreetcode);
					strStreetsstrstreetE.add(streets.strstreetE);
					strStreetsstrstreetC.add(streets.strstreetC);
					strStreetsstrstreetS.add(streets.strstreetS);
					strStreetsintshow.add(streets.intshow);
					strStreetsintdeleted.add(streets.intdeleted);
					strStreetsdtadd.add(streets.dtadd);
					strStreetsdtupdate.add(streets.dtupdate);
				}

				ArrayList<String> StrSt = new ArrayList<String>();
				StrSt.addAll(LanguageManager.getLanguage(_self).equals(
						"en_US") ? strStreetsstrstreetE
						: LanguageManager.getLanguage(_self).equals(
								"zh_TW") ? strStreetsstrstreetC
								: strStreetsstrstreetS);
				// Exactly one street: it is picked automatically, the street level stays hidden,
				// blocks are fetched for that street at once, and the record keeps the street code
				// with empty street names.
				if (datas.streets.size() == 1) {
					spStreet.setSelected(0);

					LayoutBlock.setVisibility(View.GONE);
					spBlock.setText("");
					spBlock.setSelected(-1);

					LayoutFloor.setVisibility(View.GONE);
					LayoutUnit.setVisibility(View.GONE);

					LayoutBlock.setVisibility(View.VISIBLE);

					getBlockJson(strestatecode.get(spEstatePos),
							strphasecode.get(spEstatePos),
							strStreetsstrstreetcode.get(0));

					mortgageRecordObject.strstreetcode = strStreetsstrstreetcode
							.get(0);
					mortgageRecordObject.intstreetcode = 0;
					mortgageRecordObject.strstreetE = "";
					mortgageRecordObject.strstreetC = "";
					mortgageRecordObject.strstreetS = "";

					isOnlyOneStreet = true;
				}else{
					isOnlyOneStreet = false;
				
					// Several streets: the street spinner is shown and filled with the localized
					// names, and the block fetch waits for a street selection.
					LayoutStreet.setVisibility(View.VISIBLE);

					ArrayAdapter<String> EcStrstreet = new ArrayAdapter<String>(
							_self,
							android.R.layout.simple_spinner_dropdown_item,
							StrSt);
					EcStrstreet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spStreet.setContentList(StrSt);
					spStreet.setMTELSpinnerSelectedListener(PropertyNewsActivity.this);

					if (StrSt.size() > 0) {
						LayoutStreet.setVisibility(View.VISIBLE);
						if (StrSt.size() == 1) {
							spStreet.setSelected(0);
							isSelectUnit = false;
							LayoutBlock.setVisibility(View.GONE);
							spBlock.setText("");
							spBlock.setSelected(-1);

							LayoutFloor.setVisibility(View.GONE);
							LayoutUnit.setVisibility(View.GONE);

							LayoutBlock.setVisibility(View.VISIBLE);

							getBlockJson(strestatecode.get(spEstatePos),
									strphasecode.get(spEstatePos),
									strStreetsstrstreetcode.get(0));

							mortgageRecordObject.strstreetcode = strStreetsstrstreetcode
									.get(position);
							mortgageRecordObject.intstreetcode = position;
							mortgageRecordObject.strstreetE = strStreetsstrstreetE
									.get(position);
							mortgageRecordObject.strstreetC = strStreetsstrstreetC
									.get(position);
							mortgageRecordObject.strstreetS = strStreetsstrstreetS
									.get(position);

						}
						
						 
					}
				}
			} else {
				// An estate without streets blanks the record's street fields and fetches blocks
				// with an empty street code, which leaves streetId out of the URL.
				isOnlyOneStreet = false;
				mortgageRecordObject.strstreetcode = "";
				mortgageRecordObject.strstreetE = "";
				mortgageRecordObject.strstreetC = "";
				mortgageRecordObject.strstreetS = "";
				LayoutBlock.setVisibility(View.VISIBLE);
				getBlockJson(strestatecode.get(position),
						strphasecode.get(position), "");
			}

			// Written after the branches, so the estate and phase fields are set whichever street
			// path ran; strestateE and the others hold the estate-phase labels.
			mortgageRecordObject.strestatecode = strestatecode.get(position);
			mortgageRecordObject.intestatecode = position;
			mortgageRecordObject.strestateE = strestatephaseE.get(position);
			mortgageRecordObject.strestateC = strestatephaseC.get(position);
			mortgageRecordObject.strestateS = strestatephaseS.get(position);
			mortgageRecordObject.strphasecode = strphasecode.get(position);

			break;
			
		case R.id.spStreet:

				// position here is the street index, so the estate and phase codes come from
				// spEstatePos, saved when the estate was chosen.
				isSelectUnit = false;
				spBlock.setText("");
				spBlock.setSelected(-1);
				spFloor.setText("");
				spFloor.setSelected(-1);
				spUnit.setText("");
				spUnit.setSelected(-1);

				LayoutBlock.setVisibility(View.GONE);
				LayoutFloor.setVisibility(View.GONE);
				LayoutUnit.setVisibility(View.GONE);
				LayoutBlock.setVisibility(View.VISIBLE);

				btnValution.setEnabled(false);
				btnValution.setBackgroundResource(R.drawable.addnode_valuation_alpha);

				/* Invoke API - Block  */				
				getBlockJson(strestatecode.get(spEstatePos),
						strphasecode.get(spEstatePos),
						strStreetsstrstreetcode.get(position));

				mortgageRecordObject.strstreetcode = strStreetsstrstreetcode.get(position);
				mortgageRecordObject.intstreetcode = position;
				mortgageRecordObject.strstreetE = strStreetsstrstreetE.get(position);
				mortgageRecordObject.strstreetC = strStreetsstrstreetC.get(position);
				mortgageRecordObject.strstreetS = strStreetsstrstreetS.get(position);
			
			break;

		// Choosing a block enables valuation and copies the block's code, names and coordinates
		// into the record; floor and unit stay hidden and cleared.
		case R.id.spBlock:

			isSelectUnit = false;
			spFloor.setText("");
			spFloor.setSelected(-1);
			spUnit.setText("");
			spUnit.setSelected(-1);

			LayoutFloor.setVisibility(View.GONE);
			LayoutUnit.setVisibility(View.GONE);

			btnValution.setEnabled(true);
			btnValution.setBackgroundResource(R.drawable.addnode_valuation);
			mortgageRecordObject.strblockcode = strblockcode.get(position);
			mortgageRecordObject.intblockcode = position;
			mortgageRecordObject.strblockE = strblockE.get(position);
			mortgageRecordObject.strblockC = strblockC.get(position);
			mortgageRecordObject.strblockS = strblockS.get(position);
			mortgageRecordObject.fltwgs84latitude = fltwgs84latitude.get(position);
			mortgageRecordObject.fltwgs84longitude = fltwgs84longitude.get(position);

			break;
		case R.id.spFloor:

			// position indexes the sorted distinct floors in strfloor; the unit spinner is filled
			// with that floor's unit labels for display.
			isSelectUnit = false;
			spUnit.setText("");
			spUnit.setSelected(-1);

			LayoutUnit.setVisibility(View.GONE);

			LayoutUnit.setVisibility(View.VISIBLE);

			ArrayAdapter<String> EcStrU = new ArrayAdapter<String>(_self,
					android.R.layout.simple_spinner_dropdown_item,
					replaceArrZeroString(mMapstrunit.get(strfloor.get(position))));
			EcStrU.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spUnit.setContentList(replaceArrZeroString(mMapstrunit.get(strfloor.get(position))));
			spUnit.setMTELSpinnerSelectedListener(PropertyNewsActivity.this);

			spFloorPos = position;
			mortgageRecordObject.strfloor = strfloor.get(position);
			mortgageRecordObject.intfloor = spFloorPos;

			// Areas are stored per unit row, so the floor's first unit code is trimmed (the map
			// keeps untrimmed codes) and looked up in strunitcode to find the row. For example, if
			// "1/F" maps to [" U1", "U2"], "U1" is searched and its row gives both areas. It
			// relies on that trimmed code being present in strunitcode.
			int rowPos = strunitcode.indexOf(mMapstrunitcode
					.get(strfloor.get(position)).get(0).trim());
			mortgageRecordObject.ftgrossfloorarea = ftgrossfloorarea
					.get(rowPos);
			mortgageRecordObject.ftsaleablefloorarea = ftsaleablefloorarea
					.get(rowPos);

			break;
		case R.id.spUnit:

			// Marks the cascade complete; the unit code and label come from the same index in the
			// two per-floor maps, keyed by the floor saved in spFloorPos.
			isSelectUnit = true;
			spUnitPos = position;

			mortgageRecordObject.strunitcode = mMapstrunitcode.get(
					strfloor.get(spFloorPos)).get(spUnitPos);
			mortgageRecordObject.intunitcode = spUnitPos;
			mortgageRecordObject.strunit = mMapstrunit.get(
					strfloor.get(spFloorPos)).get(spUnitPos);
			// The areas are kept per unit row, so they are taken from the chosen unit's row.
			int unitRow = strunitcode.indexOf(mortgageRecordObject.strunitcode.trim());
			mortgageRecordObject.ftgrossfloorarea = ftgrossfloorarea.get(unitRow);
			mortgageRecordObject.ftsaleablefloorarea = ftsaleablefloorarea.get(unitRow);

			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Clears isStop so background callbacks may show dialogs again, and closes an open terms
		// drawer when the screen comes back.
		super.onResume();
		isStop = false;
		if (sdTNC.isOpened()) {
			sdTNC.close();
		}
	}



	@Override
	public void handleNoContentEvent(MTELSpinner spinner) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.valution_property_no_record)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	/** HTTP Get NewsData, makeNewsView **/
	protected void getNews() {
		// Started from onCreate. The endpoint appends the current language directly to the news
		// address, and non-empty results are handed to makeNewsView on the UI thread.
		pd.show();
		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pd.isShowing()) {
								pd.cancel();
							}
							dialog.cancel();
						}
					});
			builder.setCancelable(false);
			if(!CoreData.isNoNetworkDialogShow){
				CoreData.isNoNetworkDialogShow = true;
	    		AlertDialog dialog0 = builder.show();
	    		TextView messageText0 = (TextView)dialog0.findViewById(android.R.id.message);
	    		messageText0.setGravity(Gravity.CENTER);
			}else if(pd.isShowing()){
    			pd.cancel();
    		}
			
			return;
		} else {
			if (!isInternetConnection()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setMessage(R.string.error_msg6);
				builder.setNegativeButton(R.string.normal_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (pd.isShowing()) {
									pd.cancel();
								}
								dialog.cancel();
							}
						});
				builder.setCancelable(false);
				if(!CoreData.isNoNetworkDialogShow){
					CoreData.isNoNetworkDialogShow = true;
					AlertDialog dialog0 = builder.show();
					TextView messageText0 = (TextView)dialog0.findViewById(android.R.id.message);
					messageText0.setGravity(Gravity.CENTER);
				}else if(pd.isShowing()){
	    			pd.cancel();
	    		}
				return;
			} else {
				new Thread(new Runnable() {
					public void run() {
						String endpoint = CoreData.HTTPDOMAIN_NEWS + LanguageManager.getCurrentLanguage();
						JSONObject jsonObject = jsonclass.fetchJson(endpoint);
						if (CoreData.isTimeout) {
							if (isStop)
								return;
							handler.sendEmptyMessage(2);
							return;
						}
						if (jsonObject != null) {
							if (!isAPIStatusOK(endpoint)) {
								return;
							}
							Logger.logDebug("result", jsonObject.toString());
							// The whole response text is mapped into ProperyNewsObject; its datas
							// size is read here on the worker thread before anything is posted.
							final ProperyNewsObject mProperyNewsObject = JsonMapper.fromJson(jsonObject.toString(),
									new ProperyNewsObject());
							Logger.logDebug("mProperyNewsObject", "" + mProperyNewsObject.datas.size());

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (pd.isShowing()) {
										pd.dismiss();
									}
									if (mProperyNewsObject.datas.size() > 0) {
										makeNewsView(mProperyNewsObject);
									}
								}
							});
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * One section per news item, in response order: the header is the item's creation date and the
	 * body lists its sub-news. The floating view and the expansion of the first item are added
	 * after all sections exist.
	 */
	public void makeNewsView(final ProperyNewsObject obj) {

		Logger.logDebug("ProperyNewsObject", "" + obj.datas.size());
		for (int i = 0; i < obj.datas.size(); i++) {
			newsLayout.addSection(timestampToDate(obj.datas.get(i).createdAt),
					makeSection(obj.datas, obj.datas.get(i).subNew, i), null,
					-1);
		}
		newsLayout.addFloatingView();
		newsLayout.expandFirstItem();
	}

	/**
	 * createdAt is read as epoch milliseconds, since the Date constructor takes milliseconds, and
	 * formatted in the device's default time zone; for example "0" gives 1970/01/01 in UTC. A
	 * non-numeric value throws NumberFormatException.
	 */
	private String timestampToDate(String timestamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd",
				Locale.US);
		Date netDate = (new Date(Long.parseLong(timestamp)));
		return dateFormat.format(netDate);
	}

	/**
	 * The section body is built from subNewList: one inflated property_news_item per sub-news
	 * entry, numbered from 1, with the headline as plain text and the content parsed as HTML.
	 */
	public View makeSection(List<ProperyNewsObject.datas> dataList,
			List<ProperyNewsObject.subNew> subNewList, int position) {

		LinearLayout subNewsLayout = new LinearLayout(this);
		subNewsLayout.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < subNewList.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.property_news_item, null);

			TextView orderNum = (TextView) view.findViewById(R.id.orderNum);
			TextView txtHeadline = (TextView) view
					.findViewById(R.id.txtHeadline);
			TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);

			txtHeadline.setText(subNewList.get(i).headline);
			txtDesc.setText(Html.fromHtml(subNewList.get(i).content));
			orderNum.setText(String.valueOf(i + 1));

			// Add view to section
			subNewsLayout.addView(view);
		}
		return subNewsLayout;
	}

	@Override
	public void onStop() {
		super.onStop();
		// isStop is checked by background callbacks so they skip dialogs after the screen stops.
		// It is set back to false in onResume.
		isStop = true;
	}
	
	/**
	 * Sets up the terms WebView. When tncObjectList.NewsTNC exists, its localized URL loads
	 * directly if its domain is already in CoreData.urllist; otherwise it loads only after
	 * CoreData.getIsCertPinning reports a passing check. That domain is then added to urllist, so
	 * later loads skip the check.
	 */
	protected void tncScrollDialog() {

		wvTNC = (WebView) findViewById(R.id.wvTNC);
		wvTNC.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Force links and redirects to open in the WebView instead of in a
		// browser
		wvTNC.setWebViewClient(new WebViewClient() {
			// Returning true keeps navigation inside this WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				followPinnedLink(view, url);
				return true;
			}
		});

		WebSettings settings = wvTNC.getSettings();

		// JavaScript runs but cannot open windows by itself, and the no-cache mode makes the terms
		// load from the network on each load.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(false);
		settings.setBuiltInZoomControls(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (tncObjectList != null) {
			if (tncObjectList.NewsTNC != null) {
				// The shared flag is reset before the domain is compared with each entry of
				// urllist, so it ends true only when some entry equals this URL's domain.
				CoreData.islist = false;
				for (String url : CoreData.urllist) {
					if (url.equals(CoreData.GeturlDomain(TNCMortgagePlanUtil.getLanguageText(_self,
							tncObjectList.NewsTNC)))) {
						CoreData.islist = true;
					}
				}
				if (CoreData.islist) {
					wvTNC.loadUrl(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.NewsTNC));
				} else {
					CoreData.getIsCertPinning(
							TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.NewsTNC),
							new CoreData.certCheckingResultCallback() {
								@Override
								public void sendResult(boolean cert) {
									if (isStop)
										return;
									if (cert == true) {
										CoreData.urllist.add(CoreData.GeturlDomain(TNCMortgagePlanUtil.getLanguageText(_self, tncObjectList.NewsTNC)));
										// On a passing check, the page is shown from
										// CoreData.url_result as HTML, with the terms URL as base
										// so that relative links resolve against it.
										wvTNC.loadDataWithBaseURL(
												TNCMortgagePlanUtil.getLanguageText(_self,
														tncObjectList.NewsTNC),
												CoreData.url_result,
												"text/html", "utf-8", null);
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(_self);
										builder.setMessage(R.string.remind_certPinning);
										builder.setNegativeButton(R.string.security_confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
										builder.setCancelable(false);
										if (!isStop) {
											AlertDialog dialog0 = builder.show();
											TextView messageText0 = (TextView) dialog0.findViewById(android.R.id.message);
											messageText0.setGravity(Gravity.CENTER);
										}
									}
								}

								@Override
								public void sendTimeOutResult(boolean cert) {
									// A timeout during the check shows the network-error dialog,
									// unless the activity has stopped; its button also dismisses
									// pd if it is showing.
									AlertDialog.Builder builder = new AlertDialog.Builder(_self);
									builder.setMessage(R.string.error_msg6);
									builder.setNegativeButton(R.string.normal_yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													if (pd.isShowing()) {
														pd.dismiss();
													}
												}
											});
									builder.setCancelable(false);
									if (!isStop) {
										AlertDialog dialog0 = builder.show();
										TextView messageText0 = (TextView) dialog0.findViewById(android.R.id.message);
										messageText0.setGravity(Gravity.CENTER);
									}
								}
							});
				}
			}
		}
	}
	
	
	
	/**
	 * Only a language change, compared through currentLang, reopens the trend tab when
	 * currentSection is 2; that reloads the area list in the new language, and setCurrentLang then
	 * records the language now in use.
	 */
	private void setCurrentView() {
		
		if(!currentLang.equals(LanguageManager.getCurrentLanguage())){
			if(currentSection==2){
				txt_header2.callOnClick();
			}
		}
		setCurrentLang();
		
	}
	
	/**
	 * Keeps imgArrow in step with the drawer: it points down while open and up while closed.
	 */
	private void initSlidingDrawer() {
		sdTNC.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				imgArrow.setImageResource(R.drawable.main_arrow_down);
			}
		});
		sdTNC.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				imgArrow.setImageResource(R.drawable.main_arrow_up);
			}
		});
	}
}

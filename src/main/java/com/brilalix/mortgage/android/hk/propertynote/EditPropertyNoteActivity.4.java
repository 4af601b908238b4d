package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.mtel.jsonbean._estatphasedatas;
import com.mtel.jsonbean.addPropertyNoteBean;
import com.ncbhk.mortgage.android.hk.R;
import common.data.json.mapper.JsonMapper;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPropertyNoteActivity extends _AbstractActivity implements
		View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener,
		MTELSpinner.MTELSpinnerSelcetedListener, MTELSpinner.MTELSpinnerNoContentListener {

	RelativeLayout buildingLayout;
	RelativeLayout estateLayout;
	RelativeLayout districtLayout;

	MTELSpinner districtSpinner;
	MTELSpinner buildingSpinner;
	MTELSpinner estateSpinner;

	// ============= data ====================================
	addPropertyNoteBean propertyNoteBean;
	boolean areaLoaded = true;
	boolean districtLoaded = true;
	boolean autoFocusEnabled = true;
	boolean estateLoaded = true;
	boolean blockLoaded = true;
	boolean isEnabled = true;

	ArrayList<String> districtCodes = new ArrayList<String>();
	ArrayList<String> districtNamesEn = new ArrayList<String>();
	ArrayList<String> deletedImagePaths = new ArrayList<String>();
	ArrayList<String> districtNamesSc = new ArrayList<String>();

	ArrayList<String> buildingCodes = new ArrayList<String>();
	ArrayList<String> buildingNamesEn = new ArrayList<String>();
	ArrayList<String> buildingNamesTc = new ArrayList<String>();
	ArrayList<Double> buildingLatitudes = new ArrayList<Double>();
	ArrayList<Double> buildingLongitudes = new ArrayList<Double>();
	ArrayList<String> buildingNamesSc = new ArrayList<String>();
	ArrayList<Boolean> buildingIsStreet = new ArrayList<Boolean>();

	ArrayList<String> estateCodes = new ArrayList<String>();
	ArrayList<String> estateNames = new ArrayList<String>();
	ArrayList<String> estateNamesEn = new ArrayList<String>();
	ArrayList<String> buildingNames = new ArrayList<String>();
	ArrayList<String> estateNamesSc = new ArrayList<String>();
	ArrayList<String> estateLatitudes = new ArrayList<String>();
	ArrayList<String> estateLongitudes = new ArrayList<String>();

	ArrayList<String> blockNames = new ArrayList<String>();
	ArrayList<String> estateBlockNamesEn = new ArrayList<String>();
	ArrayList<String> estateBlockNamesZh = new ArrayList<String>();
	ArrayList<String> blockNameList = new ArrayList<String>();

	ArrayList<String> estateDistrictCodes = new ArrayList<String>();
	ArrayList<String> estateDistrictNamesEn = new ArrayList<String>();
	ArrayList<String> estateDistrictNamesZh = new ArrayList<String>();
	ArrayList<String> estateDistrictNamesSc = new ArrayList<String>();

	ArrayList<Boolean> estateHasStreets = new ArrayList<Boolean>();
	ArrayList<String> blockNameEnList = new ArrayList<String>();

	TextView headerText;

	// ============= thread ====================================
	Handler handler;
	private boolean isActivityDestroyed;

	private void getBuildingJson(final String districtId) {
		pd.show();
		// Cleared here and set back only when the building list arrives. Until then, no other
		// loader can dismiss the shared progress dialog.
		autoFocusEnabled = false;
		if (!isInternetConnection()) {
			AlertDialog.Builder b = new AlertDialog.Builder(_self);
			b.setMessage(R.string.error_msg6);
			b.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (pd.isShowing())
						pd.cancel();

					dialog.cancel();
				}
			});
			b.setCancelable(false);
			// CoreData.isNoNetworkDialogShow is a global flag, so when several loaders fail
			// together only one no-network dialog appears. The others just cancel the progress
			// dialog.
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog ad = b.show();
				TextView textView = (TextView) ad.findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}

			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = CoreData.HTTPDOMAIN_UNITS_BUILDING + "language="
						+ LanguageManager.getLanguage(_self)
						+ "&districtId=" + Uri.encode(districtId);

				JSONObject jso = new JSONObject();
				jso = jsonclass.fetchJson(url);
				if (CoreData.isTimeout) {
					// After a timeout, no message is sent once the activity is destroyed, so the
					// handler is not driven for a dead screen.
					if (isActivityDestroyed)
						return;
					// Message 2 covers a timeout and a JSON parse failure. Message 1 covers a null
					// response.
					handler.sendEmptyMessage(2);
					return;
				}

				if (jso == null) {
					handler.sendEmptyMessage(1);
					return;
				}

				try {

					// When the API status is not OK, nothing is posted and no message is sent. The
					// lists keep their previous contents.
					if (isAPIStatusOK(url)) {

						// These lists run in parallel: index i in each one describes the same
						// building. They are cleared and refilled together on this worker thread,
						// and the UI reads them only after the post below.
						buildingCodes.clear();
						buildingNamesEn.clear();
						buildingNamesTc.clear();
						buildingLatitudes.clear();
						buildingLongitudes.clear();
						buildingNamesSc.clear();
						buildingIsStreet.clear();

						for (int i = 0; i < jso.getJSONArray("datas").length(); i++) {
							// Codes are trimmed, so padded values from the response match the
							// codes used in later requests.
							buildingCodes.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strblockcode")
									.trim());
							buildingNamesEn.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strblockE"));
							buildingNamesTc.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strblockC"));
							buildingNamesSc.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strblockS"));
							buildingLatitudes.add(jso.getJSONArray("datas")
									.getJSONObject(i)
									.getDouble("fltwgs84latitude"));
							buildingLongitudes.add(jso.getJSONArray("datas")
									.getJSONObject(i)
									.getDouble("fltwgs84longitude"));
							buildingIsStreet.add(jso.getJSONArray("datas")
									.getJSONObject(i).getBoolean("isStreet"));
						}

						// Spinner and layout changes must run on the UI thread, so the filled
						// lists are handed over through mHandler.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								autoFocusEnabled = true;
								// The progress dialog is shared by every loader, so it is
								// dismissed only once all the loaded flags are true again. Each
								// loader clears its own flag before starting and sets it back
								// here, on the UI thread.
								if (pd.isShowing()
										&& areaLoaded
										&& districtLoaded
										&& autoFocusEnabled
										&& estateLoaded
										&& blockLoaded
										&& isEnabled) {
									pd.dismiss();
								}

								// en_US selects the English names and zh_TW the Tc names. Any
								// other language falls back to the Sc names.
								ArrayList<String> list = new ArrayList<String>();
								list.addAll(LanguageManager
										.getLanguage(_self).equals(
												"en_US") ? buildingNamesEn
														: LanguageManager.getLanguage(
																_self).equals(
																		"zh_TW") ? buildingNamesTc
																				: buildingNamesSc);
								// Only the list itself reaches the spinner, through
								// setContentList; the adapter is not attached to it.
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										list);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								buildingSpinner.setContentList(list);
								buildingSpinner
								.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
								// An empty result leaves the layout's visibility unchanged. The
								// no-content listener is attached only when nothing has been
								// chosen yet.
								if (list.size() > 0) {
									buildingLayout
									.setVisibility(View.VISIBLE);
								} else {
									if (buildingSpinner.getText()
											.toString()
											.equals(""))
										buildingSpinner
										.setMTELSpinnerNoContentListener(EditPropertyNoteActivity.this);

								}

							}
						});
					}
					// A successful parse returns here, so the message 2 after the catch is reached
					// only on a JSONException.
					return;

				} catch (JSONException e) {
					Logger.logError(TAG, "getBuildingJson JSONException"
							+ e.getMessage());
				}
				handler.sendEmptyMessage(2);
			}
		}).start();
	}

	private void getDistrictJson(final String areaId) {
		pd.show();
		// Cleared until the district list arrives, which holds back the shared progress dialog.
		districtLoaded = false;
		if (!isInternetConnection()) {
			AlertDialog.Builder b = new AlertDialog.Builder(_self);
			b.setMessage(R.string.error_msg6);
			b.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (pd.isShowing())
						pd.cancel();
					dialog.cancel();
				}
			});
			b.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog ad = b.show();
				TextView textView = (TextView) ad.findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}

			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Unlike the building and estate requests, areaId is appended without Uri.encode.
				String url = CoreData.HTTPDOMAIN_UNITS_DISTRICT + "lang="
						+ LanguageManager.getLanguage(_self)
						+ "&areaId=" + areaId;

				JSONObject jso = new JSONObject();
				jso = jsonclass.fetchJson(url);

				if (CoreData.isTimeout) {
					if (isActivityDestroyed)
						return;
					handler.sendEmptyMessage(2);
					return;
				}

				if (jso == null) {
					handler.sendEmptyMessage(1);
					return;
				}

				try {

					if (isAPIStatusOK(url)) {
						JsonMapper.getRawData(url);
						// The parallel district lists are indexed together. deletedImagePaths
						// holds the strdistrictC names here, and it is the list shown for zh_TW.
						districtCodes.clear();
						districtNamesEn.clear();

						deletedImagePaths.clear();
						districtNamesSc.clear();


						for (int i = 0; i < jso.getJSONArray("datas").length(); i++) {
							districtCodes.add(jso.getJSONArray("datas")
									.getJSONObject(i)
									.getString("strdistrictcode").trim());
							districtNamesEn.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strdistrictE"));

							deletedImagePaths.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strdistrictC"));

							districtNamesSc.add(jso.getJSONArray("datas")
									.getJSONObject(i).getString("strdistrictS"));

						}

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								districtLoaded = true;
								if (pd.isShowing()
										&& areaLoaded
										&& districtLoaded
										&& autoFocusEnabled
										&& estateLoaded
										&& blockLoaded
										&& isEnabled) {
									pd.dismiss();
								}

								ArrayList<String> list = new ArrayList<String>();
								list.addAll(LanguageManager
										.getLanguage(_self).equals(
												"en_US") ? districtNamesEn
														: LanguageManager.getLanguage(
																_self).equals(
																		"zh_TW") ? deletedImagePaths
																				: districtNamesSc);
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										_self,
										android.R.layout.simple_spinner_dropdown_item,
										list);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								districtSpinner.setContentList(list);
								districtSpinner
								.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);

							}
						});
					}
					return;

				} catch (JSONException e) {
					Logger.logError(
							TAG,
							"getDistrictJson JSONException"
									+ e.getMessage());
				}
				handler.sendEmptyMessage(2);
			}
		}).start();
	}
	private void getEstateJson(final String districtId) {
		pd.show();
		// Cleared until the estate list is posted. If the API status is not OK, nothing is posted,
		// so this flag stays false and this loader does not dismiss the progress dialog.
		estateLoaded = false;
		if (!isInternetConnection()) {
			AlertDialog.Builder b = new AlertDialog.Builder(_self);
			b.setMessage(R.string.error_msg6);
			b.setNegativeButton(R.string.normal_yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (pd.isShowing())
						pd.cancel();
					dialog.cancel();
				}
			});
			b.setCancelable(false);
			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				AlertDialog ad = b.show();
				TextView textView = (TextView) ad.findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			} else {
				if (pd.isShowing())
					pd.cancel();
			}

			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = CoreData.HTTPDOMAIN_UNITS_ESTATE + "lang="
						+ LanguageManager.getLanguage(_self)
						+ "&districtId=" + Uri.encode(districtId);

				JSONObject jso = new JSONObject();
				jso = jsonclass.fetchJson(url);

				if (CoreData.isTimeout) {
					if (isActivityDestroyed)
						return;
					handler.sendEmptyMessage(2);
					return;
				}

				if (jso == null) {
					handler.sendEmptyMessage(1);
					return;
				}

				// This path has no JSONException handler. Parsing goes through JsonBeanParser into
				// addPropertyNoteBean rather than reading jso directly.
				if (isAPIStatusOK(url)) {
					String jsonStr = JsonMapper.getRawData(url);

					// Every estate list is cleared, including the block and district-of-estate
					// lists that this method does not refill. They stay empty until another loader
					// fills them.
					estateCodes.clear();
					estateNames.clear();
					estateNamesEn.clear();
					buildingNames.clear();
					estateNamesSc.clear();
					estateLatitudes.clear();
					estateLongitudes.clear();
					blockNames.clear();
					estateBlockNamesEn.clear();
					estateBlockNamesZh.clear();
					blockNameList.clear();

					estateDistrictCodes.clear();
					estateDistrictNamesEn.clear();
					estateDistrictNamesZh.clear();
					estateDistrictNamesSc.clear();

					estateHasStreets.clear();

					// This condition is true for any jsonStr that is not null, and also for a null
					// one that is not the same object as "". A null jsonStr therefore still
					// reaches parseToBean.
					if (jsonStr != null || jsonStr != "") {
						propertyNoteBean = (addPropertyNoteBean) JsonMapper.fromJson(jsonStr,
								new addPropertyNoteBean());
						// When the bean cannot be parsed, the lists stay empty and the estate
						// spinner is given an empty list.
						if (propertyNoteBean != null) {
							for (int i = 0; i < propertyNoteBean.datas
									.size(); i++) {
								_estatphasedatas tempstr = propertyNoteBean.datas
										.get(i);
								// estateCodes, estateNames, estateNamesEn, buildingNames,
								// estateNamesSc and estateHasStreets stay index-aligned, one entry
								// per phase record. buildingNames holds the strestatephaseC names
								// shown for zh_TW.
								estateCodes.add(tempstr.strestatecode
										.trim());
								estateNames.add(tempstr.strphasecode
										.trim());
								estateNamesEn
								.add(tempstr.strestatephaseE);
								buildingNames
								.add(tempstr.strestatephaseC);
								estateNamesSc
								.add(tempstr.strestatephaseS);
								estateHasStreets.add(tempstr.isStreet);
							}
						}
					}

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							estateLoaded = true;
							if (pd.isShowing()
									&& areaLoaded
									&& districtLoaded
									&& autoFocusEnabled
									&& estateLoaded
									&& blockLoaded
									&& isEnabled) {
								pd.dismiss();
							}

							ArrayList<String> list = new ArrayList<String>();
							// Same language choice as the other spinners: en_US, then zh_TW,
							// otherwise Sc.
							list.addAll(LanguageManager.getLanguage(_self).equals("en_US") ? estateNamesEn : LanguageManager.getLanguage(_self).equals("zh_TW") ? buildingNames : estateNamesSc);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_spinner_dropdown_item, list);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							estateSpinner.setContentList(list);
							estateSpinner.setMTELSpinnerSelectedListener(EditPropertyNoteActivity.this);
							if (list.size() > 0) {
								estateLayout.setVisibility(View.VISIBLE);
							} else {
								if (estateSpinner.getText().toString().equals(""))
									estateSpinner.setMTELSpinnerNoContentListener(EditPropertyNoteActivity.this);

							}

						}
					});
				}
			}
		}).start();
	}

}

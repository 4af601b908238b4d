/*
 * Shows a list of saved property records (the inherited MortgageRecordObjectList) with a checkbox
 * on each row, a select-all box, a sort dialog, an area/district filter dialog and a delete
 * action. The ids of ticked records live in selectedIds, which the row checkboxes, the select-all
 * box and the delete confirmation all read and change. The filter dialog loads areas over the
 * network on a worker thread. Picking an area through selceted loads its districts, and picking a
 * district stores the code that the Filter button uses. Worker threads hand results to the main
 * thread through mHandler or through the local handler's messages 1 and 2.
 */
package com.brilalix.mortgage.android.hk.propertynote;

import android.MTEL.spinner.MTELSpinner;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;
import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the sort, filter and delete image buttons and as the selection
 * callback for the area and district spinners.
 */
public class MultiSelectPropertNoteActivity extends _AbstractActivity
		implements View.OnClickListener, MTELSpinner.MTELSpinnerSelcetedListener {
	ListView propertyList;
	PropertyAdapter adapter;
	ImageView sortingButton, filterButton, deleteButton;
	MTELSpinner areaSpinner, districtSpinner, sortingSpinner;
	/**
	 * Stays null until a district is picked, and is kept across dialog openings and area changes
	 * until a new district is chosen.
	 */
	String selectedDistrictCode;
	CheckBox selectAllCheckBox;
	/**
	 * Ids of the ticked records. Delete turns them into strings, and removal casts to Object so
	 * that a Long is matched by value instead of being taken as an index.
	 */
	ArrayList<Long> selectedIds = new ArrayList<Long>();
	/**
	 * Set in onStop and cleared in onResume, so a worker thread that times out after the screen
	 * has stopped returns silently instead of posting an error dialog.
	 */
	private boolean isStopped = false;
	/**
	 * The area and district lists are parallel: index i of a code list matches index i of each
	 * name list. A spinner position maps back to its code through that same index, because the
	 * spinner content is copied in order from one name list.
	 */
	ArrayList<String> areaCodes = new ArrayList<String>();
	ArrayList<String> areaNamesEn = new ArrayList<String>();
	ArrayList<String> areaNamesTc = new ArrayList<String>();
	ArrayList<String> areaNamesSc = new ArrayList<String>();
	ArrayList<String> districtCodes = new ArrayList<String>();
	ArrayList<String> districtNamesEn = new ArrayList<String>();
	ArrayList<String> districtNamesTc = new ArrayList<String>();
	ArrayList<String> districtNamesSc = new ArrayList<String>();
	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the activity (the
	 * main thread) and can show dialogs for messages sent from worker threads.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Sent when the fetch returns null JSON; the only way out of this dialog is to close
			// the screen.
			case 1: {
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setMessage(R.string.remind_certPinning);
				builder.setNegativeButton(R.string.security_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Records in shared CoreData that this screen closed on this
								// error, before finishing.
								CoreData.havePinningErrorInMultiSelectProperty = true;
								MultiSelectPropertNoteActivity.this.finish();
							}
						});
				builder.setCancelable(false);
				android.app.AlertDialog alert = builder.show();
				// The message TextView exists only after show(), so centering has to follow it.
				TextView view = (TextView) alert.findViewById(android.R.id.message);
				view.setGravity(Gravity.CENTER);
				break ;
			}
			// Sent on a timeout; confirming closes the dialog and also hides the progress dialog
			// left open by the fetch.
			case 2: {
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setMessage(R.string.error_msg6);
				builder.setNegativeButton(R.string.normal_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if(pd.isShowing()){
									pd.dismiss();
								}
							}
						});
				builder.setCancelable(false);
				android.app.AlertDialog alert = builder.show();
				TextView view = (TextView) alert.findViewById(android.R.id.message);
				view.setGravity(Gravity.CENTER);
				break ;
			}
			default:
				break;
			}

		}
	};

	/**
	 * Sorts the inherited list in place by the option index from the sort dialog: 0 puts the
	 * latest intValDate first, 1 the earliest, 2 the highest marketValue first, 3 the lowest. For
	 * dates 5, 9, 2, case 0 gives 9, 5, 2. Any other index leaves the order unchanged but still
	 * refreshes the list and sets isApplyFilter.
	 */
	private void sortRecords(int sortPosition) {
		switch (sortPosition) {
		case 0:
			Collections.sort(MortgageRecordObjectList, Collections.reverseOrder(new Comparator<MortgageRecordObject>() {

				@Override
				public int compare(MortgageRecordObject lhs, MortgageRecordObject rhs) {
					return Long.compare(lhs.intValDate, rhs.intValDate);
				}
			}));
			break;
		case 1:
			Collections.sort(MortgageRecordObjectList, new Comparator<MortgageRecordObject>() {
				@Override
				public int compare(MortgageRecordObject lhs, MortgageRecordObject rhs) {
					return Long.compare(lhs.intValDate, rhs.intValDate);
				}
			});
			break;
		case 2:
			Collections.sort(MortgageRecordObjectList, Collections.reverseOrder(new Comparator<MortgageRecordObject>() {

				@Override
				public int compare(MortgageRecordObject lhs, MortgageRecordObject rhs) {
					return Long.compare(lhs.marketValue, rhs.marketValue);
				}
			}));
			break;
		case 3:
			Collections.sort(MortgageRecordObjectList, new Comparator<MortgageRecordObject>() {
				@Override
				public int compare(MortgageRecordObject lhs, MortgageRecordObject rhs) {
					return Long.compare(lhs.marketValue, rhs.marketValue);
				}
			});
			break;
		default:
			break;
		}
		Logger.logDebug("MortgageRecordObjectList", MortgageRecordObjectList.size() + "");
		// The adapter reads the list directly, so rows show the new order only after this refresh.
		adapter.notifyDataSetChanged();
		isApplyFilter = true;
	}

	/**
	 * Must run before setListener, which attaches listeners to these views.
	 */
	private void findView() {
		propertyList = (ListView) findViewById(R.id.listProperty);
		sortingButton = (ImageView) findViewById(R.id.btnSorting);
		filterButton = (ImageView) findViewById(R.id.btnFilter);
		deleteButton = (ImageView) findViewById(R.id.btnDelete);
		selectAllCheckBox = (CheckBox) findViewById(R.id.cb_selectall);
	}

	/**
	 * Shows the progress dialog, then either reports no connection or starts a worker thread that
	 * fetches the area list. The no-network dialog appears only while
	 * CoreData.isNoNetworkDialogShow is false. Once shown, the flag stays true here, so later
	 * offline calls just cancel the progress dialog.
	 */
	private void getAreaJson() {
		pd.show();
		pd.setCancelable(false);

		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(pd.isShowing()){
						pd.cancel();
					}
					dialog.cancel();
				}
			});
			builder.setCancelable(false);

			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				android.app.AlertDialog alert = builder.show();
				TextView view = (TextView) alert.findViewById(android.R.id.message);
				view.setGravity(Gravity.CENTER);
			} else {
				if(pd.isShowing()){
					pd.cancel();
				}
			}
			return;
		}

		// The fetch runs off the main thread, and every UI change it needs is posted back to the
		// main thread.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				String url = CoreData.HTTPDOMAIN_UNITS_AREA + "lang=" + LanguageManager.getLanguage(_self);
				JSONObject json = jsonclass.fetchJson(url);
				// The timeout is checked before the null check, so a timed-out fetch gets message
				// 2 rather than the certificate message 1.
				if (CoreData.isTimeout) {
					if(isStopped){
						return;
					}else {
						handler.sendEmptyMessage(2);
						return;
					}
				}
				if (json != null) {

					if (!isAPIStatusOK(url)) {
						return;
					}
					try {

						// The lists are cleared and refilled on the worker thread. If parsing
						// fails partway, they keep the entries added before the failure.
						areaCodes.clear();
						areaNamesEn.clear();
						areaNamesTc.clear();
						areaNamesSc.clear();

						// Each element of "datas" adds one trimmed code and three names; two
						// elements leave all four lists with size two.
						for (int i = 0; i < json.getJSONArray("datas").length(); i++) {
							areaCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strareacode").trim());
							areaNamesEn.add(json.getJSONArray("datas").getJSONObject(i).getString("strareaE"));
							areaNamesTc.add(json.getJSONArray("datas").getJSONObject(i).getString("strareaC"));
							areaNamesSc.add(json.getJSONArray("datas").getJSONObject(i).getString("strareaS"));
						}
						mHandler.post(new Runnable() {
							public void run() {
								if (pd.isShowing()) {
									pd.dismiss();
								}

								// en_US shows the English names, zh_TW the TC names, and any other
								// language the SC names.
								ArrayList<String> spinnerList = new ArrayList<String>();
								spinnerList.addAll(LanguageManager.getLanguage(_self).equals("en_US") ? areaNamesEn
										: LanguageManager.getLanguage(_self).equals("zh_TW") ? areaNamesTc : areaNamesSc);
								ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(_self,
										android.R.layout.simple_spinner_dropdown_item, spinnerList);
								dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								areaSpinner.setContentList(spinnerList);
								// The listener is set after the content, so a selection reaches
								// selceted, which indexes areaCodes by the chosen position.
								areaSpinner.setMTELSpinnerSelectedListener(MultiSelectPropertNoteActivity.this);
							}
						});
					} catch (JSONException e) {
						// On a parse error, the worker only hides the progress dialog and the
						// spinner is left as it was.
						e.printStackTrace();
						mHandler.post(new Runnable() {
							public void run() {
								if (pd.isShowing()) {
									pd.dismiss();
								}
							}
						});
					}
				} else {
					// No JSON and no timeout are treated as the certificate problem handled by
					// message 1.
					handler.sendEmptyMessage(1);
				}
			}
		});
		t.start();
	}

	/**
	 * Works like getAreaJson, except that the request also carries the chosen area's code. The
	 * district lists it rebuilds supply selectedDistrictCode when a district is picked.
	 */
	private void getDistrictJson(final String areaId) {
		pd.show();
		pd.setCancelable(false);

		if (!isInternetConnection()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_self);
			builder.setMessage(R.string.error_msg6);
			builder.setNegativeButton(R.string.normal_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(pd.isShowing()){
						pd.cancel();
					}
					dialog.cancel();
				}
			});
			builder.setCancelable(false);

			if (!CoreData.isNoNetworkDialogShow) {
				CoreData.isNoNetworkDialogShow = true;
				android.app.AlertDialog alert = builder.show();
				TextView view = (TextView) alert.findViewById(android.R.id.message);
				view.setGravity(Gravity.CENTER);
			} else {
				if(pd.isShowing()){
					pd.cancel();
				}
			}
			return;
		}

		final Thread t = new Thread(new Runnable() {
			public void run() {
				String url = CoreData.HTTPDOMAIN_UNITS_DISTRICT + "lang=" + LanguageManager.getLanguage(_self) + "&areaId="
						+ areaId;
				jsonclass.fetchJson(url);
				JSONObject json = jsonclass.fetchJson(url);
				if (CoreData.isTimeout) {
					if(isStopped){
						return;
					}else {
						handler.sendEmptyMessage(2);
						return;
					}
				}
				if (json != null) {

					if (!isAPIStatusOK(url)) {
						return;
					}
					try {

						// Replacing the district lists does not clear selectedDistrictCode, so a
						// code picked under a previous area stays in effect until a new district
						// is chosen.
						districtCodes.clear();
						districtNamesEn.clear();
						districtNamesTc.clear();
						districtNamesSc.clear();

						for (int i = 0; i < json.getJSONArray("datas").length(); i++) {
							districtCodes.add(json.getJSONArray("datas").getJSONObject(i).getString("strdistrictcode").trim());
							districtNamesEn.add(json.getJSONArray("datas").getJSONObject(i).getString("strdistrictE"));
							districtNamesTc.add(json.getJSONArray("datas").getJSONObject(i).getString("strdistrictC"));
							districtNamesSc.add(json.getJSONArray("datas").getJSONObject(i).getString("strdistrictS"));
						}
						mHandler.post(new Runnable() {
							public void run() {
								if (pd.isShowing()) {
									pd.dismiss();
								}

								ArrayList<String> spinnerList = new ArrayList<String>();
								spinnerList.addAll(LanguageManager.getLanguage(_self).equals("en_US") ? districtNamesEn
										: LanguageManager.getLanguage(_self).equals("zh_TW") ? districtNamesTc : districtNamesSc);
								ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(_self,
										android.R.layout.simple_spinner_dropdown_item, spinnerList);
								dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								districtSpinner.setContentList(spinnerList);
								districtSpinner.setMTELSpinnerSelectedListener(MultiSelectPropertNoteActivity.this);

							}

						});
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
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
		});
		t.start();
	}

	/**
	 * All three image buttons go to onClick, which dispatches on the view id.
	 */
	private void setListener() {
		sortingButton.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// Ticking select-all adds every listed id not yet ticked, and unticking removes them. The
		// adapter is refreshed so each row's checkbox reflects the change.
		selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only ids of records in the current list are added or removed; any other ids in
				// selectedIds are left as they are. Adding checks contains first, so select-all
				// adds no duplicates.
				for (int i = 0; i < MortgageRecordObjectList.size(); i++) {
					if (isChecked) {
						if (!selectedIds.contains(MortgageRecordObjectList.get(i).id))
							selectedIds.add(MortgageRecordObjectList.get(i).id);
					} else {
						selectedIds.remove((Object) MortgageRecordObjectList.get(i).id);
					}
				}
				// Redraws the rows, and getView sets each row's checkbox from selectedIds.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Each opening inflates a fresh layout, rebinds areaSpinner and districtSpinner to it, and
	 * starts a new area fetch. Filter applies only once a district code is known. Reset clears
	 * both spinner texts and calls resetPropertNoteFilter, and leaves the dialog open.
	 */
	protected void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_self);
		LayoutInflater inflater = (LayoutInflater) _self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.branchlocaterdialog, null);

		areaSpinner = (MTELSpinner) layout.findViewById(R.id.spArea);
		districtSpinner = (MTELSpinner) layout.findViewById(R.id.spDistrict);

		getAreaJson();

		final Button btnSearch = (Button) layout.findViewById(R.id.btnSearch);
		Button btnReset = (Button) layout.findViewById(R.id.btnSearchNearBy);
		btnReset.setText(getResources().getString(R.string.add_property_record_page_reset));
		btnSearch.setText(getResources().getString(R.string.valution_property_filter));

		builder.setView(layout);
		final AlertDialog dialog = builder.create();

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no district chosen, the button does nothing and the dialog stays open.
				if (selectedDistrictCode != null && !selectedDistrictCode.equals("")) {
					getFilterBookmark(selectedDistrictCode);
					isApplyFilter = true;
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		});
		dialog.show();
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				areaSpinner.setText("");
				districtSpinner.setText("");
				resetPropertNoteFilter();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The four option strings follow the order of the sortRecords cases. The chosen index is read
	 * with getSelectedIndex when the sort button is pressed, not through the selceted callback,
	 * which has no case for this spinner.
	 */
	protected void showSortingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_self);
		LayoutInflater inflater = (LayoutInflater) _self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.propertnote_sorting_dialog, null);

		String[] sortingOptions = new String[4];
		sortingOptions[0] = getResources().getString(R.string.valution_property_sorting_option1);
		sortingOptions[1] = getResources().getString(R.string.valution_property_sorting_option2);
		sortingOptions[2] = getResources().getString(R.string.valution_property_sorting_option3);
		sortingOptions[3] = getResources().getString(R.string.valution_property_sorting_option4);

		sortingSpinner = (MTELSpinner) layout.findViewById(R.id.spSorting);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(_self,
				android.R.layout.simple_spinner_dropdown_item, sortingOptions);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortingSpinner.setContentList(sortingOptions);
		sortingSpinner.setMTELSpinnerSelectedListener(this);

		Button btnSorting = (Button) layout.findViewById(R.id.btnSorting);
		Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		btnSorting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortRecords(sortingSpinner.getSelectedIndex());
				dialog.dismiss();
			}
		});

		dialog.show();
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * On confirmation, the ticked ids are turned into strings (ids 12 and 7 become "12" and "7").
	 * The filter flag is cleared and the filter reset before deleteBookmark is called with them.
	 */
	public void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.edit_property_page_comfirm_delete_dialog_txt));
		builder.setPositiveButton(getResources().getString(R.string.normal_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The array is built before selectedIds is cleared below, so it holds every ticked
				// id.
				String[] ids = new String[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					ids[i] = selectedIds.get(i).toString();
				}
				isApplyFilter = false;
				resetPropertNoteFilter();
				deleteBookmark(ids);
				// the deleted records are no longer ticked
				selectedIds.clear();
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.normal_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSorting:
			showSortingDialog();
			break;
		case R.id.btnFilter:
			showFilterDialog();
			break;
		case R.id.btnDelete:
			// The hit is logged on every press of delete, even when nothing is ticked and no
			// dialog follows.
			HitRateManager.getInstance().logHit(_self,
					HitRateType.property_note.property_note.name(), HitRateType.property_note.delete.name());
			Logger.logDebug("checkedList", selectedIds.size() + "");
			// The confirmation appears only when at least one record is ticked.
			if (selectedIds.size() > 0) {
				showDeleteDialog();
			}
			break;
		}
	}

	/**
	 * setListener can run before the adapter exists, because the select-all listener reaches
	 * adapter only when it fires. The list gets its data through getBookmark before the adapter is
	 * attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiselectvaluation);
		findView();
		setListener();
		getBookmark();
		MortgageRecordObject record = new MortgageRecordObject();
		adapter = new PropertyAdapter(this);
		propertyList.setAdapter(adapter);
		propertyList.setOnItemClickListener(adapter);
	}

	/**
	 * onCreate has already set adapter, so getBookmark runs here as well on the first start and
	 * again whenever the screen comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isStopped = false;
		if (adapter != null) {
			getBookmark();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		isStopped = true;
	}
	/**
	 * position indexes the parallel list of the spinner that fired. An area pick starts the
	 * district fetch for that area's code, and a district pick only stores its code.
	 */
	@Override
	public void selceted(MTELSpinner spinner, int position) {
		switch (spinner.getId()) {
		case R.id.spArea:
			getDistrictJson(areaCodes.get(position));
			break;
		case R.id.spDistrict:
			selectedDistrictCode = districtCodes.get(position);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the inherited MortgageRecordObjectList directly, so any change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	public class PropertyAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemClickListener {
		private Context context;
		/**
		 * Shared by all rows and overwritten for each row just before it is passed to getFile.
		 */
		boolean hasPhoto;

		public PropertyAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return MortgageRecordObjectList == null ? 0 : MortgageRecordObjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return MortgageRecordObjectList == null ? null : MortgageRecordObjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id. The record id is kept on the row layout
			// instead.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View layout;

			// New rows are inflated and their views cached in a ViewHolder tag; recycled rows
			// reuse the cached views.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (LinearLayout) inflater.inflate(R.layout.multipropertyitem, null);

				holder.photo = (ImageView) layout.findViewById(R.id.imgPhoto);
				ImageView blank = (ImageView) layout.findViewById(R.id.imgBlankPhoto);
				holder.name = (TextView) layout.findViewById(R.id.txtName);
				holder.saleableArea = (TextView) layout.findViewById(R.id.txtSaleableArea);
				holder.price = (TextView) layout.findViewById(R.id.txtPrice);
				holder.ePrice = (TextView) layout.findViewById(R.id.txtEPrice);
				holder.date = (TextView) layout.findViewById(R.id.txtDate);
				holder.selectedCheckBox = (CheckBox) layout.findViewById(R.id.cb_selected);
				holder.layout = (LinearLayout) layout.findViewById(R.id.Layout1);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				layout = convertView;
			}
			if (position < getCount()) {
				String number = String.valueOf(position + 1);
				// Strips the brackets and " , " pieces, then splits on commas and uses the first
				// path. For example, "[a.jpg,b.jpg]" gives "a.jpg"; "[]" gives an empty first
				// entry, which shows the placeholder image.
				String correctPath = MortgageRecordObjectList.get(position).strPropertPhotoPath;
				correctPath = correctPath.replace("[", "");
				correctPath = correctPath.replace("]", "");
				correctPath = correctPath.replace(" , ", "");
				correctPath = correctPath.trim();
				String photoPaths[] = correctPath.split(",");
				if (LanguageManager.getLanguage(_self).equals("en_US")) {
					holder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameE);
				} else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
					holder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameC);
				} else {
					holder.name.setText(MortgageRecordObjectList.get(position).strPropertyNameS);
				}
				// Zero or negative values are shown as "--". This applies to area, price, market
				// value and edit date alike.
				if (MortgageRecordObjectList.get(position).saleAbleFloorArea > 0) {
					holder.saleableArea.setText("" + MortgageRecordObjectList.get(position).saleAbleFloorArea);
				} else {
					holder.saleableArea.setText("--");
				}
				if (MortgageRecordObjectList.get(position).intPropertyPrice > 0) {
					holder.price.setText(nf.format(MortgageRecordObjectList.get(position).intPropertyPrice));
				} else {
					holder.price.setText("--");
				}
				if (MortgageRecordObjectList.get(position).marketValue > 0) {
					holder.ePrice.setText(nf.format(MortgageRecordObjectList.get(position).marketValue));
				} else {
					holder.ePrice.setText("--");
				}
				if (MortgageRecordObjectList.get(position).intEditDate > 0) {
					holder.date.setText(dateFormat.format(MortgageRecordObjectList.get(position).intEditDate));
				} else {
					holder.date.setText("--");
				}
				if (photoPaths[0].trim().equals("") || photoPaths[0].trim() == null) {
					hasPhoto = false;
					holder.photo.setImageResource(R.drawable.watchlist_img);
				} else {
					hasPhoto = true;
					getFile(photoPaths[0].trim(), holder.photo, null, hasPhoto);
				}
				// The record id, cast to int, is stored as the row layout's id so that the row
				// click handler can look it up in selectedIds through v.getId().
				holder.layout.setId((int) MortgageRecordObjectList.get(position).id);
				// a recycled row still carries the listener of its previous item
				holder.selectedCheckBox.setOnCheckedChangeListener(null);
				// With no listener attached, these setChecked calls only redraw the box and cannot
				// add or remove ids in selectedIds.
				holder.selectedCheckBox.setChecked(false);
				for (int i = 0; i < selectedIds.size(); i++) {
					if (selectedIds.get(i) == MortgageRecordObjectList.get(position).id) {
						holder.selectedCheckBox.setChecked(true);
					}
				}
				// The listener captures this row's position. Ticking adds the id, and unticking
				// removes it only while the position is still inside the list.
				holder.selectedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							selectedIds.add(MortgageRecordObjectList.get(position).id);
						} else {
							if (position < MortgageRecordObjectList.size()) {
								selectedIds.remove((Object) MortgageRecordObjectList.get(position).id);
							}
						}
					}
				});

				// Tapping the row flips the checkbox according to whether the row's id is already
				// ticked. The checkbox listener above then updates selectedIds.
				holder.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isContained = false;
						for (int i = 0; i < selectedIds.size(); i++) {
							if (selectedIds.get(i) == v.getId()) {
								isContained = true;
							}
						}

						if (isContained) {
							holder.selectedCheckBox.setChecked(false);
						} else {
							holder.selectedCheckBox.setChecked(true);
						}
					}
				});
			}
			return layout;
		}

		/**
		 * Caches one row's views so a recycled row does not repeat findViewById.
		 */
		class ViewHolder {
			ImageView photo;
			TextView name;
			TextView saleableArea;
			TextView price;
			TextView ePrice;
			TextView date;
			CheckBox selectedCheckBox;
			LinearLayout layout;
		}

		/**
		 * Left empty: row taps are handled by the click listener set on each row's layout in
		 * getView.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

	}
}

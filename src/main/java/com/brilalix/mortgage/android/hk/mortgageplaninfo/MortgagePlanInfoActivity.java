/*
 * Shows a list of mortgage plans taken from the shared terms list, after checking for a network
 * connection, certificate pinning and whether a newer app version must be installed. onCreate
 * restores the terms list from local storage when the activity is rebuilt from saved state and the
 * list is gone, then finds the list view, starts the update check and, if a terms list exists,
 * binds a PlanAdapter and logs two hit-rate events. The update check finishes later through a
 * CoreData callback, and the stopped flag kept by onStart and onStop keeps that callback from
 * showing dialogs while the screen is stopped. Tapping a row opens the details screen with the row
 * position and English title, and each row's apply button opens one of two apply screens chosen by
 * the bank id.
 */
package com.brilalix.mortgage.android.hk.mortgageplaninfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.image.loader.ImageLoader;
import common.data.json.mapper.JsonMapper;

import com.brilalix.mortgage.android.hk.constants.Constants;
import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowActivity;
import com.brilalix.mortgage.android.hk.applynow.ApplyNowBOCActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.ForceUpdateData;
import com.brilalix.mortgage.android.hk.share.TncObjectList;
import com.brilalix.mortgage.android.hk.util.VersionNumber;
import com.ncbhk.mortgage.android.hk.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mortgage Plan Info page
 *
 */

public class MortgagePlanInfoActivity extends _AbstractActivity implements View.OnClickListener {

	/**
	 * Found in findView; it gets an adapter only when a terms list is available in onCreate.
	 */
	ListView planList;
	PlanAdapter adapter;
	/**
	 * True from onStop until the next onStart; read by the asynchronous pinning callback, which
	 * may return after the screen has gone to the background.
	 */
	boolean stopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The inherited terms list is reloaded only when restoring from saved state; on a fresh
		// start with no list, the screen shows no plans and logs no hits.
		if ((null != savedInstanceState) && (null == tncObjectList)) {
			// read tnc from local storage
			final String storedTnc = getTNCFromLocal();
			tncObjectList = JsonMapper.fromJson(storedTnc, new TncObjectList());
		}

		// The layout must be set before findView, because findView looks up listPlan inside it.
		setContentView(R.layout.activtiy_mortgageplaninfo);
		findView();
		// Runs before the adapter is bound; offline it returns at once after the dialog, otherwise
		// its result arrives later through the callback.
		checkIsForceUpdate();
		setListener();

        if (tncObjectList != null) {
            adapter = new PlanAdapter(MortgagePlanInfoActivity.this, tncObjectList.MortagagePlan);
            planList.setAdapter(adapter);
            // The adapter doubles as the item click listener, so row taps go to
            // PlanAdapter.onItemClick.
            planList.setOnItemClickListener(adapter);

            // Two hits are logged per onCreate with a terms list: one for the section and one for
            // the page.
            HitRateManager.getInstance().logHit(_self, HitRateType.mortgage_plan_info.mortgage_plan_info.name(),
                    HitRateType.mortgage_plan_info.mortgage_plan_info_section.name());
            HitRateManager.getInstance().logHit(_self, HitRateType.mortgage_plan_info.mortgage_plan_info.name(),
                    HitRateType.mortgage_plan_info.mortgage_plan_info_page.name());
        }
	}

    /**
     * Offline, shows a single no-network dialog and returns; online, asks CoreData to check
     * pinning for the force-update domain and reacts in sendResult.
     */
    private void checkIsForceUpdate() {

        final String domain = CoreData.HTTPDOMAIN_FORCEUPDATE;

        // check network
        if (!isInternetConnection()) {
            AlertDialog.Builder builder3 = new AlertDialog.Builder(_self);
            builder3.setMessage(R.string.error_msg6);
            builder3.setNegativeButton(R.string.normal_yes, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (pd.isShowing()) {
                        pd.cancel();
                    }
                    dialog.cancel();
                }
            });

            builder3.setCancelable(false);
            // The flag is static in CoreData and is not cleared anywhere in this file, so once set
            // here later offline visits show no dialog.
            if (!CoreData.isNoNetworkDialogShow) {
                CoreData.isNoNetworkDialogShow = true;
                AlertDialog alt3 = builder3.show();
                // The message view is looked up on the shown dialog so its text can be centred.
                TextView messageText = (TextView) alt3.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
            return;
        }

        CoreData.getIsCertPinning(domain, new CoreData.certCheckingResultCallback() {
            @Override
            public void sendResult(boolean isPinningSuccess) {
                // The result may arrive after onStop; it is skipped while the screen stays
                // stopped.
                if (stopped) {
                    return;
                }
                // compare the installed version with the server version
                if (isPinningSuccess) {
                    // The server response is read from CoreData.url_result rather than from the
                    // callback; a null or empty value skips the version check and shows nothing.
                    if (CoreData.url_result != null && !CoreData.url_result.isEmpty()){
                        try {
                            JSONObject jObject = new JSONObject(CoreData.url_result);
                            JSONArray aJsonArray = jObject.getJSONArray("datas");
                            // The update entry is the second element of the "datas" array; a
                            // shorter array throws JSONException, which is only printed, so no
                            // dialog appears.
                            Object tmp = aJsonArray.get(1);

                            ForceUpdateData appUpdate = JsonMapper.fromJson(tmp.toString(), new ForceUpdateData());

                            PackageInfo aInfo = getPackageManager().getPackageInfo(MortgagePlanInfoActivity.this.getPackageName(), 0);
                            VersionNumber aLocalVerionNumber = new VersionNumber(aInfo.versionName);
                            VersionNumber aServerVerionNumber = new VersionNumber(appUpdate.version);

                            // Only a result of exactly -1 from compareNumeric, taken here as the
                            // installed version being lower, shows the dialog; 0 or 1 leave the
                            // screen usable.
                            if (aLocalVerionNumber.compareNumeric(aServerVerionNumber) == -1) {
                                AlertDialog.Builder builder3 = new AlertDialog.Builder(_self);
                                builder3.setMessage(R.string.remind_forceUpdate);
                                builder3.setNegativeButton(R.string.normal_yes,
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                final String appPackageName = getApplicationContext().getPackageName();
                                                // Opens the store listing for this package, then
                                                // finish() closes the screen; with the dialog not
                                                // cancelable, the user cannot stay on the page.
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                                startActivity(intent);
                                                finish();

                                            }
                                        });

                                builder3.setCancelable(false);
                                if (!stopped) {
                                    AlertDialog alt3 = builder3.show();
                                    TextView messageText = (TextView) alt3.findViewById(android.R.id.message);
                                    messageText.setGravity(Gravity.CENTER);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // Pinning failed: the dialog's only button closes the activity.
                    AlertDialog.Builder builder4 = new AlertDialog.Builder(_self);
                    builder4.setMessage(R.string.remind_certPinning);
                    builder4.setNegativeButton(R.string.security_confirm,
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });

                    builder4.setCancelable(false);
                    if (!stopped) {
                        AlertDialog alt4 = builder4.show();
                        TextView messageText4 = (TextView) alt4.findViewById(android.R.id.message);
                        messageText4.setGravity(Gravity.CENTER);
                    }
                }
            }

            // A timeout is ignored, so a timed-out check shows no dialog.
            @Override
            public void sendTimeOutResult(boolean isTimeOut) {
            }
        });
    }

	private void setListener() {
	}

	private void findView() {

		planList = (ListView) findViewById(R.id.listPlan);
	}

    @Override
    public void onClick(View v) {
	}

	/**
	 * Binds each plan to a row and handles row taps; the list is held as passed in, so a null list
	 * would fail in getCount.
	 */
	public class PlanAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private List<TncObjectList.MortagagePlan> plans;
		private Context context;

		public PlanAdapter(Context context, List<TncObjectList.MortagagePlan> plans) {

			super();

			this.context = context;
			this.plans = plans;

		}

		@Override
		public int getCount() {

			return plans.size();
		}

		@Override
		public Object getItem(int position) {

			return plans.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Row ids are just positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;

			// A row is inflated and its views cached in the tag only when no recycled view is
			// offered; recycled rows reuse the cached ViewHolder.
			if (convertView == null) {

				viewHolder = new ViewHolder();

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// The cast requires the item layout's root to be a LinearLayout.
				convertView = (LinearLayout) inflater.inflate(R.layout.mortgageplaninfoitem, null);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imgPlan);
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
				viewHolder.contentView = (TextView) convertView.findViewById(R.id.txtContent);
				RelativeLayout shareButton = (RelativeLayout) convertView.findViewById(R.id.btnShare);
                viewHolder.applyButton = (RelativeLayout) convertView.findViewById(R.id.btnApply);

				convertView.setTag(viewHolder);
			}
			else {

				viewHolder = (ViewHolder) convertView.getTag();
			}

				// Keeps plans.get within range before binding text and image.
				if (position < getCount()) {
                    String title = TNCMortgagePlanUtil.getTitle(_self, plans.get(position));
                    viewHolder.titleView.setText(title);

                    String content = TNCMortgagePlanUtil.getDescription(_self, plans.get(position));
                    viewHolder.contentView.setText(content);
                    ImageLoader.displayImage(viewHolder.imageView, plans.get(position).listicon);

                    // A fresh listener replaces the one left on a recycled row; it does not depend
                    // on the position.
                    viewHolder.applyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Before launching, the main page tab position is set to 3 and a TAB
                            // extra of 4 is put on the inherited intent; because equals is called
                            // on the constant, a null BANK_ID goes to ApplyNowActivity.
                            CoreData.mainpagetabinPosition = 3;
                            intent.putExtra("TAB", 4);
                            if(Constants.BANK_ID_BOC.equals(CoreData.BANK_ID)){
                                intent.setClass(_self, ApplyNowBOCActivity.class);
                            }
                            else{
                                intent.setClass(_self, ApplyNowActivity.class);
                            }

                            startActivity(intent);
                        }
                    });

				}

			return convertView;
		}

		/**
		 * Holds the views looked up once per inflated row.
		 */
		class ViewHolder

		{

			ImageView imageView;
			TextView titleView;
			TextView contentView;
            RelativeLayout applyButton;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Passes the tapped position and the plan's English title to the details screen
			// through the inherited intent.
			intent.putExtra("position", position);
			intent.putExtra("planInfoTitle", plans.get(position).title_en);

			intent.setClass(_self, MortgagePlanInfoDetailsActivity.class);
			startActivity(intent);
		}
	}
		
    @Override
    public void onStart() {
        // Clearing the flag lets a pinning result that arrives after returning to the foreground
        // show its dialog again.
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set after super.onStop so later callbacks return early instead of showing dialogs.
        stopped = true;

    }
}

/*
 * Counts hits per sub_tag per day and keeps one list of daily records per sub_tag in mHitRateMap.
 * After every hit, the whole map is saved as JSON in the hit_rate SharedPreferences.
 * getHitRateDataFromLocal must run before any logging, because it is what creates mHitRateMap.
 * convertToHitRateData flattens all records and posts them on a background thread. On a success
 * status the stored map is cleared and reloaded empty; a null response sends message 1 to handler.
 */
package com.brilalix.mortgage.android.hk.hitrate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import lib.common.net.http.JsonFetcher;
import common.data.json.mapper.JsonMapper;

import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.CoreData;
import com.ncbhk.mortgage.android.hk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HitRateManager implements HitRateType {

    /**
     * Created lazily by the first getInstance call.
     */
    public static HitRateManager hitRateMgrInstance;
    /**
     * The key is sub_tag; the value holds one record per day, or per day and plan_id for
     * logMortgageHit.
     */
    public HashMap<String, ArrayList<HitRateData>> mHitRateMap;
    /**
     * summaryDate strings are written and parsed with dateFullFormat; dateFormat is used only to
     * compare calendar days.
     */
    public SimpleDateFormat dateFullFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);

    private Context ctx;

    public static HitRateManager getInstance() {
        if(hitRateMgrInstance == null) {
            hitRateMgrInstance = new HitRateManager();
        }
        return hitRateMgrInstance;
    }

    public synchronized  void logHit(Context ctx, String tag, String sub_tag) {

        ArrayList<HitRateData> sub_tag_array = mHitRateMap.get(sub_tag);
        Date date = null;
        if (sub_tag_array!=null){
            boolean sameDay = false;
            // Each record stamped today is incremented and re-stamped. For example, records for
            // yesterday (hitNum 3) and today (hitNum 2) end as 3 and 3, and no record is added.
            for (int i = 0; i < sub_tag_array.size(); i++) {
                try {
                    date = dateFullFormat.parse(sub_tag_array.get(i).summaryDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (dateFormat.format(date).equals(dateFormat.format(new Date()))){
                    sub_tag_array.get(i).hitNum++;
                    sub_tag_array.get(i).summaryDate = dateFullFormat.format(new Date());
                    sameDay = true;
                }
            }

            // No record from today, so a new record starts at 1. tag is used only here, so an
            // existing record keeps the tag it was created with.
            if (!sameDay) {
                HitRateData data = new HitRateData();
                data.tag = tag;
                data.sub_tag = sub_tag;
                data.hitNum = 1;
                data.summaryDate = dateFullFormat.format(new Date());
                sub_tag_array.add(data);
            }
        }else{
            sub_tag_array = new ArrayList<HitRateData>();
            HitRateData data = new HitRateData();
            data.tag = tag;
            data.sub_tag = sub_tag;
            data.hitNum = 1;
            data.summaryDate = dateFullFormat.format(new Date());
            sub_tag_array.add(data);
        }
        // Needed when the list was just created; for an existing list it puts back the same
        // object.
        mHitRateMap.put(sub_tag,sub_tag_array);

        // The whole map is rewritten on every hit.
        saveHitRateToLocal(ctx);
    }


    /**
     * Like logHit, but a record matches only on the same day and an equal plan_id. For example, P1
     * hit twice and P2 once today give two records, with counts 2 and 1.
     */
    public void logMortgageHit(Context ctx, String tag, String sub_tag, String plan_id) {
        // A null plan_id logs nothing.
        if(plan_id==null){
            return;
        }

        ArrayList<HitRateData> sub_tag_array = mHitRateMap.get(sub_tag);
        Date date = null;
        if (sub_tag_array!=null){
            boolean sameDayPlan = false;
            for (int i = 0; i < sub_tag_array.size(); i++) {
                try {
                    date = dateFullFormat.parse(sub_tag_array.get(i).summaryDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (dateFormat.format(date).equals(dateFormat.format(new Date()))){
                    if(sub_tag_array.get(i).plan_id.equals(plan_id)) {
                        sub_tag_array.get(i).hitNum++;
                        sub_tag_array.get(i).summaryDate = dateFullFormat.format(new Date());
                        sameDayPlan = true;
                    }
                }
            }

            if (!sameDayPlan) {
                HitRateData data = new HitRateData();
                data.tag = tag;
                data.sub_tag = sub_tag;
                data.plan_id = plan_id;
                data.hitNum = 1;
                data.summaryDate = dateFullFormat.format(new Date());
                sub_tag_array.add(data);
            }

        }else{
            sub_tag_array = new ArrayList<HitRateData>();
            HitRateData data = new HitRateData();
            data.tag = tag;
            data.sub_tag = sub_tag;
            data.hitNum = 1;
            data.plan_id = plan_id;
            data.summaryDate = dateFullFormat.format(new Date());
            sub_tag_array.add(data);
        }
        mHitRateMap.put(sub_tag,sub_tag_array);

        saveHitRateToLocal(ctx);
    }

    public void saveHitRateToLocal(Context ctx){
        String strJson = JsonMapper.toJson(mHitRateMap);
        // An empty JSON string leaves the stored copy unchanged.
        if (!strJson.equals("")) {
            SharedPreferences sp = ctx.getSharedPreferences("hit_rate", Context.MODE_PRIVATE);
            // commit writes synchronously, blocking the calling thread until the write finishes.
            sp.edit().putString("hit_rate_map", strJson).commit();
        }
    }

    public void clearHitRateLocal(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences("hit_rate", Context.MODE_PRIVATE);
        sp.edit().remove("hit_rate_map").commit();
        // Reloading after the removal resets mHitRateMap to a new empty map.
        getHitRateDataFromLocal(ctx);
    }

    public void getHitRateDataFromLocal(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences("hit_rate", Context.MODE_PRIVATE);
        String strJson = sp.getString("hit_rate_map", "");
        // A missing or empty stored value yields a fresh empty map, so mHitRateMap is non-null
        // after this call.
        if (!strJson.equals("")) {
            mHitRateMap = JsonMapper.fromJson(strJson);
        }else{
            mHitRateMap = new HashMap<String, ArrayList<HitRateData>>();
        }
    }

    public synchronized void convertToHitRateData(Context ctx){
        ArrayList<HitRateData> hitRateArrayList = new ArrayList<>();
        // The records are flattened in HashMap iteration order, which is unspecified.
        for (Map.Entry<String, ArrayList<HitRateData>> entry: mHitRateMap.entrySet()){
            ArrayList<HitRateData> hitRateDataArrayList = entry.getValue();
            for (HitRateData data : hitRateDataArrayList){
                hitRateArrayList.add(data);
            }
        }
        String strData = JsonMapper.toJson(hitRateArrayList);
        Logger.logInfo("strData",strData);
        postHitRateReport(ctx,hitRateArrayList);
    }


    /**
     * The no-arg Handler binds to the looper of the thread that constructs the manager; it reads
     * the ctx stored by postHitRateReport.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(R.string.remind_certPinning);
                builder.setNegativeButton(R.string.security_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
                builder.setCancelable(false);

            }

        }
    };

    private synchronized void postHitRateReport(Context ctx, ArrayList<HitRateData> data) {
        // Stored so that handler and the success callback can use this context.
        this.ctx = ctx;
        // Bound to the calling thread's looper, so the clear runs on that thread; the caller must
        // have a Looper.
        final Handler mHandler = new Handler();
        final ArrayList<HitRateData> dataList = data;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> postParams = new HashMap<String, String>();
                final String strData =JsonMapper.toJson(dataList);
                // An empty serialization sends nothing.
                if (strData.equals(""))
                    return;
                postParams.put("data", strData);
                Logger.logInfo("strData",strData);
                JSONObject jsonResult = JsonFetcher.postJson(CoreData.HTTPDOMAIN_HITRATE, postParams);
                if (jsonResult != null) {
                    try {

                        // Expects {"status":{"status":"success"}}; any other value keeps the local
                        // data, and malformed JSON is printed and also keeps it.
                        JSONObject status = jsonResult.getJSONObject("status");
                        String statusStr = status.getString("status");
                        if (statusStr.equals("success")) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    clearHitRateLocal(ctx);
                                    Logger.logInfo("cleared","cleared");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

}

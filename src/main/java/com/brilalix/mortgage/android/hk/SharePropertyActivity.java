/*
 * Shows a QR code and share actions for one saved mortgage record. onCreate loads the records,
 * picks one by the "position" extra, and calls loadQrCode. loadQrCode sends the record's address
 * fields to the QR service on a background thread. On success it stores the returned image data
 * and URL, then shows the image on the main thread through mHandler. On failure it posts a code to
 * messageHandler, which shows a blocking dialog. shareUrl is shared between the loader thread and
 * the click handlers, and stays empty until a load succeeds.
 */
package com.brilalix.mortgage.android.hk;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import common.image.loader.ImageLoader;
import lib.common.net.http.JsonFetcher;

import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.share.LanguageManager;
import com.brilalix.mortgage.android.hk.share.MortgageRecordObject;
import com.ncbhk.mortgage.android.hk.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePropertyActivity extends _AbstractActivity implements View.OnClickListener{
    ImageView qrCodeImage;
    TextView shareWeChatButton,shareEmailButton,shareCopyLinkButton;
    MortgageRecordObject mortgageRecord;
    int position;
    /**
     * Both start empty, so copying or emailing before the QR request finishes shares an empty
     * string.
     */
    String qrImageData = "",shareUrl = "";

    /**
     * Runs on the main thread and turns the loader thread's codes into dialogs. Code 1 (request
     * failed) closes the screen when confirmed. Code 2 (timeout) only dismisses the dialog and pd,
     * so the user stays on the screen.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) { // handle message
            AlertDialog.Builder builder;
            switch (msg.what) {
                // fail
                case 1: {
                    builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.remind_certPinning);
                    builder.setNegativeButton(R.string.security_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int arg1) {
                                    finish();
                                }
                            });
                    builder.setCancelable(false);
                    // The message view exists only after show(), so centring the text has to
                    // follow the show call.
                    TextView ui_mess = (TextView)builder.show().findViewById(android.R.id.message);
                    ui_mess.setGravity(Gravity.CENTER);

                    break;
                }
                // time out
                case 2: {
                    builder = new AlertDialog.Builder(_self);
                    builder.setMessage(R.string.error_msg6);
                    builder.setNegativeButton(R.string.normal_yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int arg1) {
                                    dialog.dismiss();
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }
                                }
                            });
                    builder.setCancelable(false);
                    TextView ui_mess = (TextView) builder.show().findViewById(android.R.id.message);
                    ui_mess.setGravity(Gravity.CENTER);
                    break;
                }
            }
        }
    };

    private void copyLink(){
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(shareUrl);
        Toast.makeText(_self,getResources().getString(R.string.share_property_page_copy_link_success),Toast.LENGTH_LONG).show();
    }

    /**
     * The network call runs on a new thread because it blocks. Any UI change from here goes back
     * to the main thread through a handler.
     */
    private void loadQrCode(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //get info for query
                String Area = mortgageRecord.strareaC;
                String District = mortgageRecord.strdistrictC;
                String estate = mortgageRecord.strestateC;
                String Block = mortgageRecord.strblockC;
                String Floor = mortgageRecord.strfloor;
                String Room = mortgageRecord.strunit;
                String Address1 = "";

                // The address follows the app language: en_US uses the English name, zh_TW uses
                // strPropertyNameC, and any other value uses strPropertyNameS.
                if (LanguageManager.getLanguage(_self).equals("en_US")) {
                    Address1 = mortgageRecord.strPropertyNameE;
                } else if (LanguageManager.getLanguage(_self).equals("zh_TW")) {
                    Address1 = mortgageRecord.strPropertyNameC;
                } else {
                    Address1 = mortgageRecord.strPropertyNameS;
                }
                long MarketValue = mortgageRecord.marketValue;
                long ForcedSale = mortgageRecord.forcedSaleValue;
                long SaleableArea = mortgageRecord.saleAbleFloorArea;
                long GrossArea = mortgageRecord.grossFloorArea;

                //assign param
                Map<String,Object> params = new HashMap<String,Object>();
                // The device's registration id is sent as the token with every QR request.
                params.put("token", CoreData.getRegistrationId(_self));
                params.put("area", Area);
                params.put("district",District);
                params.put("building","");
                params.put("estate",estate);
                params.put("block",Block);
                params.put("floor",Floor);
                params.put("room", Room);
                params.put("address", Address1);

                //request
                JSONObject getTextContentResult = JsonFetcher.fetchJson(CoreData.HTTPDOMAIN_GENERATE_QR,params);
                // The timeout flag is checked before the result, so a timeout always shows the
                // retry dialog even if some result object came back.
                if (CoreData.isTimeout) {
                    messageHandler.sendEmptyMessage(2);
                }
                else if (getTextContentResult != null) {
                    try {
                        // The response must hold a "datas" array whose first object has "image"
                        // and "url". If the array is empty or a key is missing, a JSONException is
                        // thrown and handled below.
                        qrImageData = getTextContentResult.getJSONArray("datas").getJSONObject(0).get("image").toString();
                        shareUrl =  getTextContentResult.getJSONArray("datas").getJSONObject(0).get("url").toString();
                        // qrCodeImage is a view, so the image is displayed from the main thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.displayImage(qrCodeImage,qrImageData);
                            }
                        });
                    } catch (JSONException e) {
                        // A malformed response is only logged. No dialog is shown, and the QR
                        // image and shareUrl keep their earlier values.
                        e.printStackTrace();
                    }
                }
                // request fail
                else {
                    messageHandler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    private void findView() {
        qrCodeImage = (ImageView)findViewById(R.id.imgQRCode);
        shareWeChatButton = (TextView)findViewById(R.id.btnShareWeChat);
        shareEmailButton = (TextView)findViewById(R.id.btnShareEmail);
        shareCopyLinkButton = (TextView)findViewById(R.id.btnShareCopyLink);
    }

    private void setListener(){
        shareWeChatButton.setOnClickListener(this);
        shareEmailButton.setOnClickListener(this);
        shareCopyLinkButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnShareEmail:
                Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                // EXTRA_EMAIL needs an array of addresses. ACTION_SENDTO with a bare "mailto:" URI
                // limits the chooser to mail apps.
                String emailReceivers[] = {"recipient@mail.example", "recipient@mail.example"}; // email receivers
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        emailReceivers);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "QRShare");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
                // If no app can handle the chooser intent, startActivity throws
                // ActivityNotFoundException. The toast here catches that case.
                try {
                    startActivity(Intent.createChooser(emailIntent,
                            "Choose an Email client :"));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(_self, "There are no email clients installed.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnShareCopyLink:
                copyLink();
                break;
        }
    }

    @Override
    public void onCreate(Bundle arg0){
        super.onCreate(arg0);
        setContentView(R.layout.activity_shareproperty);
        // With no extra, the first record (index 0) is used. The value must be a valid index into
        // MortgageRecordObjectList.
        position = getIntent().getIntExtra("position",0);
        findView();
        setListener();
        // The record list is indexed only after preInternalSQL and getBookmark have run. The views
        // and listeners are set up first, and loadQrCode comes last because it reads
        // mortgageRecord.
        preInternalSQL();
        getBookmark();
        mortgageRecord = MortgageRecordObjectList.get(position);
        loadQrCode();
    }


}

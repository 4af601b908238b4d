/*
 * Receives FCM data messages, copies every data pair into an Intent's extras and, when isFCM is
 * "Y", shows a notification 500 ms later on the main thread. showPushNotification reads message
 * and MESSAGE_TYPE, takes an ID from PushStroage, and uses the channel path on API 26+ or the
 * legacy path below it. Both paths build the same ReceivePushActivity PendingIntent carrying
 * isPriceUpdated, ReceiveUnitId and message, and both post under that ID.
 */
package com.brilalix.mortgage.android.hk.fcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.brilalix.mortgage.android.hk.ReceivePushActivity;
import com.brilalix.mortgage.android.hk.util.Logger;
import com.brilalix.mortgage.android.hk.share.PushStroage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ncbhk.mortgage.android.hk.R;

import java.util.Map;
import java.util.Set;

/**
 * Receive firebase FCM message service
 */


public class FcmService extends FirebaseMessagingService {
    private static String TAG = FcmService.class.getSimpleName();


    /**
     * Pre-Oreo path: the builder has no channel, which those platform levels do not need.
     */
    private void showLegacyNotification(int smallIconRes, long when, NotificationManager manager, 
                                        String appName, boolean isPriceUpdated, int notifyID, Context context, String strUnitID, String strMessage){
        Intent intent = new Intent(context, ReceivePushActivity.class);
        intent.putExtra("isPriceUpdated", isPriceUpdated);
        intent.putExtra("ReceiveUnitId", strUnitID);
        intent.putExtra("message", strMessage);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        int requestCode = notifyID;
        // notifyID doubles as the request code; FLAG_IMMUTABLE gives the explicit mutability flag
        // that API 31+ requires.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentTitle(appName);
        builder.setContentText(strMessage);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(smallIconRes);
        builder.setWhen(when);

        Notification notify = builder.build();
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.defaults |= Notification.DEFAULT_SOUND;
        try {
            notify.contentView.setImageViewResource(android.R.id.icon, R.drawable.app_icon);
        } catch (Exception error) {
            // ignore exception when set the image view(compatible problem)
        }
        // Posting with an ID that is already shown replaces that notification; a new ID adds
        // another one.
        manager.notify(notifyID, notify);
    }

    /**
     * Called only when SDK_INT >= O, because NotificationChannel and the channel builder exist
     * only from API 26.
     */
    @TargetApi(26)
    private void showChannelNotification(int smallIconRes, long when, NotificationManager manager,
                                         String appName, boolean isPriceUpdated, int notifyID, Context context, String strUnitID, String strMessage){
        Intent intent = new Intent(context, ReceivePushActivity.class);
        intent.putExtra("isPriceUpdated", isPriceUpdated);
        intent.putExtra("ReceiveUnitId", strUnitID);
        intent.putExtra("message", strMessage);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
        int requestCode = notifyID;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String CHANNEL_ID = "notification";
        String CHANNEL_STRING_NAME = context.getString(R.string.notification_name);
        // create a channel id
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_STRING_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
        // create a Notification
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        builder.setAutoCancel(true);
        builder.setContentTitle(appName);
        builder.setContentText(strMessage);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(smallIconRes);
        builder.setWhen(when);
        Notification notify = builder.build();
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        notify.defaults |= Notification.DEFAULT_SOUND;
        try {
            notify.contentView.setImageViewResource(android.R.id.icon, R.drawable.app_icon);
        } catch (Exception error) {
            // ignore exception when set the image view(compatible problem)
        }
        // notify a notification
        manager.notify(notifyID, notify);
    }



    private void scheduleNotification(final Intent intent) {
        final Context context = this;
        // The Handler is bound to the main looper, so showPushNotification runs on the main thread
        // after onMessageReceived has returned.
        Handler mHandler = new Handler(getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPushNotification(context, intent);
            }
        }, 500);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logDebug(TAG, "onMessageReceived");


        if (remoteMessage.getData() != null) {
            Bundle myBundle = new Bundle();
            Map<String, String> myDataMap = remoteMessage.getData();

            if (myDataMap !=null){
                Set<String> keys =  myDataMap.keySet();
                // Every key is copied into the bundle, even a null one; the null check only guards
                // the log line.
                for (String key : keys) {


                    if(key!=null) {
                        Logger.logDebug(TAG, key  + " == " + myDataMap.get(key));
                    }
                    String value = myDataMap.get(key);
                    myBundle.putString(key, value);
                }
            }

            Intent  bundleIntent = new Intent();
            bundleIntent.putExtras(myBundle);

            String isFCM = remoteMessage.getData().get("isFCM");
            remoteMessage.getMessageType();
            // Only an exact "Y" schedules a notification; a missing key or any other value drops
            // the message silently.
            if (isFCM!=null && "Y".equals(isFCM)) {
                scheduleNotification(bundleIntent);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param context context
     * @param intent Push message Intent
     */
    public void showPushNotification(Context context, Intent intent) {
        // getExtras() is non-null here because putExtras always set a bundle, but absent keys come
        // back as null strings.
        String strMsg =  intent.getExtras().getString("message");
        String strUnitID = intent.getExtras().getString("MESSAGE_TYPE");

        long when = System.currentTimeMillis();
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        String appName = context.getString(R.string.app_name);
        boolean isPriceUpdated = false;
        // isPriceUpdated depends only on MESSAGE_TYPE, which is also sent as ReceiveUnitId. For
        // example, "A1" gives true and "A1"; a missing value gives false and null.
        if (!TextUtils.isEmpty(strUnitID)){
            isPriceUpdated = true;
        }
        int notifyID = new PushStroage(context).getNotifyID();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            showChannelNotification(R.drawable.app_icon_push, when, manager, appName,
                    isPriceUpdated, notifyID, context, strUnitID, strMsg);
        }
        else {
            showLegacyNotification(R.drawable.app_icon_push, when, manager, appName,
                    isPriceUpdated, notifyID, context, strUnitID, strMsg);
        }
    }

}

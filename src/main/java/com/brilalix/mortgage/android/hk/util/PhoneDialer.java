/*
 * Opens the dialer for a phone number or a full URI, and reports whether the device has a phone
 * radio. When the telephony service reports a phone type, ACTION_DIAL is started from the
 * application context with FLAG_ACTIVITY_NEW_TASK. Otherwise ACTION_VIEW is started from the given
 * context. Each method casts the context to Activity, so any other context throws
 * ClassCastException inside the try. dialNumber swallows it silently, while the other two log it,
 * and hasTelephony then returns false.
 */
package com.brilalix.mortgage.android.hk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class PhoneDialer {
    public static void dialNumber(Context context, String phoneNos) {
        if (context != null) {
            try {
                // The cast happens inside the try, so a non-Activity context ends in the catch
                // below and no intent is sent.
                TelephonyManager manager = (TelephonyManager) ((Activity) context)
                        .getSystemService(Context.TELEPHONY_SERVICE);
                Intent intent;
                // PHONE_TYPE_NONE covers devices without a phone radio, such as Wi-Fi-only
                // tablets.
                if (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    // Has phone and cell phone
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNos));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Switching to the application context is why NEW_TASK is added. Starting an
                    // activity from a context that is not an Activity requires that flag.
                    context = context.getApplicationContext();
                } else { // no phone
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("tel:" + phoneNos));
                }
                context.startActivity(intent);
            } catch (Exception e) {

            }
        }
    }

    public static boolean hasTelephony(Context context) {
        boolean result = false;
        if (context != null) {
            try {
                TelephonyManager manager = (TelephonyManager) ((Activity) context)
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    // Has phone and cell phone
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                Logger.logError("PhoneUtil", e.getMessage());
            }
        }
        return result;
    }

    /**
     * The caller supplies the whole URI, scheme included, such as "tel:123". Otherwise this
     * behaves like dialNumber, but failures are logged.
     */
    public static void dialUri(Context context, String uri) {
        if (context != null) {
            try {
                TelephonyManager manager = (TelephonyManager) ((Activity) context)
                        .getSystemService(Context.TELEPHONY_SERVICE);
                Intent intent;
                if (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    // Has phone and cell phone
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context = context.getApplicationContext();
                } else { // no phone
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uri));
                }
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.logError("PhoneUtil", e.getMessage());
            }
        }
    }
}

/*
 * Reports root status through the RootBeer library. isRooted gives a yes/no answer, while
 * getRootStatus packs ten separate checks into a four-digit decimal code. Both build a new
 * RootBeer from the static context, which must be set before either is called.
 */
package com.brilalix.mortgage.android.hk.util;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

import java.text.DecimalFormat;

public class RootDetector {
    public static Context context;

    public static boolean isRooted() {
        RootBeer rootBeer = new RootBeer(context);

        rootBeer.setLogging(Logger.isEnabled());
        // Root means either the library's checks without the BusyBox test report root, or a root
        // cloaking app is found.
        return rootBeer.isRootedWithoutBusyBoxCheck() || rootBeer.detectRootCloakingApps();
    }

    public static String getRootStatus() {
        // Unlike isRooted, this instance has no logging configured.
        RootBeer rootBeer = new RootBeer(context);
        StringBuffer stringBuffer = new StringBuffer();

        //0 - Cloaking Detection
        if(rootBeer.detectRootCloakingApps()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }

        //1 - Native Root Detection
        if(rootBeer.checkForRootNative()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }

        //2 - Setting DangerousProps
        if(rootBeer.checkForDangerousProps()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }

        //3 - Setting RWPaths
        if(rootBeer.checkForRWPaths()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }

        //4 - Setting checkSuExists
        if(rootBeer.checkSuExists()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }

        //5 - Setting checkForSuBinary
        if(rootBeer.checkForSuBinary()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }
        //6 - Reserve
        stringBuffer.append("0");

        //7 - Setting detectTestKeys
        if(rootBeer.detectTestKeys()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }

        //8 - Setting detectPotentiallyDangerousApps
        if(rootBeer.detectPotentiallyDangerousApps()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }

        //9 - Setting detectRootManagementApps
        if(rootBeer.detectRootManagementApps()) {
            stringBuffer.append("1");
        } else {
            stringBuffer.append("0");
        }

        //Binary To Decimal
        int i = Integer.parseInt(stringBuffer.toString(), 2);

        // The ten digits are read as binary with check 0 as the highest bit, so "1000000000" is
        // 512. Position 6 is always 0, which caps the value at 1015.
        DecimalFormat sDecimal = new DecimalFormat("0000");

        // The "0000" pattern pads to at least four digits: 512 becomes "0512" and 5 becomes
        // "0005".
        return sDecimal.format(i);
    }

}

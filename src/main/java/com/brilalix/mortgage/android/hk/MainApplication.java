/*
 * Sets the static context, then lets CoreData set up its environment, then initialises SharedPrefs
 * with the preferences name from CoreData, all inside onCreate.
 */
package com.brilalix.mortgage.android.hk;

import android.app.Application;
import android.content.Context;

import com.brilalix.mortgage.android.hk.share.CoreData;
import com.brilalix.mortgage.android.hk.util.SharedPrefs;

/**
 * The application the manifest names. It runs before any screen: the static context serves code
 * that has no activity at hand (the pinned socket factory reads its certificates through it),
 * every server URL and the bank id are built from the config strings, and SharedPrefs gets the
 * context it stores permission denials and cached form data through.
 */
public class MainApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext stays null until this runs, so static code that reads it earlier sees null.
        appContext = getApplicationContext();
        CoreData.initEnv(this);
        SharedPrefs.init(this, CoreData.PREFERENCE_APP_CONFIG_NAME);
    }
}

// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (the
// real library needs Google Play services and the Firebase servers). getToken() hands out the
// registration token of this install: made once from random bytes, kept in the app's private
// preferences and given back on every later call, as the real token is until the app is
// reinstalled. Only the members the app calls.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        Context app = ActivityThread.currentApplication();
        if (instance == null || instance.context != app) {
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
            }
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        // Unlike the real call, which waits on the network and can fail, this always succeeds at
        // once with a token made here.
        if (token == null) {
            byte[] id = new byte[8];
            byte[] secret = new byte[96];
            SecureRandom random = new SecureRandom();
            random.nextBytes(id);
            random.nextBytes(secret);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            token = Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(secret, flags);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return new Task<String>(token);
    }
}

// Stand-in for the old Firebase com.google.firebase.iid.FirebaseInstanceIdService: a service
// with no members the app calls; it binds to nothing.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

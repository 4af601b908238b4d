package com.brilalix.mortgage.android.hk.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * FCM instance ID service
 */

public class FcmInstanceIdService  extends FirebaseInstanceIdService {

}

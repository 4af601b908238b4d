// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (the real
// library needs Google Play services on the device). Only the member the app calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

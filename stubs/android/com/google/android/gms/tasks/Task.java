// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an
// asynchronous call. The stand-ins that make tasks here have their result at hand, so a task is
// complete when made; a listener hears of it on the main thread, as with the real library.
// Only the members the app calls.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Concrete, made with a public constructor, and always successful; the real Task is abstract and
 * may fail or be cancelled.
 */
public class Task<TResult> {
    private final TResult result;

    /** A task completed with this result (made by the stand-in that answers the call). */
    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}

/* Stand-in for Google Play services' tasks (FCM's token), written for this project: see README. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** An already finished piece of work: its listeners are called on the main thread. */
public final class Task<TResult> {

    private final TResult result;
    private final Exception error;

    /** A task that ended with the result, or with the error when it is not null. */
    public Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public TResult getResult() {
        if (error != null) throw new IllegalStateException(error);
        return result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { listener.onComplete(Task.this); }
        });
        return this;
    }
}

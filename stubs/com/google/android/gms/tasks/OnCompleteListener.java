/* Stand-in for Google Play services' tasks (FCM's token), written for this project: see README. */
package com.google.android.gms.tasks;

/** Called once the task ends. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

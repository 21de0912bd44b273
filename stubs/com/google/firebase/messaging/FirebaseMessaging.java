/* Stand-in for Firebase Cloud Messaging, written for this project: see README. */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Gives this install's push token: made once, then kept in the app's own preferences. */
public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        try {
            // Like the real library, it finds the app's context without being handed one.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE);
            String token = prefs.getString("token", "");
            if (token.isEmpty()) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return new Task<>(token, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}

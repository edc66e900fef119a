// Stand-in for Firebase Instance ID: no Firebase service here, so the token is a random UUID made once
// and kept in the app's SharedPreferences, so it stays the same.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final String PREF_NAME = "firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A task completed successfully with the token. */
    public Task<InstanceIdResult> getInstanceId() {
        // The real one finds the app through FirebaseApp; the caller passes no Context.
        SharedPreferences pref = ActivityThread.currentApplication()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String token = pref.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            pref.edit().putString(KEY_TOKEN, token).commit();
        }
        final String result = token;
        return Tasks.forResult(() -> result);
    }
}

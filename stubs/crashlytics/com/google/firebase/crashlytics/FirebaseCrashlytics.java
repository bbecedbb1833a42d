// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): the real one needs a
// configured Firebase project. This one keeps the custom keys and the last exception it is given and
// writes everything to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> keys = new HashMap<>();
    private Throwable lastException;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, boolean value) {
        keys.put(key, value);
        Log.i(TAG, "key " + key + " = " + value);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        lastException = throwable;
        Log.w(TAG, "recorded exception", throwable);
    }
}

// Stand-in for firebase-crashlytics' FirebaseCrashlytics. Its reports go to Google's servers,
// which are not here, so the crash log is the Android log, under the tag FirebaseCrashlytics.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCIA = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCIA; }

    public void log(String mensaje) { Log.i(TAG, mensaje); }

    public void recordException(Throwable error) { Log.e(TAG, "Excepción registrada", error); }
}

// Stand-in for Crashlytics' core kit, which no registry here serves: exceptions are logged.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    public void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}

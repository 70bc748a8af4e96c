// Stand-in for the AppsFlyer tracking SDK, used because that SDK is not available here.
// It sends nothing; each call logs (tag "AppsFlyer") what it would send.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setImeiData(String imei) {
        Log.i(TAG, "imei=" + imei);
    }

    public void setAndroidIdData(String androidId) {
        Log.i(TAG, "android_id=" + androidId);
    }

    public void startTracking(Application application, String key) {
        Log.i(TAG, "startTracking key=" + key + " app=" + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i(TAG, "trackEvent " + eventName + " " + values);
    }
}

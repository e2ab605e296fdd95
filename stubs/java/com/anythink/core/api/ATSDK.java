/*
 * Stand-in for the AnyThink (TopOn) ad SDK's ATSDK, which no registry here serves; written from its
 * callers in com.weltara.sdk.topon. It keeps the app's id and key and logs what it is told.
 */
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public class ATSDK {
    private static final String TAG = "ATSDK";
    private static String sAppId;
    private static String sAppKey;
    private static boolean sNetworkLogDebug = false;

    public static void init(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
        Log.i(TAG, "init, appId: " + appId);
    }

    public static void setNetworkLogDebug(boolean debug) {
        sNetworkLogDebug = debug;
    }

    public static void integrationChecking(Context context) {
        Log.i(TAG, "integrationChecking, initialized: " + (sAppId != null && sAppKey != null)
                + ", appId: " + sAppId + ", networkLogDebug: " + sNetworkLogDebug);
    }
}

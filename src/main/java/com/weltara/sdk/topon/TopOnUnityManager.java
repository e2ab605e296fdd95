/*
 * Exposes static entry points that take ad types as name strings, convert them with Enum.valueOf
 * and call the TopOnManager singleton. Every ad event comes back through one shared listener that
 * turns it into a string callback. Each listener method copies event fields into a string map,
 * replacing null with empty strings, and serialises it with JSONObject. It then passes the ad type
 * name, placement ID, event name and JSON to the one stored TopOnAdUnityListener. Init sets up the
 * SDK and the debug flag used for logging. LoadAd stores the listener, and events that arrive
 * while none is stored are dropped.
 */
package com.weltara.sdk.topon;

import android.app.Activity;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TopOnUnityManager {

    public static final String TAG = "TopOnUnityManager";
    /**
     * Controls only whether JSON serialisation failures in the callbacks are logged, and only Init
     * sets it.
     */
    private static boolean mDebug = false;
    /**
     * One listener serves all ad types. Each LoadAd replaces it, so events from an earlier load go
     * to the listener passed most recently.
     */
    private static TopOnAdUnityListener mTopOnAdUnityListener;
    /**
     * The same object is passed to TopOnManager.loadAd for every type, so the adsType and
     * placementID arguments are what tell loads apart.
     */
    public static TopOnAdListener mTopOnAdListener = new TopOnAdListener() {
        // Adds no fields, so the payload is the JSON text of an empty object, {}.
        @Override
        public void onLoaded(AdsType adsType, String placementID) {
            Map<String, String> unityEventData = new HashMap<>();

            // If serialisation throws, this stays empty and the callback receives an empty string
            // instead of JSON. The same holds in every callback below.
            String result = "";
            try {
                result = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onLoaded, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onLoaded", result);
            }
        }

        // code and desc are set to empty strings when null, so both keys are always present. For
        // example, a null code with desc "example" gives {"code":"","desc":"example"}, with key
        // order following the HashMap.
        @Override
        public void onFailed(AdsType adsType, String placementID, AdError errLoad) {
            Map<String, String> unityEventData = new HashMap<>();
            String err_buffer = "";
            String error_code = errLoad.getCode();
            if (error_code == null) {
                error_code = "";
            }

            String error_desc = errLoad.getDesc();
            if (error_desc == null) {
                error_desc = "";
            }

            unityEventData.put("code", error_code);
            unityEventData.put("desc", error_desc);

            try {
                err_buffer = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                // The event name is a string literal, so renaming this method does not change what
                // is sent.
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onFailed", err_buffer);
            }
        }

        // Only the ad source ID is read from ATAdInfo, and a null ID becomes "", giving
        // {"adSourceId":""}.
        @Override
        public void onClicked(AdsType adsType, String placementID, ATAdInfo requestInfo) {
            Map<String, String> unityEventData = new HashMap<>();
            String result = "";
            String adsourceId = requestInfo.getAdsourceId();
            if (adsourceId == null) {
                adsourceId = "";
            }

            unityEventData.put("adSourceId", adsourceId);

            try {
                result = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onClicked, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onClicked", result);
            }
        }

        @Override
        public void onShow(AdsType adsType, String placementID, ATAdInfo requestInfo) {
            Map<String, String> unityEventData = new HashMap<>();
            String result = "";
            String adsourceId = requestInfo.getAdsourceId();
            if (adsourceId == null) {
                adsourceId = "";
            }

            unityEventData.put("adSourceId", adsourceId);

            try {
                result = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onShow, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onShow", result);
            }
        }

        // A null requestInfo is accepted here and produces an empty adSourceId.
        @Override
        public void onClosed(AdsType adsType, String placementID, ATAdInfo requestInfo) {
            Map<String, String> unityEventData = new HashMap<>();

            String result = "";
            String adsourceId = requestInfo == null ? null : requestInfo.getAdsourceId();
            if (adsourceId == null) {
                adsourceId = "";
            }

            unityEventData.put("adSourceId", adsourceId);

            try {
                result = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onClosed, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onClosed", result);
            }
        }

        // Same single-key payload as onShow, sent with event name "onPlayStart".
        @Override
        public void onPlayStart(AdsType adsType, String placementID, ATAdInfo requestInfo) {
            Map<String, String> unityEventData = new HashMap<>();
            String result = "";
            String adsourceId = requestInfo.getAdsourceId();
            if (adsourceId == null) {
                adsourceId = "";
            }

            unityEventData.put("adSourceId", adsourceId);

            try {
                result = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onPlayStart, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onPlayStart", result);
            }
        }

        @Override
        public void onPlayEnd(AdsType adsType, String placementID, ATAdInfo requestInfo) {
            Map<String, String> unityEventData = new HashMap<>();
            String result = "";
            String adsourceId = requestInfo.getAdsourceId();
            if (adsourceId == null) {
                adsourceId = "";
            }

            unityEventData.put("adSourceId", adsourceId);

            try {
                result = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onPlayEnd, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onPlayEnd", result);
            }
        }

        // Combines both payload shapes: error code, description and ad source ID, each defaulting
        // to "" when null, so the JSON always has three keys.
        @Override
        public void onPlayFailed(AdsType adsType, String placementID, AdError errLoad, ATAdInfo requestInfo) {
            Map<String, String> unityEventData = new HashMap<>();
            String err_buffer = "";
            String error_code = errLoad.getCode();
            if (error_code == null) {
                error_code = "";
            }

            String error_desc = errLoad.getDesc();
            if (error_desc == null) {
                error_desc = "";
            }
            String adsourceId = requestInfo.getAdsourceId();
            if (adsourceId == null) {
                adsourceId = "";
            }
            unityEventData.put("code", error_code);
            unityEventData.put("desc", error_desc);
            unityEventData.put("adSourceId", adsourceId);

            try {
                err_buffer = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onPlayFailed, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onPlayFailed", err_buffer);
            }
        }

        // Sends only the ad source ID under "onReward". Nothing else is read from ATAdInfo.
        @Override
        public void onReward(AdsType adsType, String placementID, ATAdInfo requestInfo) {
            Map<String, String> unityEventData = new HashMap<>();
            String result = "";
            String adsourceId = requestInfo.getAdsourceId();
            if (adsourceId == null) {
                adsourceId = "";
            }

            unityEventData.put("adSourceId", adsourceId);

            try {
                result = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onReward, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onReward", result);
            }
        }

        @Override
        public void onAutoRefreshed(AdsType adsType, String placementID, ATAdInfo requestInfo) {
            Map<String, String> unityEventData = new HashMap<>();
            String result = "";
            String adsourceId = requestInfo.getAdsourceId();
            if (adsourceId == null) {
                adsourceId = "";
            }

            unityEventData.put("adSourceId", adsourceId);

            try {
                result = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onAutoRefreshed, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onAutoRefreshed", result);
            }
        }

        // Same code and desc payload as onFailed. The event name "onAutoRefreshFail" is what
        // separates a refresh failure from a load failure.
        @Override
        public void onAutoRefreshFail(AdsType adsType, String placementID, AdError errLoad) {
            Map<String, String> unityEventData = new HashMap<>();
            String err_buffer = "";
            String error_code = errLoad.getCode();
            if (error_code == null) {
                error_code = "";
            }

            String error_desc = errLoad.getDesc();
            if (error_desc == null) {
                error_desc = "";
            }

            unityEventData.put("code", error_code);
            unityEventData.put("desc", error_desc);

            try {
                err_buffer = new JSONObject(unityEventData).toString();
            }
            catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onAutoRefreshFail, Throwable: " + e.toString());
                }
            }

            if (mTopOnAdUnityListener != null) {
                mTopOnAdUnityListener.onCallback(adsType.getName(), placementID, "onAutoRefreshFail", err_buffer);
            }
        }
    };

    /**
     * Goes straight to the banner-only setter in TopOnManager.
     */
    public static void SetTopValue(int index, float topValue){
        TopOnManager.getInstance().setTopValue(index, topValue);
    }

    /**
     * mDebug is set before the SDK init call, so callback logging follows the flag even if init
     * fails. The activity serves as the SDK context.
     */
    public static void Init(final Activity activity, String clazzName, String appId, String appKey, boolean debug) {
        mDebug = debug;
        TopOnManager.getInstance().init(activity, appId, appKey, debug);
    }

    public static void LoadAd(final Activity activity, String adsName, String unitId, TopOnAdUnityListener topOnAdUnityListener) {
        // adsName must match an AdsType constant exactly, including case. Otherwise Enum.valueOf
        // throws IllegalArgumentException, which is not caught here and reaches the caller, as in
        // each method below.
        AdsType adsType = Enum.valueOf(AdsType.class, adsName);
        // The listener is stored before loading, so callbacks fired during loadAd already find it.
        mTopOnAdUnityListener = topOnAdUnityListener;
        TopOnManager.getInstance().loadAd(activity, adsType, unitId, mTopOnAdListener);
    }

    public static boolean IsAdReady(String adsName,String unitId) {
        AdsType adsType = Enum.valueOf(AdsType.class, adsName);
        // Reflective failures inside TopOnManager yield false, but an unknown adsName still throws
        // from valueOf.
        return TopOnManager.getInstance().isAdReady(adsType, unitId);
    }

    public static void ShowAd(String adsName, String pos, String extra) {
        AdsType adsType = Enum.valueOf(AdsType.class, adsName);
        // pos and extra become the scenario and payload arguments of the ad object's showAd.
        TopOnManager.getInstance().showAd(adsType, pos, extra);
    }

    public static void HideAd(String adsName) {
        AdsType adsType = Enum.valueOf(AdsType.class, adsName);
        TopOnManager.getInstance().hideAd(adsType);
    }

    public static void DestroyAd(String adsName) {
        AdsType adsType = Enum.valueOf(AdsType.class, adsName);
        TopOnManager.getInstance().destroyAd(adsType);
    }

    public static void OnApplicationPause(boolean pause){
        // true pauses and false resumes every ad object TopOnManager has cached so far.
        TopOnManager.getInstance().onPause(pause);
    }
}

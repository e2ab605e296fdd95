/*
 * Routes each ad request to a per-type ad object found by reflection, and keeps those objects in
 * one shared map. loadAd, showAd, isAdReady, hideAd and destroyAd each build a class name from the
 * package prefix plus adsType.getClazzName(). Each then reuses the cached object, or gets one from
 * the class's static getInstance, falling back to a no-argument constructor. It then invokes the
 * same-named method on that object by reflection. Reflective and cast failures are caught and
 * logged, not thrown. onPause reaches only the types that one of those five methods has already
 * cached.
 */
package com.weltara.sdk.topon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATSDK;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TopOnManager {

    public final static String TAG = "TopOnManager";
    /**
     * Set lazily by getInstance and reused by every later call.
     */
    public static TopOnManager instance;
    /**
     * At most one ad object per AdsType. The first reflective call for a type fills it, and
     * onPause reads it to pause or resume each entry.
     */
    public HashMap<AdsType, ShareTopOnAdBase> mapAds; //Map of AdsType and classes

    public static TopOnManager getInstance() {
        if (instance == null) {
            instance = new TopOnManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the way to obtain the manager. mapAds is always null at this
     * point, so the map is created once per instance.
     */
    private TopOnManager() {
        if (mapAds == null) {
            mapAds = new HashMap<>();
        }
    }

    public void integrationChecking(Context context) {
        try {
            ATSDK.integrationChecking(context);
        } catch (Exception e) {
            Log.e(TAG, "integrationChecking, Exception: " + e);
        }
    }

    /**
     * If ATSDK.init throws, neither the network debug flag nor the wrappers' debug flag is
     * applied, because both follow it in the same try.
     */
    public void init(Context context, String appID, String appKey, boolean isShowLog) {
        try {
            ATSDK.init(context, appID, appKey);
            ATSDK.setNetworkLogDebug(isShowLog);

            setDebug(isShowLog);
        } catch (Exception e) {
            Log.e(TAG, "init, Exception: " + e);
        }
    }

    /**
     * Forwards only to the banner singleton, so index and topValue affect no other ad type.
     */
    public void setTopValue(int index, float topValue) {
        ShareBannerAd.getInstance().setTopValue( index, topValue);
    }

    /**
     * Writes the flag straight into the banner and rewarded video singletons, whether or not they
     * are in mapAds yet.
     */
    public void setDebug(boolean isShowLog){
        ShareBannerAd.getInstance().setDebug(isShowLog);
        ShareRewardedVideoAd.getInstance().setDebug(isShowLog);
    }

    /**
     * The static activity is stored before any lookup, so it is set even when the class lookup
     * below fails.
     */
    public void loadAd(Activity activity, AdsType adsType, String placementID, TopOnAdListener topOnAdListener) {
        ShareTopOnAdBase.mActivity = activity;

        try {
            //Get the class from adsType
            String clazzName = "com.weltara.sdk.topon." + adsType.getClazzName();
            // The ad class must live in com.weltara.sdk.topon under the name from getClazzName, or
            // ClassNotFoundException is logged and nothing loads.
            Class clazz = Class.forName(clazzName);

            //Reuse the cached instance if there is one
            Object ads = null;
            // A cached object takes precedence over getInstance, so one object serves every later
            // call for this adsType.
            if (mapAds.containsKey(adsType)) {
                ads = mapAds.get(adsType);
            } else {
                //Look up the static method getInstance
                java.lang.reflect.Method methodInstance = clazz.getDeclaredMethod("getInstance");
                // getDeclaredMethod throws NoSuchMethodException rather than returning null, so a
                // class without getInstance ends in the catch. For a static method the receiver
                // passed to invoke is ignored.
                if (methodInstance != null) {
                    // call static method and get instance
                    ads = methodInstance.invoke(clazz);
                }

                //Fall back to a new instance if getInstance returned null
                if (ads == null) {
                    // Needs an accessible no-argument constructor. An object that is not a
                    // ShareTopOnAdBase fails at the cast below with a ClassCastException, which is
                    // logged.
                    ads = clazz.newInstance();
                }

                //Put adsType and AdsClass together in HashMap
                mapAds.put(adsType, (ShareTopOnAdBase) ads);
            }

            //Load the ads through the class method "loadAd"
            java.lang.reflect.Method methodLoadAds = clazz.getDeclaredMethod("loadAd", Activity.class, String.class, TopOnAdListener.class);
            // getDeclaredMethod searches only the class itself and needs the exact parameter types
            // Activity, String and TopOnAdListener, so an inherited loadAd is not found.
            if (methodLoadAds != null) {
                methodLoadAds.invoke(ads, activity, placementID, topOnAdListener);
            }

            //Add the class to HashMap again after loading ads to the class
            mapAds.put(adsType, (ShareTopOnAdBase) ads);
        } catch (Exception e) {
            // Exceptions thrown inside the ad's own loadAd arrive wrapped in
            // InvocationTargetException, and that wrapper is what gets logged here.
            Log.e(TAG, "loadAd, Exception: " + e);
        }
    }

    /**
     * Unlike loadAd, this does not set ShareTopOnAdBase.mActivity, so the ad object sees the
     * activity from the most recent loadAd.
     */
    public void showAd(AdsType adsType, String scenario, String payload) {
        try {
            String clazzName = "com.weltara.sdk.topon." + adsType.getClazzName();
            Class clazz = Class.forName(clazzName);

            Object ads = null;
            if (mapAds.containsKey(adsType)) {
                ads = mapAds.get(adsType);
            } else {
                java.lang.reflect.Method methodInstance = clazz.getDeclaredMethod("getInstance");
                if (methodInstance != null) {
                    ads = methodInstance.invoke(clazz);
                }

                if (ads == null) {
                    ads = clazz.newInstance();
                }
                mapAds.put(adsType, (ShareTopOnAdBase) ads);
            }

            //Show ads by the class method "showAd"
            java.lang.reflect.Method methodShowAds = clazz.getDeclaredMethod("showAd", String.class, String.class);
            if (methodShowAds != null) {
                methodShowAds.invoke(ads, scenario, payload);
            }

        } catch (Exception e) {
            Log.e(TAG, "showAd, Exception: " + e);
        }
    }

    public boolean isAdReady(AdsType adsType, String placementID) {
        // Stays false when any step throws, so a missing class, a missing method or a failed cast
        // all read as not ready.
        boolean isAdReady = false;

        try {
            String clazzName = "com.weltara.sdk.topon." + adsType.getClazzName();
            Class clazz = Class.forName(clazzName);

            Object ads = null;
            if (mapAds.containsKey(adsType)) {
                ads = mapAds.get(adsType);
            } else {
                java.lang.reflect.Method methodInstance = clazz.getDeclaredMethod("getInstance");
                if (methodInstance != null) {
                    ads = methodInstance.invoke(clazz);
                }

                if (ads == null) {
                    ads = clazz.newInstance();
                }

                mapAds.put(adsType, (ShareTopOnAdBase) ads);
            }

            //Check whether the ads ready through the class method "isAdReady"
            java.lang.reflect.Method methodIsAdReady = clazz.getDeclaredMethod("isAdReady", String.class);
            if (methodIsAdReady != null) {
                // The reflective result is unboxed. A null return throws NullPointerException,
                // which is caught and leaves the answer false.
                isAdReady = (Boolean) methodIsAdReady.invoke(ads, placementID);
            }

        } catch (Exception e) {
            Log.e(TAG, "isAdReady, Exception: " + e);
        }

        return isAdReady;
    }

    /**
     * Creates and caches the object if needed, so a hide for a type never loaded still adds an
     * entry that onPause will later reach.
     */
    public void hideAd(AdsType adsType) {
        try {
            String clazzName = "com.weltara.sdk.topon." + adsType.getClazzName();
            Class clazz = Class.forName(clazzName);
            Object ads = null;
            if (mapAds.containsKey(adsType)) {
                ads = mapAds.get(adsType);
            } else {
                java.lang.reflect.Method methodInstance = clazz.getDeclaredMethod("getInstance");
                if (methodInstance != null) {
                    ads = methodInstance.invoke(clazz);
                }

                if (ads == null) {
                    ads = clazz.newInstance();
                }
                mapAds.put(adsType, (ShareTopOnAdBase) ads);
            }

            //Hide ads by the class method "hideAd"
            java.lang.reflect.Method methodHideAd = clazz.getDeclaredMethod("hideAd");
            if (methodHideAd != null) {
                methodHideAd.invoke(ads);
            }
        } catch (Exception e) {
            Log.e(TAG, "hideAd, Exception: " + e);
        }
    }

    /**
     * The object stays in mapAds after destroyAd, so later calls for this type reuse it and
     * onPause still reaches it.
     */
    public void destroyAd(AdsType adsType) {
        try {
            String clazzName = "com.weltara.sdk.topon." + adsType.getClazzName();
            Class clazz = Class.forName(clazzName);

            Object ads = null;
            if (mapAds.containsKey(adsType)) {
                ads = mapAds.get(adsType);
            } else {
                java.lang.reflect.Method methodInstance = clazz.getDeclaredMethod("getInstance");
                if (methodInstance != null) {
                    ads = methodInstance.invoke(clazz);
                }

                if (ads == null) {
                    ads = clazz.newInstance();
                }
                mapAds.put(adsType, (ShareTopOnAdBase) ads);
            }

            java.lang.reflect.Method methodDestroyAd = clazz.getDeclaredMethod("destroyAd");
            if (methodDestroyAd != null) {
                methodDestroyAd.invoke(ads);
            }
        } catch (Exception e) {
            Log.e(TAG, "destroyAd, Exception: " + e);
        }

    }

    public void onPause(boolean isPause) {
        try {
            // isPause true calls onPause on each cached object, and false calls onResume. Order
            // follows HashMap iteration, and an empty map does nothing.
            if (mapAds != null && mapAds.size() > 0) {
                Iterator<ShareTopOnAdBase> iter = mapAds.values().iterator();
                while(iter.hasNext()) {
                    ShareTopOnAdBase iterkey =  iter.next();
                    if (isPause){
                        iterkey.onPause();
                    }
                    else{
                        iterkey.onResume();
                    }

                }
            }
        }
        catch (Exception e){
            // A throw from one object ends the loop, so objects later in iteration order miss this
            // pause or resume.
            Log.e(TAG, "onPause, Exception: " + e);
        }
    }
}

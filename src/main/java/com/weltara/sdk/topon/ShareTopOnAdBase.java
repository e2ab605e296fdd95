/*
 * Base for the ad wrappers: subclasses supply load and show, while hide, destroy, readiness and
 * resume or pause default to no-ops or false.
 */
package com.weltara.sdk.topon;

import android.app.Activity;

public abstract class ShareTopOnAdBase {
    public boolean mDebug = false;
    /**
     * Static, so every subclass that does not declare its own sees one value.
     */
    public static Activity mActivity;

    public void setDebug(boolean bDebug){
        mDebug = bDebug;
    }

    public abstract void loadAd(final Activity activity, final String placementId, final TopOnAdListener listener);

    public abstract void showAd(String placementId, String sceneId);

    public void hideAd() {
    }

    public void destroyAd() {
    }

    public boolean isAdReady() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}

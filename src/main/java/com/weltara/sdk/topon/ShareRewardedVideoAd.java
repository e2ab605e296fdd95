/*
 * Keeps one rewarded-video ad object per placement id in a map. The first loadAd for a placement
 * builds it with a listener that forwards each event to the caller, tagged as rewardedVideo; later
 * loads reuse it and only reload. showAd plays a placement's ad only when it is ready, falling
 * back to the placement loaded last, and isAdReady runs the same check. Both loading and showing
 * go through the base class's static mActivity, which must be set first.
 */
package com.weltara.sdk.topon;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import java.util.HashMap;

public class ShareRewardedVideoAd extends ShareTopOnAdBase {
    private final String TAG = "ShareRewardedVideoAd";

    private HashMap<String, ATRewardVideoAd> mapRewardVideoAd = new HashMap<String, ATRewardVideoAd>();
    private ATRewardVideoAd showingRewardVideoAd;
    /**
     * Updated on every loadAd, so a show with an empty placement id plays the most recent request.
     */
    private static String lastPlacementId;

    private static ShareRewardedVideoAd mInstance;

    public static ShareRewardedVideoAd getInstance() {
        if (mInstance == null) {
            mInstance = new ShareRewardedVideoAd();
        }
        return mInstance;
    }

    @Override
    public void loadAd(final Activity activity, final String placementId, final TopOnAdListener listener) {
        // Posts through mActivity rather than the activity argument, and before the try, so
        // mActivity must already be set.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lastPlacementId = placementId;

                    ATRewardVideoAd rewardVideoAd;
                    // The listener is bound only when the ad is first built; later loads for that
                    // placement keep the first caller's listener even if another is passed.
                    if (!mapRewardVideoAd.containsKey(placementId)) {
                        rewardVideoAd = new ATRewardVideoAd(activity, placementId);
                        rewardVideoAd.setAdListener(new ATRewardVideoListener() {
                            public void onRewardedVideoAdLoaded() {
                                listener.onLoaded(AdsType.rewardedVideo, placementId);
                                if (mDebug) {
                                    Log.w(TAG, "onRewardedVideoAdLoaded, placementId: " + placementId);
                                }
                            }

                            public void onRewardedVideoAdFailed(AdError adError) {
                                listener.onFailed(AdsType.rewardedVideo, placementId, adError);
                                if (mDebug) {
                                    Log.w(TAG, "onRewardedVideoAdFailed, placementId: " + placementId);
                                }
                            }

                            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                                listener.onPlayStart(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug) {
                                    Log.w(TAG, "onRewardedVideoAdPlayStart, placementId: " + placementId);
                                }
                            }

                            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                                listener.onPlayEnd(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug) {
                                    Log.w(TAG, "onRewardedVideoAdPlayEnd, placementId: " + placementId);
                                }
                            }

                            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                                listener.onPlayFailed(AdsType.rewardedVideo, placementId, adError, atAdInfo);
                                if (mDebug) {
                                    Log.w(TAG, "onRewardedVideoAdPlayFailed, placementId: " + placementId);
                                }
                                // Cleared on play failure and on close alike.
                                if (null != showingRewardVideoAd) {
                                    showingRewardVideoAd = null;
                                }
                            }

                            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                                listener.onClosed(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug) {
                                    Log.w(TAG, "onRewardedVideoAdClosed, placementId: " + placementId);
                                }
                                if (null != showingRewardVideoAd) {
                                    showingRewardVideoAd = null;
                                }
                            }

                            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                                listener.onClicked(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug) {
                                    Log.w(TAG, "onRewardedVideoAdPlayClicked, placementId: " + placementId);
                                }
                            }

                            public void onReward(ATAdInfo atAdInfo) {
                                listener.onReward(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug) {
                                    Log.w(TAG, "onReward, placementId: " + placementId);
                                }
                            }
                        });
                        mapRewardVideoAd.put(placementId, rewardVideoAd);
                    } else {
                        rewardVideoAd = mapRewardVideoAd.get(placementId);
                    }
                    // load() runs for new and reused ads, so calling loadAd again after a show
                    // requests another load for that placement.
                    if (null != rewardVideoAd) {
                        rewardVideoAd.load();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Load, placementId:" + placementId + ", Exception: " + e);
                }
            }
        });
    }

    @Override
    public void showAd(String placementId, String sceneId) {
        try {
            // An empty or null placement id falls back to lastPlacementId; with none loaded yet,
            // it logs and returns.
            if (TextUtils.isEmpty(placementId)) {
                placementId = lastPlacementId;
                if (TextUtils.isEmpty(placementId)) {
                    Log.e(TAG, "showAd, placementId is Empty, Last load Ads is Empty");
                    return;
                }
            }

            ATRewardVideoAd rewardVideoAd;
            if (null != mapRewardVideoAd && mapRewardVideoAd.containsKey(placementId)) {
                rewardVideoAd = mapRewardVideoAd.get(placementId);
                // An ad that is not ready is skipped with no callback and no log, so callers
                // wanting feedback should check isAdReady first.
                if (rewardVideoAd.isAdReady()) {
                    if (mDebug) {
                        Log.w(TAG, "show, placementId: " + placementId + ", sceneId: " + sceneId);
                    }
                    if (sceneId == null) {
                        sceneId = "";
                    }
                    rewardVideoAd.show(mActivity, sceneId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "showAd, Exception: " + e);
        }
    }

    /**
     * An overload taking a placement; the base class's no-argument isAdReady still returns false
     * here. Unknown placements and exceptions give false.
     */
    public boolean isAdReady(String placementId) {
        boolean isAdReady = false;
        try {
            ATRewardVideoAd rewardVideoAd;
            if (null != mapRewardVideoAd && mapRewardVideoAd.containsKey(placementId)) {
                rewardVideoAd = mapRewardVideoAd.get(placementId);
                isAdReady = rewardVideoAd.isAdReady();
                if (mDebug) {
                    Log.w(TAG, "isAdReady, placementId: " + placementId + ", isAdReady: " + isAdReady);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isAdReady, Exception: " + e);
        }
        return isAdReady;
    }
}

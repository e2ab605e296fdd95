/*
 * Stand-in for the AnyThink (TopOn) ad SDK's ATRewardVideoAd, which no registry here serves;
 * written from its caller, com.weltara.sdk.topon.ShareRewardedVideoAd. A load of a non-empty
 * placement id succeeds and leaves the ad ready, an empty one fails; showing a ready ad uses it up
 * and plays start, end, reward and closed. Callbacks are posted to the main thread.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public class ATRewardVideoAd {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private ATRewardVideoListener mListener;
    private boolean mReady = false;

    public ATRewardVideoAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlacementId == null || mPlacementId.length() == 0) {
                    mReady = false;
                    mListener.onRewardedVideoAdFailed(new AdError("4001", "placementId is empty"));
                } else {
                    mReady = true;
                    mListener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isAdReady() {
        return mReady;
    }

    public void show(Activity activity, String scenario) {
        if (!mReady) {
            return;
        }
        mReady = false;
        final ATAdInfo adInfo = new ATAdInfo(mPlacementId);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onRewardedVideoAdPlayStart(adInfo);
                mListener.onRewardedVideoAdPlayEnd(adInfo);
                mListener.onReward(adInfo);
                mListener.onRewardedVideoAdClosed(adInfo);
            }
        });
    }
}

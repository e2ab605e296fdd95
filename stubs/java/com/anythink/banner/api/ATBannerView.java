/*
 * Stand-in for the AnyThink (TopOn) ad SDK's ATBannerView, which no registry here serves; written
 * from its caller, com.weltara.sdk.topon.ShareBannerAd. The banner is a plain solid-colour view:
 * a load of a non-empty placement id succeeds, an empty one fails, and the banner reports onShow
 * when it is put on screen. Callbacks are posted to the main thread.
 */
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public class ATBannerView extends View {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ATBannerListener mListener;
    private String mPlacementId;
    private boolean mLoaded = false;

    public ATBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x30, 0x80, 0xE0));
    }

    public void setBannerAdListener(ATBannerListener listener) {
        mListener = listener;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public void loadAd() {
        final String placementId = mPlacementId;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (placementId == null || placementId.length() == 0) {
                    mLoaded = false;
                    mListener.onBannerFailed(new AdError("4001", "placementId is empty"));
                } else {
                    mLoaded = true;
                    mListener.onBannerLoaded();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mLoaded) {
            return;
        }
        final ATAdInfo adInfo = new ATAdInfo(mPlacementId);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBannerShow(adInfo);
                }
            }
        });
    }

    /**
     * Drops the banner: it leaves the screen, forgets its ad and sends no more callbacks.
     */
    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        mMainHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mLoaded = false;
    }
}

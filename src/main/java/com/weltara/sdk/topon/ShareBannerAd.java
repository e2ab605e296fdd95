/*
 * Manages one shared banner view: loadAd builds it once, installs a listener that forwards each
 * banner event to the caller, and starts a load. showAd attaches the view to the activity's
 * content frame at top or bottom with a height in dp, hideAd detaches it and reports a close, and
 * destroyAd frees it. isLoading and bShowView gate these calls, so showing before the load ends,
 * or a repeated show or hide, does nothing. loadAd must come first, since it records the activity
 * the later steps use.
 */
package com.weltara.sdk.topon;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public class ShareBannerAd extends ShareTopOnAdBase {
    private final String TAG = "ShareBannerAd";
    private int mPosition = 1;// 1 top 2 bottom
    private float mTopValue = 0.0f;// banner height in dp
    /**
     * This static field hides the base class's mActivity, so only loadAd sets the activity this
     * class uses.
     */
    private static Activity mActivity;
    private ATBannerView mBannerView;
    /**
     * Kept for hideAd, which reports its close against the placement loaded last.
     */
    private static String lastPlacementId;
    /**
     * True from a load request until the loaded or failed callback; showAd and hideAd return early
     * meanwhile.
     */
    private boolean isLoading = false;
    /**
     * Tracks whether the view is in the content frame, so it is not added twice or removed when
     * absent.
     */
    boolean bShowView = false;
    private TopOnAdListener mTopOnAdListener;

    public ShareBannerAd() {
    }

    private static ShareBannerAd mInstance;

    public static ShareBannerAd getInstance() {
        if (mInstance == null) {
            mInstance = new ShareBannerAd();
        }
        return mInstance;
    }

    /**
     * Position 1 pins the banner to the top and 2 to the bottom; other values set no gravity.
     * Takes effect at the next showAd.
     */
    public void setTopValue(int position, float value) {
        mPosition = position;
        mTopValue = value;
    }

    @Override
    public void loadAd(final Activity activity, final String placementId, final TopOnAdListener listener) {
        try {
            mActivity = activity;
            mTopOnAdListener = listener;
            // The view is reused across loads; only destroyAd clears it.
            if (mBannerView == null) {
                mBannerView = new ATBannerView(activity);
            }
            // Set on every load, so the callbacks name the placement that was loaded last.
                mBannerView.setBannerAdListener(new ATBannerListener() {
                    @Override
                    public void onBannerLoaded() {
                        if (null != mTopOnAdListener) {
                            mTopOnAdListener.onLoaded(AdsType.banner, placementId);
                        }
                        if (mDebug) {
                            Log.w(TAG, "onBannerLoaded, placementId: " + placementId);
                        }
                        // Cleared on either outcome, which lets showAd and hideAd proceed.
                        isLoading = false;
                    }

                    @Override
                    public void onBannerFailed(AdError adError) {
                        if (null != mTopOnAdListener) {
                            mTopOnAdListener.onFailed(AdsType.banner, placementId, adError);
                        }
                        if (mDebug) {
                            Log.w(TAG, "onBannerFailed, placementId: " + placementId);
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onBannerClicked(ATAdInfo atAdInfo) {
                        if (null != mTopOnAdListener) {
                            mTopOnAdListener.onClicked(AdsType.banner, placementId, atAdInfo);
                        }
                        if (mDebug) {
                            Log.w(TAG, "onBannerClicked, placementId: " + placementId);
                        }
                    }

                    @Override
                    public void onBannerShow(ATAdInfo atAdInfo) {
                        if (null != mTopOnAdListener) {
                            mTopOnAdListener.onShow(AdsType.banner, placementId, atAdInfo);
                        }
                        if (mDebug) {
                            Log.w(TAG, "onBannerShow, placementId: " + placementId);
                        }
                    }

                    @Override
                    public void onBannerClose(ATAdInfo atAdInfo) {
                        if (null != mTopOnAdListener) {
                            mTopOnAdListener.onClosed(AdsType.banner, placementId, atAdInfo);
                        }
                        if (mDebug) {
                            Log.w(TAG, "onBannerClose, placementId: " + placementId);
                        }
                    }

                    @Override
                    public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
                        if (null != mTopOnAdListener) {
                            mTopOnAdListener.onAutoRefreshed(AdsType.banner, placementId, atAdInfo);
                        }
                        if (mDebug) {
                            Log.w(TAG, "onBannerAutoRefreshed, placementId: " + placementId);
                        }
                    }

                    @Override
                    public void onBannerAutoRefreshFail(AdError adError) {
                        if (null != mTopOnAdListener) {
                            mTopOnAdListener.onAutoRefreshFail(AdsType.banner, placementId, adError);
                        }
                        if (mDebug) {
                            Log.w(TAG, "onBannerAutoRefreshFail, placementId: " + placementId);
                        }
                    }
                });
            // If anything above throws, the catch logs it and neither isLoading nor
            // lastPlacementId changes.
            mBannerView.setPlacementId(placementId);
            mBannerView.loadAd();
            isLoading = true;
            lastPlacementId = placementId;
        } catch (Exception e) {
            Log.e(TAG, "LoadAd, Exception: " + e);
        }
    }

    @Override
    public void showAd(String placementId, String sceneId) {
        try {
            // placementId and sceneId are not read; the view loaded last is the one shown.
            if (isLoading || mActivity == null || mBannerView == null) {
                return;
            }
            if (bShowView) {
                return;
            }
            // The view is added on the UI thread, and bShowView is set there only after the add.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    FrameLayout mFrameLayout = (FrameLayout) mActivity.findViewById(android.R.id.content);
                    // Full width; the height is mTopValue converted to pixels by dip2px.
                    FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dip2px(mTopValue));
                    if (mPosition == 1) {
                        mLayoutParams.gravity = Gravity.TOP;
                    } else if (mPosition == 2) {
                        mLayoutParams.gravity = Gravity.BOTTOM;
                    }
                    mFrameLayout.addView(mBannerView, mLayoutParams);
                    bShowView = true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "show, Exception: " + e);
        }
    }

    @Override
    public void hideAd() {
        try {
            if (isLoading || mActivity == null || mBannerView == null) {
                return;
            }
            if (!bShowView) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout mFrameLayout = (FrameLayout) mActivity.findViewById(android.R.id.content);
                    mFrameLayout.removeView(mBannerView);
                    bShowView = false;
                    // A close with null ad info, since the banner was removed by hand; skipped if
                    // no placement was ever loaded.
                    if (null != mTopOnAdListener && !TextUtils.isEmpty(lastPlacementId)) {
                        mTopOnAdListener.onClosed(AdsType.banner, lastPlacementId, null);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "hide, Exception: " + e);
        }
    }

    @Override
    public void destroyAd() {
        try {
            // With the view nulled, the next loadAd builds a new view and listener. Until then
            // showAd and hideAd return early. A shown banner leaves the frame, so the next one can
            // be shown.
            if (mBannerView != null) {
                // Copied to a local because the field is nulled below, possibly before the posted
                // removal runs.
                final ATBannerView bannerView = mBannerView;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((FrameLayout) mActivity.findViewById(android.R.id.content)).removeView(bannerView);
                    }
                });
                bShowView = false;
                mBannerView.destroy();
                mBannerView = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "destroy, Exception: " + e);
        }
    }

    /**
     * Truncates toward zero: 50 dp at density 2.75 is 137.5, giving 137 px.
     */
    private int dip2px(float dpValue) {
        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        return (int) (dpValue * displayMetrics.density);
    }
}

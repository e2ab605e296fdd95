/*
 * Callback contract for both ad wrappers: each event names the ad type and placement, plus the
 * SDK's error or ad info where it has one; a banner hidden by hand sends onClosed with null info.
 */
package com.weltara.sdk.topon;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public interface TopOnAdListener {
    void onLoaded(AdsType type, String placementId);
    void onFailed(AdsType type, String placementId, AdError adError);
    void onShow(AdsType type, String placementId, ATAdInfo atAdInfo);
    void onClicked(AdsType type, String placementId, ATAdInfo atAdInfo);
    void onClosed(AdsType type, String placementId, ATAdInfo atAdInfo);
    void onAutoRefreshed(AdsType type, String placementId, ATAdInfo atAdInfo);
    void onAutoRefreshFail(AdsType type, String placementId, AdError adError);

    /**
     * Here only the rewarded-video wrapper calls these, and it never calls onShow or the
     * auto-refresh methods.
     */
    void onPlayStart(AdsType type, String placementId, ATAdInfo atAdInfo);
    void onPlayEnd(AdsType type, String placementId, ATAdInfo atAdInfo);
    void onPlayFailed(AdsType type, String placmentId, AdError adError, ATAdInfo atAdInfo);
    void onReward(AdsType type, String placementId, ATAdInfo atAdInfo);
}

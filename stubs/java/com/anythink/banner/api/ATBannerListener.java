/*
 * Stand-in for the AnyThink (TopOn) ad SDK's ATBannerListener, which no registry here serves;
 * written from its caller, com.weltara.sdk.topon.ShareBannerAd.
 */
package com.anythink.banner.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public interface ATBannerListener {
    void onBannerLoaded();
    void onBannerFailed(AdError adError);
    void onBannerClicked(ATAdInfo atAdInfo);
    void onBannerShow(ATAdInfo atAdInfo);
    void onBannerClose(ATAdInfo atAdInfo);
    void onBannerAutoRefreshed(ATAdInfo atAdInfo);
    void onBannerAutoRefreshFail(AdError adError);
}

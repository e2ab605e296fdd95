/*
 * Stand-in for the AnyThink (TopOn) ad SDK's ATAdInfo, which no registry here serves; written from
 * its callers in com.weltara.sdk.topon. It tells which ad source filled an ad; here each placement
 * is served by a source of its own, named by the placement id.
 */
package com.anythink.core.api;

public class ATAdInfo {
    private final String mAdsourceId;

    public ATAdInfo(String adsourceId) {
        mAdsourceId = adsourceId;
    }

    public String getAdsourceId() {
        return mAdsourceId;
    }
}

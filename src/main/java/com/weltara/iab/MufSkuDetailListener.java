/*
 * Receives the result of a Google Play Billing SKU details query and passes it to the listener
 * held by the GoogleBillingManager singleton. A successful response goes to onQuerySuccess, and
 * any other response goes to onFail tagged QUERY, with the response code and debug message. When
 * no listener is registered, the result is dropped.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class MufSkuDetailListener implements SkuDetailsResponseListener
{
    public MufSkuDetailListener() {}

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // An OK code with a null list is treated as a failure, so onFail can receive the OK code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
        {
            MufGoogleBillingListener mufGoogleBillingListener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
            if (mufGoogleBillingListener != null)
            {
                mufGoogleBillingListener.onQuerySuccess(skuDetailsList);
            }
        }
        else
        {
            MufGoogleBillingListener mufGoogleBillingListener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
            if (mufGoogleBillingListener != null)
            {
                mufGoogleBillingListener.onFail(GoogleBillingManager.GoogleBillingTag.QUERY, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    }
}

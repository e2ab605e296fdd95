/*
 * Receives the result of each consume request from GoogleBillingManager.comsumeProduct and
 * forwards it to the listener on the GoogleBillingManager singleton, read at callback time. OK and
 * ITEM_NOT_OWNED both count as success, so a purchase the store no longer lists as owned still
 * leads to onConsumeSuccess with its token and leaves the cache. Any other code goes to onFail
 * under COMSUME with that code and the debug message.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

class MufConsumeProductListener  implements  ConsumeResponseListener{
    public MufConsumeProductListener() {

    }
    @Override
    public void onConsumeResponse(BillingResult billingResult, String outToken) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
        {
            MufGoogleBillingListener aMufGoogleBillingListener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
            if (aMufGoogleBillingListener != null)
            {
                aMufGoogleBillingListener.onFail(GoogleBillingManager.GoogleBillingTag.COMSUME, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
        else
        {
            MufGoogleBillingListener aMufGoogleBillingListener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
            if (aMufGoogleBillingListener != null)
            {
                aMufGoogleBillingListener.onConsumeSuccess(outToken);
            }
        }
    }
}

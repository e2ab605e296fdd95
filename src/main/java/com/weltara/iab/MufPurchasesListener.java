/*
 * Registered as the purchase listener on the billing client in GoogleBillingManager.build. An OK
 * result with a non-null list passes each purchase to onPurchaseSuccess. Any other code, or OK
 * with a null list, becomes one onFail under PURCHASE carrying the response code and debug
 * message. Nothing is sent when no listener is set.
 */
package com.weltara.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

class MufPurchasesListener  implements  com.android.billingclient.api.PurchasesUpdatedListener {
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            MufGoogleBillingListener aMufGoogleBillingListener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
            if (aMufGoogleBillingListener != null){
                for (Purchase purchase : purchases) {
                    aMufGoogleBillingListener.onPurchaseSuccess(purchase);
                }
            }
        } else {
            MufGoogleBillingListener aMufGoogleBillingListener = GoogleBillingManager.getInstance().getMufGoogleBillingListener();
            if (aMufGoogleBillingListener != null) {
                aMufGoogleBillingListener.onFail(GoogleBillingManager.GoogleBillingTag.PURCHASE, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    }
}

/*
 * Base listener whose methods all do nothing, so a subclass overrides only the callbacks it needs;
 * GoogleBillingManager and its result listeners call them on the one registered instance.
 */
package com.weltara.iab;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class MufGoogleBillingListener {
    public void onFail(GoogleBillingManager.GoogleBillingTag aTag, int aCode, String error){}
    public void onQuerySuccess(List<SkuDetails> skuDetailsList){}
    public void onPurchaseSuccess(Purchase aFinishedPurchase){}
    public void onSetupSuccess(){}
    public void onSetupFailed(String error){}
    public void onBillingServiceDisconnected(){}
    public void onConsumeSuccess(String aPurchaseToken){}
    public void onError(GoogleBillingManager.GoogleBillingTag aTag, String error){}
}

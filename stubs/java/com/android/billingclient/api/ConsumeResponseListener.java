/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 3.x API shape), written from its
 * callers in com.weltara.iab: only the members they use.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

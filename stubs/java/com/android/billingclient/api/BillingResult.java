/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 3.x API shape), written from its
 * callers in com.weltara.iab: only the members they use.
 */
package com.android.billingclient.api;

public class BillingResult
{
	private final int responseCode;
	private final String debugMessage;

	BillingResult(int responseCode, String debugMessage)
	{
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getDebugMessage()
	{
		return debugMessage;
	}
}

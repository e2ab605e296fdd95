/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 3.x API shape), written from its
 * callers in com.weltara.iab: only the members they use. A purchase is read from the
 * JSON the store wrote for it.
 */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private final String originalJson;
	private final String signature;
	private final JSONObject json;
	final String type;

	Purchase(String originalJson, String signature, String type) throws JSONException
	{
		this.originalJson = originalJson;
		this.signature = signature;
		this.json = new JSONObject(originalJson);
		this.type = type;
	}

	public String getSku()
	{
		return json.optString("productId");
	}

	public long getPurchaseTime()
	{
		return json.optLong("purchaseTime");
	}

	public String getPurchaseToken()
	{
		return json.optString("purchaseToken");
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}

	/** Null for a purchase made with neither id, as the store leaves empty ids out. */
	public AccountIdentifiers getAccountIdentifiers()
	{
		if (json.optString("obfuscatedAccountId").isEmpty() && json.optString("obfuscatedProfileId").isEmpty())
		{
			return null;
		}
		return new AccountIdentifiers(json.optString("obfuscatedAccountId"), json.optString("obfuscatedProfileId"));
	}

	public static class PurchasesResult
	{
		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList)
		{
			this.billingResult = billingResult;
			this.purchasesList = purchasesList;
		}

		public int getResponseCode()
		{
			return billingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList()
		{
			return purchasesList;
		}
	}
}

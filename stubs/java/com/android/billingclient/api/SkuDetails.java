/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 3.x API shape), written from its
 * callers in com.weltara.iab: only the members they use. Each one is an entry of the
 * product catalogue file.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails
{
	private final JSONObject item;

	SkuDetails(JSONObject item)
	{
		this.item = item;
	}

	String getType()
	{
		return item.optString("type");
	}

	public String getSku()
	{
		return item.optString("sku");
	}

	public String getPrice()
	{
		return item.optString("price");
	}

	public String getTitle()
	{
		return item.optString("title");
	}

	public String getDescription()
	{
		return item.optString("description");
	}

	public String getPriceCurrencyCode()
	{
		return item.optString("currency");
	}
}

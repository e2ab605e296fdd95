/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 3.x API shape), written from its
 * callers in com.weltara.iab: only the members they use.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams
{
	final List<String> skus;
	final String type;

	private SkuDetailsParams(List<String> skus, String type)
	{
		this.skus = skus;
		this.type = type;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private List<String> skus;
		private String type;

		public Builder setSkusList(List<String> skus)
		{
			this.skus = new ArrayList<>(skus);
			return this;
		}

		public Builder setType(String type)
		{
			this.type = type;
			return this;
		}

		public SkuDetailsParams build()
		{
			return new SkuDetailsParams(skus, type);
		}
	}
}

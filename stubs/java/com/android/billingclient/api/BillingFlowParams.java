/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 3.x API shape), written from its
 * callers in com.weltara.iab: only the members they use.
 */
package com.android.billingclient.api;

public class BillingFlowParams
{
	final SkuDetails skuDetails;
	final String accountId;
	final String profileId;

	private BillingFlowParams(SkuDetails skuDetails, String accountId, String profileId)
	{
		this.skuDetails = skuDetails;
		this.accountId = accountId;
		this.profileId = profileId;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private SkuDetails skuDetails;
		private String accountId;
		private String profileId;

		public Builder setSkuDetails(SkuDetails skuDetails)
		{
			this.skuDetails = skuDetails;
			return this;
		}

		public Builder setObfuscatedAccountId(String accountId)
		{
			this.accountId = accountId;
			return this;
		}

		public Builder setObfuscatedProfileId(String profileId)
		{
			this.profileId = profileId;
			return this;
		}

		public BillingFlowParams build()
		{
			// Unlike the Play Billing library, which rejects a build with no SkuDetails, this stub
			// builds anyway.
			return new BillingFlowParams(skuDetails, accountId, profileId);
		}
	}
}

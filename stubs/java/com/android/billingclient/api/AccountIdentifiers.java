/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 3.x API shape), written from its
 * callers in com.weltara.iab: only the members they use.
 */
package com.android.billingclient.api;

public class AccountIdentifiers
{
	private final String obfuscatedAccountId;
	private final String obfuscatedProfileId;

	AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId)
	{
		this.obfuscatedAccountId = obfuscatedAccountId;
		this.obfuscatedProfileId = obfuscatedProfileId;
	}

	public String getObfuscatedAccountId()
	{
		return obfuscatedAccountId;
	}

	public String getObfuscatedProfileId()
	{
		return obfuscatedProfileId;
	}
}

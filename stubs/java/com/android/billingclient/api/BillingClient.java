/*
 * Stand-in for Google Play Billing (com.android.billingclient.api, 3.x API shape), written from its
 * callers in com.weltara.iab: only the members they use. The client connects at once and answers
 * every listener on the main thread, posted, as the real client does. Details come from the product
 * catalogue file (system property billing.catalogue, by default stubs/billing/catalogue.json); SKUs it
 * lacks are left out. A billing flow ends USER_CANCELED unless a test has called setNextPurchasePaid;
 * a paid purchase stays owned by the device's account, across clients, until it is consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient
{
	public @interface SkuType
	{
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface FeatureType
	{
		String SUBSCRIPTIONS = "subscriptions";
	}

	public @interface BillingResponseCode
	{
		int FEATURE_NOT_SUPPORTED = -2;
		int OK = 0;
		int USER_CANCELED = 1;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	// The account's owned purchases by token.
	private static final Map<String, Purchase> owned = Collections.synchronizedMap(new LinkedHashMap<String, Purchase>());
	private static volatile boolean nextPurchasePaid = false;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final PurchasesUpdatedListener listener;
	private volatile boolean ready = false;

	private BillingClient(Context context, PurchasesUpdatedListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	/** For tests only: the next billing flow is paid. */
	public static void setNextPurchasePaid()
	{
		nextPurchasePaid = true;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder(context);
	}

	public static class Builder
	{
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context)
		{
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases()
		{
			return this;
		}

		/**
		 * The Play Billing library's build() throws when no listener was set or pending purchases
		 * were not enabled; this stub builds in either case, and enablePendingPurchases above does
		 * nothing.
		 */
		public BillingClient build()
		{
			return new BillingClient(context, listener);
		}
	}

	public boolean isReady()
	{
		return ready;
	}

	/**
	 * The connection always succeeds here and onBillingServiceDisconnected is never called,
	 * whereas the library binds to the Play service and can fail or lose it.
	 */
	public void startConnection(final BillingClientStateListener stateListener)
	{
		mainHandler.post(() -> {
			ready = true;
			stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
		});
	}

	public BillingResult isFeatureSupported(String feature)
	{
		// A fixed answer: only subscriptions are supported, where the library asks the installed
		// Play Store.
		return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener)
	{
		List<SkuDetails> found = new ArrayList<>();
		BillingResult result = new BillingResult(BillingResponseCode.OK, "");
		try
		{
			String path = System.getProperty("billing.catalogue", "stubs/billing/catalogue.json");
			JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			for (int i = 0; i < catalogue.length(); i++)
			{
				JSONObject item = catalogue.getJSONObject(i);
				if (params.skus.contains(item.getString("sku")) && params.type.equals(item.getString("type")))
					found.add(new SkuDetails(item));
			}
		}
		catch (Exception e)
		{
			found = null;
			result = new BillingResult(BillingResponseCode.ERROR, e.toString());
		}
		final List<SkuDetails> details = found;
		final BillingResult answer = result;
		mainHandler.post(() -> detailsListener.onSkuDetailsResponse(answer, details));
	}

	public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params)
	{
		final boolean paid = nextPurchasePaid;
		nextPurchasePaid = false;
		mainHandler.post(() -> {
			String sku = params.skuDetails.getSku();
			for (Purchase purchase : queryPurchases(params.skuDetails.getType()).getPurchasesList())
			{
				if (purchase.getSku().equals(sku))
				{
					listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
					return;
				}
			}
			if (!paid)
			{
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
				return;
			}
			Purchase purchase;
			try
			{
				JSONObject json = new JSONObject();
				json.put("packageName", context.getPackageName());
				json.put("productId", sku);
				json.put("purchaseTime", System.currentTimeMillis());
				json.put("purchaseState", 0);
				json.put("purchaseToken", UUID.randomUUID().toString());
				json.put("obfuscatedAccountId", params.accountId);
				json.put("obfuscatedProfileId", params.profileId);
				String text = json.toString();
				// The store signs the JSON; here the signature is the Base64 of its SHA-256 digest.
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
				purchase = new Purchase(text, Base64.getEncoder().encodeToString(digest), params.skuDetails.getType());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			owned.put(purchase.getPurchaseToken(), purchase);
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
		});
		// Always OK here, ready or not; the library can return an error code at once, for example
		// when the client is not connected.
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public Purchase.PurchasesResult queryPurchases(String skuType)
	{
		List<Purchase> list = new ArrayList<>();
		synchronized (owned)
		{
			for (Purchase purchase : owned.values())
				if (purchase.type.equals(skuType))
					list.add(purchase);
		}
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener)
	{
		mainHandler.post(() -> {
			boolean wasOwned = owned.remove(params.purchaseToken) != null;
			consumeListener.onConsumeResponse(new BillingResult(wasOwned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, wasOwned ? "" : "Item is not owned by the user."), params.purchaseToken);
		});
	}
}

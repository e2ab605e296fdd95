/*
 * Drives the in-app purchase bridge through its static IAB_ calls and reads back the native events
 * it prints, each a line of event code, result code and payload. The BillingClient's static owned
 * map and nextPurchasePaid flag hold the store's state. setUp clears that state, sets up device
 * information and the report client, and then calls restartApp. restartApp empties the billing
 * singleton and the bridge's static SKU and purchase maps, so a test, or a relaunch inside one,
 * starts from nothing while the store still remembers what it owns. events() idles the main looper
 * before reading, so callbacks posted there are counted.
 */
package com.weltara.iab;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.Printed;
import com.weltara.sdk.SDKReportClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseManagerTest
{
	/**
	 * The catalogue entry for gems_small exactly as queryInventory prints it, so field order and
	 * spacing must match the printed text.
	 */
	private static final String GEMS_SMALL = "{\"sku\":\"gems_small\",\"price\":\"$0.99\",\"title\":\"Small gem pack\",\"desc\":\"100 gems\",\"currencyCode\":\"USD\"}";
	/**
	 * Swaps System.out for the length of each test so that events() can read what the bridge
	 * prints.
	 */
	@Rule
	public final Printed printed = new Printed();

	@Before
	public void setUp() throws Exception
	{
		// The engine's library binds when UnityPlayer's class loads, as when the launcher creates the player view.
		Class.forName("com.unity3d.player.UnityPlayer");
		// The current activity comes in as the launcher sets it up.
		field(SDKReportClient.class, "mIsMUFSDKSetup").set(null, false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInformation.Init(activity.getApplicationContext(), activity);
		SDKReportClient.MUFSend("Java", new HashMap<String, String>());
		// The store: nothing owned, nothing paid for.
		((Map<?, ?>) field(BillingClient.class, "owned").get(null)).clear();
		// Unless setNextPurchasePaid is called first, a purchase ends as user canceled, as
		// purchaseIsCanceledUnlessPaid shows.
		field(BillingClient.class, "nextPurchasePaid").set(null, false);
		restartApp();
	}

	/**
	 * Finds a declared field, private ones included, and opens it up; static fields are then read
	 * and written with a null target, and a renamed field fails with NoSuchFieldException.
	 */
	private static Field field(Class<?> owner, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	// What a new run of the app starts from: no client, no SKUs, no purchases recorded.
	private static void restartApp() throws Exception
	{
		field(GoogleBillingManager.class, "mBillingClient").set(GoogleBillingManager.getInstance(), null);
		// The store's owned map is left alone here, so purchases outlive the restart and can be
		// restored by the next IAB_init.
		GoogleBillingManager.getInstance().mSkuList.clear();
		GoogleBillingManager.getInstance().mSubscriptionList.clear();
		((Map<?, ?>) field(InAppPurchaseManager.class, "mStaticSkus").get(null)).clear();
		((Map<?, ?>) field(InAppPurchaseManager.class, "mStaticPurchase").get(null)).clear();
	}

	// Lets the main thread run, then returns the native events printed since the last call.
	private List<String> events()
	{
		// Runs every task queued on the main looper so that results posted there are printed
		// before take() reads the buffer.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = new ArrayList<>();
		// take() also empties the buffer, so each call sees only new lines; any line without the
		// event prefix is dropped.
		for (String line : printed.take().split("\n"))
			if (line.startsWith("nativeInAppPurchaseEvent "))
				events.add(line.substring("nativeInAppPurchaseEvent ".length()));
		return events;
	}

	/**
	 * Registers one consumable SKU and one subscription and throws away their events, so each
	 * assert that follows sees only the call under test.
	 */
	private void ready()
	{
		InAppPurchaseManager.IAB_init("", "");
		InAppPurchaseManager.IAB_addSku("gems_small");
		InAppPurchaseManager.IAB_AddSubscription("vip_monthly");
		events();
	}

	private JSONObject buyPaid(String sku, String validateData) throws Exception
	{
		// Arms the store to charge the next purchase, so the call succeeds instead of ending as
		// canceled.
		BillingClient.setNextPurchasePaid();
		InAppPurchaseManager.IAB_purchaseProduct(sku, validateData);
		List<String> events = events();
		assertEquals(1, events.size());
		// "300 0 " is six characters, so substring(6) leaves only the purchase JSON.
		assertTrue(events.get(0), events.get(0).startsWith("300 0 "));
		return new JSONObject(events.get(0).substring(6));
	}

	@Test
	public void initConnectsAndRestoresOwnedPurchases() throws Exception
	{
		InAppPurchaseManager.IAB_init("", "");
		// A fresh init reports its connection as a single event with an empty payload.
		assertEquals(asList("100 0 "), events());
		InAppPurchaseManager.IAB_addSku("gems_small");
		InAppPurchaseManager.IAB_queryInventory();
		// The inventory answers are discarded; only the purchase that follows matters here.
		events();
		// Rebuilds the success event from the parsed JSON, so the restored purchase printed after
		// the relaunch must have the same text.
		String bought = "300 0 " + buyPaid("gems_small", "player-1");

		restartApp();
		InAppPurchaseManager.IAB_init("", "");
		// With no purchase call, init reports the connection and then replays the owned purchase
		// as a 300 event.
		assertEquals(asList("100 0 ", bought), events());
	}

	@Test
	public void queryInventoryAnswersFromTheCatalogue()
	{
		InAppPurchaseManager.IAB_init("", "");
		events();
		InAppPurchaseManager.IAB_addSku("gems_small");
		InAppPurchaseManager.IAB_addSku("not_in_catalogue");
		InAppPurchaseManager.IAB_AddSubscription("vip_monthly");
		InAppPurchaseManager.IAB_queryInventory();
		// Two 200 events come out, one for in-app SKUs and one for subscriptions, and
		// not_in_catalogue is missing from both.
		assertEquals(asList("200 0 {\"skus\":[" + GEMS_SMALL + "]}",
				"200 0 {\"skus\":[{\"sku\":\"vip_monthly\",\"price\":\"$2.99\",\"title\":\"VIP month\",\"desc\":\"Daily gems for a month\",\"currencyCode\":\"USD\"}]}"),
				events());
	}

	@Test
	public void purchaseIsCanceledUnlessPaid() throws Exception
	{
		ready();
		InAppPurchaseManager.IAB_purchaseProduct("gems_small", "player-1");
		// An unpaid purchase gives -300 with result 1 and the store's message.
		assertEquals(asList("-300 1 User canceled."), events());

		// Validation data of 64 to 119 chars goes out as account id and profile id, and comes back joined.
		String validateData = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-0123456789abcdefghijklmnopqrstuvwxyz";
		JSONObject purchase = buyPaid("gems_small", validateData);
		assertEquals("gems_small", purchase.getString("sku"));
		assertEquals(validateData, purchase.getString("developerPayload"));
		JSONObject originalJson = new JSONObject(purchase.getString("originalJson"));
		// The purchase's timeStamp is the purchaseTime from the store's own JSON.
		assertEquals(purchase.getLong("timeStamp"), originalJson.getLong("purchaseTime"));
		assertEquals("gems_small", originalJson.getString("productId"));
		assertTrue(purchase.getString("signature").length() > 0);
	}

	@Test
	public void consumeLetsTheSkuBeBoughtAgain() throws Exception
	{
		ready();
		buyPaid("gems_small", "player-1");
		InAppPurchaseManager.IAB_consumeProduct("gems_small");
		// A successful consume reports 400 0 with the SKU. Without it, the second buyPaid would
		// get -353, as happens further down in the next test.
		assertEquals(asList("400 0 gems_small"), events());
		buyPaid("gems_small", "player-1");
	}

	@Test
	public void purchaseAndConsumeRefuseWhatTheyCannotDo() throws Exception
	{
		ready();
		InAppPurchaseManager.IAB_addSku("gems_large");
		InAppPurchaseManager.IAB_purchaseProduct("never_added", "player-1");
		InAppPurchaseManager.IAB_purchaseProduct("gems_large", "player-1");
		InAppPurchaseManager.IAB_consumeProduct("gems_small");
		// Each refusal has its own code: -351 for a SKU never added, -352 for gems_large, which
		// was added, and -401 for consuming gems_small before it is owned.
		assertEquals(asList("-300 -351 never_added", "-300 -352 gems_large", "-400 -401 gems_small"), events());

		// Validation data of 120 chars or more is dropped; the purchase then carries no account ids.
		char[] longData = new char[120];
		java.util.Arrays.fill(longData, 'x');
		// 120 'x' characters is at the limit, so the payload comes back empty.
		assertEquals("", buyPaid("gems_small", new String(longData)).getString("developerPayload"));
		InAppPurchaseManager.IAB_purchaseProduct("gems_small", "player-1");
		// gems_small was bought just above and not consumed, so the owned check refuses it with
		// -353.
		assertEquals(asList("-300 -353 gems_small"), events());

		// A subscription skips the owned check; the store itself refuses it while owned.
		buyPaid("vip_monthly", "player-1");
		// Arming payment makes sure the refusal comes from ownership and not from the unpaid
		// cancel path with result 1.
		BillingClient.setNextPurchasePaid();
		InAppPurchaseManager.IAB_purchaseProduct("vip_monthly", "player-1");
		assertEquals(asList("-300 7 Item is already owned."), events());
	}
}

/*
 * Bridges native code and GoogleBillingManager: static IAB_ entry points register SKUs, start
 * setup, query, buy and consume, and the singleton receives billing callbacks as the listener.
 * Each outcome goes back through nativeInAppPurchaseEvent as an event tag, a sub-tag (0, a
 * response code or a failure code) and a text that is a SKU, an error or JSON. Two static maps
 * hold shared state: mStaticSkus, filled with null placeholders by the add calls and with details
 * by onQuerySuccess, and mStaticPurchase, filled by onPurchaseSuccess and emptied per SKU by
 * onConsumeSuccess.
 */
package com.weltara.iab;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.weltara.sdk.tools.ActivityUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppPurchaseManager extends MufGoogleBillingListener {
    private static InAppPurchaseManager _instance = null;
    /**
     * SKU id to details. A key with a null value means registered but not yet returned by a detail
     * query, which makes IAB_purchaseProduct fail with the SKU_Is_Nil code. Shared by in-app and
     * subscription ids.
     */
    private static HashMap<String, SkuDetails> mStaticSkus = new HashMap<String, SkuDetails>();
    /**
     * SKU id to the one purchase reported for it and not yet consumed; it blocks a second in-app
     * purchase of that SKU and supplies the token for consumption.
     */
    private static HashMap<String, Purchase> mStaticPurchase = new HashMap<String, Purchase>();
    public static boolean isDebugMode = false;
    /**
     * Stays -1 until GetGooglePlayVersion succeeds, and stays -1 when the Play Store package is
     * not installed.
     */
    private static long mGooglePlayStoreVersion = -1;
    private native static void nativeInAppPurchaseEvent(int eventTag, int eventSubTag, String eventDesc);
    /**
     * The parameters are final so the anonymous Runnable can capture them; the native call is made
     * inside the task handed to ActivityUtil.runTaskOnUIThread.
     */
    public static void nativeInAppPurchaseEvent_Java(final int eventTag, final int eventSubTag, final String eventDesc)
    {
        ActivityUtil.runTaskOnUIThread(new Runnable() {
            public void run() {
                nativeInAppPurchaseEvent(eventTag, eventSubTag, eventDesc);
            }
        });
    }
    /**
     * Stores the installed Play Store's versionCode; a missing package only prints the stack trace
     * and leaves the previous value.
     */
    public static void GetGooglePlayVersion()
    {
        try {
            final PackageInfo pInfo = instance().getCurrentActivity().getPackageManager().getPackageInfo("com.android.vending", 0);
            mGooglePlayStoreVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    //      Tag:  0 Normal,  -1 Native error
    private static final int AppStore_Event_Exception = -1;
    /**
     * Sub-tag 0 is shared by exception reports and plain messages; only the text tells them apart.
     */
    private static final int AppStore_Event_PurchaseFailed_Throwable = 0;
//      Tag:  -100    BillingClient setup failed
    private static final int AppStore_Event_BillingNotSupported = -100;
//      Tag:  100    BillingClient setup success
    private static final int AppStore_Event_BillingSupported = 100;
//      Tag:  -200    BillingClient onSkuDetailsResponse failed
    private static final int AppStore_Event_QueryInventoryFailed = -200;
//      Tag:  200    BillingClient onSkuDetailsResponse success.
    private static final int AppStore_Event_QueryInventorySucceeded = 200;
//      Tag:  -300    BillingClient onPurchasesUpdated failed.
    private static final int AppStore_Event_PurchaseFailed = -300;
//      Tag:  300    BillingClient onPurchasesUpdated success.
    private static final int AppStore_Event_PurchaseSucceeded = 300;
//      Tag:  -351   Purchase failed, SKU is not in the local SKU GroupS.
    private static final int AppStore_Event_PurchaseFailed_No_Such_SKU = -351;
//      Tag:  -352   Purchase failed, SKU is nil
    private static final int AppStore_Event_PurchaseFailed_SKU_Is_Nil = -352;
//      Tag:  -353   Purchase failed, current product is already purchased
    private static final int AppStore_Event_PurchaseFailed_Already_Have = -353;
//      Tag:  -354   Purchase failed, Play Store is too old
    private static final int AppStore_Event_PurchaseFailed_Store_Too_Old = -354;
//      Tag:  -301   RequestbuyFailed, maybe productID is nil or invalid
    private static final int AppStore_Event_PurchaseFailed_Request_Buy_Failed = -301;
//      Tag:  -400   Client onConsumeFinished failed/    Client is unavailable.
    private static final int AppStore_Event_ConsumePurchaseFailed = -400;
//      Tag:  -401   ConsumeProduct failed, No such this product
    private static final int AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase = -401;
//      Tag:  400   ConsumeProduct success.
    private static final int AppStore_Event_ConsumePurchaseSucceeded = 400;

    /**
     * Reads the Play Store version, then sets this class's singleton as the listener before build,
     * so setup and query callbacks already have a receiver when the connection completes.
     */
    public static void IAB_init(final String aGroups, final String aManagedGroups)
    {
        try {
            ActivityUtil.runTaskOnUIThread(new Runnable() {
                public void run() {
                    GetGooglePlayVersion();
                    GoogleBillingManager.getInstance().SetMufGoogleBillingListener(InAppPurchaseManager.instance()).build(InAppPurchaseManager.instance().getCurrentActivity());
                }
            });
        } catch (Throwable e) {
            if (e != null && e.getMessage() != null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, e.getMessage());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, "IAB_init unkown error");
            }
        }
    }
    /**
     * An id already in mStaticSkus, whether added as in-app or as subscription, returns early, so
     * an id first added with IAB_AddSubscription never reaches the in-app list. The null value is
     * a placeholder until onQuerySuccess supplies details.
     */
    public static void IAB_addSku(final String aSku)
    {
        try {
            ActivityUtil.getInstance().runTaskOnUIThread(new Runnable() {
                public void run() {
                    if (mStaticSkus.containsKey(aSku)){
                        return ;
                    }
                    mStaticSkus.put(aSku,null);
                    GoogleBillingManager.getInstance().AddSku(aSku);
                }
            });
        } catch (Throwable e) {
            if (e != null && e.getMessage() != null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, e.getMessage());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, "IAB_addSku unkown error");
            }
        }
    }
    /**
     * The supported flag computed by GoogleBillingManager is not returned or sent as an event;
     * only its log line records it.
     */
    public static void IAB_IsSubscriptionSupport(){
        try {
            ActivityUtil.runTaskOnUIThread(new Runnable() {
                public void run() {
                        GoogleBillingManager.getInstance().isSubscriptionSupport();
                }
            });
        } catch (Throwable e) {
            if (e != null && e.getMessage() != null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, e.getMessage());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, "IAB_IsSubscriptionSupport unkown error");
            }
        }
    }
    /**
     * Shares mStaticSkus with IAB_addSku, so an id cannot be registered as both types; whichever
     * call comes first decides.
     */
    public static void IAB_AddSubscription(final String aSku){
        try {
            ActivityUtil.runTaskOnUIThread(new Runnable() {
                public void run() {
                    if (mStaticSkus.containsKey(aSku)){
                        return ;
                    }
                    mStaticSkus.put(aSku,null);
                    GoogleBillingManager.getInstance().AddSubscription(aSku);
                }
            });
        } catch (Throwable e) {
            if (e != null && e.getMessage() != null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, e.getMessage());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, "IAB_AddSubscription unkown error");
            }
        }
    }
    /**
     * Re-sends both detail queries; while disconnected nothing is sent and no event follows until
     * setup completes and queries again.
     */
    public static void IAB_queryInventory()
    {
        try {
            ActivityUtil.getInstance().runTaskOnUIThread(new Runnable() {
                public void run() {
                    GoogleBillingManager.getInstance().queryInventory();
                }
            });
        } catch (Throwable e) {
            if (e != null && e.getMessage() != null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, e.getMessage());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, "IAB_addSku unkown error");
            }
        }
    }
    /**
     * Runs on the calling thread, unlike the register calls. The checks run in order: a cached
     * non-subscription purchase gives Already_Have, an unregistered id gives No_Such_SKU, and a
     * registered id without details gives SKU_Is_Nil, each with the SKU as text. Subscriptions
     * skip the ownership check, so a cached subscription does not block a new flow. aChannel
     * becomes the validation data that GoogleBillingManager.purchase splits into account and
     * profile ids.
     */
    public static void IAB_purchaseProduct(final String aSku, final String aChannel)
    {
        try {
            // Refreshes the stored Play Store version before a subscription purchase.
            if (GoogleBillingManager.getInstance().IsSubscription(aSku)){
                GetGooglePlayVersion();
            }
            if (mStaticPurchase.containsKey(aSku) && !GoogleBillingManager.getInstance().IsSubscription(aSku))
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Already_Have, aSku);
                return ;
            }

            if (!mStaticSkus.containsKey(aSku))
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_No_Such_SKU, aSku);
                return ;
            }
            SkuDetails aProduct = mStaticSkus.get(aSku);
            if (aProduct == null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_SKU_Is_Nil, aSku);
                return ;
            }
            GoogleBillingManager.getInstance().purchase(InAppPurchaseManager.instance().getCurrentActivity(), aProduct, aChannel);
        } catch (Throwable e ) {
            if (e != null && e.getMessage() != null)
            {
                // Exceptions are reported under the purchase-failed tag with their toString text,
                // which includes the exception class.
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Throwable, e.toString());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Throwable, "IAB_purchaseProduct exception");
            }
        }
    }
    /**
     * Only a purchase cached by onPurchaseSuccess can be consumed; an unknown SKU gives the
     * consume-failed tag with the No_Such_Purchase code. Success is reported later by
     * onConsumeSuccess and failure by onFail.
     */
    public static void IAB_consumeProduct(String aSku)
    {
        try {
            if (!mStaticPurchase.containsKey(aSku))
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase, aSku);
                return ;
            }

            Purchase aPurchase = mStaticPurchase.get(aSku);
            if (aPurchase == null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, AppStore_Event_PurchaseFailed_Throwable, aSku + " Purchase is nil");
                return ;
            }
            GoogleBillingManager.getInstance().comsumeProduct(aPurchase);
        } catch (Throwable e) {
            if (e != null && e.getMessage() != null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, AppStore_Event_PurchaseFailed_Throwable, e.toString());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, AppStore_Event_PurchaseFailed_Throwable, "IAB_consumeProduct exception");
            }
        }
    }
    public static void IAB_setDebugMode(boolean bDebugMode)
    {
        isDebugMode = bDebugMode;
    }
    /**
     * Created on the first call and reused after that.
     */
    public static InAppPurchaseManager instance() {
        if (_instance == null) {
            _instance = new InAppPurchaseManager();
        }
        return _instance;
    }
    public Activity getCurrentActivity() { return ActivityUtil.getInstance().getCurrentActivity(); }
    /**
     * Overwrites each returned SKU's placeholder with its details, storing any returned id whether
     * registered or not. It then sends one JSON text shaped as
     * {"skus":[{"sku","price","title","desc","currencyCode"}]}. An empty list still sends the
     * success event with an empty array, while a null list throws and is reported as a query
     * failure.
     */
    public void onQuerySuccess(List<SkuDetails> skuDetailsList)
    {
        try
        {
            JSONObject aToolsJsonObject = new JSONObject();
            JSONArray itemJsonObject = new JSONArray();
            for (SkuDetails skuDetail: skuDetailsList)
            {
                mStaticSkus.put(skuDetail.getSku(),skuDetail);
                JSONObject skuJso = new JSONObject();
                skuJso.put("sku", skuDetail.getSku());
                skuJso.put("price", skuDetail.getPrice());
                skuJso.put("title", skuDetail.getTitle());
                skuJso.put("desc", skuDetail.getDescription());
                skuJso.put("currencyCode", skuDetail.getPriceCurrencyCode());
                itemJsonObject.put(skuJso);
            }
            aToolsJsonObject.put("skus", itemJsonObject);
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventorySucceeded, 0, aToolsJsonObject.toString());
        } catch (Throwable e) {
            if (e != null && e.getMessage() != null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, 0, e.toString());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, 0, "onPurchaseSuccess exception");
            }
        }
    }
    /**
     * Only the first purchase seen per SKU is cached and reported. Repeats, such as the same
     * purchase coming back from queryPurchases after a reconnect, return silently until
     * onConsumeSuccess removes the entry. The JSON carries signature, sku, purchase time, the
     * original JSON and developerPayload.
     */
    public void onPurchaseSuccess(Purchase aFinishedPurchase) {
        try
        {
            if (mStaticPurchase.containsKey(aFinishedPurchase.getSku()))
            {
                return ;
            }
            mStaticPurchase.put(aFinishedPurchase.getSku(), aFinishedPurchase);
            JSONObject aToolsJsonObject = new JSONObject();
            aToolsJsonObject.put("signature", aFinishedPurchase.getSignature());
            aToolsJsonObject.put("sku", aFinishedPurchase.getSku());
            aToolsJsonObject.put("timeStamp", aFinishedPurchase.getPurchaseTime());
            aToolsJsonObject.put("originalJson", aFinishedPurchase.getOriginalJson());
            // Rejoins the account id and profile id that GoogleBillingManager.purchase split the
            // validation data into; a purchase made without them has an empty payload.
            AccountIdentifiers aAccountIdentifiers = aFinishedPurchase.getAccountIdentifiers();
            aToolsJsonObject.put("developerPayload", aAccountIdentifiers == null ? "" : aAccountIdentifiers.getObfuscatedAccountId() + aAccountIdentifiers.getObfuscatedProfileId());
            nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded, 0, aToolsJsonObject.toString());
        }
        catch (Throwable e)
        {
            if (e != null && e.getMessage() != null)
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, 0, e.toString());
            }
            else
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, 0, "onPurchaseSuccess exception");
            }
        }
    }

    public void onSetupSuccess()
    {
        // Empty text; the tag alone signals a successful setup.
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingSupported, 0, "");
    }
    public void onSetupFailed(String error)
    {
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, 0, error);
    }
    /**
     * A lost connection uses the same tag as a failed setup and is told apart only by its text.
     */
    public void onBillingServiceDisconnected()
    {
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, 0, "Service Disconnected");
    }
    /**
     * Matches by purchase token, reports the SKU and removes that entry. The break ends the loop
     * right after the removal, since iterating values() further after changing the map would
     * throw. An unknown token reports nothing.
     */
    public void onConsumeSuccess(String aPurchaseToken)
    {
        for (Purchase aPurchase : mStaticPurchase.values())
        {
            if (TextUtils.equals(aPurchase.getPurchaseToken(), aPurchaseToken))
            {
                nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseSucceeded, 0, aPurchase.getSku());
                mStaticPurchase.remove(aPurchase.getSku());
                break;
            }
        }

    }
    /**
     * Maps the operation tag to its failure event and forwards the response code as the sub-tag; a
     * null tag sends nothing.
     */
    public void onFail(GoogleBillingManager.GoogleBillingTag aGoogleBillingTag, int aResponseCode, String error)
    {
        if (aGoogleBillingTag == GoogleBillingManager.GoogleBillingTag.QUERY)
        {
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, aResponseCode, error);
        }
        else if (aGoogleBillingTag == GoogleBillingManager.GoogleBillingTag.PURCHASE)
        {
            nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, aResponseCode, error);
        }
        else if (aGoogleBillingTag == GoogleBillingManager.GoogleBillingTag.SETUP)
        {
            nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, aResponseCode, error);
        }
        else if (aGoogleBillingTag == GoogleBillingManager.GoogleBillingTag.COMSUME)
        {
            nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, aResponseCode, error);
        }

    }
    /**
     * Sends sub-tag 0, since these errors carry no response code.
     */
    public void onError(GoogleBillingManager.GoogleBillingTag aGoogleBillingTag, String error){
        onFail(aGoogleBillingTag,0,error);
    }
}

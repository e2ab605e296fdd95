/*
 * Wraps one Play Billing client behind a shared instance. Callers register in-app and subscription
 * SKU ids, set one MufGoogleBillingListener, then call build to create the client and connect.
 * Each operation first goes through startConnection, which answers true only when the client is
 * already ready. Otherwise it starts an asynchronous connection and the request is not run, though
 * a successful setup re-runs the inventory and purchase queries. Results and errors, including
 * those from MufConsumeProductListener and MufPurchasesListener, reach the listener held by
 * getInstance(), not by whichever object issued the call.
 */
package com.weltara.iab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleBillingManager {
    /**
     * Labels which operation a failure came from, so onFail and onError can map it to an event;
     * TAG holds the lowercase spelling given in each constant.
     */
    public static enum GoogleBillingTag{
        QUERY ("query"),
        PURCHASE ("purchase"),
        SETUP("setup"),
        COMSUME("comsume");
        private GoogleBillingTag(String aTag)
        {
            TAG = aTag;
        };
        public String TAG;
    };
    /**
     * Created eagerly; build also uses it as the lock object and as the target of the connect and
     * query calls.
     */
    private static final GoogleBillingManager Instance = new GoogleBillingManager();
    private BillingClient.Builder builder;
    private BillingClient mBillingClient = null;
    /**
     * Package-private so the callbacks can read it through getInstance(); it is null until
     * SetMufGoogleBillingListener runs, and every dispatch checks for null first.
     */
    MufGoogleBillingListener mMufGoogleBillingListener = null;
    /**
     * In-app SKU ids in insertion order, kept free of duplicates by AddSku and passed as-is to the
     * INAPP detail query; mSubscriptionList plays the same role for SUBS.
     */
    List<String> mSkuList = new ArrayList<String>();
    List<String> mSubscriptionList = new ArrayList<String>();
    /**
     * Created once in the constructor and attached to the client in build, so purchase results
     * arrive there.
     */
    private MufPurchasesListener mMufPurchasesListener;
    public GoogleBillingManager()
    {
        builder=null;
        mMufPurchasesListener=new MufPurchasesListener();
    }
    public static GoogleBillingManager getInstance()
    {
        return Instance;
    }
    public MufGoogleBillingListener getMufGoogleBillingListener(){
        return  mMufGoogleBillingListener;
    }
    /**
     * Linear scan with compareTo, so only an exact, case-sensitive match counts as a duplicate:
     * adding "gold" twice leaves one entry, while "Gold" is added separately.
     */
    public void AddSku(String aSkuID)
    {
        boolean isFind = false;
        Iterator<String> skuIterator = mSkuList.iterator();
        while(skuIterator.hasNext())
        {
            String value=skuIterator.next();
            if (value.compareTo(aSkuID) == 0)
            {
                isFind = true;
                break;
            }
        }
        if (isFind)
        {
            return ;
        }
        mSkuList.add(aSkuID);
    }
    public void AddSubscription(String aSkuID){
        boolean isFind = false;
        Iterator<String> skuIterator = mSubscriptionList.iterator();
        while(skuIterator.hasNext())
        {
            String value=skuIterator.next();
            if (value.compareTo(aSkuID) == 0)
            {
                isFind = true;
                break;
            }
        }
        if (isFind)
        {
            return ;
        }
        mSubscriptionList.add(aSkuID);
    }
    /**
     * True only for ids registered through AddSubscription; InAppPurchaseManager uses this to let
     * subscriptions skip its already-owned check.
     */
    public  boolean IsSubscription(String aSkuID)
    {
        Iterator<String> skuIterator = mSubscriptionList.iterator();
        while(skuIterator.hasNext())
        {
            String value=skuIterator.next();
            if (value.compareTo(aSkuID) == 0)
            {
                return true;
            }
        }
        return  false;
    }
    /**
     * Returns this so the call can be chained into build.
     */
    public GoogleBillingManager SetMufGoogleBillingListener(MufGoogleBillingListener aMufGoogleBillingListener)
    {
        mMufGoogleBillingListener = aMufGoogleBillingListener;
        return this;
    }
    /**
     * Creates the client once, under a lock on Instance with a second null check so two threads
     * cannot both build it, and enables pending purchases on it.
     */
    public GoogleBillingManager build(Activity activity)
    {
        if(mBillingClient==null){
            synchronized (Instance) {
                if (mBillingClient==null){
                    builder=BillingClient.newBuilder(activity);
                    builder.setListener(mMufPurchasesListener);
                    mBillingClient=builder
                            .enablePendingPurchases()
                            .build();
                }else {
                    builder.setListener(mMufPurchasesListener);
                }
            }
        }else {
            builder.setListener(mMufPurchasesListener);
        }
        // A false return from startConnection does not mean the queries are skipped: if the client
        // is ready they run now, otherwise onBillingSetupFinished runs the same two queries after
        // an OK setup.
        synchronized (Instance) {
            if (Instance.startConnection()){
                Instance.queryInventory();
                Instance.queryPurchases();
            };
            return  Instance;
        }
    }
    /**
     * Sends up to two asynchronous detail queries, one per non-empty list, and both are answered
     * on the same MufSkuDetailListener. With both lists empty, nothing is sent and no callback
     * follows, and nothing at all happens while not connected.
     */
    public void queryInventory(){
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null){
                        GoogleBillingManager.getInstance().mMufGoogleBillingListener.onError(GoogleBillingTag.QUERY, "mBillingClient is nil");
                    }
                    return ;
                }
                MufSkuDetailListener aMufSkuDetailListener = new MufSkuDetailListener();
                if(!mSkuList.isEmpty()) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(mSkuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(), aMufSkuDetailListener);
                }
                if (!mSubscriptionList.isEmpty()){
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(mSubscriptionList).setType(BillingClient.SkuType.SUBS);
                    mBillingClient.querySkuDetailsAsync(params.build(), aMufSkuDetailListener);
                }
            }
        });
    }
    /**
     * Runs the request synchronously only when already connected; otherwise it is dropped, and
     * only the queries re-run from onBillingSetupFinished make up for it.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (startConnection()) {
            runnable.run();
        }
    }
    /**
     * Only INAPP purchases are read here. Each owned purchase goes through onPurchaseSuccess, the
     * same path as a new purchase, so the listener sees repeats after every reconnect. A null
     * result (no client, not ready, or a non-OK code) reports nothing.
     */
    public void queryPurchases(){
        List<Purchase> purchasesList = queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesList == null) {
            return ;
        }

        for (Purchase purchases : purchasesList) {
            if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null){
                GoogleBillingManager.getInstance().mMufGoogleBillingListener.onPurchaseSuccess(purchases);
            }
        }
    }
    private List<Purchase> queryPurchases(String aTyep)
    {
        if (mBillingClient == null)
        {
            return null;
        }
        // When not ready this only starts connecting and falls through to return null; the setup
        // callback queries again later.
        if (!mBillingClient.isReady()) {
            startConnection();
        } else {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(aTyep);
            if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                List<Purchase> purchasesList = result.getPurchasesList();
                return purchasesList;
            }
        }
        return null;
    }
    /**
     * Returns true only when the client exists and is ready. A false return after starting a
     * connection means the caller's action was not done. On an OK setup the callback notifies
     * onSetupSuccess and then repeats the inventory and purchase queries; on any other code it
     * passes the debug message to onSetupFailed.
     */
    private boolean startConnection()
    {
        if (mBillingClient == null)
        {
            return false;
        }
        Log.i("Java","startConnection");

        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null){
                        GoogleBillingManager.getInstance().mMufGoogleBillingListener.onBillingServiceDisconnected();
                    }
                }
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null){
                            GoogleBillingManager.getInstance().mMufGoogleBillingListener.onSetupSuccess();
                        }
                        Log.i("Java","billi setup success");
                        queryInventory();
                        queryPurchases();
                    } else {
                        if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null){
                            GoogleBillingManager.getInstance().mMufGoogleBillingListener.onSetupFailed(billingResult.getDebugMessage());
                        }
                    }
                }
            });
            // False even though a connection is now in progress.
            return false;
        } else {
            return true;
        }

    }
    /**
     * A null purchase returns silently; with no client or no ready connection the listener gets a
     * COMSUME error instead. The result arrives later on MufConsumeProductListener, which reports
     * the purchase token.
     */
    public void comsumeProduct(Purchase aPurchase)
    {
        if (aPurchase==null) {
            return ;
        }
        if (mBillingClient == null)
        {
            if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null){
                GoogleBillingManager.getInstance().mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME,"BillingClient is nil");
            }
            return  ;
        }
        if (startConnection())
        {
            Log.e("Native","Start consume:"+aPurchase.getSku());
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(aPurchase.getPurchaseToken())
                            .build();
            mBillingClient.consumeAsync(consumeParams, new MufConsumeProductListener());
        }
        else
        {
            if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null){
                GoogleBillingManager.getInstance().mMufGoogleBillingListener.onError(GoogleBillingTag.COMSUME,"BillingClient is not connected");
            }
        }
    }
    /**
     * aValidateData must not be null, since its length is read. A client that is not ready reports
     * a PURCHASE error, and the purchase is not retried once connected.
     */
    public void purchase(Activity aActivity, SkuDetails aSkuDetails, String aValidateData)
    {

        if (mBillingClient == null)
        {
            if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null)
            {
                GoogleBillingManager.getInstance().mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE,"BillingClient is nil");
            }
            return  ;
        }

        if (startConnection())
        {
            // Data of 120 chars or more is dropped; 64 or more is split into account id and profile id
            String accountId = "";
            String profileId = "";
            if (aValidateData.length() >= 120) {
            }else if (aValidateData.length() >= 64) {
                // For a 100-char value, accountId is chars 0 to 59 and profileId is substring(60,
                // 100), which is 40 chars. A 62-char value skips this branch and becomes accountId
                // whole.
                accountId = aValidateData.substring(0, 60);
                profileId = aValidateData.substring(60, 60 + (aValidateData.length() - 60 >= 60 ? 60 : aValidateData.length() - 60));
            } else {
                accountId = aValidateData;
            }

            // Empty strings are passed when the data was dropped;
            // InAppPurchaseManager.onPurchaseSuccess joins the two ids back into developerPayload.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(aSkuDetails)
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(profileId)
                    .build();

            mBillingClient.launchBillingFlow(aActivity, flowParams);
        }
        else
        {
            if (GoogleBillingManager.getInstance().mMufGoogleBillingListener != null)
            {
                GoogleBillingManager.getInstance().mMufGoogleBillingListener.onError(GoogleBillingTag.PURCHASE,"BillingClient is not connected");
            }
        }
    }

    /**
     * False without a client; otherwise true only for an OK answer to the SUBSCRIPTIONS feature
     * check, which is asked a second time just for the log line.
     */
    public boolean isSubscriptionSupport() {
        boolean subscriptionSupported = false;
        if (mBillingClient!=null) {
            subscriptionSupported = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
            Log.d("PaymentManager", "isSubscriptionSupport() =" + subscriptionSupported + " code =" + mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        }
        return subscriptionSupported;
    }

}

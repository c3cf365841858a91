/*
 * Wraps the Play Billing client so the app can connect to the store, fetch product listings,
 * launch purchases, verify purchase signatures, and acknowledge or consume purchases, reporting
 * each outcome to an EventHandler. init builds the client and connects; when setup succeeds it
 * queries SKU details in batches and then calls initDone(true). startPurchase looks up one SKU and
 * launches the purchase flow, and the result comes back through onPurchasesUpdated, which sends
 * each purchase to processBillingPurchase. processPurchasedOrders queries owned in-app items and
 * subscriptions, and uses a shared counter of in-flight acknowledge and consume calls plus a flag
 * for finished queries so that pendingOrdersDone fires once, after both. init must set the handler
 * before any callback runs, because several paths call it without a null check.
 */
package com.brivitor.unity;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for connections to Google Play.
 */
class StoreHelper implements PurchasesUpdatedListener, SkuDetailsResponseListener {

    private static final String TAG = "LCU:StoreHelper";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Algorithm checkSignature uses to verify the purchase JSON against licenseKey.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Item-type tags: they pick the library SkuType and are also stored in each LemonPurchase.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBSCRIPTION = "subs";
    /**
     * SKUs that begin with this prefix skip signature verification in checkSignature.
     */
    private static final String SKU_TESTING_PREFIX = "android.test.";
    /**
     * Largest number of SKUs sent in one details query by requestSkuListDetails.
     */
    private static final int BUNDLE_SIZE = 10;
    /**
     * The success value that every callback compares the library's response codes against.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Cast from the constructor's Activity, so passing any other Activity type throws
     * ClassCastException during construction.
     */
    private LemonChiliActivity activity;
    private BillingClient billingClient;
    private PublicKey licenseKey;
    private EventHandler eventHandler;
    private int purchaseRequestCode;
    private ArrayList<String> inappSkuList;
    private ArrayList<String> subsSkuList;
    /**
     * Number of acknowledge or consume calls that have started but whose callbacks have not yet
     * run; processPurchasedOrders resets it and it never goes below zero.
     */
    private int pendingPurchaseOperations = 0;
    /**
     * Set once both purchase queries of a processPurchasedOrders round have returned, and cleared
     * when pendingOrdersDone fires, so the event fires once per round.
     */
    private boolean pendingOrdersQueriesFinished = false;

    /**
     * Either list may be null; a null inappSkuList skips the whole details request at setup,
     * including subscriptions.
     */
    public StoreHelper(Activity activity, PublicKey licenseKey, ArrayList<String> inappSkuList, ArrayList<String> subsSkuList) {
        this.activity = (LemonChiliActivity) activity;
        this.licenseKey = licenseKey;
        this.inappSkuList = inappSkuList;
        this.subsSkuList = subsSkuList;
        log(">>>>>> StoreHelper: CONSTRUCTOR finished OK!");
    }

    private void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * The handler is stored before the already-initialised check, so a repeated init sends
     * initDone(false) to the new handler and keeps the existing client.
     */
    public void init(EventHandler eventHandler) {
        log(">>>>>> StoreHelper: init started!");
        this.eventHandler = eventHandler;

        if (checkIfAlreadyInit()) {
            return;
        }
        newBillingClientConnection();
        log(">>>>>> StoreHelper: init OK!");
    }

    public void dispose() {
        log(">>>>>> StoreHelper: Dispose started!");
        // With no client, nothing happens, including no disconnect event.
        if (billingClient != null) {
            log("ending billingClient connection");
            try {
                if (billingClient.isReady()) {
                    billingClient.endConnection();
                }
            } catch (Exception e) {
                log(">>>>>> StoreHelper: Dispose endConnection ERROR!");
                PlatformAndroid.getInstance().logException(e);
            }
            billingClient = null;
            if (eventHandler != null) {
                eventHandler.disconnect();
            }
        }
        log(">>>>>> StoreHelper: Dispose finished OK!");
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        log(">>>>>> StoreHelper: onPurchasesUpdated started!");
        // A null result is treated as a failed purchase.
        if (billingResult == null) {
            log(">>>>>> StoreHelper: onPurchasesUpdated billingResult NULL!");
            if (eventHandler != null) {
                eventHandler.purchaseDone(false);
            }
            return;
        } else {
            int response = billingResult.getResponseCode();
            switch (response) {
                case BillingClient.BillingResponseCode.OK:
                // ITEM_ALREADY_OWNED with purchases goes down the same path as OK, so an owned
                // item delivered again is verified, acknowledged or consumed, and reported.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    if (purchases == null || purchases.size() == 0) {
                        log(">>>>>> StoreHelper: onPurchasesUpdated OK but purchases NULL/EMPTY!");
                        // With an empty list, OK reports nothing, while ALREADY_OWNED reports a
                        // failure so the caller is not left waiting.
                        if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && eventHandler != null) {
                            eventHandler.purchaseDone(false);
                        }
                    } else {
                        for (Purchase purchase : purchases) {
                            processBillingPurchase(purchase);
                        }
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    log(">>>>>> StoreHelper: onPurchasesUpdated ITEM CANCELLED!");
                    if (eventHandler != null) {
                        eventHandler.purchaseDone(false);
                    }
                    break;
                // Every other response code is reported as a failed purchase.
                default:
                    if (eventHandler != null) {
                        eventHandler.purchaseDone(false);
                    }
                    log(">>>>>> StoreHelper: onPurchasesUpdated NOT VALID RESPONSE CODE " + response);
            }
        }
        log(">>>>>> StoreHelper: onPurchasesUpdated finished OK!");
    }

    /**
     * Must be paired with exactly one endPendingPurchaseOperation for the same purchase, in that
     * purchase's callback or error path.
     */
    private void beginPendingPurchaseOperation(String sku) {
        pendingPurchaseOperations++;
        log(">>>>>> StoreHelper: beginPendingPurchaseOperation sku=" + sku + " pending=" + pendingPurchaseOperations);
    }

    private void endPendingPurchaseOperation(String sku) {
        // Guards against going negative when processPurchasedOrders has reset the counter while an
        // older callback was still outstanding; the late end call leaves it at zero.
        if (pendingPurchaseOperations > 0) {
            pendingPurchaseOperations--;
        }
        log(">>>>>> StoreHelper: endPendingPurchaseOperation sku=" + sku + " pending=" + pendingPurchaseOperations);
        notifyPendingOrdersDoneIfReady();
    }

    /**
     * Example: both queries return and two acknowledgements are in flight, so the counter is 2 and
     * the flag true; the first end call leaves 1 and nothing fires; the second leaves 0 and
     * pendingOrdersDone fires.
     */
    private void notifyPendingOrdersDoneIfReady() {
        if (pendingOrdersQueriesFinished && pendingPurchaseOperations <= 0) {
            log(">>>>>> StoreHelper: notifyPendingOrdersDoneIfReady done!");
            pendingOrdersQueriesFinished = false;
            eventHandler.pendingOrdersDone();
        }
    }

    /**
     * Verifies one purchase and then finishes it in one of three ways: consume for consumables,
     * acknowledge for unacknowledged others, or report straight away if already acknowledged.
     * Every path ends in purchaseDone.
     */
    private void processBillingPurchase(final Purchase purchase) {
        if (purchase == null) {
            log(">>>>>> StoreHelper: processBillingPurchase purchase NULL!");
            if (eventHandler != null) {
                eventHandler.purchaseDone(false);
            }
            return;
        }
        try {
            // Only the first SKU is used; a purchase with no SKUs throws here and is reported as a
            // failure by the catch below.
            final String sku = purchase.getSkus().get(0);

            log(">>>>>> StoreHelper: processBillingPurchase started for " + sku + " json=" + purchase.getOriginalJson());
            // Throws on a missing or bad signature, which jumps to the catch, so an unverified
            // purchase is never acknowledged, consumed or processed.
            checkSignature(purchase);

            // The type comes from a ".subs." substring in the SKU, not from the query type; for
            // example "com.game.subs.monthly" becomes a subscription and "com.game.coins100"
            // becomes in-app.
            final LemonPurchase pur = new LemonPurchase(purchase.getOriginalJson(),
                    purchase.getSignature(), sku.contains(".subs.") ? ITEM_TYPE_SUBSCRIPTION : ITEM_TYPE_INAPP);

            // Any state other than PURCHASED, such as a pending payment, is reported as a failure
            // and left unacknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                log(">>>>>> StoreHelper: processBillingPurchase is NOT purchased " + sku + " state=" + purchase.getPurchaseState());
                if (eventHandler != null) {
                    eventHandler.purchaseDone(false);
                }
                return;
            }

            // Set only after the PURCHASED check has passed, so every wrapper handed to
            // processPurchase below carries this value.
            pur.setPurchaseState(1);

            boolean isConsumable = false;
            // If the handler's lookup throws, the error is logged and the purchase is treated as
            // non-consumable, so it is acknowledged rather than consumed.
            try {
                isConsumable = eventHandler != null && eventHandler.isConsumableSku(sku);
            } catch (Exception e) {
                log(">>>>>> StoreHelper: processBillingPurchase isConsumableSku ERROR for " + sku);
                PlatformAndroid.getInstance().logException(e);
            }

            if (isConsumable) {
                log(">>>>>> StoreHelper: processBillingPurchase consumable; consuming instead of acknowledging " + sku);
                // The counter is raised before the async call so that pendingOrdersDone cannot
                // fire before the consume callback lowers it again.
                beginPendingPurchaseOperation(sku);
                consumeBillingPurchase(purchase, pur);
                return;
            }

            // Nombas/abonnements: cal acknowledge (ASYNC).
            if (!purchase.isAcknowledged()) {
                log(">>>>>> StoreHelper: processBillingPurchase non-consumable/subscription not acknowledged; acknowledging " + sku);
                // Raised before the asynchronous acknowledge for the same reason as the consume
                // path.
                beginPendingPurchaseOperation(sku);

                AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // A null result maps to -999, which sends it to the failure branch.
                        int response = (billingResult != null) ? billingResult.getResponseCode() : -999;
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            log(">>>>>> StoreHelper: acknowledge callback OK " + purchase.getSkus().get(0));
                            // The handler processes the purchase before the counter drops, so
                            // pendingOrdersDone always comes after this purchase has been handled.
                            eventHandler.processPurchase(pur);
                            eventHandler.purchaseDone(true);
                            endPendingPurchaseOperation(purchase.getSkus().get(0));
                        } else {
                            log(">>>>>> StoreHelper: acknowledge callback FAILED " + purchase.getSkus().get(0) + " RESPONSE " + response);
                            eventHandler.purchaseDone(false);
                            endPendingPurchaseOperation(purchase.getSkus().get(0));
                        }
                    }
                });
            } else {
                // Already acknowledged: handled synchronously, and the pending counter is not
                // touched.
                log(">>>>>> StoreHelper: processBillingPurchase already acknowledged; processing " + sku);
                eventHandler.processPurchase(pur);
                eventHandler.purchaseDone(true);
            }
        } catch (Exception e) {
            // The SKU is fetched again in its own try only for the log line, because the error may
            // have come from the SKU lookup itself.
            String sku = "unknown";
            try { sku = purchase.getSkus().get(0); } catch (Exception ignored) {}
            log(">>>>>> StoreHelper: processBillingPurchase ERROR! " + sku);
            if (eventHandler != null) {
                eventHandler.purchaseDone(false);
            }
            e.printStackTrace();
        }
    }

    /**
     * The caller has already raised the pending counter; the success branch, the failure branch
     * and the catch each lower it exactly once.
     */
    private void consumeBillingPurchase(final Purchase purchase, final LemonPurchase pur) {
        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    // As with acknowledgement, a null result becomes -999 and counts as a failure.
                    int response = (billingResult != null) ? billingResult.getResponseCode() : -999;
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        log(">>>>>> StoreHelper: consumeBillingPurchase callback OK " + purchase.getSkus().get(0));
                        // Consumption succeeded, so the purchase is delivered to the handler and
                        // reported before the counter drops.
                        eventHandler.processPurchase(pur);
                        eventHandler.purchaseDone(true);
                        endPendingPurchaseOperation(purchase.getSkus().get(0));
                    } else {
                        log(">>>>>> StoreHelper: consumeBillingPurchase callback FAILED " + purchase.getSkus().get(0) + " RESPONSE " + response);
                        eventHandler.purchaseDone(false);
                        endPendingPurchaseOperation(purchase.getSkus().get(0));
                    }
                }
            });
        } catch (Exception e) {
            log(">>>>>> StoreHelper: consumeBillingPurchase ERROR!");
            PlatformAndroid.getInstance().logException(e);
            // If building the params or calling consumeAsync throws, the failure is reported here
            // and the count raised by the caller is released.
            if (eventHandler != null) {
                eventHandler.purchaseDone(false);
            }
            try {
                endPendingPurchaseOperation(purchase.getSkus().get(0));
            } catch (Exception ignored) {}
        }
    }

    /**
     * itemType "subs" selects a subscription lookup; any other value selects in-app. Registers
     * this helper with PlatformAndroid, looks up the single SKU, and launches the flow from the
     * details callback.
     */
    public void startPurchase(String sku, int requestCode, String developerPayload, final String itemType) {
        try {
            log(">>>>>> StoreHelper: startPurchase started!");
            purchaseRequestCode = requestCode;
            PlatformAndroid.getInstance().setStoreHelper(this);

            List<String> skuList = new ArrayList<>();
            skuList.add(sku);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType((ITEM_TYPE_SUBSCRIPTION.equals(itemType)) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                    // A non-OK response or an empty result, such as an unknown SKU, is reported as
                    // a failed purchase.
                    if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                        log(">>>>>> StoreHelper: startPurchase onSkuDetailsResponse callback started!");
                        for (SkuDetails skuDetails : skuDetailsList) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            // The purchase outcome is not returned here; it is delivered to
                            // onPurchasesUpdated because this object is the client's purchases
                            // listener.
                            billingClient.launchBillingFlow(activity, flowParams);
                        }
                        log(">>>>>> StoreHelper: startPurchase onSkuDetailsResponse callback finished OK!");
                    } else {
                        log(">>>>>> StoreHelper: startPurchase onSkuDetailsResponse error billing response NOT OK or SKU not found! response=" +
                                billingResult.getResponseCode());
                        eventHandler.purchaseDone(false);
                    }
                }
            });
            log(">>>>>> StoreHelper: startPurchase finished ok!");
        } catch (Exception e) {
            // Covers synchronous errors, for example a null client when init has not run, by
            // reporting a failed purchase.
            PlatformAndroid.getInstance().logException(e);
            eventHandler.purchaseDone(false);
            log(">>>>>> StoreHelper: startPurchase ERROR!");
            e.printStackTrace();
        }
    }

    /**
     * Verifies using the purchase's first SKU only.
     */
    private void checkSignature(Purchase purchase) throws Exception {
        checkSignature(purchase.getSkus().get(0), purchase.getOriginalJson(), purchase.getSignature());
    }

    private void checkSignature(String sku, String originalJson, String base64Signature) throws Exception {
        log(">>>>>> StoreHelper: checkSignature started!");
        // A SKU shorter than the prefix, or one that does not start with it, is verified; for
        // example "android.test.item" skips verification while "com.game.gem" is checked.
        if (sku.length() < SKU_TESTING_PREFIX.length() ||
                !sku.substring(0, SKU_TESTING_PREFIX.length()).equals(SKU_TESTING_PREFIX)) {
            // Returns normally if verification passes and throws otherwise, so callers treat the
            // absence of an exception as proof of a valid signature.
            if (base64Signature == null || base64Signature.isEmpty() || originalJson == null) {
                log(">>>>>> StoreHelper: checkSignature NO SIGNATURE!");
                throw new Exception("No signature in purchase!");
            }

            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(licenseKey);
            // The JSON is signed as bytes in the platform default charset, and the signature is
            // decoded from Base64 before verify.
            sig.update(originalJson.getBytes());

            if (!sig.verify(Base64.decode(base64Signature))) {
                log(">>>>>> StoreHelper: checkSignature BAD SIGNATURE!");
                throw new Exception("Bad signature in purchase!");
            }
        }
        log(">>>>>> StoreHelper: checkSignature finished OK!");
    }

    /**
     * Returns true as soon as the consume request is queued; the asynchronous result is only
     * logged and is never reported to the handler. Returns false if building the request or
     * queuing it throws.
     */
    public boolean consumePurchase(LemonPurchase purchase) {
        log(">>>>>> StoreHelper: consumePurchase start!");
        try {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String id) {
                    Log.i("TAG", String.valueOf(billingResult.getResponseCode()));

                    log(">>>>>> StoreHelper: consumePurchase onConsumeResponse callback OK!");
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
            log(">>>>>> StoreHelper: consumePurchase finished OK!");
            return true;
        } catch (Exception e) {
            log("Error consuming purchase!");
            PlatformAndroid.getInstance().logException(e);
            log(">>>>>> StoreHelper: consumePurchase finished ERROR!");
            return false;
        }
    }

    /**
     * Reports initDone(false) when a client already exists; init then returns without
     * reconnecting.
     */
    private boolean checkIfAlreadyInit() {
        if (billingClient != null) {
            log(">>>>>> StoreHelper: checkIfAlreadyInit store service already open!");
            eventHandler.initDone(false);
            return true;
        } else {
            log(">>>>>> StoreHelper: checkIfAlreadyInit not already!");
        }
        return false;
    }

    private void newBillingClientConnection() {
        log(">>>>>> StoreHelper: newBillingClientConnection start!");
        // A new client is built on every call, with this object as its purchases listener.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                log(">>>>>> StoreHelper: onBillingSetupFinished callback started!");
                // On success, listings are requested only when inappSkuList is non-null, and
                // initDone(true) is sent without waiting for them.
                if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
                    if (inappSkuList != null) {
                        requestSkuDetails();
                    }
                    eventHandler.initDone(true);
                    log(">>>>>> StoreHelper: onBillingSetupFinished callback finished ok!");
                }
                else {
                    log(">>>>>> StoreHelper: onBillingSetupFinished retrying because response code is " + billingResult.getResponseCode());
                    // A failed setup retries at once by building and connecting another client,
                    // with no delay or retry limit.
                    newBillingClientConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log(">>>>>> StoreHelper: onBillingServiceDisconnected reconnecting...");
                // On a lost connection the helper reconnects the same way, with a brand-new
                // client.
                newBillingClientConnection();
            }
        });
        log(">>>>>> StoreHelper: newBillingClientConnection finished!");
    }

    /**
     * In-app details are requested first; if that throws, the catch also skips the subscription
     * request.
     */
    protected void requestSkuDetails() {
        log(">>>>>> StoreHelper: requestSkuDetails started!");
        try {
            requestSkuListDetails(inappSkuList, ITEM_TYPE_INAPP);
            requestSkuListDetails(subsSkuList, ITEM_TYPE_SUBSCRIPTION);
            log(">>>>>> StoreHelper: requestSkuDetails finished OK!");
        } catch (Exception e) {
            log(">>>>>> StoreHelper: requestSkuDetails ERROR!");
            PlatformAndroid.getInstance().logException(e);
        }
    }

    /**
     * Splits the list into groups of at most BUNDLE_SIZE, each sent as its own async query. For
     * example, 23 SKUs give the ranges 0–10, 10–20 and 20–23.
     */
    protected void requestSkuListDetails(ArrayList<String> skuList, String type) throws Exception {
        log(">>>>>> StoreHelper: requestSkuListDetails started!");
        if (skuList == null || skuList.size() == 0)
        {
            log(">>>>>> StoreHelper: requestSkuListDetails empty list!");
            return;
        }

        // Query the SKU details in bundles of BUNDLE_SIZE
        for (int i = 0; i < skuList.size();) {
            int length = Math.min(i + BUNDLE_SIZE, skuList.size());
            // Copies the sublist view, so the query does not hold a view onto the caller's list.
            ArrayList<String> skuGroup = new ArrayList<>(skuList.subList(i, length));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuGroup).setType( ITEM_TYPE_INAPP.equals(type) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    log(">>>>>> StoreHelper: requestSkuListDetails onSkuDetailsResponse started!");
                    // The response code is not checked; any non-null list is forwarded, entry by
                    // entry, to processListing.
                    if (skuDetailsList == null) {
                        return;
                    }
                    for (SkuDetails details : skuDetailsList) {
                        eventHandler.processListing(details);
                        log(">>>>>> StoreHelper: requestSkuListDetails onSkuDetailsResponse finished OK!");
                    }
                }
            });
            i = length;
        }
        log(">>>>>> StoreHelper: requestSkuListDetails finished OK!");
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        log(">>>>>> StoreHelper: onSkuDetailsResponse started!");
        if (list != null) {
            for (SkuDetails details : list) {
                eventHandler.processListing(details);
            }
        }
        log(">>>>>> StoreHelper: onSkuDetailsResponse finished OK!");
    }

    /**
     * Resets the round state, runs one in-app query and one subscription query with a shared
     * listener, and fires pendingOrdersDone once both have returned and every acknowledge or
     * consume call they started has finished.
     */
    public void processPurchasedOrders() {
        log(">>>>>> StoreHelper: processPurchasedOrders started!");
        pendingOrdersQueriesFinished = false;
        pendingPurchaseOperations = 0;
        try {
            // One query for in-app items and one for subscriptions
            final int[] pendingQueries = new int[]{2};

            // A single-element array holds the outstanding query count so the anonymous listener
            // can decrement it; it starts at 2.
            PurchasesResponseListener listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    log(">>>>>> StoreHelper: processPurchasedOrders onQueryPurchasesResponse response=" +
                            ((billingResult != null) ? billingResult.getResponseCode() : -999) +
                            " count=" + ((list != null) ? list.size() : 0));
                    if (billingResult != null && billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK && list != null) {
                        // Each purchase goes through processBillingPurchase, which may raise the
                        // pending counter before this query is counted as finished.
                        for (Purchase purchase : list) {
                            processBillingPurchase(purchase);
                        }
                    }
                    // Decremented whatever the response, so a failed query still lets the round
                    // finish.
                    pendingQueries[0]--;
                    if (pendingQueries[0] <= 0) {
                        log(">>>>>> StoreHelper: processPurchasedOrders all queries finished!");
                        // Example: no purchases need finishing, so after the second query the
                        // counter is 0 and pendingOrdersDone fires right here.
                        pendingOrdersQueriesFinished = true;
                        notifyPendingOrdersDoneIfReady();
                    }
                }
            };

            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
        } catch (Exception e) {
            log(">>>>>> StoreHelper: processPurchasedOrders ERROR!");
            PlatformAndroid.getInstance().logException(e);
            log(">>>>>> StoreHelper: processPurchasedOrders finished ERROR!");
            // If starting the queries throws, the round ends at once so the caller still receives
            // pendingOrdersDone.
            eventHandler.pendingOrdersDone();
        }
    }

    /**
     * Reads purchase history for one type, verifies each record, and passes valid ones to
     * processPurchase. It does no acknowledge or consume, sends no purchaseDone, and leaves the
     * pending counter alone.
     */
    public void processPurchasedTypedOrders(final String type) throws Exception {
        log(">>>>>> StoreHelper: processPurchasedTypedOrders started!");
        billingClient.queryPurchaseHistoryAsync(ITEM_TYPE_SUBSCRIPTION.equals(type) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP,
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        // On a non-OK response nothing is reported to the handler.
                        if (billingResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
                            log(">>>>>> StoreHelper: processPurchasedTypedOrders onPurchaseHistoryResponse callback started!");
                            for (PurchaseHistoryRecord purchase : list) {
                                log(">>>>>> StoreHelper: processPurchasedTypedOrders onPurchaseHistoryResponse callback processing " + purchase.getOriginalJson());
                                try {
                                    checkSignature(purchase.getSkus().get(0), purchase.getOriginalJson(), purchase.getSignature());
                                    LemonPurchase pur = new LemonPurchase(purchase.getOriginalJson(),
                                            purchase.getSignature(), purchase.getSkus().get(0).contains(".subs.") ? ITEM_TYPE_SUBSCRIPTION : ITEM_TYPE_INAPP);
                                    eventHandler.processPurchase(pur);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            log(">>>>>> StoreHelper: processPurchasedTypedOrders onPurchaseHistoryResponse callback finished OK!");
                        }
                    }
                });
        log(">>>>>> StoreHelper: processPurchasedTypedOrders finished OK!");
    }

    /**
     * Callbacks the helper uses to report results; init must supply the instance before the
     * billing client starts calling back.
     */
    public interface EventHandler {
        void processListing(SkuDetails skuDetails);

        void processPurchase(LemonPurchase purchase);

        void pendingOrdersDone();

        boolean isConsumableSku(String sku);

        void disconnect();

        void initDone(boolean success);

        void purchaseDone(boolean success);
    }
}

/*
 * Drives LemonChiliStore the way the game does and reads back the messages it sends and what
 * PlayStoreStandIn then owns. launch lists three products and registers them, with GEMS as the
 * consumable, before any test calls Init; buyPaid marks the next flow as paid so that a purchase
 * completes. Tests clear the log after Init, so each message list holds only the step under test.
 */
package com.brivitor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The store as the game calls it, over StoreHelper and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LemonChiliStoreTest {
    private static final String GEMS = "android.test.gems";
    private static final String SWORD = "android.test.sword";
    private static final String MONTHLY = "android.test.subs.monthly";

    private LemonChiliStore store;

    @Before
    public void launch() {
        PlayStoreStandIn.reset();
        Robolectric.buildActivity(LemonChiliActivity.class).setup();
        PlayStoreStandIn.list(GEMS, "inapp", "0,99 €", 990000, "EUR");
        PlayStoreStandIn.list(SWORD, "inapp", "1,99 €", 1990000, "EUR");
        PlayStoreStandIn.list(MONTHLY, "subs", "4,99 €", 4990000, "EUR");
        store = new LemonChiliStore();
        // The flag marks a consumable: GEMS is consumed after purchase, while SWORD and MONTHLY
        // stay owned.
        store.RegisterProduct(GEMS, true);
        store.RegisterProduct(SWORD, false);
        store.RegisterProduct(MONTHLY, false);
    }

    private void initAndClearLog() {
        store.Init("");
        ShadowLog.clear();
    }

    /**
     * Arms the payment before the flow starts, so the flow completes as paid.
     */
    private void buyPaid(String sku) {
        PlayStoreStandIn.payNextFlow();
        store.StartPurchase(sku);
    }

    private static List<String> sent(String method) {
        return UnityMessages.sent(method);
    }

    /**
     * Fails unless exactly one activation was sent, then parses it.
     */
    private static JSONObject activation() throws Exception {
        List<String> activations = sent("SendProductActivation");
        assertEquals(1, activations.size());
        return new JSONObject(activations.get(0));
    }

    @Test
    public void initSendsListingsOfRegisteredListedSkusThenUpdateAndTurnsReady() throws Exception {
        // One product is registered but not listed and one is listed but not registered; neither
        // produces a listing.
        store.RegisterProduct("android.test.unlisted", false);
        PlayStoreStandIn.list("android.test.unregistered", "inapp", "9 €", 9000000, "EUR");
        assertFalse(store.IsReady());

        store.Init("");

        List<String> listings = sent("SendProductListing");
        assertEquals(3, listings.size());
        for (String listing : listings) {
            JSONObject json = new JSONObject(listing);
            if (json.getString("sku").equals(MONTHLY)) {
                assertEquals("4,99 €", json.getString("displayPrice"));
                // The price comes from micros: 4990000 / 1,000,000 = 4.99, beside the store's
                // display string.
                assertEquals(4.99, json.getDouble("price"), 1e-9);
                assertEquals("EUR", json.getString("currency"));
            }
        }
        assertTrue(listings.toString().contains(GEMS) && listings.toString().contains(SWORD));
        // With nothing owned, the update that follows the listings carries an empty sku.
        assertEquals(Collections.singletonList(""), sent("SendPurchaseUpdate"));
        assertTrue(store.IsReady());
        // Init still reaches ready even though it logs an error decoding the license key.
        assertTrue(ShadowLog.getLogsForTag("LCU:Store").toString().contains("Error decoding license key"));
    }

    @Test
    public void initActivatesOwnedPurchases() throws Exception {
        initAndClearLog();
        buyPaid(SWORD);
        ShadowLog.clear();

        // A second Init re-reads owned purchases and activates SWORD once.
        store.Init("");

        assertEquals(SWORD, activation().getString("sku"));
        assertEquals(Collections.singletonList(""), sent("SendPurchaseUpdate"));
    }

    @Test
    public void purchaseBeforeReadySendsNothing() {
        // Before Init the purchase is dropped: no message is sent and nothing is bought.
        buyPaid(SWORD);

        assertTrue(UnityMessages.none());
        assertFalse(PlayStoreStandIn.owns(SWORD));
    }

    @Test
    public void unpaidFlowAndUnlistedSkuFail() {
        initAndClearLog();
        // Without payNextFlow this flow ends unpaid; the unlisted sku fails too, and each call
        // yields an empty update and a failure.
        store.StartPurchase(SWORD);
        store.StartPurchase("android.test.unlisted");

        assertEquals(Arrays.asList("", ""), sent("SendPurchaseUpdate"));
        assertEquals(Arrays.asList(SWORD, "android.test.unlisted"), sent("SendPurchaseFailed"));
        assertFalse(PlayStoreStandIn.owns(SWORD));
    }

    @Test
    public void paidTestSkuIsAcknowledgedAndActivated() throws Exception {
        initAndClearLog();
        // A paid android.test. sku is acknowledged and activated, unlike the paid coins.pack
        // below.
        buyPaid(SWORD);

        JSONObject activation = activation();
        assertEquals(SWORD, activation.getString("sku"));
        assertTrue(activation.getBoolean("active"));
        // restoring is false for a fresh purchase and true when RestorePurchases activates an
        // owned item.
        assertFalse(activation.getBoolean("restoring"));
        assertEquals(Collections.singletonList(SWORD), sent("SendPurchaseUpdate"));
        assertEquals(Collections.singletonList(SWORD), sent("SendPurchaseSuccess"));
        assertTrue(PlayStoreStandIn.owns(SWORD));
    }

    @Test
    public void paidConsumableIsConsumed() throws Exception {
        initAndClearLog();
        buyPaid(GEMS);

        assertEquals(GEMS, activation().getString("sku"));
        assertEquals(Collections.singletonList(GEMS), sent("SendPurchaseSuccess"));
        // Consuming removes GEMS from what PlayStoreStandIn owns.
        assertFalse(PlayStoreStandIn.owns(GEMS));
    }

    @Test
    public void paidSubscriptionIsActivatedAsSubscription() throws Exception {
        initAndClearLog();
        buyPaid(MONTHLY);

        assertTrue(activation().getBoolean("active"));
        assertEquals(Collections.singletonList(MONTHLY), sent("SendPurchaseSuccess"));
    }

    @Test
    public void paidSkuWithoutValidSignatureFails() {
        PlayStoreStandIn.list("coins.pack", "inapp", "2 €", 2000000, "EUR");
        store.RegisterProduct("coins.pack", false);
        initAndClearLog();
        buyPaid("coins.pack");

        assertTrue(sent("SendProductActivation").isEmpty());
        assertEquals(Collections.singletonList(""), sent("SendPurchaseUpdate"));
        assertEquals(Collections.singletonList("coins.pack"), sent("SendPurchaseFailed"));
    }

    @Test
    public void restoreActivatesOwnedPurchasesAsRestoringThenUpdates() throws Exception {
        // Restore before Init is ignored, like a purchase.
        store.RestorePurchases();
        assertTrue(UnityMessages.none());

        initAndClearLog();
        buyPaid(MONTHLY);
        ShadowLog.clear();

        store.RestorePurchases();

        JSONObject activation = activation();
        assertEquals(MONTHLY, activation.getString("sku"));
        assertTrue(activation.getBoolean("restoring"));
        assertEquals(Collections.singletonList(""), sent("SendPurchaseUpdate"));
    }

    @Test
    public void restoreConsumesAnOwnedConsumableWithoutRestoringFlag() throws Exception {
        initAndClearLog();
        buyPaid(SWORD);
        // Registering the bought SWORD again as a consumable changes how restore treats it: the
        // owned item is consumed and activated without the restoring flag.
        store.RegisterProduct(SWORD, true);
        ShadowLog.clear();

        store.RestorePurchases();

        assertFalse(activation().getBoolean("restoring"));
        assertFalse(PlayStoreStandIn.owns(SWORD));
    }
}

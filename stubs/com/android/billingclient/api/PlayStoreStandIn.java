// Stand-in for Google Play, which no machine here has, behind the Play Billing 4 stand-ins in this
// package: in-memory listings and owned purchases, shared by every BillingClient of the process.
// A billing flow ends unpaid (user cancelled) unless a test's own call to payNextFlow says the
// next one is paid. Purchases carry no signature.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStoreStandIn {
    static final Map<String, SkuDetails> listings = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextFlowPaid;
    private static int orders;

    private PlayStoreStandIn() {}

    /** Lists a SKU of type "inapp" or "subs" in the store. */
    public static void list(String sku, String type, String price, long priceAmountMicros, String currency) {
        listings.put(sku, new SkuDetails(sku, type, price, priceAmountMicros, currency));
    }

    /** Only a test calls this: the next billing flow is paid instead of cancelled. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    public static boolean owns(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) {
                return true;
            }
        }
        return false;
    }

    public static void reset() {
        listings.clear();
        owned.clear();
        nextFlowPaid = false;
    }

    /** Ends a billing flow: null when it is unpaid, else the new owned purchase. */
    static Purchase pay(SkuDetails details) {
        if (!nextFlowPaid) {
            return null;
        }
        nextFlowPaid = false;
        // reset does not clear orders, so tokens stay distinct across tests in one process: after
        // two paid flows and a reset, the next token is token-3.
        orders++;
        String token = "token-" + orders;
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA.standin-" + orders)
                    .put("productId", details.sku)
                    .put("purchaseToken", token)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("autoRenewing", BillingClient.SkuType.SUBS.equals(details.type))
                    .toString();
            Purchase purchase = new Purchase(details.sku, details.type, token, json);
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Purchase ownedByToken(String token) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    static List<Purchase> ownedOfType(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.type.equals(type)) {
                found.add(purchase);
            }
        }
        return found;
    }
}

/*
 * Parses a purchase's signed JSON once, at construction, and keeps the raw text, the signature and
 * the item type next to the fields read from it, so later checks can use either form. Only
 * purchaseState can change after construction, through its setter.
 */
package com.brivitor.unity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase read from the JSON that Google Play signs, with its signature and item type
 * ("inapp" or "subs").
 */
class LemonPurchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;
    private final boolean autoRenewing;
    private int purchaseState;

    LemonPurchase(String originalJson, String signature, String itemType) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        // Falls back to "purchaseToken" when "token" is absent.
        token = o.optString("token", o.optString("purchaseToken"));
        autoRenewing = o.optBoolean("autoRenewing");
        // Missing keys read as 0 here and as false for autoRenewing, because the opt getters
        // return defaults instead of throwing.
        purchaseState = o.optInt("purchaseState");
    }

    String getItemType() { return itemType; }
    String getOrderId() { return orderId; }
    String getSku() { return sku; }
    String getToken() { return token; }
    String getOriginalJson() { return originalJson; }
    String getSignature() { return signature; }
    boolean getAutoRenewing() { return autoRenewing; }
    int getPurchaseState() { return purchaseState; }
    void setPurchaseState(int purchaseState) { this.purchaseState = purchaseState; }

    @Override
    public String toString() {
        return "LemonPurchase(" + itemType + "):" + originalJson;
    }
}

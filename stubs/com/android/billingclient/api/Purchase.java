// Stand-in for Google Play Billing 4's Purchase: an owned item of PlayStoreStandIn.
package com.android.billingclient.api;

public final class Purchase extends PurchaseHistoryRecord {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String type;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String sku, String type, String purchaseToken, String originalJson) {
        // This store holds no signing key, so no purchase carries a signature.
        super(sku, originalJson, "");
        this.type = type;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED, while Play Billing's can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}

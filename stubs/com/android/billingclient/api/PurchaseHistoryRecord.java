// Stand-in for Google Play Billing 4's PurchaseHistoryRecord: see PlayStoreStandIn.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * getSkus returns the passed sku, while Play Billing reads skus from the JSON.
 */
public class PurchaseHistoryRecord {
    private final String sku;
    private final String originalJson;
    private final String signature;

    PurchaseHistoryRecord(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public List<String> getSkus() {
        return Collections.singletonList(sku);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}

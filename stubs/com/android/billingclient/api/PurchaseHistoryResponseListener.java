// Stand-in for Google Play Billing 4's PurchaseHistoryResponseListener: see PlayStoreStandIn.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}

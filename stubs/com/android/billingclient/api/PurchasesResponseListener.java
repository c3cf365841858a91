// Stand-in for Google Play Billing 4's PurchasesResponseListener: see PlayStoreStandIn.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

// Stand-in for Google Play Billing 4's PurchasesUpdatedListener: see PlayStoreStandIn.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

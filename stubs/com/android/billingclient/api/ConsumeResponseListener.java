// Stand-in for Google Play Billing 4's ConsumeResponseListener: see PlayStoreStandIn.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

// Stand-in for Google Play Billing 4's AcknowledgePurchaseResponseListener: see PlayStoreStandIn.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

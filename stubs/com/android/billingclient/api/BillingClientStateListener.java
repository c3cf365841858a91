// Stand-in for Google Play Billing 4's BillingClientStateListener: see PlayStoreStandIn.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}

// Stand-in for Google Play Billing 4's SkuDetailsResponseListener: see PlayStoreStandIn.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}

// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): the Play store is a billing service that cannot be had here; this one answers unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

/*
 * Wraps a Play Billing Purchase to judge whether it is an active subscription.
 */
package com.fendavel.irisco.subscriptionplan.sdk;

import com.android.billingclient.api.Purchase;

public class RiscoPurchase {
    private Purchase googlePurchase;

    public RiscoPurchase(Purchase googlePurchase) {
        this.googlePurchase = googlePurchase;
    }

    public boolean isActive() {
        if (googlePurchase == null)
            return false;

        RiscoBillingLogger.getInstance().toLog("Check purchase " + googlePurchase.toString());
        // Needs both PURCHASED state and auto-renewing, so a purchase with renewal turned off
        // counts as inactive.
        return (googlePurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && googlePurchase.isAutoRenewing());
    }
}

package com.fendavel.irisco.subscriptionplan.pay;

/**
 * A site's subscription state, as the server sends it in basicAccess.siteSubscriptionState.
 * NotRequired (0) is also what a site without billing details counts as.
 */
public enum SubscriptionState {
    NotRequired(0),
    Active(1),
    OnFreeTrial(2),
    OnGrace(3),
    Canceled(4),
    Expired(5),
    Suspended(6),
    OwnerHasToPay(7),
    OwnerHasToPayCurrentlyOnGrace(8),
    OwnerHasToPaySubscriptionCanceled(9),
    SubscriptionTierInsufficient(10);

    private final int mKey;

    SubscriptionState(int key) {
        mKey = key;
    }

    public int getKey() {
        return mKey;
    }
}

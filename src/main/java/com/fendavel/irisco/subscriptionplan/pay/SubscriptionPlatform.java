package com.fendavel.irisco.subscriptionplan.pay;

/**
 * The store a subscription was bought in, as the server sends it in
 * basicAccess.subscriptionPlatform. A subscription from an Apple store cannot be changed here.
 */
public enum SubscriptionPlatform {
    AppleProduction(1),
    AppleSandbox(2);

    private final int mKey;

    SubscriptionPlatform(int key) {
        mKey = key;
    }

    public int getKey() {
        return mKey;
    }
}

// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): the Play store is a billing service that cannot be had here; this one answers unpaid.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    private String mPurchaseToken;

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static final class Builder {

        private String mPurchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
            params.mPurchaseToken = mPurchaseToken;
            return params;
        }
    }
}

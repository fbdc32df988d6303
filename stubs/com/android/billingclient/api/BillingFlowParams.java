// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): the Play store is a billing service that cannot be had here; this one answers unpaid.
package com.android.billingclient.api;

/**
 * What a purchase flow buys: the product, the subscription it replaces and how.
 */
public final class BillingFlowParams {

    public interface ProrationMode {
        int UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY = 0;
        int IMMEDIATE_WITH_TIME_PRORATION = 1;
        int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
        int IMMEDIATE_WITHOUT_PRORATION = 3;
        int DEFERRED = 4;
    }

    private SkuDetails mSkuDetails;
    private String mOldSku;
    private String mOldSkuPurchaseToken;
    private int mReplaceSkusProrationMode;
    private String mObfuscatedAccountId;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return mSkuDetails != null ? mSkuDetails.getSku() : null;
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public static class Builder {

        private final BillingFlowParams mParams = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            mParams.mOldSku = oldSku;
            mParams.mOldSkuPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * The old product, its purchase token, the proration mode and the account id are stored,
         * but no getter returns them and launchBillingFlow in this stub checks only the product;
         * the Play store uses them to replace a subscription.
         */
        public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode) {
            mParams.mReplaceSkusProrationMode = replaceSkusProrationMode;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            mParams.mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.mSkuDetails = mParams.mSkuDetails;
            params.mOldSku = mParams.mOldSku;
            params.mOldSkuPurchaseToken = mParams.mOldSkuPurchaseToken;
            params.mReplaceSkusProrationMode = mParams.mReplaceSkusProrationMode;
            params.mObfuscatedAccountId = mParams.mObfuscatedAccountId;
            return params;
        }
    }
}

// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): the Play store is a billing service that cannot be had here; this one answers unpaid.
package com.android.billingclient.api;

/**
 * The answer code of a billing call, one of BillingClient.BillingResponseCode, and its message.
 */
public final class BillingResult {

    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + mResponseCode + ", Debug Message: " + mDebugMessage;
    }
}

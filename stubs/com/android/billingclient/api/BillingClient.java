// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing): the Play store is a billing service that cannot be had here; this one answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The client of a store where this user has bought nothing. It connects at once; purchases and
 * the purchase history are empty; the store knows each product it is asked about by its id and
 * type only (it has no titles or prices); a purchase flow starts and never completes, so the
 * PurchasesUpdatedListener is never called; acknowledging answers ITEM_NOT_OWNED. Answers come
 * on the main thread, as the store's do.
 */
public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private boolean mIsReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode, String message) {
        return new BillingResult(responseCode, message);
    }

    private BillingResult notReady() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    public boolean isReady() {
        return mIsReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mIsReady = true;
        mMainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        mIsReady = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mIsReady) {
            return new Purchase.PurchasesResult(notReady(), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final BillingResult billingResult = mIsReady ? result(BillingResponseCode.OK, "") : notReady();
        mMainHandler.post(() -> listener.onPurchaseHistoryResponse(billingResult, mIsReady ? new ArrayList<PurchaseHistoryRecord>() : null));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!mIsReady) {
            final BillingResult billingResult = notReady();
            mMainHandler.post(() -> listener.onSkuDetailsResponse(billingResult, null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            final BillingResult billingResult = result(BillingResponseCode.DEVELOPER_ERROR, e.getMessage());
            mMainHandler.post(() -> listener.onSkuDetailsResponse(billingResult, null));
            return;
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * The flow starts (OK) when a product is given, and the user never finishes it here.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mIsReady) {
            return notReady();
        }
        if (activity == null || params == null || params.getSkuDetails() == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No activity or product to buy");
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult billingResult = mIsReady ? result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase") : notReady();
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    public static final class Builder {

        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mListener);
        }
    }
}

/*
 * Delivers Play Billing purchase history results to subclasses on a private HandlerThread. When
 * async is true, the constructor starts the thread and waits up to 100 ms for its handler.
 * onPurchaseHistoryResponse then posts purchaseHistoryResponse to that handler, or calls it
 * directly on the caller's thread.
 */
package com.fendavel.irisco.subscriptionplan.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class RiscoPurchaseHistoryResponseListener implements PurchaseHistoryResponseListener {
    private boolean async = false;
    private Handler operationHandler;
    private HandlerThread operationThread;

    public RiscoPurchaseHistoryResponseListener(boolean async) {
        this.async = async;

        // With async false no thread or handler is created, so every response is delivered
        // synchronously.
        if(async) {
            final CountDownLatch latch = new CountDownLatch(1);
            operationThread = new HandlerThread("NVR operation") {
                @Override
                protected void onLooperPrepared() {
                    super.onLooperPrepared();
                    operationHandler = new Handler(getLooper());
                    latch.countDown();
                }
            };
            operationThread.start();
            try {
                latch.await(100, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                operationHandler = null;
                e.printStackTrace();
            }
        }
    }

    public RiscoPurchaseHistoryResponseListener() {
        this(true);
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {

        // Delivery is also synchronous when the handler has not been assigned by the time the
        // response arrives, which can happen after the 100 ms wait times out; the list is passed
        // through unchanged and may be null.
        if(async && operationHandler != null)
            operationHandler.post(()-> {
                purchaseHistoryResponse(billingResult,list);
            });
        else
            purchaseHistoryResponse(billingResult,list);
    }

    public abstract void purchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list);


}

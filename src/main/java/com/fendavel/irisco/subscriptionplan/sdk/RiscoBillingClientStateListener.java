/*
 * Delivers Play Billing connection callbacks to subclasses on a private background looper thread
 * instead of the thread the billing library calls them on. When async is true, the constructor
 * starts a HandlerThread and waits briefly for its handler. Each callback then posts the matching
 * abstract method to that handler, or runs it directly when no handler is set.
 */
package com.fendavel.irisco.subscriptionplan.sdk;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class RiscoBillingClientStateListener implements BillingClientStateListener {
    private boolean async = false;
    private Handler operationHandler;
    private HandlerThread operationThread;

    public RiscoBillingClientStateListener(boolean async) {
        this.async = async;

        if(async) {
            // The latch lets the constructor block until onLooperPrepared has created the handler,
            // but the wait is capped at 100 ms, so the constructor can return before
            // operationHandler is assigned.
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

    public RiscoBillingClientStateListener() {
        this(true);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

        // The callback runs synchronously on the caller's thread when async was false or the
        // handler has not been assigned yet when the callback arrives.
        if(operationHandler != null)
            operationHandler.post(()-> {
                billingSetupFinished(billingResult);
            });
        else
            billingSetupFinished(billingResult);
    }

    @Override
    public void onBillingServiceDisconnected() {

        if(operationHandler != null)
            operationHandler.post(()-> {
                billingServiceDisconnected();
            });
        else
            billingServiceDisconnected();
    }

    public abstract void billingServiceDisconnected();
    public abstract void billingSetupFinished(@NonNull BillingResult billingResult);
}

/*
 * Writes billing diagnostics to logcat in debug mode, and otherwise to a billing log file, through
 * one lazily created instance. The private constructor starts a HandlerThread, waits up to 100 ms
 * for its handler, then posts the opening of the file stream to it. toLog posts every write to
 * that same handler, so the file is opened before any line and lines are written in posting order
 * on one thread. The print helpers and the exception variant all go through toLog.
 */
package com.fendavel.irisco.subscriptionplan.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoAppEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RiscoBillingLogger {
    private static RiscoBillingLogger instance;

    private DataOutputStream stream;
    private Handler operationHandler;
    private HandlerThread operationThread;

    public static synchronized RiscoBillingLogger getInstance() {
        RiscoBillingLogger localInstance = instance;
        if (localInstance == null) {
            instance = localInstance = new RiscoBillingLogger();
        }
        return localInstance;
    }

    private RiscoBillingLogger() {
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
            // If the handler is not ready within 100 ms, this post throws and the catch sets
            // operationHandler to null, so the stream is never opened and file writes are skipped.
            operationHandler.post(()-> stream = RiscoAppEnvironment.getBillingLogFileDataOutput());
        } catch (Exception e) {
            operationHandler = null;
            e.printStackTrace();
        }
    }

    public void toLog(String logLine) {
        // In debug builds lines go only to logcat and never reach the file; otherwise they are
        // queued on the logging thread, or dropped when no handler is set.
        if (LogDebug.isDebug())
            Log.d("RiscoBillingLogger", logLine);
        else if (operationHandler != null) {

            operationHandler.post(() -> {
                try {

                    // The stream is read on the logging thread where it was assigned, and the line
                    // is skipped while it is still null; flushing after each line keeps the file
                    // current.
                    DataOutputStream dataOutputStream = RiscoBillingLogger.getInstance().stream;
                    if (dataOutputStream != null) {
                        dataOutputStream.writeBytes(logLine);
                        dataOutputStream.writeBytes("\n");
                        dataOutputStream.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
        }

    }

    public void printHistory(List<PurchaseHistoryRecord> records) {
        if (records != null && !records.isEmpty()) {
            for (PurchaseHistoryRecord pr : records) {
                toLog("Purchase item : at " + pr.getPurchaseTime());
                toLog(pr.getPurchaseToken());
                toLog(pr.toString());

            }
        }
    }

    public void printLocalHistory(List<Purchase> records) {
        if (records != null && !records.isEmpty()) {
            for (Purchase pr : records) {
                toLog("Purchase (local) item : at " + pr.getPurchaseTime() + ", state = " + pr.getPurchaseState() + ", is acknowledged = " + pr.isAcknowledged());
                toLog(pr.getPurchaseToken());
                toLog(pr.toString());

            }
        }
    }

    /**
     * Only flushes, so the stream stays open and logging can continue; any flush error is
     * swallowed.
     */
    public void close() {
        try {
            if (RiscoBillingLogger.getInstance().stream != null)
                RiscoBillingLogger.getInstance().stream.flush();
        } catch (Exception e) {

        }
    }

    /**
     * Returns null until the stream is open and the file exists and is readable.
     */
    public File getLogFilePath() {
        if (stream != null) {
            File f = RiscoAppEnvironment.getBillingLogFile();
            if (f.exists() && f.canRead())
                return f;
        }
        return null;
    }

    /**
     * Logs only the stack frames, one per line, without the exception's message or cause.
     */
    public void toLog(Exception e) {
        StackTraceElement[] elements = e.getStackTrace();
        if (elements != null && elements.length > 0)
            for (StackTraceElement line : elements) {
                toLog(line.toString());
            }
    }
}

/*
 * Manages subscription purchases for sites through Google Play Billing and keeps them in step with
 * the cloud account. A lazily created singleton owns one BillingClient, and its purchase-update
 * lambda forwards every result to the listeners registered with getInstance or attach. Static
 * fields hold state that screens share: the worked site, the selected plan, the site login and the
 * list of sites to resign. The static synchronize and acknowledgeSubscription build their own
 * short-lived clients, acknowledge active subscriptions and verify them with ICAPI, and block the
 * caller on a latch for up to 30 seconds. Instance purchase methods choose between a fresh
 * purchase and a replacement of the old SKU based on the worked site's subscription state, while
 * helper methods map billable-site counts to SKU ids, store "do not show again" flags and compute
 * expiry days.
 */
package com.fendavel.irisco.subscriptionplan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.RiscoApplication;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.EndUserBillingContext;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.BasicAccess;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.cloud.response.SiteLogin;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentOne;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentThree;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentTwo;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionIsNotOptimalFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionNonGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionPlatform;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RiscoPay {

    /**
     * SharedPreferences key, in the preferences file named by TAG, under which savePurchaseKey
     * stores a purchase token; passing null to savePurchaseKey removes the entry.
     */
    public static final String PURCHASE_TOKEN_KEY = "purchase_token_key";
    public static final String SITE_FOR_LOGIN = "site_for_login";

    /**
     * Request code that resubscribeByIntent passes to startActivityForResult, so the result of the
     * store page comes back tagged with this value.
     */
    public static int RESUBSCRIPTION_STATE = 212;

    /**
     * One-shot result callback used by updateBillingData, resignFromSites and
     * existingUserAcknowledgeFreeTrial; those methods call it from the ICAPI.execute task or
     * synchronously, never through mainHandler.
     */
    public interface Callback<T> {
        void done(T value);
    }

    /**
     * Receives the subscription history records together with the purchases the device currently
     * owns; queryPurchaseHistoryAsync passes null for both when the billing service reports a
     * disconnect.
     */
    public interface OnPurchaceHistory {
        void onFetch(List<PurchaseHistoryRecord> purchaseHistoryRecordList, List<Purchase> purchases);
    }

    /**
     * Return codes of synchronize and updateRiscoCloud: 2 means an active purchase was found or
     * acknowledged and the cloud data should be reloaded, 1 means nothing changed, 3 means cloud
     * verification failed and lastSyncError holds the status.
     */
    public static final int NEED_TO_UPDATE_RC = 2;
    public static final int NO_NEED_TO_UPDATE_RC = 1;
    public static final int ERROR_TRY_AGAIN = 3;

    /**
     * Lazily built by the first getInstance call and reset to null by logout or setNull, after
     * which the next getInstance builds a new client with the new caller's context.
     */
    private static RiscoPay riscoPay = null;

    public static String TAG = "RiscoPay";

    /**
     * Plan chosen on a plan screen through setSelectedItem; clear resets it to null.
     */
    private static Subscription subscription;
    private static SiteLogin sSiteLogin = null;
    public static SiteLogin getSiteLogin() {
        return sSiteLogin;
    }
    public static void setSiteLogin(SiteLogin siteLogin) {
        sSiteLogin = siteLogin;
    }

    /**
     * Drops the prefix and returns the second underscore-separated number, e.g.
     * "riscobasicpackage_4_6" becomes "4_6", so parts are ["4","6"] and the result is 6;
     * "riscobasicpackage_1_1_fc" gives 1. An id with no second part, such as the nolimit one,
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int getSiteNumber(String productType){
        String vals = productType.replaceAll("riscobasicpackage_","");
        String parts[] = vals.split("_");
        return Integer.parseInt(parts[1]);
    }

    /**
     * Sites collected for resigning; setResignSites writes this field, getResignSites reads it and
     * clear sets it back to null.
     */
    private static ArrayList<Site> reginSites;
    public static void setResignSites(ArrayList<Site> sites){
        reginSites = sites;
    }


    public static void setSelectedItem(Subscription subs){
        subscription = subs;
    }

    public static Subscription getSubscription() {
        return subscription;
    }

    /**
     * Context from the first getInstance call; it supplies the package name and SharedPreferences,
     * and checkPlatformConflict and nextPlan cast it to FragmentActivity to show dialogs.
     */
    private Context activity;

    /**
     * Both getInstance variants pass a non-null lambda, so the client is built at construction;
     * logout ends its connection and sets it to null.
     */
    private BillingClient billingClient;
    /**
     * RGSystem instance taken once at construction; the site-counting methods read the site list
     * from it.
     */
    private RGSystem system;

    //State
    private AtomicBoolean isFirstSetupFinish = new AtomicBoolean(false);
    /**
     * Set to true by each launchBillingFlow so code can tell that the store's own purchase window
     * may be open; nothing in this class sets it back to false.
     */
    private AtomicBoolean isSystemPopupShown = new AtomicBoolean(false);
    public AtomicBoolean inProcess = new AtomicBoolean(false);
    /**
     * Listeners fed by the singleton's purchase-update lambda; getInstance and attach check
     * contains before adding, so each listener is present at most once and is called once per
     * update.
     */
    private ArrayList<PurchasesUpdatedListener> listeners = new ArrayList<>();
    /**
     * Status from the last failed cloud verification in synchronize, or 600 when the cloud gave no
     * response; synchronize resets it to 0 at the start of each run, and showError() reads it.
     */
    private static AtomicInteger lastSyncError = new AtomicInteger(0);

    //Product id of the worked site subscription.
    private String productId;
    //The value of a currently purchasing item. Changes every time when we start a purchase.
    //Is not reset to null after finishing.
    private String purchasingSku = null;

    /**
     * Purchase that confirmSubscriptionAcknowledgeState found unacknowledged; updateRiscoCloud
     * verifies it once and then clears it.
     */
    private static Purchase restoredAcknoledgedPurchase = null;

    /**
     * With a null listener no billing client is built. When workedSite is already set, productId
     * is read from it here, so in that case the site must carry billing details.
     */
    private RiscoPay(Context activity, PurchasesUpdatedListener listener) {
        this.activity = activity;
        if (listener != null) {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(listener)
                    .enablePendingPurchases()
                    .build();
        }

        this.system = RGSystem.getInstance();

        if (workedSite != null) {
            productId = workedSite.getSiteBillingDetails().getBasicAccess().getProductId();
        }
    }

    /**
     * Delivers billing results to the UI thread; logout also compares this looper's thread with
     * the current thread to decide whether to tear down at once or post the teardown.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Site siteForLogin = null;

    /**
     * The first call creates the singleton with a lambda that logs each update and forwards it to
     * every registered listener. Later calls keep the original context and only add the given
     * listener when it is missing, so a screen that calls this again is not registered twice.
     */
    public static synchronized RiscoPay getInstance(Activity activity, PurchasesUpdatedListener listener) {
        if (riscoPay == null) {
            riscoPay = new RiscoPay(activity, (billingResult, list) -> {
                riscoPay.printBillingResultOnUpdate(billingResult);
                if (!riscoPay.listeners.isEmpty()) {
                    for (PurchasesUpdatedListener iListener : riscoPay.listeners) {
                        iListener.onPurchasesUpdated(billingResult, list);
                    }
                }

            });

        }
        if (!riscoPay.listeners.contains(listener)) {
            riscoPay.listeners.add(listener);
        }
        return riscoPay;
    }

    /**
     * Same lazy creation as the other getInstance, but it registers no listener; use attach to
     * receive purchase updates.
     */
    public static synchronized RiscoPay getInstance(Context activity) {
        if (riscoPay == null) {
            riscoPay = new RiscoPay(activity, (billingResult, list) -> {
                riscoPay.printBillingResultOnUpdate(billingResult);
                if (!riscoPay.listeners.isEmpty()) {
                    for (PurchasesUpdatedListener iListener : riscoPay.listeners) {
                        iListener.onPurchasesUpdated(billingResult, list);
                    }
                }
            });

        }
        return riscoPay;
    }

    /**
     * Site whose subscription is being viewed or bought. Most instance methods, getProductId,
     * getSubscriptionId and isSubscribed read its billing details directly, so callers must set it
     * first.
     */
    private static Site workedSite = null;

    /**
     * Keeps the singleton's productId in step with the new site when the instance and billing
     * details exist; a null site leaves the old productId in place.
     */
    public static void setWorkedSite(Site site) {
        workedSite = site;
        if (workedSite != null && riscoPay != null && workedSite.getSiteBillingDetails() != null) riscoPay.productId = workedSite.getSiteBillingDetails().getBasicAccess().getProductId();
    }

    public static Site getWorkedSite() {
        return workedSite;
    }

    /**
     * Does nothing when no instance exists or the listener is not registered; any exception is
     * printed and swallowed.
     */
    public static void detach(PurchasesUpdatedListener listener) {
        try {
            if (riscoPay != null) {
                if (riscoPay.listeners.contains(listener)) {
                    riscoPay.listeners.remove(listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getInstance(Activity, listener), this does nothing before an instance has been
     * created, so the listener would be lost.
     */
    public static void attach(PurchasesUpdatedListener listener) {
        try {
            if (riscoPay != null) {
                if (!riscoPay.listeners.contains(listener)) {
                    riscoPay.listeners.add(listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every purchase listener and resets the static selection state (site login, resign
     * list, plan), but keeps the singleton, its billing client and workedSite.
     */
    public static void clear() {
        try {
            if (riscoPay != null) {
                riscoPay.listeners.clear();
            }

            sSiteLogin = null;;
            sSiteLogin = null;;
            reginSites = null;
            subscription = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out of the cloud and clears static state and the bare non-optimal flag first, then ends
     * the billing connection and drops the singleton. Off the main thread that teardown is posted,
     * so for a short time getInstance can still return the old instance.
     */
    public static void logout() {
        try {
            ICAPI.logout();
            clear();
            cleareDoNotShowAgain();
            if (riscoPay != null) {
                // Compares thread ids to find out whether the caller already runs on the main
                // looper's thread.
                if (Thread.currentThread().getId() != riscoPay.mainHandler.getLooper().getThread().getId()) {
                    riscoPay.mainHandler.post(() -> {
                        try {
                            if (riscoPay.billingClient != null) {
                                riscoPay.billingClient.endConnection();
                            }
                            riscoPay.billingClient = null;
                            riscoPay = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    if (riscoPay.billingClient != null) {
                        riscoPay.billingClient.endConnection();
                    }
                    riscoPay.billingClient = null;
                    riscoPay = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the singleton reference without ending the billing connection, unlike logout.
     */
    public static void setNull() {
        riscoPay = null;
        LogDebug.i(TAG, "setNull: ");
    }

    public static int getLastSyncError() {
        return lastSyncError.get();
    }

    /**
     * Queries the purchase history on the given client, independent of the singleton instance.
     */
    private static void queryPurchaseHistoryAsync(BillingClient billingClient, String skuType, PurchaseHistoryResponseListener listener) {
        // Adapts the purchaseHistoryResponse callback of RiscoPurchaseHistoryResponseListener to
        // the plain PurchaseHistoryResponseListener the caller supplied.
        billingClient.queryPurchaseHistoryAsync(skuType, new RiscoPurchaseHistoryResponseListener() {
            @Override
            public void purchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                listener.onPurchaseHistoryResponse(billingResult, purchaseHistoryRecordList);
            }
        });
    }

    /**
     * Checks the user's Google Play subscriptions and verifies the active ones against the cloud.
     * Waits up to 30 seconds for the billing client.
     *
     * @return NO_NEED_TO_UPDATE_RC, NEED_TO_UPDATE_RC or ERROR_TRY_AGAIN
     */
    public static int synchronize(EndUserBillingContext epc) {
        // Reset first so a run that finds no errors reports 0 from getLastSyncError.
        lastSyncError.set(0);
        AtomicInteger result = new AtomicInteger(NO_NEED_TO_UPDATE_RC);
        // Released exactly by whichever path ends the check: the history callback, the
        // user-has-subscription branch, a disconnect, acknowledgeSubscription or an exception; the
        // caller waits on it below.
        CountDownLatch countDownLatch = new CountDownLatch(1);

        // Apps whose package name is not one of the two billing-enabled ones return 1 at once and
        // never contact the billing service.
        if (!RiscoPay.appSupportBilling()) return result.get();

        try {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();

            RiscoBillingLogger.getInstance().toLog("Billing synchronization, checking user state (init billing client)");
            RiscoBillingLogger.getInstance().toLog("User " + user.getUserName());
            RiscoBillingLogger.getInstance().toLog("Server " + system.getElasURL());

            // The full check runs only when the cloud says the user has to pay; a null context or
            // a user who need not pay goes to the acknowledge-only path in the else branch.
            if (epc != null && epc.isUserHaveToPay()) {
                Context context = RiscoApplication.getCurrentInstance();
                //На сервере видим что пользователь должен платить -  запускаем полную проверку

                RiscoBillingLogger.getInstance().toLog("Billing synchronization, user have to pay for sites!");
                RiscoBillingLogger.getInstance().toLog("Connect to billing system....");
                // A separate client just for this check, so it does not depend on the singleton's
                // connection or listeners; its update listener only logs.
                BillingClient client = BillingClient.newBuilder(context)
                        .enablePendingPurchases()
                        .setListener((billingResult, list) -> LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "onPurchasesUpdated"))
                        .build();
                final BillingClient fclient = client;
                client.startConnection(new RiscoBillingClientStateListener() {
                    @Override
                    public void billingSetupFinished(BillingResult billingResult) {
                        RiscoBillingLogger.getInstance().toLog("Billing setup finished mt " + (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()));

                        //Получаем покупки записанные на устройстве
                        Purchase.PurchasesResult pr = fclient.queryPurchases(BillingClient.SkuType.SUBS);
                        // queryPurchases returns only the purchases cached on the device, with no
                        // network round-trip.
                        List<Purchase> listPurchases = pr.getPurchasesList();
                        boolean needToAskServer = true;
                        // Every active local purchase is acknowledged if needed and verified with
                        // the cloud. Any active purchase also means the history refresh below is
                        // skipped.
                        if (listPurchases != null && !listPurchases.isEmpty()) {
                            for (Purchase purchase : listPurchases) {
                                RiscoPurchase purchaseHis = new RiscoPurchase(purchase);
                                if (purchaseHis.isActive()) {
                                    needToAskServer = false;
                                    if (!purchase.isAcknowledged() && purchase.getPurchaseToken() != null) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();

                                        fclient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> RiscoBillingLogger.getInstance().toLog("Sent acknowledge for " + purchase.getPurchaseToken()));

                                        // In this pass the result becomes 2 only when an
                                        // acknowledgement was sent; an active purchase that was
                                        // already acknowledged leaves 1 unless verification fails.
                                        result.set(NEED_TO_UPDATE_RC);
                                    }

                                    String packageName = context.getPackageName();
                                    ICAPI icapi = new ICAPI();
                                    // Blocking network call made on the billing callback thread;
                                    // it sends the SKU and token so the cloud can bind the
                                    // purchase to the user's account.
                                    ResponseJson gson = icapi.verifyGooglePurchase(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), packageName, purchase.getSku(), purchase.getPurchaseToken());
                                    // A failed verification sets the result to 3. A later active
                                    // purchase in the loop that still needs acknowledging sets it
                                    // back to 2, so the last purchase processed decides the
                                    // outcome.
                                    if (gson != null && gson.isError()) {
                                        int status = gson.getStatus();
                                        lastSyncError.set(status);
                                        result.set(ERROR_TRY_AGAIN);
                                    } else if (gson == null) {
                                        // 600 stands for "no response" and is what showError()
                                        // shows when the cloud returned nothing.
                                        lastSyncError.set(600);
                                        result.set(ERROR_TRY_AGAIN);
                                    }

                                    RiscoBillingLogger.getInstance().toLog("Sent verify Google Purchase to ");
                                }
                            }
                        }

                        // No active purchase in the local cache: the history query makes the store
                        // refresh, and then the local cache is read again.
                        if (needToAskServer) {
                            RiscoBillingLogger.getInstance().toLog("No purchase find on device! Start refresh");
                            RiscoBillingLogger.getInstance().toLog("Connected to billing system! Ask refresh the purchase list ...");
                            //Спрашиваем покупки в гугл клиенте
                            RiscoPay.queryPurchaseHistoryAsync(fclient, BillingClient.SkuType.SUBS, (billingResult1, list) -> {
                                RiscoBillingLogger.getInstance().toLog("Refresh end");
                                RiscoBillingLogger.getInstance().printHistory(list);
                                Purchase.PurchasesResult pr1 = fclient.queryPurchases(BillingClient.SkuType.SUBS);
                                List<Purchase> listPurchases1 = pr1.getPurchasesList();

                                RiscoBillingLogger.getInstance().printLocalHistory(listPurchases1);

                                if (listPurchases1 != null && !listPurchases1.isEmpty()) {
                                    Purchase active = null;
                                    // Stops at the first active purchase. Here any active
                                    // purchase, acknowledged or not, sets the result to 2, unlike
                                    // the first pass.
                                    for (Purchase purchase : listPurchases1) {
                                        RiscoPurchase purchaseHis = new RiscoPurchase(purchase);
                                        if (purchaseHis.isActive()) {
                                            active = purchase;
                                            RiscoBillingLogger.getInstance().toLog("Active purchase find : " + purchase);
                                            result.set(NEED_TO_UPDATE_RC);
                                            if (!purchase.isAcknowledged() && purchase.getPurchaseToken() != null) {
                                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();

                                                fclient.acknowledgePurchase(acknowledgePurchaseParams, billingResult2 -> RiscoBillingLogger.getInstance().toLog("Sent acknowledge for " + purchase.getPurchaseToken()));
                                            }
                                            break;
                                        }
                                    }

                                    // active is non-null here, because the result becomes 2 in
                                    // this callback only together with assigning active.
                                    if (result.get() == NEED_TO_UPDATE_RC) {
                                        RGSystem systemFinal = RGSystem.getInstance();
                                        RGUser usesFinal = RGUser.getInstance();
                                        String packageName = context.getPackageName();
                                        ICAPI icapi = new ICAPI();
                                        ResponseJson gson = icapi.verifyGooglePurchase(systemFinal.getElasURL(), usesFinal.getAuthorizationTokenType(usesFinal.getUserName()), usesFinal.getAuthorizationToken(usesFinal.getUserName()), usesFinal.getICAPISessionId(usesFinal.getUserName()), packageName, active.getSku(), active.getPurchaseToken());
                                        if (gson != null && gson.isError()) {
                                            int status = gson.getStatus();
                                            lastSyncError.set(status);
                                            result.set(ERROR_TRY_AGAIN);
                                        } else if (gson == null) {
                                            result.set(ERROR_TRY_AGAIN);
                                            lastSyncError.set(600);
                                        }
                                        RiscoBillingLogger.getInstance().toLog("Sent verify Google Purchase to ");
                                    }

                                    // Released only after the verification above has finished, so
                                    // the waiting caller sees the final result.
                                    countDownLatch.countDown();
                                } else {
                                    RiscoBillingLogger.getInstance().toLog("Refresh end. no history or active billing purchase find.");
                                    countDownLatch.countDown();
                                }
                            });
                        } else {
                            RiscoBillingLogger.getInstance().toLog("User have subscription");
                            countDownLatch.countDown();
                        }
                    }

                    @Override
                    public void billingServiceDisconnected() {
                        RiscoBillingLogger.getInstance().toLog("Billing setup is finish due disconnection");
                        // A disconnect releases the latch so the caller does not wait the full 30
                        // seconds; the result stays at its default of 1.
                        countDownLatch.countDown();
                    }
                });
            } else {
                RiscoBillingLogger.getInstance().toLog("User should not to pay or already have a subscription, let start check if the purchase should be acknowledged");
                result.set(NO_NEED_TO_UPDATE_RC);
                // Hands the latch to acknowledgeSubscription, which releases it after its own
                // queries.
                acknowledgeSubscription(countDownLatch);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the waiting caller at once if building or connecting the client throws.
            countDownLatch.countDown();
        }

        try {
            // Waits at most 30 seconds; after a timeout the current result is returned, and
            // callbacks still running can later change lastSyncError.
            countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RiscoBillingLogger.getInstance().toLog("Billing subscription finished");

        return result.get();
    }

    /**
     * True only for the two package names listed; synchronize and the SKU helpers rely on the same
     * two names.
     */
    public static boolean appSupportBilling() {
        String packageName = RiscoApplication.getCurrentInstance().getPackageName();
        return (packageName.equals("com.homeguard") || packageName.equals("com.homeguardapp"));
    }

    /**
     * Acknowledges each active, unacknowledged subscription without verifying it with the cloud.
     * The latch is released after the acknowledge requests are sent, not after they finish.
     */
    private static void acknowledgeSubscription(CountDownLatch countDownLatch) {
        try {
            RiscoBillingLogger.getInstance().toLog("Billing system start fetch user billing data for detect purchase acknowledge");
            final BillingClient client = BillingClient.newBuilder(RiscoApplication.getCurrentInstance())
                    .enablePendingPurchases()
                    .setListener((billingResult, list) -> LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "onPurchasesUpdated"))
                    .build();
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // The history query runs first so that the queryPurchases call inside its
                    // callback sees a refreshed local cache.
                    client.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
                        RiscoBillingLogger.getInstance().toLog("Billing system is connected and ready for check acknowledge state");
                        RiscoBillingLogger.getInstance().printHistory(list);
                        //Спрашиваем покупки в гугл клиенте
                        Purchase.PurchasesResult pr1 = client.queryPurchases(BillingClient.SkuType.SUBS);
                        List<Purchase> listPurchases1 = pr1.getPurchasesList();
                        RiscoBillingLogger.getInstance().printLocalHistory(listPurchases1);
                        if (listPurchases1 != null && !listPurchases1.isEmpty()) {
                            for (Purchase purchase : listPurchases1) {
                                RiscoPurchase purchaseHis = new RiscoPurchase(purchase);
                                if (purchaseHis.isActive() && !purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                                    client.acknowledgePurchase(acknowledgePurchaseParams, billingResult2 -> RiscoBillingLogger.getInstance().toLog("Purchase " + purchase + ", " + (billingResult2.getResponseCode() == 0 ? "acknowledge success" : "acknowledge error =  " + billingResult2.getResponseCode())));
                                }
                            }
                        }
                        countDownLatch.countDown();
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    RiscoBillingLogger.getInstance().toLog("Billing system is not connected and not ready for check acknowledge state");
                    countDownLatch.countDown();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            countDownLatch.countDown();
        }
    }

    /**
     * Connects the singleton's client each time and, once setup finishes, posts the history and
     * the owned purchases to the main thread. On disconnect it still runs the queries but posts
     * nulls for both. When queryPurchases returns null, nothing is posted and the listener is
     * never called.
     */
    public void queryPurchaseHistoryAsync(OnPurchaceHistory listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
                    Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (pr != null) {
                        mainHandler.post(() -> listener.onFetch(list, pr.getPurchasesList()));
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
                    Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (pr != null) {
                        mainHandler.post(() -> listener.onFetch(null, null));
                    }
                });
            }
        });
    }

    /**
     * Verifies the purchase restored by confirmSubscriptionAcknowledgeState against the cloud.
     *
     * @param icapi
     * @return NO_NEED_TO_UPDATE_RC or ERROR_TRY_AGAIN
     */
    public static int updateRiscoCloud(ICAPI icapi) {
        // context is taken from ConstantsRisco rather than a parameter, so an activity must be
        // registered there before this runs.
        RGSystem system = RGSystem.getInstance();
        RGUser user = RGUser.getInstance();
        Activity context = ConstantsRisco.getActivity();

        String packageName = context.getPackageName();

        // When there is no restored purchase, nothing is sent and 1 is returned.
        if (restoredAcknoledgedPurchase != null && system != null && user != null) {
            ResponseJson gson = icapi.verifyGooglePurchase(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), packageName, restoredAcknoledgedPurchase.getSku(), restoredAcknoledgedPurchase.getPurchaseToken());
            // Cleared before the response is checked, so a failed verification is not sent again
            // by a later call.
            restoredAcknoledgedPurchase = null;
            if (gson != null && gson.isError()) {
                return ERROR_TRY_AGAIN;
            } else if (gson == null) {
                return ERROR_TRY_AGAIN;
            }
        }

        return NO_NEED_TO_UPDATE_RC;
    }

    private final static String CONFIRM_SUBSCRIPTION_TAG = "CONFIRM_SUBSCRIPTION_TAG";

    /**
     * Looks only at the first locally cached subscription. It stores that purchase in
     * restoredAcknoledgedPurchase before acknowledging it, so a later updateRiscoCloud can verify
     * it. It returns at once, without waiting for the connection.
     */
    @Deprecated
    public static void confirmSubscriptionAcknowledgeState(Context context) {
        RiscoBillingLogger.getInstance().toLog("App start, checking user state (init billing client)");
        final BillingClient client = BillingClient.newBuilder(context).enablePendingPurchases().setListener((billingResult, list) -> {
            LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "onPurchasesUpdated");
        }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                RiscoBillingLogger.getInstance().toLog("Billing setup is finish with result = " + billingResult.getResponseCode() + ", refresh history");
                //Получаем покупки записанные на устройстве
                Purchase.PurchasesResult pr = client.queryPurchases(BillingClient.SkuType.SUBS);
                List<Purchase> myPurchases = pr.getPurchasesList();
                LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "myPurchases = " + myPurchases);
                if (myPurchases != null && !myPurchases.isEmpty()) {
                    RiscoBillingLogger.getInstance().toLog("Local store purchase find....");
                    RiscoBillingLogger.getInstance().printLocalHistory(myPurchases);
                    Purchase purchase = myPurchases.get(0);
                    LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "purchaseAcknowledgement:  isAcknowledged " + purchase.isAcknowledged());
                    if (!purchase.isAcknowledged() && purchase.getPurchaseToken() != null) {
                        restoredAcknoledgedPurchase = purchase;
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(restoredAcknoledgedPurchase.getPurchaseToken())
                                .build();
                        client.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {
                            LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "acknowledgePurchaseParams:  PURCHASE TOKEN " + purchase.getPurchaseToken() + ", end <=");
                        });
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                RiscoBillingLogger.getInstance().toLog("Billing setup is finish due disconnection");
            }
        });
    }

    /**
     * On the first successful setup of this instance, it logs the owned purchases and runs a
     * history query before telling the listener that setup finished. Later setups report at once.
     * In both cases the listener gets the setup result, not the history result.
     */
    public void connect(BillingClientStateListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (!RiscoPay.this.isFirstSetupFinish.get()) {
                    Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    if (pr != null) {
                        List<Purchase> purchases = pr.getPurchasesList();
                        if (purchases != null) {
                            for (Purchase purchase : purchases) {
                                String state = "";
                                switch (purchase.getPurchaseState()) {
                                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                        state = "UNSPECIFIED_STATE";
                                        break;
                                }

                                LogDebug.i(TAG, "purchase [order ID = " + purchase.getOrderId() + ", state = " + state);
                            }
                        }
                    }

                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, purchaseHistoryRecordList) -> {
                        LogDebug.i(TAG, "Setup query purchase history async complete with " + billingResult1.getResponseCode());
                        // History OK with no owned purchases: report and mark setup done. Any
                        // other outcome, including a failed history query, falls through to the
                        // logging below and is still reported as setup finished.
                        if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (Objects.requireNonNull(pr.getPurchasesList()).isEmpty()) {
                                LogDebug.i(TAG, "Setup connection is ok: but not find a purchase for the user");
                                listener.onBillingSetupFinished(billingResult);
                                RiscoPay.this.isFirstSetupFinish.set(true);
                                return;
                            }
                        }

                        LogDebug.i(TAG, "Setup connection is ok:find a purchase for the user");

                        List<Purchase> purchases = pr.getPurchasesList();
                        if (purchases != null) {
                            for (Purchase purchase : purchases) {
                                String state = "";
                                switch (purchase.getPurchaseState()) {
                                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                        state = "UNSPECIFIED_STATE";
                                        break;
                                    case Purchase.PurchaseState.PENDING:
                                        state = "PENDING";
                                        break;
                                    case Purchase.PurchaseState.PURCHASED:
                                        state = "PURCHASED";
                                        break;
                                }

                                LogDebug.i(TAG, "purchase [order ID = " + purchase.getOrderId() + ", state = " + state);
                            }
                        }

                        listener.onBillingSetupFinished(billingResult);
                        RiscoPay.this.isFirstSetupFinish.set(true);
                    });
                } else {
                    listener.onBillingSetupFinished(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onBillingServiceDisconnected();
            }
        });
    }

    /**
     * Always queries the SUBS type; the response is posted to the main thread before the listener
     * runs.
     */
    public void getProductDetail(List<String> skus, SkuDetailsResponseListener listener) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skus).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> mainHandler.post(() -> listener.onSkuDetailsResponse(billingResult, skuDetailsList)));
    }

    /**
     * Turns the response code of a purchase update into a log message; codes with no case here,
     * such as 4, are recorded only by the first log line.
     */
    private void printBillingResultOnUpdate(BillingResult billingResult) {
        RiscoBillingLogger.getInstance().toLog("Purchase finish with state = " + billingResult.getResponseCode());
        switch (billingResult.getResponseCode()) {
            case -3:
                LogDebug.i(TAG, "purchaseFlow: Service timeout");
                RiscoBillingLogger.getInstance().toLog("The request has reached the maximum timeout before Google Play responds.");
                break;
            case -2:
                LogDebug.i(TAG, "purchaseFlow: feature not supported");
                RiscoBillingLogger.getInstance().toLog("Requested feature is not supported by Play Store on the current device.");
                break;
            case -1:
                LogDebug.i(TAG, "purchaseFlow: service disconnected");
                RiscoBillingLogger.getInstance().toLog("Play Store service is not connected now - potentially transient state.\n" + "\n" + "E.g. Play Store could have been updated in the background while your app was still running. \n" + "So feel free to introduce your retry policy for such use case. It should lead to a call to BillingClient.startConnection(BillingClientStateListener) right after or in some time after you received this code.");
                break;
            case 0:
                LogDebug.i(TAG, "purchaseFlow: PRODUCT IS  PURCHASED");
                break;
            case 1:
                LogDebug.i(TAG, "purchaseFlow: USER CANCELED");
                RiscoBillingLogger.getInstance().toLog("User pressed back or canceled a dialog.");
                break;
            case 2:
                LogDebug.i(TAG, "purchaseFlow: service SERVICE_UNAVAILABLE");
                RiscoBillingLogger.getInstance().toLog("Network connection is down.");
                break;
            case 3:
                LogDebug.i(TAG, "purchaseFlow: BILLING IS UNAVAILABLE");
                RiscoBillingLogger.getInstance().toLog("Billing API version is not supported for the type requested.");
                break;
            case 5:
                LogDebug.i(TAG, "purchaseFlow: developer error");
                RiscoBillingLogger.getInstance().toLog("Invalid arguments provided to the API. \nThis error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest.\n\nConstant Value: 5 (0x00000005)");
                break;
            case 6:
                LogDebug.i(TAG, "purchaseFlow: ERROR");
                RiscoBillingLogger.getInstance().toLog("Fatal error during the API action.");
                break;
            case 7:
                LogDebug.i(TAG, "purchaseFlow: ITEM ALREADY OWNED");
                RiscoBillingLogger.getInstance().toLog("Failure to purchase since item is already owned.");
                break;
            case 8:
                LogDebug.i(TAG, "purchaseFlow: item not owned");
                RiscoBillingLogger.getInstance().toLog("Failure to consume since item is not owned.");
                break;
        }
    }

    /**
     * SKU of the most recently started purchase; it keeps that value after the flow ends until the
     * next launch.
     */
    public String getPurchasingSku() {
        return purchasingSku;
    }

    /**
     * Stores the SKU and the popup flag before launching, so both are set even when the launch
     * fails. It launches on ConstantsRisco.getActivity(), not on the activity argument. Code 0
     * means the purchase window opened; the purchase outcome arrives later through the update
     * listener.
     */
    private BillingResult launchBillingFlow(Context activity, BillingFlowParams params) {
        purchasingSku = params.getSku();
        isSystemPopupShown.set(true); //флаг о включении системного окна покупки (не наш заскриненный, а системный от гугла), чтобы знать, что пользователь покупает и даже находится может уже внутри системного окна Гугла
        BillingResult billingResult = billingClient.launchBillingFlow(ConstantsRisco.getActivity(), params);
        RiscoBillingLogger.getInstance().toLog("launchBillingFlow state = " + billingResult.getResponseCode());
        switch (billingResult.getResponseCode()) {
            case -3:
                LogDebug.i(TAG, "purchaseFlow: Service timeout");
                break;
            case -2:
                LogDebug.i(TAG, "purchaseFlow: feature not supported");
                break;
            case -1:
                LogDebug.i(TAG, "purchaseFlow: service disconnected");
                break;
            case 0:
                LogDebug.i(TAG, "purchaseFlow: PRODUCT IS  PURCHASED");
                break;
            case 1:
                LogDebug.i(TAG, "purchaseFlow: USER CANCELED");
                break;
            case 2:
                LogDebug.i(TAG, "purchaseFlow: service SERVICE_UNAVAILABLE");
                break;
            case 3:
                LogDebug.i(TAG, "purchaseFlow: BILLING IS UNAVAILABLE");
                break;
            case 5:
                LogDebug.i(TAG, "purchaseFlow: developer error");
                break;
            case 6:
                LogDebug.i(TAG, "purchaseFlow: ERROR");
                break;
            case 7:
                LogDebug.i(TAG, "purchaseFlow: ITEM ALREADY OWNED");
                break;
            case 8:
                LogDebug.i(TAG, "purchaseFlow: item not owned");
                break;
        }

        return billingResult;
    }

    /**
     * Uses workedSite's billing details, so workedSite must be set.
     */
    public boolean checkPlatformConflict(Context context){
        return checkPlatformConflict(context,workedSite.getSiteBillingDetails());
    }

    /**
     * By default the flow replaces the current product using its SKU and the token of the first
     * owned purchase. For an Expired, OnGrace or Canceled site it is rebuilt as a plain purchase
     * without the old SKU.
     */
    public void purchaseFlow(SkuDetails skuDetails, String uid) {
        if (checkPlatformConflict(activity,workedSite.getSiteBillingDetails())) return;

        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setOldSku(getProductId(), getPurchaseKey()).setObfuscatedAccountId(uid).build();

        LogDebug.i("RiscoBilling", "Billing Detail : " + workedSite.getSiteBillingDetails() );
        int state = workedSite.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
        if (SubscriptionState.Expired.getKey() == state || state == SubscriptionState.OnGrace.getKey()  || state == SubscriptionState.Canceled.getKey()) {
            params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(uid).build();
        }
        BillingResult billingResult = launchBillingFlow(activity, params);
        Log.i(TAG, String.format("purchaseFlow: Response code %d", billingResult.getResponseCode()));
    }

    /**
     * Same logic with the billing details supplied by the caller for the state and the conflict
     * check, but the old SKU still comes from workedSite through getProductId.
     */
    public void purchaseFlow(SkuDetails skuDetails, String uid, SiteBillingDetails siteBillingDetails) {
        if (checkPlatformConflict(activity,siteBillingDetails)) return;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setOldSku(getProductId(), getPurchaseKey()).setObfuscatedAccountId(uid).build();

        LogDebug.i("RiscoBilling", "Billing Detail : "  + siteBillingDetails);

        int state = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();
        if (SubscriptionState.Expired.getKey() == state || state == SubscriptionState.OnGrace.getKey()  || state == SubscriptionState.Canceled.getKey()) {
            params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(uid).build();
        }
        launchBillingFlow(activity, params);
    }


    /**
     * A conflict exists only when the user already has a subscription whose platform key is
     * AppleProduction or AppleSandbox. The conflict dialog is then shown and true tells the caller
     * not to start a purchase. The context must be a FragmentActivity.
     */
    public boolean checkPlatformConflict(Context activity,SiteBillingDetails siteBillingDetails) {
        if (siteBillingDetails.getBasicAccess().isUserHaveSubscription()) {
            int sp = siteBillingDetails.getBasicAccess().getSubscriptionPlatform();
            if (sp == SubscriptionPlatform.AppleProduction.getKey()) {
                //Show dialog with other platform
                RiscoBillingLogger.getInstance().toLog("Here is platform conflict!");
                RiscoPayNavigation.getNavigation().showPlatformConflict((FragmentActivity) activity);
                return true;
            } else if (sp == SubscriptionPlatform.AppleSandbox.getKey()) {
                //Show dialog with other platform
                RiscoBillingLogger.getInstance().toLog("Here is platform conflict!");
                RiscoPayNavigation.getNavigation().showPlatformConflict((FragmentActivity) activity);
                return true;
            }
        }
        return false;
    }

    /**
     * The listener gets the acknowledge result on the main thread, 2000 ms after the billing
     * service answers.
     */
    public void purchaseAcknowledgement(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        RiscoBillingLogger.getInstance().toLog("purchaseAcknowledgement:  PURCHASE TOKEN " + purchaseToken + ", start =>");
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> mainHandler.postDelayed(() -> {
            RiscoBillingLogger.getInstance().toLog("purchaseAcknowledgement:  PURCHASE TOKEN " + billingResult.getResponseCode());
            listener.onAcknowledgePurchaseResponse(billingResult);
        }, 2000));
        LogDebug.i(TAG, "purchaseAcknowledgement:  PURCHASE TOKEN " + purchaseToken + ", end <=");
    }

    /**
     * A site on grace counts as not subscribed even when it has a subscription id; in every other
     * state the site is subscribed exactly when subscriptionId is non-null.
     */
    public static boolean isSubscribed() {
        RGSystem system = RGSystem.getInstance();
        BasicAccess basicAccess = workedSite.getSiteBillingDetails().getBasicAccess();
        if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OnGrace.getKey()) return false;
        return (basicAccess.getSubscriptionId() != null);
    }

    public static String getProductId() {
        RGSystem system = RGSystem.getInstance();
        return workedSite.getSiteBillingDetails().getBasicAccess().getProductId();
    }

    public static String getSubscriptionId() {
        RGSystem system = RGSystem.getInstance();
        return workedSite.getSiteBillingDetails().getBasicAccess().getSubscriptionId();
    }


    /**
     * Uses the same SKU as both the old and the new product, with the current token and DEFERRED
     * proration. Without an owned purchase token it only logs an error and launches nothing.
     */
    public void resubscribe(SkuDetails skuDetails) {
        if (getPurchaseKey() != null) {
            BillingFlowParams params = BillingFlowParams.newBuilder().setOldSku(skuDetails.getSku(), getPurchaseKey()).setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED).setSkuDetails(skuDetails).build();
            launchBillingFlow(activity, params);
        } else {
            Log.e(TAG, "resubscribe: ", new Throwable("Purchase token is empty"));
        }
    }

    /**
     * Opens the store's subscription management page for this SKU and package; the outcome comes
     * back tagged with RESUBSCRIPTION_STATE.
     */
    public void resubscribeByIntent(SkuDetails skuDetails, Fragment fragment) {
        String packageName = activity.getPackageName();// Activity packageName
        String url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", skuDetails.getSku(), packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        fragment.startActivityForResult(intent, RESUBSCRIPTION_STATE);
    }

    /**
     * Returns the commit result, true when the write reached storage, and false when an exception
     * is caught.
     */
    public boolean savePurchaseKey(String key) {
        try {
            if (key == null) {
                SharedPreferences.Editor editor = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                editor.remove(PURCHASE_TOKEN_KEY);
                return editor.commit();
            }
            if (key != null) {
                SharedPreferences.Editor editor = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                editor.putString(PURCHASE_TOKEN_KEY, key);
                return editor.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "ER: 2");
        }
        return false;
    }

    /**
     * Per-user and per-site flag keys are built by appending to these names: a user named "u" gets
     * "DO_NOT_SHOW_AGAIN_SUB_USER+for_u", and site 42 gets "DO_NOT_SHOW_NON_OPTIMAL_site_42".
     */
    public static final String DO_NOT_SHOW_AGAIN_SUB_USER = "DO_NOT_SHOW_AGAIN_SUB_USER";
    public static final String DO_NOT_SHOW_NON_OPTIMAL = "DO_NOT_SHOW_NON_OPTIMAL";
    /**
     * Writes false only under the bare DO_NOT_SHOW_NON_OPTIMAL key; the per-site keys written by
     * declineDoNotShowAgain and the per-user key are left as they are.
     */
    public static void cleareDoNotShowAgain() {
        try {
            SharedPreferences.Editor editor = RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
            editor.putBoolean(DO_NOT_SHOW_NON_OPTIMAL, false);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "ER: 2");
        }
    }

    public static void declineDoNotShowAgainForSubUser() {
        try {
            SharedPreferences.Editor editor = RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
            // The key includes the current user name, so each account on the device keeps its own
            // choice.
            editor.putBoolean(DO_NOT_SHOW_AGAIN_SUB_USER + "+for_" + RGUser.getInstance().getUserName(), true);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "ER: 2");
        }
    }

    public static boolean isDoNotShowAgainForSubUserPopupDeclined() {
        try {
            // Defaults to false when the flag was never written or the lookup throws, so the popup
            // is shown.
            return RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(DO_NOT_SHOW_AGAIN_SUB_USER + "+for_" + RGUser.getInstance().getUserName(), false);
        } catch (Exception e) {
            Log.e(TAG, "ER: 2");
            return false;
        }
    }

    public static void declineDoNotShowAgain() {
        try {
            SharedPreferences.Editor editor = RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
            // Uses workedSite's id, so the flag applies to the site being viewed;
            // isNonOptimalPopupDeclined reads it back with the same id.
            editor.putBoolean(DO_NOT_SHOW_NON_OPTIMAL + "_site_" + workedSite.getId(), true);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "ER: 2");
        }
    }

    public static boolean isNonOptimalPopupDeclined(int siteid) {
        try {
            return RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(DO_NOT_SHOW_NON_OPTIMAL + "_site_" + siteid, false);
        } catch (Exception e) {
            Log.e(TAG, "ER: 2");
            return false;
        }
    }

    /**
     * Returns the token of the first subscription in the local cache, or null without a client or
     * when no subscription is owned; purchase and purchaseFlow pass it as the old-purchase token.
     */
    public String getPurchaseKey() {
        Purchase.PurchasesResult purchasesResult = null;
        if (billingClient != null) {
            purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchasesResult != null) {
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                if (!purchases.isEmpty()) {
                    return purchases.get(0).getPurchaseToken();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * True only for a grand-master user whose site state is neither NotRequired nor OwnerHasToPay,
     * and whose end-user billing context exists with a state other than 1 or 2. A missing site,
     * billing details, access or context gives false.
     */
    public static boolean isBillingActive(Site site) {
        if (site != null && site.isUserGrandMaster() && site.getSiteBillingDetails() !=null && site.getSiteBillingDetails().getBasicAccess() != null) {
            int state = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
            String subscriptionId = site.getSiteBillingDetails().getBasicAccess().getSubscriptionId();
            EndUserBillingContext endUserBillingContext = RGSystem.getInstance().getEndUserBillingContext();
            if (endUserBillingContext != null) {
                int state2 = endUserBillingContext.getState();
                if (state != SubscriptionState.NotRequired.getKey() && state != SubscriptionState.OwnerHasToPay.getKey() && site.isUserGrandMaster() && state2 != 1 && state2 != 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always a one-element list holding workedSite's product id, which can be a null element.
     */
    public List<String> getUserSubs() {
        List<String> userInitialSubs = new ArrayList<>();
        userInitialSubs.add(workedSite.getSiteBillingDetails().getBasicAccess().getProductId());
        return userInitialSubs;
    }

    public List<String> getOptimalSubs() {
        return getOptimalSubs(getUserSubs());
    }

    /**
     * The SKU returned depends only on getOptimalPayedCountSiteNum; the first entry of userSubs
     * does not change which SKU comes back.
     */
    public List<String> getOptimalSubs(List<String> userSubs) {
        String userInitialSubs = null;
        if (userSubs.size() > 0) {
            userInitialSubs = userSubs.get(0);
        }

        if (userInitialSubs != null) {

            int currentSiteCount = getPayedSiteCount(userInitialSubs);
            return getSubscriptionForSites(getOptimalPayedCountSiteNum());
        }

        return getSubscriptionForSites(getOptimalPayedCountSiteNum());

    }

    /**
     * Maps a SKU to the number of sites it pays for by substring match, so "_fc" variants map the
     * same: "riscobasicpackage_4_6_fc" gives 6. nolimit gives 11, and null or unknown ids give 0.
     */
    private int getPayedSiteCount(String sub) {
        if (sub != null) {
            if (sub.toLowerCase().contains("riscobasicpackage_1_1")) return 1;
            else if (sub.toLowerCase().contains("riscobasicpackage_2_2")) return 2;
            else if (sub.toLowerCase().contains("riscobasicpackage_3_3")) return 3;
            else if (sub.toLowerCase().contains("riscobasicpackage_4_6")) return 6;
            else if (sub.toLowerCase().contains("riscobasicpackage_7_10")) return 10;
            else if (sub.toLowerCase().contains("riscobasicpackage_nolimit")) return 11;
        }
        return 0;
    }

    /**
     * For the first package name: counts 1 to 3 map to their own SKU, 4 to 6 to the 4_6 SKU, 7 to
     * 10 to the 7_10 SKU, and every other count, including 0, to nolimit. So 0 billable sites
     * yields nolimit. The second package name adds the "_fc" suffix, and any other package name
     * gets an empty list.
     */
    private List<String> getSubscriptionForSites(int sCount) {
        List<String> optimalSubs = new ArrayList<>();
        String packageName = RiscoApplication.getCurrentInstance().getPackageName();

        if (packageName.equals("com.homeguard")) {
            switch (sCount) {
                case 1:
                    optimalSubs.add("riscobasicpackage_1_1");
                    break;
                case 2:
                    optimalSubs.add("riscobasicpackage_2_2");
                    break;
                case 3:
                    optimalSubs.add("riscobasicpackage_3_3");
                    break;
                default: {
                    if (sCount >= 4 && sCount <= 6) {
                        optimalSubs.add("riscobasicpackage_4_6");
                    } else if (sCount >= 6 && sCount <= 10) {
                        optimalSubs.add("riscobasicpackage_7_10");
                    } else {
                        optimalSubs.add("riscobasicpackage_nolimit");
                    }
                }
            }
        } else if (packageName.equals("com.homeguardapp")) {
            optimalSubs.clear();
            switch (sCount) {
                case 1:
                    optimalSubs.add("riscobasicpackage_1_1_fc");
                    break;
                case 2:
                    optimalSubs.add("riscobasicpackage_2_2_fc");
                    break;
                case 3:
                    optimalSubs.add("riscobasicpackage_3_3_fc");
                    break;
                default: {
                    if (sCount >= 4 && sCount <= 6) {
                        optimalSubs.add("riscobasicpackage_4_6_fc");
                    } else if (sCount >= 6 && sCount <= 10) {
                        optimalSubs.add("riscobasicpackage_7_10_fc");
                    } else {
                        optimalSubs.add("riscobasicpackage_nolimit_fc");
                    }
                }
            }
        }

        if (!optimalSubs.isEmpty()) {
            LogDebug.i(TAG, "Best package is " + optimalSubs.get(0));
        }
        return optimalSubs;
    }

    /**
     * Same mapping as getSubscriptionForSites, but the count comes from getSiteNum, which also
     * counts active sites that have no product id.
     */
    public List<String> getBestSuitableSubs() {
        List<String> goodSubs = new ArrayList<>();
        int sCount = getSiteNum();
        String packageName = RiscoApplication.getCurrentInstance().getPackageName();

        if (packageName.equals("com.homeguard")) {
            switch (sCount) {
                case 1:
                    goodSubs.add("riscobasicpackage_1_1");
                    break;
                case 2:
                    goodSubs.add("riscobasicpackage_2_2");
                    break;
                case 3:
                    goodSubs.add("riscobasicpackage_3_3");
                    break;
                default: {
                    if (sCount >= 4 && sCount <= 6) {
                        goodSubs.add("riscobasicpackage_4_6");
                    } else if (sCount >= 6 && sCount <= 10) {
                        goodSubs.add("riscobasicpackage_7_10");
                    } else {
                        goodSubs.add("riscobasicpackage_nolimit");
                    }
                }
            }
        } else if (packageName.equals("com.homeguardapp")) {
            goodSubs.clear();
            switch (sCount) {
                case 1:
                    goodSubs.add("riscobasicpackage_1_1_fc");
                    break;
                case 2:
                    goodSubs.add("riscobasicpackage_2_2_fc");
                    break;
                case 3:
                    goodSubs.add("riscobasicpackage_3_3_fc");
                    break;
                default: {
                    if (sCount >= 4 && sCount <= 6) {
                        goodSubs.add("riscobasicpackage_4_6_fc");
                    } else if (sCount > 6 && sCount <= 10) {
                        goodSubs.add("riscobasicpackage_7_10_fc");
                    } else {
                        goodSubs.add("riscobasicpackage_nolimit_fc");
                    }
                }
            }
        }

        if (!goodSubs.isEmpty()) {
            LogDebug.i(TAG, "Best package is " + goodSubs.get(0));
        }
        return goodSubs;
    }

    /**
     * Counts grand-master sites with billing details whose state is not NotRequired, skipping
     * Active sites with no product id. Example: NotRequired, Active with null product and Expired
     * sites give a count of 1.
     */
    public int getOptimalPayedCountSiteNum() {
        int count = 0;
        ArrayList<Site> sites = system.getArraySites();
        for (int i = 0; i < sites.size(); i++) {
            Site site = sites.get(i);
            if (site.isUserGrandMaster() && site.getSiteBillingDetails() != null) {
                BasicAccess basicAccess = site.getSiteBillingDetails().getBasicAccess();
                if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey() && !(basicAccess.getSiteSubscriptionState() == SubscriptionState.Active.getKey() && basicAccess.getProductId() == null)) {
                    count++;
                }
            }
        }
        LogDebug.i(TAG, "Count " + count);
        return count;
    }

    /**
     * Counts every grand-master site with billing details except those in the NotRequired state.
     */
    public int getSiteNum() {
        int count = 0;
        ArrayList<Site> sites = system.getArraySites();
        for (int i = 0; i < sites.size(); i++) {
            Site site = sites.get(i);
            if (site.isUserGrandMaster() && site.getSiteBillingDetails() != null) {
                if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey()) {
                    count++;
                }
            }
        }
        LogDebug.i(TAG, "Count " + count);
        return count;
    }

    /**
     * Similar to getOptimalPayedCountSiteNum, but it skips Active sites whose subscription id, not
     * product id, is null, and it returns the sites rather than a count.
     */
    public List<Site> getBillableList() {
        List<Site> billings = new ArrayList<>();
        ArrayList<Site> sites = system.getArraySites();
        for (int i = 0; i < sites.size(); i++) {
            Site site = sites.get(i);
            if (site.getSiteBillingDetails() == null) continue;
            if (site.isUserGrandMaster()) {
                if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey() && !(site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Active.getKey() && site.getSiteBillingDetails().getBasicAccess().getSubscriptionId() == null)) {
                    billings.add(site);
                }
            }
        }
        return billings;
    }

    /**
     * The list order (4_6, 7_10, 2_2, 1_1, 3_3, nolimit) is not capacity order; nextPlan compares
     * list positions, so changing this order changes when the change-price view appears.
     */
    public List<String> getSKList() {
        List<String> mSkuList = new ArrayList<>();
        String packageName = RiscoApplication.getCurrentInstance().getPackageName();

        mSkuList.add("riscobasicpackage_4_6");
        mSkuList.add("riscobasicpackage_7_10");
        mSkuList.add("riscobasicpackage_2_2");
        mSkuList.add("riscobasicpackage_1_1");
        mSkuList.add("riscobasicpackage_3_3");
        mSkuList.add("riscobasicpackage_nolimit");

        if (packageName.equals("com.homeguardapp")) {
            mSkuList.clear();
            mSkuList.add("riscobasicpackage_4_6_fc");
            mSkuList.add("riscobasicpackage_7_10_fc");
            mSkuList.add("riscobasicpackage_2_2_fc");
            mSkuList.add("riscobasicpackage_1_1_fc");
            mSkuList.add("riscobasicpackage_3_3_fc");
            mSkuList.add("riscobasicpackage_nolimit_fc");
        }

        return mSkuList;
    }

    /**
     * The pattern has no zone, so the text is read in the device's default zone. Whole days are
     * truncated, so an expiry 10 days away gives true, one 20 hours away gives 0 and false, and a
     * past date gives 0 and false.
     */
    public static boolean isExpirationAlertBefore2Week(String serverDateTime) throws ParseException {
        SimpleDateFormat formatForExpiryTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date serverDate = formatForExpiryTime.parse(serverDateTime);
        long days = RiscoPay.dayDifference(Calendar.getInstance().getTime(), serverDate);
        if (days > 0 && days <= 14) {
            return true;
        }
        return false;
    }

    /**
     * Formats the current time as UTC wall-clock text in the same pattern the server dates use.
     */
    public static String utcDateTimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = new Date();
        final String utcTime = sdf.format(date);
        return utcTime;
    }

    /**
     * Both strings go through the same default-zone parser, so formatting now in UTC and parsing
     * it again makes the comparison treat serverDateTime as UTC. A negative difference means the
     * date has passed.
     */
    public static boolean isExpired(String serverDateTime) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date serverDate = sdf.parse(serverDateTime);
        Date date = sdf.parse(utcDateTimeAsString());
        long diff = timeDifference(date, serverDate);
        if (diff < 0) {
            return true;
        }
        return false;
    }

    //Whole days from today to serverDate; 0 if serverDate has passed, 1 if equal
    public static long dayDifference(Date today, Date serverDate) {
        if (today.compareTo(serverDate) > 0) {
            LogDebug.i(TAG, "today is after serverDate");
            return 0;
        } else if (today.compareTo(serverDate) < 0) {
            LogDebug.i(TAG, "today is before serverDate");
        } else if (today.compareTo(serverDate) == 0) {
            LogDebug.i(TAG, "today is equal to serverDate");
            return 1;
        }

        // TimeUnit.convert truncates toward zero: 36 hours gives 1 day and 23 hours gives 0.
        long diff = serverDate.getTime() - today.getTime();

        LogDebug.i(TAG, "Days: " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    //Milliseconds from today to serverDate, negative if serverDate has passed
    public static long timeDifference(Date today, Date serverDate) {
        // Only a debug log is written here; callers compare the raw millisecond difference, and a
        // negative value means serverDate is before today.
        long diff = serverDate.getTime() - today.getTime();

        LogDebug.i(TAG, "Days: " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
        return diff;
    }

    public static ArrayList<Site> getResignSites() {
        return reginSites;
    }

    /**
     * Shows the change-price view when the auto-renew product sits earlier in getSKList than the
     * current one. Example: current 2_2 at index 2 and auto-renew 4_6 at index 0, and 2 > 0 shows
     * it. A current id missing from the list gives -1 and never shows it; a missing auto-renew id
     * with a found current id always shows it.
     */
    public void nextPlan(SiteBillingDetails siteBillingDetails) {
        if (siteBillingDetails.getBasicAccess() == null) return;
        if (siteBillingDetails.getBasicAccess().getAutoRenewProductId() == null) {
            LogDebug.i(TAG, "AutoReviewProductId is empty");
            return;
        }
        if (siteBillingDetails.getBasicAccess().getProductId() == null) {
            LogDebug.i(TAG, "ProductId is empty");
            return;
        }

        List<String> availablePacackes = getSKList();

        int currentPAckage = -1;
        int nextPackage = -1;

        for (int i = 0; i < availablePacackes.size(); i++) {
            if (availablePacackes.get(i).equals(siteBillingDetails.getBasicAccess().getProductId())) {
                currentPAckage = i;
            }

            if (availablePacackes.get(i).equals(siteBillingDetails.getBasicAccess().getAutoRenewProductId())) {
                nextPackage = i;
            }
        }

        if (currentPAckage > nextPackage) {
            RiscoPayNavigation.getNavigation().showChangePriceView((FragmentActivity) activity, siteBillingDetails);
        }
    }

    /**
     * Returns null without launching on a platform conflict. The first branch, for no product, the
     * same product, no token, Expired or Canceled, builds a plain purchase only for Expired,
     * OnGrace or Canceled. Otherwise params stays null, so an Active site with no product id
     * launches nothing.
     */
    public BillingResult purchase(Subscription subs) {
        RiscoBillingLogger.getInstance().toLog("Start purchase for " + subs.getBilling().toString());
        BillingFlowParams params = null;
        if (checkPlatformConflict(activity,workedSite.getSiteBillingDetails())) {
            RiscoBillingLogger.getInstance().toLog("Canceled: Invalid platform");
            return null;
        }

        String userProductId = getProductId();
        String seletectedId = subs.getId();

        UserInfo userData = RGSystem.getInstance().getUserInfo();
        int state = workedSite.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
        // OnGrace is not in this condition, so an OnGrace site with a different product and a
        // token goes to the else branch: current "1_1", selected "2_2" and a token present give a
        // replacement with the old SKU.
        if (userProductId == null || userProductId.equalsIgnoreCase(seletectedId) || getPurchaseKey() == null || SubscriptionState.Expired.getKey() == state || state == SubscriptionState.Canceled.getKey()) {
            LogDebug.i(TAG, "Billing Detail : " + workedSite.getSiteBillingDetails());
            if (SubscriptionState.Expired.getKey() == state || state == SubscriptionState.OnGrace.getKey() || state == SubscriptionState.Canceled.getKey()) {
                params = BillingFlowParams.newBuilder().setSkuDetails(subs.getBilling()).setObfuscatedAccountId(Integer.toString(userData.getUserId())).build();
            }
        } else {
            RiscoBillingLogger.getInstance().toLog("User try to change subscription package old = " + getProductId());
            LogDebug.i(TAG, "Billing OldSku : " + getProductId() + ", Purchase key = " + getPurchaseKey() + ", selected " + subs.getBilling());
            params = BillingFlowParams.newBuilder().setSkuDetails(subs.getBilling()).setOldSku(getProductId(), getPurchaseKey()).setObfuscatedAccountId(Integer.toString(userData.getUserId())).build();
        }

        return params != null ? launchBillingFlow(activity, params) : null;
    }

    /**
     * Deletes each site id synchronously. The try wraps the whole loop, so an id that fails to
     * parse, or any other exception, stops the remaining deletions.
     */
    public static void resignFromSitesOnRestart(ICAPI icapi, ArrayList<String> arrayList) {
        RGSystem system = RGSystem.getInstance();
        RGUser user = RGUser.getInstance();

        if (system != null && user != null && arrayList != null) {
            try {
                for (int i = 0; i < arrayList.size(); i++) {
                    icapi.siteDelete(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), null, Integer.parseInt(arrayList.get(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each deletion is queued through ICAPI.execute, and the callback gets true right after
     * queuing, before any deletion has finished or reported errors.
     */
    public void resignFromSites(List<Site> arrayList, FragmentActivity activity, Callback<Boolean> callback) {
        LogDebug.i(TAG, "resignFromSites ");
        for (int i = 0; i < arrayList.size(); i++) {
            resign(arrayList.get(i), activity);
        }
        if (callback != null) {
            callback.done(true);
        }
    }

    private void resign(Site site, FragmentActivity activity) {
        // Runs on the ICAPI executor; an error response is only logged through LogDebug and does
        // not reach the caller.
        ICAPI.execute(() -> {
            LogDebug.i(TAG, "resign: with the site " + site);
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI icapi = new ICAPI();
            ResponseJson gson = icapi.siteDelete(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), null, site.getId());
            LogDebug.i(TAG, "Response during the resign " + gson.getResponse());
            if (ICAPI.isError(ConstantsRisco.getActivity(), gson.getResponseState())) {
                LogDebug.e(TAG, "Errror is " + gson.getErrorText());
            }
        });
    }

    public static Site getSiteForLogin() {
        return siteForLogin;
    }

    /**
     * Clears the site stored for login; nothing in this class sets siteForLogin to a value.
     */
    public static void releaseSiteForLogin() {
        siteForLogin = null;
    }

    /**
     * Verify purchase migrate data into the cloud
     *
     * @param productId    product which is purchase
     * @param purchaseHash purchase token returned by Google
     */
    public void verifyRiscoPurchase(Context activity, String productId, String purchaseHash) {
        verifyRiscoPurchase(activity, productId, purchaseHash, null);
    }

    /**
     * Order matters: acknowledge first, then on a background thread verify with the cloud (passing
     * whether the acknowledgement succeeded), then reload billing data, then post runnable to the
     * main thread. runnable also goes to verifyOnRC so that a retry started there posts it again.
     */
    public void verifyRiscoPurchase(Context activity, String productId, String purchaseHash, Runnable runnable) {
        RiscoBillingLogger.getInstance().toLog("Start purchase verification from " + activity);
        purchaseAcknowledgement(purchaseHash, billingResult -> {
            RiscoBillingLogger.getInstance().toLog("Acknowledgement result  " + (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) + ", code = " + billingResult.getResponseCode());

            ICAPI.execute(() -> {
                RGSystem system = RGSystem.getInstance();
                RGUser user = RGUser.getInstance();
                String packageName = activity.getPackageName();
                ICAPI icapi = new ICAPI();

                verifyOnRC(icapi, productId, purchaseHash, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK, runnable);

                updateBillingData(activity, state -> {
                    if (runnable != null) {
                        mainHandler.post(runnable);
                    }
                });
            });
        });
    }

    /**
     * On an error response it shows the blocking error dialog through showError, so it must run
     * off the main thread. RETRY verifies again recursively when the acknowledgement succeeded,
     * and otherwise restarts the whole acknowledge-and-verify sequence. SEND_LOGS asks the
     * application to send logs. A null response is only logged.
     */
    private void verifyOnRC(ICAPI icapi, String skuId, String purchaseHash, boolean b, Runnable runnable) {
        try {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();

            String packageName = activity.getPackageName();
            ResponseJson gson = icapi.verifyGooglePurchase(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), packageName, skuId, purchaseHash);
            RiscoBillingLogger.getInstance().toLog("verifyGooglePurchase responce = " + gson);
            if (gson != null && gson.isError()) {
                RiscoBillingLogger.getInstance().toLog("Verification against RC failed " + gson);
                int check = showError(gson.getStatus());
                switch (check) {
                    case 1: {
                        ConstantsRisco.getActivity().runOnUiThread(() -> {
                            DialogManager.getInstance().showLoadingDialog(ConstantsRisco.getActivity(), null);
                        });
                        if (b)
                            verifyOnRC(icapi, skuId, purchaseHash, b, runnable);
                        else
                            verifyRiscoPurchase(ConstantsRisco.getActivity(), skuId, purchaseHash, runnable);
                    }
                    break;
                    case 2: {
                        ConstantsRisco.getActivity().runOnUiThread(() -> {
                            DialogManager.getInstance().showLoadingDialog(ConstantsRisco.getActivity(), null);
                        });
                        RiscoApplication.getCurrentInstance().askToSendLogs();
                    }
                    break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the sites billing data and replaces the worked site with its updated copy.
     */
    public void updateBillingData(Context activity, Callback<Boolean> resultListener) {
        // On a successful refresh, workedSite is replaced by a copy of the refreshed site with the
        // same id and the callback gets true; when the refresh returns false, the callback gets
        // false.
        ICAPI.execute(() -> {
            LogDebug.i(TAG, "updateBillingData  =>");
            try {
                RGSystem system = RGSystem.getInstance();
                ICAPI icapi = new ICAPI();
                LogDebug.i(TAG, "workedSite 2 " + workedSite);
                if (system.refreshOnPurchaseUpdate(icapi)) {
                    ArrayList<Site> sites = system.getArraySites();
                    for (Site site : sites) {
                        if (site.getSiteBillingDetails() != null && site.getSiteBillingDetails().getBasicAccess() != null) {
                            LogDebug.i(TAG, "updateBillingData  => site = " + site.getSiteBillingDetails().getBasicAccess());
                        }
                        if (workedSite != null && workedSite.getId() == site.getId()) {
                            LogDebug.i(TAG, "updateBillingData  => workedSite = " + workedSite.getSiteBillingDetails().getBasicAccess());
                            workedSite = site.copy();
                            break;
                        }
                    }
                    resultListener.done(true);
                    return;
                }
            } catch (Exception e) {
                LogDebug.i(TAG, "Exception in Get Site List " + e);
                resultListener.done(false);
            }
            resultListener.done(false);
        });
    }

    /**
     * Same test as isUserHaveCanceledSubscription: true only when workedSite's billing state is
     * Canceled; a null site, details or access gives false.
     */
    public boolean isUserHaveSubscriptionCanceled() {
        return workedSite != null && workedSite.getSiteBillingDetails() != null && workedSite.getSiteBillingDetails().getBasicAccess() != null && workedSite.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Canceled.getKey();
    }

    /**
     * Delegates to the flag in the worked site's basic access; false when the site, its billing
     * details or access is null.
     */
    public boolean isUserHaveSubscription() {
        return workedSite != null && workedSite.getSiteBillingDetails() != null && workedSite.getSiteBillingDetails().getBasicAccess() != null ? workedSite.getSiteBillingDetails().getBasicAccess().isUserHaveSubscription() : false;
    }

    /**
     * Sends the free-trial acknowledgement in the background and reports through the callback; an
     * error response is only logged and the callback is still given true.
     */
    public void existingUserAcknowledgeFreeTrial(FragmentActivity activity, Callback<Boolean> callback) {
        ICAPI.execute(() -> {
            try {
                ICAPI icapi = new ICAPI();
                RGSystem system = RGSystem.getInstance();
                RGUser user = RGUser.getInstance();
                ResponseJson gson = icapi.existingUserAcknowledgeFreeTrial(activity, system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()));
                if (ICAPI.isError(activity, gson.getResponseState())) {
                    LogDebug.e(TAG, "Errror is " + gson.getErrorText());
                    callback.done(true);
                }
            } catch (Exception e) {
                callback.done(false);
            }
            callback.done(true);
        });
    }

    public boolean isUserHaveCanceledSubscription() {
        return workedSite != null && workedSite.getSiteBillingDetails() != null && workedSite.getSiteBillingDetails().getBasicAccess() != null && workedSite.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Canceled.getKey();
    }


    /**
     * True only for a non-blank auto-renew product id; a value made only of spaces counts as
     * absent.
     */
    public boolean isUserHaveAutoRenewedSubscription() {
        return workedSite != null && workedSite.getSiteBillingDetails() != null && workedSite.getSiteBillingDetails().getBasicAccess() != null && workedSite.getSiteBillingDetails().getBasicAccess().getAutoRenewProductId() != null && workedSite.getSiteBillingDetails().getBasicAccess().getAutoRenewProductId().trim().length() > 0;
    }

    /**
     * True when the product that renews differs, ignoring case, from the current product, meaning
     * a plan change takes effect at renewal; false when either id is missing.
     */
    public boolean isAutoRenewedSubscritionInFeature() {
        if (workedSite != null && workedSite.getSiteBillingDetails() != null && workedSite.getSiteBillingDetails().getBasicAccess() != null) {
            BasicAccess basicAccess = workedSite.getSiteBillingDetails().getBasicAccess();
            if (basicAccess.getProductId() != null && basicAccess.getAutoRenewProductId() != null) {
                return !basicAccess.getProductId().equalsIgnoreCase(basicAccess.getAutoRenewProductId());
            }
        }
        return false;
    }

    /**
     * Compares capacities from getPayedSiteCount. Example: the user holds 4_6 (6) and two sites
     * are billable, so the optimal plan is 2_2 (2); 6 > 2 gives NonOptimal. Without a subscription
     * the result is Optimal, and any exception gives NonOptimal.
     */
    public SubscriptionCampationState isUserHaveNonOptimalSubscription() {
        try {
            if (riscoPay.isUserHaveSubscription()) {
                List<String> userSubscrions = getUserSubs();
                if (userSubscrions.isEmpty()) {
                    return SubscriptionCampationState.SubscriptionNoExist;
                }
                List<String> optimalSubscrions = getOptimalSubs();
                String userInitialSubscription = userSubscrions.get(0);
                String optimalSubscription = optimalSubscrions.get(0);
                if (getPayedSiteCount(userInitialSubscription) > getPayedSiteCount(optimalSubscription)) {
                    return SubscriptionCampationState.SubscriptionNonOptimal;
                }
                return SubscriptionCampationState.SubscriptionOptimal;
            }
            return SubscriptionCampationState.SubscriptionOptimal;
        } catch (Exception e) {
            return SubscriptionCampationState.SubscriptionNonOptimal;
        }
    }

    /**
     * Optimal only when the capacities match exactly. Example: 1_1 (1) against three billable
     * sites, optimal 3, gives NonOptimal. An empty optimal list throws IndexOutOfBoundsException,
     * which is caught and also gives NonOptimal.
     */
    public SubscriptionCampationState isUserHaveOptimalSubscription() {
        try {
            List<String> userSubscrions = getUserSubs();
            List<String> optimalSubscrions = getOptimalSubs();
            String userInitialSubscription = userSubscrions.get(0);
            String optimalSubscription = optimalSubscrions.get(0);
            if (getPayedSiteCount(userInitialSubscription) == getPayedSiteCount(optimalSubscription)) {
                return SubscriptionCampationState.SubscriptionOptimal;
            }
            return SubscriptionCampationState.SubscriptionNonOptimal;
        } catch (Exception e) {
            return SubscriptionCampationState.SubscriptionNonOptimal;
        }
    }

    /**
     * Unlike the two methods above, exceptions from empty lists are not caught here, so callers
     * see them.
     */
    public boolean isUserHaveSmallerThenHisNeeds() {
        if (isUserHaveSubscription()) {
            List<String> userSubscrions = getUserSubs();
            List<String> optimalSubscrions = getOptimalSubs();
            String userInitialSubscription = userSubscrions.get(0);
            String optimalSubscription = optimalSubscrions.get(0);
            return getPayedSiteCount(userInitialSubscription) < getPayedSiteCount(optimalSubscription);
        }
        return false;
    }

    /**
     * True when the current plan covers more sites than the billable-site count needs, e.g. 10
     * against an optimal 3.
     */
    public boolean isUserHaveLargestThenHisNeeds() {
        if (isUserHaveSubscription()) {
            List<String> userSubscrions = getUserSubs();
            List<String> optimalSubscrions = getOptimalSubs();
            String userInitialSubscription = userSubscrions.get(0);
            String optimalSubscription = optimalSubscrions.get(0);
            return getPayedSiteCount(userInitialSubscription) > getPayedSiteCount(optimalSubscription);
        }
        return false;
    }

    /**
     * Values returned by showError: dialog button 0 maps to RETRY, button 3 to SEND_LOGS, and any
     * other button to CONTINUE, which is also the default.
     */
    public static final int CONTINUE= 3;
    public static final int SEND_LOGS= 2;
    public static final int RETRY= 1;

    /**
     *
     * @return 3 - Cancel, 2 - Send log, 1 - Retry
     */
    public static int showError() {
        return showError(getLastSyncError());
    }

    /**
     *
     * @param errorkey error status shown in the dialog
     * @return 3 - Cancel, 2 - Send log, 1 - Retry
     */
    public static int showError(int errorkey) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicInteger result = new AtomicInteger(CONTINUE);
        ConstantsRisco.getActivity().runOnUiThread(() -> {
            // Dismisses any loading dialog first so the error dialog is not covered by it.
            DialogManager.getInstance().dismissDialogLoading();
            DialogUI.dialogBillingErrorMessage(errorkey, (dialog1, which) -> {
                if (which == 0) {
                    result.set(RETRY);
                } else if (which == 3) {
                    result.set(SEND_LOGS);
                } else {
                    result.set(CONTINUE);
                }
                countDownLatch.countDown();
            }).show();
        });

        try {
            countDownLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.get();
    }


    /**
     * State about subscription details of the site
     */
    public enum SubscriptionCampationState {
        SubscriptionNoExist,

        SubscriptionNoChanged,

        SubscriptionAreEqual,

        SubscriptionIsBigger,

        SubscriptionIsSmaller,

        SubscriptionOptimal,

        SubscriptionNonOptimal,
    }

    private interface CheckSubscriptionCallback {
        void onCheck(SubscriptionCampationState state);
    }


    /**
     * Compare current package with selected by user
     *
     * @param subscription selected by user package
     */
    public SubscriptionCampationState compareWithUser(Subscription subscription) {
        List<String> userSubscrions = getUserSubs();
        List<String> optimalSubscrions = getOptimalSubs();
        String selectedSubscription = subscription.getId();
        String userInitialSubscription = userSubscrions.get(0);
        String optimalSubscription = optimalSubscrions.get(0);

        int selectedNum = getPayedSiteCount(selectedSubscription);
        int userNum = getPayedSiteCount(userInitialSubscription);
        int optimalNum = getPayedSiteCount(optimalSubscription);

        if (selectedNum == optimalNum && selectedNum == userNum) {
            return SubscriptionCampationState.SubscriptionAreEqual;
        } else if (selectedNum == optimalNum && selectedNum != userNum) {
            return SubscriptionCampationState.SubscriptionOptimal;
        } else if (selectedNum != optimalNum && selectedNum > optimalNum) {
            return SubscriptionCampationState.SubscriptionIsBigger;
        } else if (selectedNum != optimalNum && selectedNum < optimalNum) {
            return SubscriptionCampationState.SubscriptionIsSmaller;
        }
        return SubscriptionCampationState.SubscriptionNoChanged;
    }


    public void showDaysDiffsUi(Date expirationDate, View view) {
        TextView alertText = view.findViewById(R.id.alert_text);
        ImageView alertClock = view.findViewById(R.id.alert_clock);
        Date current = new Date();
        // Whole days are truncated, and a past or sub-day expiry gives 0, which is raised to 1 so
        // the text never shows "0 days". Example: 2.5 days away gives 2, which is red, uses the
        // plural string and animates.
        long days = dayDifference(current, expirationDate);
        if (days == 0) {
            days = 1;
        }

        if (days <= 3) {
            ImageViewCompat.setImageTintList(
                    alertClock,
                    ColorStateList.valueOf(view.getContext().getColor(R.color.red)));
            alertText.setTextColor(view.getContext().getColor(R.color.red));
        }

        // The singular string is used for 1 day and the plural one for more.
        if (days <= 1) {
            alertText.setText(String.format(view.getContext().getString(R.string.day_left), days));
        } else {
            alertText.setText(String.format(view.getContext().getString(R.string.days_left), days));
        }

        if (days <= 3) {
            startAnimation(view, true);
        }
    }

    /**
     * Attaches the loaded animation to the view rather than starting it immediately; fast gives a
     * 1000 ms duration and otherwise 500 ms.
     */
    private void startAnimation(View v, boolean fast) {
        Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.record_indicator_animation);
        if (fast) {
            animation.setDuration(1000);
        } else {
            animation.setDuration(500);
        }

        v.setAnimation(animation);
    }


    /**
     * True while any of the six subscription popups reports itself shown, so callers can avoid
     * stacking billing dialogs.
     */
    public static boolean isAnyBillingDialogShown() {
        return ExistingUserFragmentOne.isShown() ||
                ExistingUserFragmentTwo.isShown() ||
                ExistingUserFragmentThree.isShown() ||
                SubscriptionGMPopupFragment.isShown() ||
                SubscriptionNonGMPopupFragment.isShown() ||
                SubscriptionIsNotOptimalFragment.isShown();
    }
}

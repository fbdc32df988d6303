/*
 * Shows the subscription products offered through Play Billing and sends purchase results back
 * into the app. onCreate gets the shared RiscoPay helper, and onViewCreated wires the list and
 * buttons before connecting billing. Once the connection reports OK, it queries the single product
 * id, turns each returned detail into a Subscription row and starts a background refresh of the
 * user's sites. Purchase updates arrive in onPurchasesUpdated, where a non-empty list moves to the
 * home screen and verifies the first purchase. RiscoPay.attach in onResume and RiscoPay.detach in
 * onStop bracket the period when the fragment is in front.
 */
package com.fendavel.irisco.subscriptionplan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.response.SiteGetAll;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.LogDebug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionsFragment extends Fragment implements View.OnClickListener, PurchasesUpdatedListener {

    /**
     * Used for per-item detail logs; the general billing logs use RiscoPay.TAG instead.
     */
    private String TAG="SubscriptionsFragment";
    private ImageView backButton;
    private Button changeSubscription;

    private FragmentActivity activity;
    private SubscriptionAdapter adapter;

    private RecyclerView recyclerViewSubscriptionList;
    /**
     * Compared with SubscriptionState.Canceled's key when a row is tapped; only that value leads
     * to a resubscribe.
     */
    private int subscriptionState;
    private RiscoPay riscoPay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Passes this fragment, which implements PurchasesUpdatedListener, along with the
        // activity.
        riscoPay = RiscoPay.getInstance(getActivity(), this);
        checkSubcription();


    }

    @Override
    public void onResume() {
        super.onResume();
        RiscoPay.attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        RiscoPay.detach(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_plan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerViewSubscriptionList = getView().findViewById(R.id.recyclerViewSubscriptionList);
        backButton =getView().findViewById(R.id.imageButtonBack);
        changeSubscription =getView().findViewById(R.id.buttonChangePlan);

        recyclerViewSubscriptionList.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerViewSubscriptionList.addItemDecoration(divider);

        backButton.setOnClickListener(this);
        changeSubscription.setOnClickListener(this);

        // The connection is asynchronous, so the list fills only inside this callback; a null or
        // non-OK setup result returns early and leaves the list empty without telling the user.
        riscoPay.connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                Toast.makeText(getContext(), "Billing library is connected", Toast.LENGTH_LONG).show();

                List<String> skuList = new ArrayList<>();
                // The query asks for exactly one product id, taken from RiscoPay.
                skuList.add(RiscoPay.getProductId());
                riscoPay.getProductDetail(skuList, (billingResult1, list) -> {
                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        LogDebug.i(RiscoPay.TAG, "LIST OF SUBSCRIPTION : " + list.size());
                        // Each SkuDetails in the response becomes one Subscription, in the order
                        // returned.
                        List<Subscription> dummySubsList = new ArrayList<>();
                        for(int index=0; index<list.size();index++){
                            LogDebug.i(TAG, "onSkuDetailsResponse: " + list.get(index).getOriginalJson());
                            Subscription subscription = new Subscription();
                            subscription.parseFromSkuDetail(list.get(index));
                            dummySubsList.add(subscription);
                        }
                        // Refreshes site data in the background; passing true makes that task end
                        // by notifying the adapter built below.
                        updateBillingDetails(true);
                        adapter = new SubscriptionAdapter(activity, dummySubsList);
                        // On a row tap, user info is fetched every time, but the purchase flow
                        // starts only when the state equals Canceled; any other state does nothing
                        // more.
                        adapter.setSkuListener(sku -> {
                            RGSystem rgSystem = RGSystem.getInstance();
                            rgSystem.getUserInfo();
                            if(subscriptionState == SubscriptionState.Canceled.getKey()){
                                riscoPay.resubscribeByIntent(sku.getBilling(), SubscriptionsFragment.this);

                            }
                        });
                        recyclerViewSubscriptionList.setHasFixedSize(true);
                        recyclerViewSubscriptionList.setAdapter(adapter);
                    }else {
                        // A failed product query shows the billing debug message to the user
                        // instead of a list.
                        Toast.makeText(getContext(),"DEBUG MESSAGE " + billingResult1.getDebugMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }

            // A lost connection is ignored, with no reconnect.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * Pops the back stack first, then, inside MainScreen, unlocks and shows the action bar,
     * undoing the lock set in callChangePlanFragment.
     */
    private void backButtonWasPressed(){
		this.activity.onBackPressed();
		if(this.activity instanceof MainScreen) {
			MainScreen mainScreen = (MainScreen)this.activity;
        	mainScreen.actionBarLock(false);
        	mainScreen.actionBarShow();
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imageButtonBack:
                backButtonWasPressed();
                break;
            case R.id.buttonChangePlan:
                callChangePlanFragment();
                // Runs only after the change-plan transaction has been committed.
                RiscoPay.setNull();
                break;
        }
    }

    private void callChangePlanFragment(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = new ChangeSubscriptionFragment();

        // The container depends on the host: AppLaunchActivity uses relativeLayoutAppLaunch,
        // MainScreen uses frame_container and locks its action bar, and any other host uses
        // relativeLayoutRootLogin.
        int layoutContainerId = 0;

        if (activity instanceof AppLaunchActivity) {
            layoutContainerId = R.id.relativeLayoutAppLaunch;
        }else if (activity instanceof MainScreen) {
            MainScreen mAcitvity = (MainScreen) activity;
            mAcitvity.actionBarLock(true);
            layoutContainerId = R.id.frame_container;

        }else {
            layoutContainerId = R.id.relativeLayoutRootLogin;

        }

        // Adding to the back stack lets Back return to this list.
        fragmentManager.beginTransaction().replace(layoutContainerId, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // The billing result code is not checked here; only the purchase list decides what
        // happens.
        updatePurchase(list);

    }

    public void updatePurchase(List<Purchase> list){

        // A null or empty list, as on a cancelled or failed flow, is only logged.
        if (list == null || list.isEmpty()) {
            LogDebug.i(RiscoPay.TAG, "updatePurchase: PURCHASE LIST IS EMPTY");
            return;
        }

        // Navigation happens before verification, and only the first purchase's sku and token are
        // sent.
        calHomeFragment();
        riscoPay.verifyRiscoPurchase(getActivity(), list.get(0).getSku(), list.get(0).getPurchaseToken());
    }


    private void checkSubcription() {
    }

    /**
     * Runs in the background through ICAPI.execute and holds the activity only weakly. It stops
     * silently when the activity is gone, authentication fails or siteGetAll reports an error.
     */
    private void updateBillingDetails(boolean refreshUi){
        LogDebug.i(RiscoPay.TAG, "updateBillingDetails: ");
        WeakReference<FragmentActivity> weakReference = new WeakReference<>(getActivity());
        ICAPI.execute(() -> {
            FragmentActivity weakActivity = weakReference.get();
            if (weakActivity == null)
                return;

            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();
            ICAPI the_ICAPI = new ICAPI();
            // Authenticates with the stored user name and password; false ends the task.
            if (!the_ICAPI.authenticateApi(weakActivity, rgUser.getUserName(), rgUser.getPassword()))
                return;

            SiteGetAll siteGetAll = the_ICAPI.siteGetAll(
                    rgSystem.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName())
            );
            if (ICAPI.isError(null, siteGetAll.getResponseState()))
                return;

            // Stores the fresh site list, then reloads data for the currently selected site by its
            // id.
            rgSystem.setArraySites(siteGetAll.getSites());
            rgSystem.loadSiteDataOnSwitch(weakActivity, rgSystem.getSite().getId(), false);

            if(refreshUi)
                updateUI();
        });
    }

    /**
     * Posts to the UI thread because updateBillingDetails calls it from its background task;
     * notifyDataSetChanged rebinds every row.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateUI() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                        adapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Inside MainScreen this swaps in SecurityScreenFragment in place; any other host starts
     * MainScreen with FLAG_ACTIVITY_SINGLE_TOP and finishes itself.
     */
    private void calHomeFragment() {
        if (activity != null && (activity instanceof MainScreen)) {
            Fragment fragment = new SecurityScreenFragment();
            ((MainScreen) activity).applyFragment(fragment, 0);

        } else {

            Intent intent = new Intent(activity, MainScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();

        }

    }


    private static void doItLetter(Activity activity) {


    }

}

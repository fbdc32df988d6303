/*
 * Shows the subscription plans offered by the billing client, lets the user pick one and start a
 * purchase, and reacts when the purchase result comes back. onCreate gets the shared RiscoPay
 * instance with this fragment as its purchases listener, and reads the current plan's product id.
 * onViewCreated connects billing, fills the list from the product details and preselects the
 * current plan. It also starts a background reload of site data that refreshes the list when done.
 * A purchase update sends the user home, has the first purchase verified through RiscoPay and then
 * reloads billing details again.
 */
package com.fendavel.irisco.subscriptionplan;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.SiteGetAll;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeSubscriptionFragment extends Fragment implements View.OnClickListener , PurchasesUpdatedListener{
    private String TAG = ChangeSubscriptionFragment.class.getSimpleName();
    /**
     * Index in the product details list whose SKU equals productId, passed to the adapter as the
     * initial selection; for SKUs [a, b, c] and productId b it becomes 1, and it stays -1 when
     * nothing matches.
     */
    private int defaultProductPosition = -1;
    private Button changeSubscription;
    private ImageView backButton;
    private RecyclerView recyclerViewSubscriptionList;
    private SubscriptionAdapter adapter;
    private FragmentActivity activity;
    private RiscoPay riscoPay;

    /**
     * Product id of the current site's basic access plan, read once in onCreate and used only to
     * find the preselected row.
     */
    private String productId;
    private DesignController designController;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

                activity = getActivity();

                // Registering this fragment as the PurchasesUpdatedListener is what routes
                // purchase results back to onPurchasesUpdated.
                riscoPay= RiscoPay.getInstance(activity, this);

        // The chain of getters dereferences each link, so the current site and its billing details
        // must already be loaded when the fragment is created.
        productId = RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getProductId();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_subscription, container, false);

        designController = DesignController.getInstance(getActivity());
        // A DefaultDesignController keeps the layout's own background; only custom design
        // controllers restyle the screen.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
        }
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // attach in onResume and detach in onStop bracket the time this fragment is registered
        // with RiscoPay.
        RiscoPay.attach(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        RiscoPay.detach(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        // The plan list is built asynchronously; when setup does not return OK the adapter stays
        // null and the change plan button does nothing.
        riscoPay.connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult != null && (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)) {

                    List<String> skList = riscoPay.getSKList();

                    // Each SkuDetails becomes one Subscription in the same order, so list
                    // positions match defaultProductPosition.
                    riscoPay.getProductDetail(skList, (responseCode, skuDetailsList) -> {

                        List<Subscription> subscriptionList = new ArrayList<>();

                        for (int i = 0; i < skuDetailsList.size(); i++) {


                            // Only the assignment below is conditional; the Subscription that
                            // follows is built for every item.
                            if (((SkuDetails) skuDetailsList.get(i)).getSku().equals(productId))
                               defaultProductPosition = i;

                                Subscription subscription = new Subscription();

                            subscription.parseFromSkuDetail(skuDetailsList.get(i));

                            subscriptionList.add(subscription);

                        }

                        // Selection is enabled so the user can move off the default row;
                        // callChangePlanFragment later reads the chosen row from the adapter.
                        adapter = new SubscriptionAdapter(activity, subscriptionList, defaultProductPosition);
                        adapter.setEnableSelection(true);

                        recyclerViewSubscriptionList.setLayoutManager(new LinearLayoutManager(getContext()));

                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

                        recyclerViewSubscriptionList.addItemDecoration(dividerItemDecoration);

                        recyclerViewSubscriptionList.setHasFixedSize(true);
                        recyclerViewSubscriptionList.setAdapter(adapter);

                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }

        });

        recyclerViewSubscriptionList = getView().findViewById(R.id.recyclerViewSubscriptionList);
        backButton= getView().findViewById(R.id.imageButtonBack);
        changeSubscription = getView().findViewById(R.id.buttonChangePlan);
        backButton.setOnClickListener(this);
        changeSubscription.setOnClickListener(this);

        // Passing true makes the background reload notify the adapter once the site data has been
        // refreshed.
        updateBillingDetails(true);
        // Custom design controllers restyle the background, the main button, the header and the
        // title colour; the title keeps its layout colour when the colour map has no
        // navigationBarTitleFontColor entry.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
            designController.styleMainButton(changeSubscription);
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));

            TextView textViewTitleVideoDoorBell = (TextView) view.findViewById(R.id.textViewTitleVideoDoorBell);

            ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");

            if (color != null) {
                textViewTitleVideoDoorBell.setTextColor(color.getHexColor());
            }
        }

    }

    private void backButtonWasPressed() {

        // Pops back first, then shows the MainScreen action bar again, since the subscription
        // screens hide it.
        activity.onBackPressed();

        if (activity instanceof MainScreen)
            ((MainScreen) activity).actionBarShow();

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonChangePlan:
                callChangePlanFragment();
                break;

            case R.id.imageButtonBack:
                backButtonWasPressed();
                break;

        }

    }
    private void callChangePlanFragment() {

        // the plan list is filled only after billing setup finished
        if (adapter == null) return;

        Subscription subscription = adapter.getSelectedItem();

        UserInfo userInfo = RGSystem.getInstance().getUserInfo();
        // The selected plan's billing value and the user's numeric id, as a string, are what
        // RiscoPay needs to start the purchase.
        riscoPay.purchaseFlow(subscription.getBilling(), Integer.toString(userInfo.getUserId()));

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

        Log.i(TAG, "onPurchasesUpdated: ");
        updatePurchase(list);
    }

    /**
     * A null or empty list stops here. Otherwise the user is sent home first, and only the first
     * purchase's SKU and token are verified. The weak reference lets the verification callback
     * skip the refresh if this fragment has been collected.
     */
    public void updatePurchase(List<Purchase> purchaseList) {

        WeakReference<ChangeSubscriptionFragment> self = new WeakReference<>(this);

        if (purchaseList == null || purchaseList.isEmpty()) {
            Log.i(TAG, "updatePurchase: PURCHASE LIST IS EMPTY");
            return;
        }
        calHomeFragment();

        Log.i(TAG, "onPurchasesUpdated: PRODUCT LIST  "+purchaseList.size());

        Log.i(TAG, "updatePurchase: RESPONSE FROM THE GOOGLE (FROM PRODUCT LIST ) :: " +purchaseList.get(0).getSku());

        this.riscoPay.verifyRiscoPurchase(getActivity(), purchaseList.get(0).getSku(), purchaseList.get(0).getPurchaseToken(),() -> {
             ChangeSubscriptionFragment self1 = self.get();

            if (self1 == null) return;

            // false refreshes the stored site data without touching the adapter, because the user
            // has already left this screen.
            self1.updateBillingDetails(false);

        });

    }
    private void calHomeFragment() {

        // Inside MainScreen the security screen replaces this one in place; any other host starts
        // MainScreen with SINGLE_TOP and finishes itself.
        if (activity != null && activity instanceof MainScreen) {
            SecurityScreenFragment securityScreenFragment = new SecurityScreenFragment();
            ((MainScreen) activity).applyFragment(securityScreenFragment, 0);
        } else {
            Log.i(TAG, "calHomeFragment: ");
            Intent intent = new Intent(activity, MainScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
        }

    }
    /**
     * Runs through ICAPI.execute, holding the activity only weakly so a destroyed activity ends
     * the work. It authenticates with the stored credentials and fetches every site, then replaces
     * the site array and reloads the current site's data. A failed login or an error response
     * returns silently, leaving the previous site data in place.
     */
    private void updateBillingDetails(boolean updateUI) {

        Log.i("RiscoBilling", "updateBillingDetails: ");

        WeakReference<FragmentActivity> self = new WeakReference<>(this.activity);

        ICAPI.execute(() -> {

            FragmentActivity activity1 = self.get();

            if (activity1 == null) return;

            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();


            ICAPI icapi = new ICAPI();

            if (!icapi.authenticateApi(activity1, rgUser.getUserName(), rgUser.getPassword())) return;

            PreferenceManager.getDefaultSharedPreferences(activity1);
            String responseSiteJson = "";

            SiteGetAll siteGetAll;

            if (TextUtils.isEmpty(responseSiteJson)) {
                // Fetches all sites from the stored cloud URL, using the user's authorization
                // token type and token.
                siteGetAll = icapi.siteGetAll(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()));
            } else {
                try {
                    JSONObject jsonResponseSite = new JSONObject(responseSiteJson);
                    siteGetAll = new SiteGetAll();
                    siteGetAll.fromJson(jsonResponseSite);

                } catch (JSONException e) {
                    e.printStackTrace();
                    siteGetAll = icapi.siteGetAll(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()));
                }
            }

            if (ICAPI.isError(null, siteGetAll.getResponseState())) {
                // Error occurred
                return;
            }
            rgSystem.setArraySites(siteGetAll.getSites());

            // Reloads the current site by id after the site array has been replaced, so its
            // billing details reflect the new state.
            RGSystem.getInstance().loadSiteDataOnSwitch(activity1, rgSystem.getSite().getId(), false);

            if (updateUI) updateUI();

        });
    }
    private void updateUI() {

        // Posts to the UI thread because this is reached from the background task, and checks the
        // adapter because billing setup may not have built it yet.
        if (this.activity != null) {

            this.activity.runOnUiThread(() -> {
                if (adapter != null) adapter.notifyDataSetChanged();
            });
        }
    }


}

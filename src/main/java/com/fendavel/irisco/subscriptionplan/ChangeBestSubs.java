/*
 * Lets the user choose a different subscription plan from the store's product list and buys it
 * through RiscoPay. onViewCreated styles the screen and calls fillSubscriptionList. That method
 * connects billing, fetches product details and highlights either the plan the user confirmed or
 * the optimal plan. A tap on select compares the chosen plan with the user's current one. An
 * optimal plan is bought at once, and so is an equal plan when the user has no subscription or it
 * is canceled. Bigger or smaller plans first go through a SubsConfirmDialog, and smaller ones also
 * through SitesToKeepFragment and a second warning. The confirmed plan and the sites to resign are
 * kept in fields so that onPurchasesUpdated can reload the list when no purchase comes back, or
 * resign sites and verify the purchase.
 */
package com.fendavel.irisco.subscriptionplan;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.ActionListener;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay.SubscriptionCampationState;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChangeBestSubs extends Fragment implements
        PurchasesUpdatedListener, View.OnClickListener
{
    private SubscriptionAdapter adapter;
    private RecyclerView recyclerView;
    private RiscoPay riscoPay;
    private String TAG = "ChangeBestSubs";
    private ImageButton imageButtonBack;
    private FragmentActivity activity;
    /**
     * Set only after the user confirms a bigger or smaller plan. When non-null,
     * fillSubscriptionList highlights this plan instead of the optimal one, and onPurchasesUpdated
     * clears it when no purchase is returned.
     */
    private Subscription subscriptionSelectedByUser;
    private DesignController designController;
    private ImageView imageMenu;
    private TextView captionTitle;
    private Button selecBtn;
    /**
     * Sites the user chose to give up for a smaller plan. When non-null, onPurchasesUpdated
     * resigns from them before it verifies the purchase.
     */
    private ArrayList<Site> sitesToResign;
    /**
     * Adapter index of the plan to highlight. It keeps its previous value, initially -1, when no
     * loaded plan matches.
     */
    private int bestPos = -1;
    /**
     * Counts billing disconnections across every call of fillSubscriptionList and is never reset,
     * so the retry limit applies per fragment instance.
     */
    private AtomicInteger attemp = new AtomicInteger(0);
    private RiscoPayNavigation riscoPayNavigation;
    private SubsConfirmDialog subsConfirmDialog;
    /**
     * Flag 0 pops every entry above the one named "BestSubscriptionFragment" but leaves that entry
     * itself on the stack.
     */
    public static void onBack(FragmentManager fragmentManager)
    {
        fragmentManager.popBackStack("BestSubscriptionFragment",0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.change_best_subs, container, false);
        designController = DesignController.getInstance(getActivity());
        if((designController != null) && !(designController instanceof DefaultDesignController))
        {
            designController.setScreenBackground(v.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
        }
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Passing this registers the fragment as RiscoPay's purchase listener, so store results
        // arrive in onPurchasesUpdated.
        riscoPay = RiscoPay.getInstance(activity, this);
        riscoPayNavigation = RiscoPayNavigation.getNavigation();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated view.
        recyclerView = getView().findViewById(R.id.recyclerViewSubscriptionList);
        selecBtn = getView().findViewById(R.id.select);
        imageMenu = getView().findViewById(R.id.image_menu);
        captionTitle = getView().findViewById(R.id.textViewTitleVideoDoorBell);
        imageButtonBack =  getView().findViewById(R.id.imageButtonBack);
        imageButtonBack.setOnClickListener(this);

        selecBtn.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Only a non-default design controller restyles the screen; the default design keeps the
        // layout's own colours.
        if((designController != null) && !(designController instanceof DefaultDesignController))
        {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
            designController.styleMainButton(selecBtn);

            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            TextView title = view.findViewById(R.id.textViewTitleVideoDoorBell);
            ComplexColor c = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if(c != null)
            {
                title.setTextColor(c.getHexColor());
            }
        }
        // Starts the asynchronous billing connection. The list stays empty until product details
        // arrive.
        fillSubscriptionList();
        setAppLogo();
    }

    private void setAppLogo()
    {
        // Default design shows the bundled logo at its natural size. A custom design tints the
        // back icon and loads the stored logo.
        if((designController == null) || (designController instanceof DefaultDesignController))
        {
            imageMenu.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            imageMenu.setLayoutParams(layoutParams);
            imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
        }
        else
        {
            Drawable back =  imageButtonBack.getDrawable();
            DesignController.setColor(back, "navigationBarIconColor", Color.WHITE);
            imageMenu.setVisibility(View.VISIBLE);
            StoredImageFetcher fetcher = new StoredImageFetcher(getContext());
            android.util.Size logoSize = fetcher.getImageSize("navigation_bar_logo");
            // With no stored logo size, imageMenu is made visible but gets no background.
            if(logoSize != null)
            {
                // Oversized logos are loaded scaled down
                if((logoSize.getWidth() > 260) || (logoSize.getHeight() > 100))
                {
                    // For example, a 300x80 logo has a width over 260, so it is requested at
                    // 181x61 instead of its full size.
                    Drawable logo = fetcher.getImage("navigation_bar_logo", new android.util.Size(181, 61));
                    if(logo == null)
                    {
                        // Fallback when the stored image cannot be loaded; the null logo is passed
                        // on to the design controller.
                        logo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
                    }
                    imageMenu.setBackground(logo);
                }
                else
                {
                    Drawable logo = fetcher.getImage("navigation_bar_logo");
                    if(logo == null)
                    {
                        logo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
                    }
                    imageMenu.setBackground(logo);
                }
            }
            designController.setGeneralTextColor(captionTitle);
            ComplexColor c = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if(c != null)
            {
                captionTitle.setTextColor(c.getHexColor());
            }
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
        }
    }

    /**
     * The loading dialog is shown before connecting. Both billing callbacks dismiss it on every
     * path.
     */
    private void fillSubscriptionList() {
        DialogManager.getInstance().showLoadingDialog(activity,"");
        riscoPay.connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Takes the first entry of the optimal-plan list, so that list must be non-empty
                // once setup finishes.
                String optimalPlanId = (String) riscoPay.getOptimalSubs().get(0);
                // A plan the user already confirmed takes priority over the optimal plan when
                // choosing which row to highlight.
                String planId = subscriptionSelectedByUser != null ? subscriptionSelectedByUser.getId() :
                        optimalPlanId;

                DialogManager.getInstance().showLoadingDialog(activity,"");
                // Product details arrive in this callback, and the adapter is only built inside
                // it.
                riscoPay.getProductDetail(riscoPay.getSKList(), (billingResult1, skuDetails) -> {
                    List<Subscription> subscriptions = new ArrayList<>();
                    Subscription s1;
                    // The loop stops at the first plan whose id matches planId, ignoring case. The
                    // list therefore holds only the plans up to and including that one. For
                    // example, a match at index 2 gives three rows with bestPos 2.
                    for (int i = 0; i < skuDetails.size(); i++)
                    {
                        s1 = new Subscription();
                        s1.parseFromSkuDetail(skuDetails.get(i));
                        subscriptions.add(s1);
                        if(s1.getId().equalsIgnoreCase(planId))
                        {
                            bestPos = i;
                            break;
                        }
                    }
                    // bestPos is passed in as the initially selected row, and setEnableSelection
                    // lets the user change it.
                    adapter = new SubscriptionAdapter(activity, subscriptions, bestPos);
                    adapter.setEnableSelection(true);
                    recyclerView.setAdapter(adapter);
                    RecyclerView.LayoutManager l = recyclerView.getLayoutManager();
                    // Scrolls the highlighted row into view with a 60-pixel offset from the top.
                    // Other layout managers are left unscrolled.
                    if(l instanceof LinearLayoutManager)
                    {
                        ((LinearLayoutManager)l).scrollToPositionWithOffset(bestPos, 60);
                    }
                });
                // Runs straight after getProductDetail is started, not inside its callback.
                DialogManager.getInstance().dismissDialog();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // With no network, no retry is made and an error is shown at once.
                if(!ICAPI.isNetworkConnected())
                {
                    DialogManager.getInstance().showErrorDialog(getString(R.string.no_network_error), getString(R.string.general_error));
                }
                else if(attemp.incrementAndGet()<=3)
                {
                    // Retries while the counter is at 1, 2 or 3. A fourth disconnection shows the
                    // store-not-responding error instead.
                    fillSubscriptionList();
                }
                else
                {
                    DialogManager.getInstance().showErrorDialog(activity.getString(R.string.app_store_not_responding)
                            , activity.getString(R.string.general_error));
                }
                // Each retry shows its own loading dialog again in fillSubscriptionList.
                DialogManager.getInstance().dismissDialog();
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cancel:
            case R.id.imageButtonBack:
                backPressed();
                break;
            case R.id.select:
                // Nothing happens on select when RiscoPay reports a platform conflict.
                if(!riscoPay.checkPlatformConflict(activity))
                {
                    Subscription selectedItem = adapter.getSelectedItem();
                    SubscriptionCampationState s = riscoPay.compareWithUser(selectedItem);
                    if(s == RiscoPay.SubscriptionCampationState.SubscriptionAreEqual)
                    {
                        // An equal plan is bought again only when there is no subscription or it
                        // is canceled. With an active subscription the tap does nothing.
                        if(!riscoPay.isUserHaveSubscription() || riscoPay.isUserHaveSubscriptionCanceled())
                        {
                            LogDebug.i(TAG, "onAction: Package is optimal");
                            buySubscription(selectedItem);
                        }
                    }
                    else if(s == SubscriptionCampationState.SubscriptionOptimal)
                    {
                        LogDebug.i(TAG, "onAction: Package is optimal");
                        buySubscription(selectedItem);
                    }
                    else
                    {
                        // Bigger and smaller plans need confirmation first. The listener captures
                        // s, so onAction picks the next step from the state at tap time.
                        subsConfirmDialog = new SubsConfirmDialog();
                        subsConfirmDialog.setActionListener(new ActionListener() {
                            @Override
                            public void onAction(Object o)
                            {
                                // A smaller plan leads on to choosing which sites to keep. A
                                // bigger plan is remembered in subscriptionSelectedByUser and
                                // bought right away.
                                if(s == RiscoPay.SubscriptionCampationState.SubscriptionIsSmaller)
                                {
                                    showListOfSitesToResign(selectedItem);
                                }
                                else if(s == RiscoPay.SubscriptionCampationState.SubscriptionIsBigger)
                                {
                                    LogDebug.i(TAG, "onAction: Package is greater");
                                    subscriptionSelectedByUser = selectedItem;
                                    buySubscription(selectedItem);
                                }
                            }
                            @Override
                            public void onCancel() {
                            }
                        });

                        LogDebug.i(TAG,"Subscription Id "+selectedItem.getId());
                        String des = getDes(s);
                        // The description text takes the site count of the selected plan as its
                        // format argument.
                        des = String.format(des, RiscoPay.getSiteNumber(selectedItem.getId()));
                        SubsConfirmDialog.ParamBuilder builder = new SubsConfirmDialog.ParamBuilder();

                        if(s == RiscoPay.SubscriptionCampationState.SubscriptionIsBigger)
                        {
                            builder.setTextMessage(des)
                                    .setTextActiontDone(activity.getString(R.string.yes_i_want_to_buy_largest));
                        }
                        else if(s == RiscoPay.SubscriptionCampationState.SubscriptionIsSmaller)
                        {
                            builder.setTextMessage(des)
                                    .setTextActiontDone(activity.getString(R.string.keep_me_this_site_only));
                        }

                        subsConfirmDialog.setBuilder(builder);
                        // The dialog replaces this fragment and is added to the back stack, so its
                        // result arrives through the listener above.
                        replaceFragment(subsConfirmDialog);
                    }
                }
                break;
        }
    }

    /**
     * Chooses the container view from the hosting activity type. Any activity other than
     * MainScreen or AppLaunchActivity uses relativeLayoutRootLogin.
     */
    private void replaceFragment(Fragment fragment)
    {
        int container;
        if(activity instanceof MainScreen)
        {
            container = R.id.frame_container;
        }
        else if(activity instanceof AppLaunchActivity)
        {
            container = R.id.relativeLayoutAppLaunch;
        }
        else
        {
            container = R.id.relativeLayoutRootLogin;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(container, fragment);
        // Adding the replacement to the back stack lets back navigation return to this screen.
        fragmentTransaction.addToBackStack(null);
        // Unlike commit(), this does not throw if the activity has already saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * SitesToKeepFragment reports the sites the user keeps. Those are passed into showResignAlert,
     * which shows a second warning before buying.
     */
    private void showListOfSitesToResign(Subscription selectedItem)
    {
        SitesToKeepFragment chooseSitesFragment = new SitesToKeepFragment(selectedItem);
        chooseSitesFragment.setActionListener(new ActionListener<ArrayList<Site>>() {
            @Override
            public void onAction(ArrayList<Site> sitesToKeep) {
                showResignAlert(selectedItem, sitesToKeep);
            }

            @Override
            public void onCancel() {

            }
        });

        replaceFragment(chooseSitesFragment);
    }

    private void showResignAlert(Subscription selectedItem, ArrayList<Site> sites)
    {
        SubsConfirmDialog subsConfirmDialog = new SubsConfirmDialog();
        subsConfirmDialog.setActionListener(new ActionListener()
        {
            @Override
            public void onAction(Object o) {
                // State is stored only on confirmation, so cancelling the warning leaves
                // subscriptionSelectedByUser and sitesToResign unchanged.
                subscriptionSelectedByUser = selectedItem;
                sitesToResign = sites;
                // The chosen sites are also persisted through DataStorageManager, in addition to
                // the sitesToResign field read by onPurchasesUpdated.
                DataStorageManager.keepSitesForResign(sites);
                buySubscription(selectedItem);
            }

            @Override
            public void onCancel() {
            }
        });

        String des = activity.getString(R.string.smaller_package_warning_description);

        SubsConfirmDialog.ParamBuilder builder = new SubsConfirmDialog.ParamBuilder();
        builder.setTextMessage(des).
                setTextActiontDone(activity.getString(R.string.yes_subscribe_now));
        subsConfirmDialog.setBuilder(builder);
        replaceFragment(subsConfirmDialog);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> list)
    {
        // A null list means no purchase came back. If the user had confirmed a plan, it is cleared
        // and the list reloads with the optimal plan highlighted again.
        if(list == null)
        {
            if(subscriptionSelectedByUser !=null)
            {
                subscriptionSelectedByUser = null;
                fillSubscriptionList();
            }
        }
        else
        {
            // Only the first purchase in the list is verified, using its SKU and purchase token.
            DialogManager.getInstance().showLoadingDialog(activity,"");
            if(sitesToResign != null)
            {
                ArrayList<Site> sites = sitesToResign;
                // Resigning runs before verification, and verification starts from the resign
                // callback.
                riscoPay.resignFromSites(sites, activity, success ->
                        riscoPay.verifyRiscoPurchase(activity, list.get(0).getSku(), list.get(0).getPurchaseToken(), () ->
                      {
                          DialogManager.getInstance().dismissDialog();
                          Site s = RiscoPay.getWorkedSite();
                          // If the site RiscoPay reports as the worked site was among those
                          // resigned, navigation goes to the sites screen. Otherwise
                          // BestSubscriptionFragment is removed from the stack.
                          if(sitesToResign.contains(s))
                          {
                              RiscoPayNavigation.getNavigation().navigateSitesFragment(activity);
                          }
                          else
                          {
                              FragmentUtils.removeFromStack(this,BestSubscriptionFragment.class);
                          }
                      }
            ));
            }
            else
            {
                riscoPay.verifyRiscoPurchase(activity, list.get(0).getSku(), list.get(0).getPurchaseToken(), () ->
                {
                    DialogManager.getInstance().dismissDialog();
                    FragmentUtils.removeFromStack(this, BestSubscriptionFragment.class);
                });
            }
        }
    }

    private void buySubscription(Subscription selectedItem)
    {
        // inProcess is set only when purchase returns a non-null result.
        if(riscoPay.purchase(selectedItem) != null)
        {
            riscoPay.inProcess.set(true);
        }
    }

    /**
     * Gives the alert text for a bigger or smaller plan, and null for any other state.
     */
    private String getDes(SubscriptionCampationState s)
    {
        if(s == SubscriptionCampationState.SubscriptionIsSmaller)
        {
            LogDebug.i(TAG, "Selected Plan is smaller");
            return activity.getString(R.string.small_package_alert_description);
        }
        if(s == SubscriptionCampationState.SubscriptionIsBigger)
        {
            LogDebug.i(TAG, "Selected Plan is greater");
            return activity.getString(R.string.large_package_alert_description);
        }

        LogDebug.i(TAG, "No Change ");
        return null;
    }

    private void backPressed() {
        activity.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached here and detached in onStop, so RiscoPay is linked to this fragment only while
        // it is shown.
        RiscoPay.attach(this);
        if(getActivity() instanceof MainScreen)
        {
            MainScreen mainScreen = (MainScreen) getActivity();
            mainScreen.actionBarLock(false);
            // The action bar stays hidden while this screen is showing and is shown again in
            // onStop.
            mainScreen.actionBarHide();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RiscoPay.detach(this);
        if(getActivity() instanceof MainScreen)
        {
            MainScreen mainScreen = (MainScreen) getActivity();
            mainScreen.actionBarLock(false);
            mainScreen.actionBarShow();
        }
    }
}

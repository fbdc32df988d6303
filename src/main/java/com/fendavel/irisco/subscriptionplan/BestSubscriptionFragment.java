/*
 * Shows a subscription plan screen for the site being worked on, using the RiscoPay wrapper over
 * the Play Billing Library. When the view is created, the fragment builds a list of product ids
 * and connects the billing client. It turns the returned product details into Subscription rows
 * for the RecyclerView, then sets the title, notices and button visibility by whether it is in
 * suggested mode or current-plan mode. The main button's tag carries that mode from the setup
 * methods to the click handler. A purchase goes through RiscoPay, comes back through
 * onPurchasesUpdated, is verified, and then the screen goes home or backs out. A static
 * pre-selected subscription, set before the fragment is shown, narrows the product list and is
 * bought on resume, then cleared.
 */
package com.fendavel.irisco.subscriptionplan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.cloud.model.UserInfo;
import com.fendavel.irisco.cloud.response.ResponseJson;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.BestSubListener;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.utils.RiscoHtml;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as the click handler for its buttons and as the billing purchases listener.
 * RiscoPay.getInstance receives this instance in onViewCreated, and attach and detach tie it to
 * onResume and onStop.
 */
public class BestSubscriptionFragment  extends Fragment implements View.OnClickListener, PurchasesUpdatedListener {
    private Button playToProceed;
    private TextView doThisLatter;
    private ArrayList<Site> resignSites ;
    private  RecyclerView recyclerView;
    private SubscriptionAdapter adapter;
    private List<Subscription> sublist;
    private Site siteInWork;
    private BestSubListener subClickListener;
    /**
     * Static, so it is shared by every instance and kept until onResume clears it.
     * createSubscription reads it in onViewCreated, which runs before onResume, so the product
     * query is limited to this one id before the automatic purchase uses it.
     */
    private static Subscription selectedForBuySubscription;
    /**
     * For the product list to be narrowed, this must be called before the fragment reaches
     * onViewCreated; a value set later is still bought on the next onResume.
     */
    public static void setSelectedForBuy(Subscription selectedForBuySubscription) {
        BestSubscriptionFragment.selectedForBuySubscription = selectedForBuySubscription;
    }

    /**
     * Receives the plan-selection and skip callbacks. While it is null those buttons do nothing,
     * and backPressed in the launch and login screens also does nothing when the skip text is
     * visible.
     */
    public void setSubClickListener(BestSubListener subClickListener) {
        this.subClickListener = subClickListener;
    }

    private String TAG = "BestSubscriptionFragment";

    /**
     * Product ids to query from the billing service, built once in onViewCreated by
     * createSubscription.
     */
    private List<String> bestSub;
    /**
     * Host activity, captured in onCreate only when user info exists; most of the billing, dialog
     * and navigation code below goes through it rather than getActivity().
     */
    private FragmentActivity mActivity;
    private ImageButton imageButtonBack;
    private ImageView imageMenu;
    private TextView captionTitle;
    private int userId;
    private DesignController designController;
    private RiscoPay riscoPay;
    private TextView import_notice_title;
    private TextView import_notice_description;
    private View changeSubscription;


    /**
     * Branded designs get their background here and again in onViewCreated; the default design
     * keeps the layout's own background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.best_subs_fragment, container, false);
        designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RGSystem rgSystem = RGSystem.getInstance();
        UserInfo userInfo = rgSystem.getUserInfo();
        // userId and mActivity stay unset when no user info is loaded.
        if (userInfo != null) {
            userId = userInfo.getUserId();
            mActivity = getActivity();
        }
        // Reset the opened site when its subscription tier is insufficient, or it expired and the user is grand master
        if (rgSystem.getSite() != null) {
            SiteBillingDetails details = rgSystem.getSite().getSiteBillingDetails();

            if (details != null) {

                int siteSubState = details.getBasicAccess().getSiteSubscriptionState();
                if (siteSubState == SubscriptionState.SubscriptionTierInsufficient.getKey() ||
                        (siteSubState == SubscriptionState.Expired.getKey() && rgSystem.getSite().isUserGrandMaster())) {
                    rgSystem.resetSite();
                }

            }

        }

    }
    /**
     * Returns null instead of throwing when there is no worked site or any step fails, after
     * printing the stack trace.
     */
    private SiteBillingDetails billingDetails(){
        SiteBillingDetails billingDetails = null;
        try {
            billingDetails = RiscoPay.getWorkedSite().getSiteBillingDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return billingDetails;
    }

    /**
     * Chooses suggested mode (true) or current-plan mode (false). Both values of the argument flag
     * (default true) lead to the same rule: true when the user has no subscription. Otherwise the
     * product id containing "_fc" is compared with the app name being iRisco, ignoring case.
     * Example: id "plan_fc" in iRisco gives true, "plan" in iRisco gives false, and "plan" in
     * another app gives true. It is called several times per setup and re-reads billing details
     * each time.
     */
    private boolean isSuggestedView(){
        Bundle bundle = getArguments();
        boolean  suggest= bundle.getBoolean("SUBSCRPTION_VIEW",true);
        boolean result = true;


        if(suggest){
            if(billingDetails().getBasicAccess().isUserHaveSubscription()){
                String productId =  billingDetails().getBasicAccess().getProductId();
                String appname = getString(R.string.name_of_app);
                if(productId.contains("_fc") && appname.equalsIgnoreCase("iRisco")){
                    return true;
                }
                // True when neither condition holds, false when exactly one does.
                return !productId.contains("_fc") && !appname.equalsIgnoreCase("iRisco");
            }
        }
        else if(!suggest){
            if(billingDetails().getBasicAccess().isUserHaveSubscription()){
                String productId =billingDetails().getBasicAccess().getProductId();
                String appname = getString(R.string.name_of_app);
                if(productId.contains("_fc") && appname.equalsIgnoreCase("iRisco")){
                    return true;
                }
                return !productId.contains("_fc") && !appname.equalsIgnoreCase("iRisco");
            }

            return true;
        }


        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // RiscoPay must exist before createSubscription, which asks it for the user's and the
        // best-suitable subscriptions.
        riscoPay = RiscoPay.getInstance(mActivity,this);
        bestSub = createSubscription();
        playToProceed = (Button) getView().findViewById(R.id.play_to_proceed);
        doThisLatter = (TextView) getView().findViewById(R.id.doThisLetter_btn);
        imageButtonBack = (ImageButton) getView().findViewById(R.id.imageButtonBack);
        import_notice_title = (TextView) getView().findViewById(R.id.import_notice_title);
        import_notice_description = (TextView) getView().findViewById(R.id.import_notice_description);
        changeSubscription = getView().findViewById(R.id.changeSubs);
        imageButtonBack.setOnClickListener(this);
        doThisLatter.setOnClickListener(this);
        playToProceed.setOnClickListener(this);
        changeSubscription.setOnClickListener(this);
        imageMenu = (ImageView)getView().findViewById(R.id.image_menu);
        captionTitle = (TextView)getView().findViewById(R.id.textViewTitleVideoDoorBell);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerViewSubscriptionList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        playToProceed.setTag("0"); //0 = buy another one, 1 - change subscription
        TextView titleTxt = (TextView) view.findViewById(R.id.title);
       // Computed here for the title and styling; hideIfSingle and showImportantNotice compute it
       // again themselves.
       boolean isSuggested = isSuggestedView();
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
            designController.styleMainButton(playToProceed);
            designController.setGeneralTextColor(titleTxt);
            designController.setGeneralTextColor(import_notice_title);
            designController.setGeneralTextColor(import_notice_description);
            doThisLatter.setTextColor(designController.getGrayedOutTextColor());
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            TextView headerView = (TextView) view.findViewById(R.id.textViewTitleVideoDoorBell);
            ComplexColor headerColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (headerColor != null) {
                headerView.setTextColor(headerColor.getHexColor());
            }
        }

        // Must run before hideIfSingle, which reads the button tag set here, and before the click
        // handler can tell buying from changing.
        changeTitleOfPlan(titleTxt, isSuggested);
        // Asynchronous: the list arrives later in the billing callback. showImportantNotice below
        // therefore first runs with sublist still null, so only its cancellation notice can appear
        // at that point.
        this.fillSubscriptionList();
        setAppLogo();
        showImportantNotice();
        hideIfSingle();

        // Focus is requested so this view receives key events; back is acted on at key release and
        // reported as handled.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            backPressed();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Leaves both buttons alone when the user has a subscription whose size doesn't match the
     * need. Otherwise, in current-plan mode, with no cancelled subscription and at most one
     * optimal paid site, it hides the button matching the tag. In suggested mode with exactly one
     * such site it hides the change link. Example: in current-plan mode the tag is "1", so with a
     * count of 0 or 1 the Change button is hidden. INVISIBLE keeps the layout space.
     */
    private void hideIfSingle(){
        if(riscoPay.isUserHaveSubscription() && (riscoPay.isUserHaveLargestThenHisNeeds() || riscoPay.isUserHaveSmallerThenHisNeeds())){
          //do nothing
        }
        else {
            if(!isSuggestedView() && !riscoPay.isUserHaveCanceledSubscription()){
                if(riscoPay.getOptimalPayedCountSiteNum() <= 1){
                    if(((String) playToProceed.getTag()).equalsIgnoreCase("1")){
                        playToProceed.setVisibility(View.INVISIBLE);
                    }
                    else changeSubscription.setVisibility(View.INVISIBLE);
                }
            }
            else if(isSuggestedView() && riscoPay.getOptimalPayedCountSiteNum() == 1){
                changeSubscription.setVisibility(View.INVISIBLE);
            }

        }
    }

    private void showImportantNotice(){
        try {
            // Both views are hidden first so a repeat call clears an earlier notice; then at most
            // one notice is shown, and only in current-plan mode when the user has a subscription.
            import_notice_title.setVisibility(View.INVISIBLE);
            import_notice_description.setVisibility(View.INVISIBLE);
            if(isSuggestedView()){
                //do nothing
            }
            else {

                if (riscoPay.isUserHaveSubscription()) {
                    // The notice names, in bold, the first product returned by the billing query,
                    // so a non-empty list is needed; until then this branch is skipped and a later
                    // branch may apply.
                    if (riscoPay.isUserHaveSmallerThenHisNeeds() && sublist != null && !sublist.isEmpty()) {
                        import_notice_title.setVisibility(View.VISIBLE);
                        import_notice_description.setVisibility(View.VISIBLE);
                        import_notice_description.setText(RiscoHtml.fromHtml(String.format(getString(R.string.current_subscription_plan_is_not_optimal_is_bigger),
                                "<b>" + sublist.get(0).getTitle() + "</b>"), 0));
                    } else if (riscoPay.isUserHaveLargestThenHisNeeds() && sublist != null) {
                        import_notice_title.setVisibility(View.VISIBLE);
                        import_notice_description.setVisibility(View.VISIBLE);
                        import_notice_description.setText(R.string.current_subscription_plan_is_not_optimal_is_smaller);
                    } else if (riscoPay.isUserHaveCanceledSubscription() && riscoPay.isUserHaveAutoRenewedSubscription()) {
                        import_notice_title.setVisibility(View.VISIBLE);
                        import_notice_description.setVisibility(View.VISIBLE);
                        try {
                            String billingDate = billingDetails().getBasicAccess().getSubscriptionExpireDate();
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            Date date = inputFormat.parse(billingDate);
                            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
                            String result = getString(R.string.subscription_expiration_reminder_gm);
                            result = String.format(result, outputFormat.format(date));
                            import_notice_description.setText(result);
                        } catch (Exception e) {
                            LogDebug.i(TAG, "customizeSubscriptionUi: " + e);
                        }
                    }

                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Suggested mode tags the button "0" (buy) and shows the change link. Current-plan mode tags
     * it "1", removes the link from the layout and relabels the button Change. Also called after a
     * verified purchase to switch the screen to current-plan mode.
     */
    private void changeTitleOfPlan(TextView titleTxt, boolean isSuggestedView ){
        if(isSuggestedView){
            titleTxt.setText(R.string.your_suggested_plan);
            playToProceed.setTag("0"); //0 = buy another one, 1 - change subscription
            changeSubscription.setVisibility(View.VISIBLE);;

        }
        else {
            playToProceed.setTag("1"); //0 = buy another one, 1 - change subscription
            changeSubscription.setVisibility(View.GONE);
            titleTxt.setText(R.string.your_plan);
            playToProceed.setText(R.string.change);
        }
    }

    /**
     * Branded designs tint the back icon and use a stored logo. One within 260 by 100 is used as
     * stored, a larger one is requested at 181 by 61, and huaweiWorkAroundSmallLogo is tried when
     * no drawable comes back. With no stored size the logo background is left untouched. The
     * default design shows the bundled small logo at its natural size.
     */
    private void setAppLogo() {
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            DesignController.setColor(imageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);
            imageMenu.setVisibility(View.VISIBLE);
            StoredImageFetcher stordImageFetcher = new StoredImageFetcher(getContext());
            Size size = stordImageFetcher.getImageSize("navigation_bar_logo");
            if (size != null) {
                if (size.getWidth() <= 260 && size.getHeight() <= 100) {
                    Drawable drawable = stordImageFetcher.getImage("navigation_bar_logo");
                    if (drawable == null) {
                        drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                    }
                    imageMenu.setBackground(drawable);
                }
                else{
                    Drawable drawable = stordImageFetcher.getImage("navigation_bar_logo", new Size(181,61));
                    if (drawable == null) {
                        drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                    }
                    imageMenu.setBackground(drawable);
                }
            }
            designController.setGeneralTextColor(captionTitle);
            ComplexColor headerColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (headerColor != null) {
                captionTitle.setTextColor(headerColor.getHexColor());
            }
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);

        } else {
            imageMenu.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageMenu.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            imageMenu.setLayoutParams(params);
            imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
        }
    }

    private void changeNextPlan() {
        riscoPay.nextPlan(billingDetails());
    }

    /**
     * Counts billing disconnects; as an instance field it is shared by every retry of
     * fillSubscriptionList on this fragment.
     */
    private AtomicInteger attemp = new AtomicInteger(0);

    /**
     * Connects to billing, queries details for bestSub and builds one Subscription per returned
     * item, in the returned order. The first item is what the buy button purchases and what the
     * smaller-plan notice names.
     */
    private void fillSubscriptionList(){

        DialogManager.getInstance().showLoadingDialog(mActivity,"");
        riscoPay.connect(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // The product query runs whatever the setup result is; a null product list is what
                // leads to the error path.
                riscoPay.getProductDetail(bestSub, (billingResult1, list) -> {
                    if(list == null){
                        playToProceed.setEnabled(false);
                        DialogManager.getInstance().dismissDialog();
                        // The dialog's button leaves the screen. The buy button stays disabled, so
                        // sublist.get(0) is not reached when there is no list.
                        DialogManager.getInstance().showErrorDialog(mActivity,mActivity.getString(R.string.app_store_not_responding),
                                mActivity.getString(R.string.general_error  ),(dialog, which) -> {backPressed();});
                        return;
                    }
                    sublist =  new ArrayList<>();
                    for(int i=0; i<list.size(); i++){
                        Subscription subscription = new Subscription();
                        subscription.parseFromSkuDetail(list.get(i));
                        sublist.add(subscription);
                    }
                    adapter = new SubscriptionAdapter(mActivity,sublist);
                    recyclerView.setAdapter(adapter);
                    DialogManager.getInstance().dismissDialog();
                    // Repeated now that sublist exists, so the size-mismatch notice can name the
                    // first product.
                    showImportantNotice();
                });

            }

            @Override
            public void onBillingServiceDisconnected() {
                // With no network, no retry is made. Otherwise the first three disconnects each
                // reconnect from the start (counter 1, 2, 3), and the fourth shows the billing
                // error instead.
                if(!ICAPI.isNetworkConnected()){
                    DialogManager.getInstance().showErrorDialog(mActivity.getString(R.string.no_network_error),
                            mActivity.getString(R.string.general_error));
                }
                else if(attemp.incrementAndGet() <= 3){
                    fillSubscriptionList();
                }
                else {
                    RiscoPayNavigation.getNavigation().billingError(mActivity,mActivity.getString(R.string.app_store_not_responding), mActivity
                            .getString(R.string.try_again),312312, false);
                }
                // Runs on every disconnect branch, after the error dialog or the retry has been
                // started.
                DialogManager.getInstance().dismissDialog();
            }
        });

    }

    /**
     * A pre-selected subscription limits the query to its id alone. Otherwise suggested mode uses
     * the best-suitable ids, unless RiscoPay already holds a subscription, in which case only that
     * id is used. Current-plan mode starts from the user's own subscriptions and passes that list
     * to getOptimalSubs.
     */
    private List<String> createSubscription(){
        List<String> subs = new ArrayList<>();
        Subscription subscription = RiscoPay.getSubscription();
        boolean isSuggestedView = isSuggestedView();
        if (selectedForBuySubscription == null) {
            if (isSuggestedView) {
                if (subscription == null) {
                    subs = riscoPay.getBestSuitableSubs();
                } else subs.add(subscription.getId());
            } else {
                subs = riscoPay.getUserSubs();
                riscoPay.getOptimalSubs(subs);

            }

        } else {
            subs.add(selectedForBuySubscription.getId());
        }
        return subs;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            // Tag "0" buys the first product in the list; tag "1" hands plan choice to the
            // listener.
            case  R.id.play_to_proceed:
                if(((String) playToProceed.getTag()).equalsIgnoreCase("0")) {
                    // sublist is set only once the billing query returns; the button is disabled
                    // when that query gives no list.
                    riscoPay.purchase(sublist.get(0));
                }
                else {
                    if (subClickListener != null) {
                        subClickListener.selectBestSubs();
                    }
                }
                break;
            case R.id.doThisLetter_btn:
                if(subClickListener != null){
                    subClickListener.onClickOnDoItLetter(this);
                }
                break;
            case R.id.imageButtonBack:
                backPressed();
                break;
            case R.id.changeSubs:
                  if (subClickListener != null) {
                        subClickListener.selectBestSubs();
                    }
                break;
        }
    }


    /**
     * Picks the back behaviour by host. The main screen and unrecognised hosts use the activity's
     * back. In the launch and login screens, a visible skip text routes back to the skip callback;
     * otherwise launch opens the sites screen and login uses the activity's back.
     */
    private void backPressed(){

       if( mActivity instanceof MainScreen){
           mActivity.onBackPressed();
       }
        else if (mActivity instanceof AppLaunchActivity) {
            if (doThisLatter.getVisibility() == View.VISIBLE) { // skip pressed with one site
                if (subClickListener != null) {
                    subClickListener.onClickOnDoItLetter(this);
                }
            }
            else ((AppLaunchActivity) mActivity).openSitesScreen(false);

        }
       else if(mActivity instanceof LoginActivity){
           if (doThisLatter.getVisibility() == View.VISIBLE) { // skip pressed with one site
               if (subClickListener != null) {
                   subClickListener.onClickOnDoItLetter(this);
               }
           }
           else mActivity.onBackPressed();
       }
       else {
           mActivity.onBackPressed();
       }
    }




    /**
     * Only the first purchase in an update is verified, and a null list returns before any dialog
     * is shown. After verification the screen switches to current-plan mode, then backs out when
     * no site is open and otherwise goes home.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if(purchases == null) return;
        DialogManager.getInstance().showLoadingDialog(mActivity,"");

        riscoPay.verifyRiscoPurchase(mActivity,purchases.get(0).getSku(),purchases.get(0).getPurchaseToken(),() -> {
            DialogManager.getInstance().dismissDialog();
            TextView titleTxt = (TextView) getView().findViewById(R.id.title);
            changeTitleOfPlan(titleTxt,false);
            if(RGSystem.getInstance().getSite() == null) {
                getActivity().onBackPressed();
            }
            else calHomeFragment();
        } );

    }

    private void callSiteFragment(){
        SitesFragment newFragment = new SitesFragment();
        SitesFragment.replace(mActivity,newFragment);
    }
    private void calHomeFragment(){
        // Posted to the UI thread so it can be called from the verification callback on any
        // thread. In the main screen it pops back; elsewhere it starts the main screen as
        // single-top and finishes the current activity, ignoring any failure.
        mActivity.runOnUiThread( () -> {
            if(mActivity != null && mActivity instanceof MainScreen){
                mActivity.onBackPressed();
            }
            else {
                try {
                    Log.e(TAG, "calHomeFragment: Calling MainScreen");
                    Intent intent = new Intent(mActivity, MainScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
                catch (Exception ignored){}
            }
        });

    }

    /**
     * Deletes the given site through the cloud API with the current user's authorization token and
     * type, taking the response as the call's return value. An error state is passed to
     * ICAPI.isError with the activity, and the error text is logged.
     */
    private void resign(Site site){

        LogDebug.i(TAG,"resign: with the site " + site);
        final WeakReference<BestSubscriptionFragment> weakFragment = new WeakReference<>(this);
        final WeakReference<Activity> weakActivity = new WeakReference<>(mActivity);
        final BestSubscriptionFragment fragment = weakFragment.get();

        if (fragment == null) return;
        RGSystem rgSystem = RGSystem.getInstance();
        RGUser rgUser = RGUser.getInstance();
        ICAPI icapi = new ICAPI();

        final int siteId = site.getId();
        site.getSiteLogin();
        final ResponseJson response = icapi.siteDelete(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                rgUser.getAuthorizationToken(rgUser.getUserName()), null, siteId);
        LogDebug.i(TAG,"Response during the resign " + response.getResponse());
        if (ICAPI.isError(weakActivity.get(), response.getResponseState())){
            LogDebug.e(TAG,"Errror is "+  response.getErrorText());

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers with RiscoPay on every resume; onStop detaches it again.
        RiscoPay.attach(this);
        // In the main screen the action bar is unlocked and hidden while this screen shows; onStop
        // shows it again.
        if(getActivity() instanceof MainScreen){
            MainScreen mainScr = (MainScreen) getActivity();
            mainScr.actionBarLock(false);
            mainScr.actionBarHide();
        }
        // A pre-selected subscription starts its purchase once; clearing it afterwards keeps a
        // later resume from buying it again.
        if(selectedForBuySubscription != null){
           riscoPay.purchase(selectedForBuySubscription);
        }
        selectedForBuySubscription = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        RiscoPay.detach(this);
        if(getActivity() instanceof MainScreen){
            MainScreen mainScr = (MainScreen) getActivity();
            mainScr.actionBarLock(false);
            mainScr.actionBarShow();

        }
    }
}

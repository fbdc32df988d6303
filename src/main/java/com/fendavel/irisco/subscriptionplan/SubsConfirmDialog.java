/*
 * Shows a confirmation screen as a Fragment and reports which button the user pressed. The
 * message, title, image and the two buttons are filled either from a ParamBuilder set before the
 * view is built or, when none is set, from argument strings. A click on yes, cancel or close first
 * removes the fragment from the stack and then calls the ActionListener: onAction for yes,
 * onCancel for the other two. Between onResume and onStop the fragment passes itself to
 * RiscoPay.attach, and onPurchasesUpdated verifies the first purchase, resigning from sites first
 * when there are any, then navigates. The design controller read in onCreateView is reused in
 * onViewCreated for styling, so the normal lifecycle order is relied on.
 */
package com.fendavel.irisco.subscriptionplan;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.subscriptionplan.pay.ActionListener;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.List;

public class SubsConfirmDialog extends Fragment implements View.OnClickListener, PurchasesUpdatedListener {

    /**
     * Action codes accepted by setButtonVisibility; any other value is only logged.
     */
    public static final int ACTION_DONE = 312312;
    public static final int ACTION_CANCEL = 53454;
    private TextView title;
    private String TAG = "SubsConfirmDialog";
    private RiscoPay riscoPay;
    private FragmentActivity activity;
    private TextView message;
    private Button yeslBtn;
    private TextView cancelBtn;
    private DesignController designController;
    private View closeBtn;
    private ActionListener actionListener;
    private ImageView alertImage;

    /**
     * Read once in initMessage during onViewCreated, so it must be set before the view is created;
     * when it is null the texts come from the arguments Bundle instead.
     */
    ParamBuilder builder;

    public void setBuilder(ParamBuilder builder) {
        this.builder = builder;
    }

    /**
     * Touches views bound in onViewCreated, so call it only after that; with a builder,
     * initMessage sets both visibilities itself, and a call made later wins over it.
     */
    public void setButtonVisibility(int action, boolean isVisible){
        switch (action){
            case ACTION_CANCEL:
                cancelBtn.setVisibility(isVisible ? VISIBLE: GONE);
                break;
            case ACTION_DONE:
                yeslBtn.setVisibility(isVisible ? VISIBLE: GONE);
                break;
            default:
                LogDebug.i(TAG,"button is not implemented");
                break;
        }
    }

    /**
     * Pops whatever is on top of the given manager's back stack, not necessarily this fragment.
     */
    public static void onBack(FragmentManager navigator) {
        navigator.popBackStack();
    }

    public void setActionListener(ActionListener actionListener) {
        // The listener must not be null, since toString is called on it for the log line before it
        // is stored.
        LogDebug.i(TAG, ""+ actionListener.toString());
        this.actionListener = actionListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the purchase callbacks below run against this activity.
        activity = getActivity();
        riscoPay = RiscoPay.getInstance(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subs_confirm_dialog, container, false);
        designController = DesignController.getInstance(getActivity());
        // Only controllers other than DefaultDesignController restyle the screen.
        if (null != designController && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootView));
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message = view.findViewById(R.id.subs_message);
        cancelBtn = view.findViewById(R.id.cancel_btn);
        closeBtn = view.findViewById(R.id.close);
        yeslBtn = view.findViewById(R.id.yes_btn);
        alertImage = view.findViewById(R.id.alert_iv);
        title = view.findViewById(R.id.title);
        closeBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        yeslBtn.setOnClickListener(this);

        initMessage();

        // The same check as in onCreateView; the background is applied again here together with
        // the button and text colours, and the cancel button gets the greyed-out colour.
        if (null != designController && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootView));
            designController.styleMainButton(yeslBtn);
            designController.setGeneralTextColor(title);
            designController.setGeneralTextColor(message);
            cancelBtn.setTextColor(designController.getGrayedOutTextColor());
        }

    }

    private void initMessage() {
        // Argument path: getArguments() must be non-null. The message is set even when its key is
        // missing, while button labels keep their layout text unless "actionButton1" or
        // "actionButton2" is present.
        if(builder == null){
            String msg = getArguments().getString("message");
            message.setText(msg);

            String yesMsg = getArguments().getString("actionButton1");
            if (yesMsg != null) {
                yeslBtn.setText(yesMsg);
            }

            String cancelMsg = getArguments().getString("actionButton2");
            if (cancelMsg != null) {
                cancelBtn.setText(cancelMsg);
            }
        }else {
            if (builder.getTextMessage() != null){
                message.setText(builder.getTextMessage());
            }
            if (builder.getTextActiontDone() != null){
                yeslBtn.setText(builder.getTextActiontDone());
            }
            if (builder.getTextActionCancel() != null){
                cancelBtn.setText(builder.getTextActionCancel());
            }
            if (builder.getDialogImage() != null){
                alertImage.setImageDrawable(builder.getDialogImage());
            }
            if (builder.getTextTitle() != null){
                title.setText(builder.getTextTitle());
            }
            cancelBtn.setVisibility(builder.isShowActionCancel() ? VISIBLE : GONE);
            yeslBtn.setVisibility(builder.isShowActionDone() ? VISIBLE : GONE);
            alertImage.setVisibility(builder.isShowDialogImage() ? VISIBLE : GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // In both branches the fragment is removed before the listener runs, and a missing
        // listener makes the click only close the screen. Close and cancel share the same outcome.
        int id = v.getId();
        if (id == R.id.yes_btn) {
            onBackPressed();
            if(actionListener != null){
                actionListener.onAction(null);
            }
        } else if (id == R.id.cancel_btn || id == R.id.close) {
            onBackPressed();
            if(actionListener != null){
                actionListener.onCancel();
            }
        }
    }

    public void onBackPressed() {
        FragmentUtils.removeFromStack(this);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Null purchases lead straight to the cancel-subscription screen, without showing the
        // loading dialog.
        if (purchases == null) {
            RiscoPayNavigation.getNavigation().navigateCancelSubscription(activity);
            return;
        }
        // From here the loading dialog is shown, and it is dismissed only inside the callbacks
        // below.
        DialogManager.getInstance().showLoadingDialog(activity,"");

        // When the inProcess flag is not set, nothing is verified and the method just clears the
        // flag. Only the first purchase's SKU and token are used.
        if (riscoPay.inProcess.get()) {
            List<Site> sites = RiscoPay.getResignSites();
            if (sites == null) {
                // With no sites to resign from, the purchase is verified directly, and on
                // completion the screen is removed and the user-subscription screen is shown.
                riscoPay.verifyRiscoPurchase(activity, purchases.get(0).getSku(), purchases.get(0).getPurchaseToken(), () -> {
                    FragmentUtils.removeFromStack(this);
                    RiscoPayNavigation.getNavigation().navigateToUserSubscription(activity);
                    DialogManager.getInstance().dismissDialog();
                });
            } else {
                // Resigning runs first and verification only in its callback. If the site from
                // getWorkedSite is among the resigned sites, the sites screen is opened; otherwise
                // the user-subscription screen is opened and the dialog is dismissed.
                riscoPay.resignFromSites(sites, activity, integer ->
                        riscoPay.verifyRiscoPurchase(activity, purchases.get(0).getSku(), purchases.get(0).getPurchaseToken(), () -> {
                            Site s_site = RiscoPay.getWorkedSite();
                            FragmentUtils.removeFromStack(this);
                            if (sites.contains(s_site)) {
                                RiscoPayNavigation.getNavigation().navigateSitesFragment(activity);
                            } else {
                                RiscoPayNavigation.getNavigation().navigateToUserSubscription(activity);
                                DialogManager.getInstance().dismissDialog();
                            }
                        })
                );
            }
        }
        // Cleared after the chain is started, on both the taken and the skipped branch.
        riscoPay.inProcess.set(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with detach in onStop, so purchase updates reach this fragment only while it is
        // resumed. The action bar is unlocked, hidden, then locked so that it stays hidden while
        // the screen is shown.
        RiscoPay.attach(this);
        if(getActivity() instanceof MainScreen){
            MainScreen mainScreen = ((MainScreen)getActivity());
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
            mainScreen.actionBarLock(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RiscoPay.detach(this);
        if(getActivity() instanceof MainScreen){
            MainScreen mainScreen = ((MainScreen)getActivity());
            // Unlocks before showing, undoing the lock taken in onResume.
            mainScreen.actionBarLock(false);
            mainScreen.actionBarShow();
        }

    }


    /**
     * Holds display options for the dialog, with setters that return this for chaining. The texts
     * and the image default to null, meaning the layout's own content is kept, and every
     * visibility flag starts as true.
     */
    public static class ParamBuilder{
        private String textMessage, textTitle, textActiontDone, textActionCancel;
        private boolean showActionDone = true, showActionCancel = true, showDialogImage = true;
        private Drawable dialogImage;

        public ParamBuilder setTextMessage(String textMessage) {
            this.textMessage = textMessage;
            return this;
        }

        public ParamBuilder setTextTitle(String textTitle) {
            this.textTitle = textTitle;
            return this;
        }

        public ParamBuilder setTextActiontDone(String textActiontDone) {
            this.textActiontDone = textActiontDone;
            return this;
        }

        public ParamBuilder setTextActionCancel(String textActionCancel) {
            this.textActionCancel = textActionCancel;
            return this;
        }

        public ParamBuilder setShowActionDone(boolean showActionDone) {
            this.showActionDone = showActionDone;
            return this;
        }

        public ParamBuilder setShowActionCancel(boolean showActionCancel) {
            this.showActionCancel = showActionCancel;
            return this;
        }

        public ParamBuilder setDialogImage(Drawable dialogImage) {
            this.dialogImage = dialogImage;
            return this;
        }

        public ParamBuilder setShowDialogImage(boolean showDialogImage) {
            this.showDialogImage = showDialogImage;
            return this;
        }

        public String getTextMessage() {
            return textMessage;
        }

        public String getTextTitle() {
            return textTitle;
        }

        public String getTextActiontDone() {
            return textActiontDone;
        }

        public String getTextActionCancel() {
            return textActionCancel;
        }

        public boolean isShowActionDone() {
            return showActionDone;
        }

        public boolean isShowActionCancel() {
            return showActionCancel;
        }

        public Drawable getDialogImage() {
            return dialogImage;
        }

        public boolean isShowDialogImage() {
            return showDialogImage;
        }
    }
}

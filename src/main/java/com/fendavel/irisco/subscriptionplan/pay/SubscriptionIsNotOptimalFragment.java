/*
 * Shows a full-screen dialog that cannot be cancelled, telling the user the subscription is not
 * optimal. It offers a subscribe button that opens RiscoPayNavigation's best-subscription screen,
 * a doNotShowAgain link that records the decline through RiscoPay.declineDoNotShowAgain(), and a
 * close button; each of the three first removes this fragment with FragmentUtils.removeFromStack.
 * A public static flag tracks visibility between onResume and onStop.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.response.SiteBillingDetails;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubscriptionIsNotOptimalFragment extends DialogFragment {

    /**
     * Public and static, so it is shared by all instances and can also be written from outside
     * through the field itself.
     */
    public static AtomicBoolean isShown = new AtomicBoolean(false);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private DesignController designController;
    private SiteBillingDetails siteBillingDetails;

    public SubscriptionIsNotOptimalFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RGSystem rgSystem = RGSystem.getInstance();
        // Only reads the billing details when none are set; rgSystem.getSite() must be non-null
        // whenever RGSystem exists.
        if (siteBillingDetails == null && rgSystem != null) {

            if (rgSystem.getSite().getSiteBillingDetails() != null)
                siteBillingDetails = rgSystem.getSite().getSiteBillingDetails();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.subs_pop_fragment_non_optimal, container, false);
        designController = DesignController.getInstance(getActivity());
        Button subscribeBtn = root.findViewById(R.id.subscribeBtn);
        TextView doNotShowAgain = root.findViewById(R.id.doNotShowAgain);
        // Removal comes first, so the navigation runs after the dialog's removal has been
        // requested.
        subscribeBtn.setOnClickListener(v -> {
            FragmentUtils.removeFromStack(this);
            RiscoPayNavigation.getNavigation().navigateToBestSubscription(getActivity());
        });

        View viewById = root.findViewById(R.id.parent_layout);
        // The default design keeps the layout's colours; other controllers restyle the background,
        // button, title and link.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(viewById);
            designController.styleMainButton(subscribeBtn);
            designController.setGeneralTextColor((TextView) root.findViewById(R.id.title));
            doNotShowAgain.setTextColor(designController.getGrayedOutTextColor());
        }
        doNotShowAgain.setOnClickListener(v -> {
            RiscoPay.declineDoNotShowAgain();
            FragmentUtils.removeFromStack(this);
        });
        root.findViewById(R.id.close).setOnClickListener(v -> FragmentUtils.removeFromStack(this));

        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
        // Sets the DialogFragment's own flag too, since the fragment applies that flag to its
        // dialog and would otherwise restore the default cancelable state.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only while resumed, and cleared again in onStop.
        isShown.set(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        isShown.set(false);
    }

    public static boolean isShown() {
        return isShown.get();
    }
}

/*
 * Banner that shows which subscription plan comes next and when it starts. The host supplies a
 * BannerParam through setBannerParam before the view is created. onViewCreated then looks up the
 * next product id through RiscoPay. When details come back, it fills two text views with formatted
 * strings in which the plan title and the expiry date are recoloured and enlarged. BannerParam is
 * a chained holder whose setters return the same object.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.RiscoString;

import java.util.ArrayList;
import java.util.List;

public class NextSubsBanner extends Fragment {

    private String TAG= "NextSubsBanner";

    private FragmentActivity activity;

    private TextView textViewNextPlan;
    private TextView textViewNextPlanDetail;

    /**
     * Must be set before onViewCreated, which reads nextProductId and expiryDate from it without a
     * null check.
     */
    private NextSubsBanner.BannerParam bannerParam;

    RiscoPay riscoPay;

    public void setBannerParam(BannerParam bannerParam) {
        this.bannerParam = bannerParam;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.next_subs_banner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        // Uses the one-argument getInstance, so no purchases listener is passed from here.
        riscoPay = RiscoPay.getInstance(activity);
        textViewNextPlan = getView().findViewById(R.id.nextPlanTitle);
        textViewNextPlanDetail = getView().findViewById(R.id.nextPlanDetail);

        List<String> skuList = new ArrayList<>();
        // Looks up only the next plan's product id; the current productId is not used in this
        // file.
        skuList.add(bannerParam.getNextProductId());
        riscoPay.getProductDetail(skuList, (billingResult, list) -> {
            // nothing to show when the product lookup returned no details, or the banner has left
            if (list == null || list.isEmpty() || !isAdded())
                return;

            Subscription nextSubs = new Subscription();
            // Only the first returned detail is shown.
            nextSubs.parseFromSkuDetail(list.get(0));

            // The title is inserted into the next_plan string, then that same substring is
            // coloured and made 10 px larger than the view's text; for example, a 40 px text size
            // gives a 50 px title.
            RiscoString rsNextPlan = new RiscoString(String.format(getString(R.string.next_plan),nextSubs.getTitle()))
                    .setColor(nextSubs.getTitle(), getResources().getColor(R.color.white_fb_fb_fb))
                    .setSize(nextSubs.getTitle(), (int) textViewNextPlan.getTextSize() + 10);
            textViewNextPlan.setText(rsNextPlan.build());


            // The spans target the upper-cased title and the expiry date, so they must appear in
            // the formatted string exactly as passed; both grow by 10 px like the title line
            // above.
            RiscoString rsNextPlanDetail = new RiscoString(String.format(getString(R.string.next_plan_detail),nextSubs.getTitle().toUpperCase(), bannerParam.getExpiryDate()))
                    .setColor(nextSubs.getTitle().toUpperCase(), getResources().getColor(R.color.white_fb_fb_fb))
                    .setColor(bannerParam.getExpiryDate(), getResources().getColor(R.color.white_fb_fb_fb))
                    .setSize(nextSubs.getTitle().toUpperCase(), (int) textViewNextPlanDetail.getTextSize() + 10)
                    .setSize(bannerParam.getExpiryDate(), (int) textViewNextPlanDetail.getTextSize() + 10);
            textViewNextPlanDetail.setText(rsNextPlanDetail.build());

        });

    }


    /**
     * Each setter returns this, so a caller can build the whole parameter set in one chained
     * expression.
     */
    public static class BannerParam{

        private String productId;
        private String nextProductId;
        private String expiryDate;

        public String getProductId() {
            return productId;
        }

        public BannerParam setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public String getNextProductId() {
            return nextProductId;
        }

        public BannerParam setNextProductId(String nextProductId) {
            this.nextProductId = nextProductId;
            return this;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public BannerParam setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }
    }

}

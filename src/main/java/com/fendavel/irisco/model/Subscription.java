package com.fendavel.irisco.model;

import com.android.billingclient.api.SkuDetails;

/**
 * A subscription plan as the plan screens show it, read from the store's product details.
 */
public class Subscription {

    private String id;
    private String title;
    private String amount;
    private String duration;
    private String content;
    private boolean check;
    private SkuDetails billing;

    /**
     * Fills the plan from the store's product. The store appends the app's name to titles in
     * parentheses; the plan shows the title without it.
     */
    public void parseFromSkuDetail(SkuDetails skuDetails) {
        billing = skuDetails;
        id = skuDetails.getSku();
        title = skuDetails.getTitle();
        if (title != null && title.contains(" (")) {
            title = title.substring(0, title.lastIndexOf(" ("));
        }
        amount = skuDetails.getPrice();
        duration = skuDetails.getSubscriptionPeriod();
        content = skuDetails.getDescription();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * The billing period in the store's ISO 8601 form, e.g. "P1M" for a month.
     */
    public String getDuration() {
        return duration;
    }

    public String getContent() {
        return content;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public SkuDetails getBilling() {
        return billing;
    }
}

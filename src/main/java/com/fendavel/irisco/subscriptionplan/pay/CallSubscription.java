package com.fendavel.irisco.subscriptionplan.pay;

import com.fendavel.irisco.cloud.response.SiteLogin;

/**
 * Callback that starts a subscription for a chosen site and product sku.
 */
public interface CallSubscription {
    /**
     * @param site selected site
     * @param sku product sku
     */
    void callSubs(SiteLogin site, String sku);

}

package com.fendavel.irisco.subscriptionplan.pay;

import com.fendavel.irisco.cloud.response.SiteBillingDetails;

/**
 * Callbacks the subscription popups use to report which of their two actions was chosen.
 */
public interface SubClickListener {

    /**
     *  called for moving the screen to best subscription fragment
     * @param siteBillingDetails
     */
    void onClickOnSubscription(SiteBillingDetails siteBillingDetails);

    /**
     *  Call when the user press do this later
     * @param o the caller
     */
    void onClickOnDoItLetter(Object o);
}

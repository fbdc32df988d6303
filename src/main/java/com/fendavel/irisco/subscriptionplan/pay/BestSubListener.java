package com.fendavel.irisco.subscriptionplan.pay;

import androidx.fragment.app.Fragment;

/**
 * The choices of the best-subscription screen: decide later, or pick a subscription.
 */
public interface BestSubListener {

    void onClickOnDoItLetter(Fragment fragment);

    void selectBestSubs();
}

package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.subscriptionplan.BestSubscriptionFragment;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentThree;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionNonGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;

import org.junit.Test;

import cloudstandin.CloudState;

/**
 * Subscriptions as this package reaches them: billing is off for it (RiscoPay.appSupportBilling),
 * so the cloud's billing answers decide what the user sees, and the billing stand-in is asked for
 * no plans.
 */
public class SubscriptionJobsTest extends AppTest {

    private static final int OFFICE = CloudState.OFFICE;

    @Test
    public void siteWhoseSubscriptionLapsedShowsTheSubscriptionPopupAndCloseGoesBackToTheSites() {
        // Active while the sites list loads; it becomes Expired only after login, so the lapse is
        // met when the site is opened.
        state.setSubscription(OFFICE, SubscriptionState.Active.getKey());
        logInToSites();
        state.setSubscription(OFFICE, SubscriptionState.Expired.getKey());
        screen.clickListItem(R.id.listViewSitesFragment, "Office");
        screen.waitFor("the subscription popup", () -> shown(SubscriptionGMPopupFragment.class));
        assertTrue(screen.shows(app.getString(R.string.cloud_subscription)));
        // proceed_subscription is a format string; the store name fills its placeholder.
        assertTrue(screen.shows(String.format(app.getString(R.string.proceed_subscription), "Play Store")));
        assertFalse(state.hasSession(CloudState.EMAIL, OFFICE));

        screen.click(R.id.close);
        screen.waitFor("the sites list", () -> shown(SitesFragment.class) && !shown(SubscriptionGMPopupFragment.class));
    }

    @Test
    public void editingALapsedSiteShowsTheSiteDisabledDialogToTheOwnerAndToOtherUsers() {
        state.setSubscription(OFFICE, SubscriptionState.Active.getKey());
        logInToSites();
        state.setSubscription(OFFICE, SubscriptionState.Expired.getKey());
        // Clicks the disclose icon inside the Office row, not the row itself, which would open the
        // site.
        clickInRow("Office", R.id.imageViewDiscloseSitesListItem);
        // The owner's version has the detail message and no service-company view; the second pass
        // below checks the other one.
        screen.waitFor("the owner's site-disabled dialog", () -> screen.shows("This site is disabled")
                && screen.view(R.id.tv_detailmsg) != null && screen.view(R.id.tv_compony) == null);
        screen.click(R.id.okButton);
        screen.waitFor("the sites list", () -> !screen.shows("This site is disabled") && shown(SitesFragment.class));

        // With LEGACY_EMAIL as owner, the logged-in EMAIL user becomes one of the other users.
        state.setOwner(OFFICE, CloudState.LEGACY_EMAIL);
        clickInRow("Office", R.id.imageViewDiscloseSitesListItem);
        screen.waitFor("the service company to contact", () -> screen.shows("Please contact your service company")
                && screen.shows("Secure Homes Ltd") && screen.shows("service@secure-homes.example") && screen.shows("+44 20 7946 0100"));
        screen.click(R.id.okButton);
        screen.waitFor("the sites list", () -> !screen.shows("This site is disabled") && shown(SitesFragment.class));
    }

    @Test
    public void ownerOfASiteThatMustBePaidIsAskedToSubscribeAndTheStoreGetsNoPlansForThisPackage() {
        // Precondition for the empty plan list below: billing is off for this package.
        assertFalse(RiscoPay.appSupportBilling());
        state.setSubscription(OFFICE, SubscriptionState.OwnerHasToPay.getKey());
        logInToSites();
        screen.clickListItem(R.id.listViewSitesFragment, "Office");
        screen.waitFor("the subscribe screen", () -> shown(ExistingUserFragmentThree.class));
        assertTrue(screen.shows(String.format(app.getString(R.string.proceed_subscription), "Play Store")));

        screen.click(R.id.subscribeBtn);
        // A non-null adapter means the plan screen has received the store's answer, so the item
        // count checked next is final.
        screen.waitFor("the plan screen with the store's answer", () -> shown(BestSubscriptionFragment.class)
                && ((RecyclerView) screen.view(R.id.recyclerViewSubscriptionList)).getAdapter() != null);
        assertTrue(screen.shows(app.getString(R.string.your_suggested_plan)));
        // Zero plans: nothing was offered to this package.
        assertEquals(0, ((RecyclerView) screen.view(R.id.recyclerViewSubscriptionList)).getAdapter().getItemCount());
        assertFalse(state.hasSession(CloudState.EMAIL, OFFICE));
    }

    @Test
    public void otherUsersOfASiteThatMustBePaidAreToldToContactTheOwner() {
        state.setSubscription(OFFICE, SubscriptionState.OwnerHasToPay.getKey());
        state.setOwner(OFFICE, CloudState.LEGACY_EMAIL);
        logInToSites();
        screen.clickListItem(R.id.listViewSitesFragment, "Office");
        screen.waitFor("the popup for other users", () -> shown(SubscriptionNonGMPopupFragment.class));
        assertTrue(screen.shows(app.getString(R.string.contacts_GM)));
        // The button is in the layout but hidden; screen.view must find it for isShown to be
        // called.
        assertFalse(screen.view(R.id.subscribeBtn).isShown());
        assertFalse(state.hasSession(CloudState.EMAIL, OFFICE));
    }

    /**
     * Returns false when the current activity is not a FragmentActivity. It scans only fragments
     * added directly to its support manager, not child fragments, and counts one only when
     * isVisible holds: added, not hidden and with an attached view.
     */
    private boolean shown(Class<? extends Fragment> cls) {
        if (!(screen.current() instanceof FragmentActivity))
            return false;
        for (Fragment f : ((FragmentActivity) screen.current()).getSupportFragmentManager().getFragments())
            if (cls.isInstance(f) && f.isVisible())
                return true;
        return false;
    }

    /**
     * Searches only rows currently laid out as children of the list, so a site scrolled off screen
     * is not found. It throws an AssertionError with the screen's description, and idles after the
     * click so work posted by the click runs before the caller continues.
     */
    private void clickInRow(String site, int viewId) {
        ListView list = screen.view(R.id.listViewSitesFragment);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.textViewLabelSitesListItem);
            // contentEquals compares the characters of any CharSequence, so styled label text
            // still matches.
            if (label != null && site.contentEquals(label.getText())) {
                row.findViewById(viewId).performClick();
                screen.idle();
                return;
            }
        }
        throw new AssertionError("no row " + site + " on screen:\n" + screen.describe());
    }
}

/*
 * Covers the site jobs from the sites list: creating, retrieving, editing and resigning sites,
 * searching and switching between them. It also covers the gates met at login or launch: app
 * version limits, terms, rooted devices, private servers and PIN lockout. Each test runs the UI
 * through the helpers of AccountSitesBase and `screen`, waits on what is shown, and then checks
 * the cloud-side `state` for the change. Some tests change process-wide settings such as build
 * tags or the server URL between `restartProcess()` and `screen.launch(app)`, so the new launch
 * reads them.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.fragments.SiteAddressFragment;
import com.fendavel.irisco.fragments.SitesFragment;

import com.fendavel.irisco.fragments.FreeControlV4Fragment;
import com.fendavel.irisco.fragments.RootedDeviceMsgFragment;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.system.RGUser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;

import cloudstandin.CloudState;

/** Site jobs from the app's start: adding, editing, resigning and switching sites. */
public class SitesGatesJobsTest extends AccountSitesBase {

    /**
     * Ends on the add-site dialog, so a test can choose between creating and retrieving a site.
     */
    private void openAddSite() {
        logInToSites();
        screen.click(R.id.imageButtonPlusSitesFragment);
        screen.waitFor("the add site choice", () -> screen.view(R.id.buttonCreateDialogAddSite) != null);
    }

    @Test
    public void createNewSiteAddsItToTheAccount() {
        openAddSite();
        screen.click(R.id.buttonCreateDialogAddSite);
        screen.waitFor("the new site form", () -> screen.view(R.id.buttonDoneCreateNewSiteFragment) != null);
        screen.type(R.id.editTextSiteNameCreateNewSiteFragment, "Lake Cabin");
        pick(R.id.text_view_product_type, "Control Panel");
        screen.type(R.id.editTextProductIdCreateNewSiteFragment, "CP1200LAKE00001");
        screen.type(R.id.editTextPinCodeCreateNewSiteFragment, "2580");
        pick(R.id.text_view_time_zone, "(UTC+01:00) Amsterdam, Berlin, Rome, Paris");
        screen.click(R.id.buttonDoneCreateNewSiteFragment);
        screen.waitFor("the site added message", () -> screen.shows(app.getString(R.string.site_added_title)));
        // The new site is taken to be the last id in the account's list.
        List<Integer> sites = state.siteIds(CloudState.EMAIL);
        int id = sites.get(sites.size() - 1);
        assertEquals("Lake Cabin", state.siteName(id));
        // The form has no town field, and the town read back is London whatever time zone was
        // picked.
        assertEquals("London", state.siteLocation(id).optString("town"));
        screen.click(R.id.buttonDialogMessage);
        screen.waitFor("the new site in the list", () -> listShows(R.id.listViewSitesFragment, "Lake Cabin"));
    }

    @Test
    public void retrieveSiteOfAnOlderLoginWithItsPin() {
        openAddSite();
        screen.click(R.id.buttonRetrieveDialogAddSite);
        screen.waitFor("the older login form", () -> screen.view(R.id.buttonRetrieveDialogRetrieveSite) != null);
        screen.type(R.id.editTextUserNameDialogRetrieveSite, CloudState.LEGACY_EMAIL);
        screen.type(R.id.editTextPasswordDialogRetrieveSite, CloudState.LEGACY_PASSWORD);
        screen.click(R.id.buttonRetrieveDialogRetrieveSite);
        // The older login's email appears as an entry, and picking it asks for the PIN of the site
        // it holds.
        screen.waitFor("the older login's entry", () -> listShows(R.id.listViewDialogMissingSites, CloudState.LEGACY_EMAIL));
        screen.clickListItem(R.id.listViewDialogMissingSites, CloudState.LEGACY_EMAIL);
        screen.waitFor("the Workshop's PIN", () -> screen.view(R.id.editTextDialogPinCode) != null);
        screen.type(R.id.editTextDialogPinCode, CloudState.WORKSHOP_PIN);
        screen.click(R.id.buttonPositiveDialogPinCode);
        screen.waitFor("the site added message", () -> screen.shows(app.getString(R.string.site_added_title)));
        assertTrue(state.siteIds(CloudState.EMAIL).contains(CloudState.WORKSHOP));
        screen.click(R.id.buttonDialogMessage);
        screen.waitFor("the Workshop in the list", () -> listShows(R.id.listViewSitesFragment, "Workshop"));
    }

    @Test
    public void editSiteDetailsAndAddressWithItsPin() {
        logInToSites();
        // The disclosure icon on the row, not the row itself, opens the site's details, after the
        // site's PIN.
        clickInRow(R.id.listViewSitesFragment, "Home", R.id.imageViewDiscloseSitesListItem);
        screen.waitFor("the PIN dialog", () -> screen.view(R.id.editTextDialogPinCode) != null);
        screen.type(R.id.editTextDialogPinCode, CloudState.PIN);
        screen.click(R.id.buttonPositiveDialogPinCode);
        screen.waitFor("the site's details", () -> screen.visibleFragment(R.id.relativeLayoutRootLogin) instanceof SiteAddressFragment
                && screen.shows("12 Garden Road"));
        // its company is no proprietor, and leaving it is not what is asked here
        screen.click(R.id.text_resign_site);
        // The warning quotes the site name, so the expected text is built with "\"Home\"".
        screen.waitFor("the non-proprietary resign warning", () -> screen.shows(String.format(app.getString(R.string.resign_non_proprotory_site), "\"Home\"")));
        screen.click(R.id.buttonNegativeDialogMissingAnother);
        screen.type(R.id.editTextSiteNameSiteAddress, "Town House");
        screen.type(R.id.editTextStreetAddressSiteAddress, "40 Canal Street");
        screen.type(R.id.editTextCitySiteAddress, "Manchester");
        screen.click(R.id.imageButtonEditSiteAddress);
        screen.waitFor("the save confirmation", () -> screen.view(R.id.buttonPositiveDialogTwoButtons) != null);
        // The edits are only sent after the confirmation, and the saved name, street and town are
        // then read from `state`.
        screen.click(R.id.buttonPositiveDialogTwoButtons);
        screen.waitFor("the saved message", () -> screen.shows(app.getString(R.string.site_updated_successfully)));
        assertEquals("Town House", state.siteName(CloudState.HOME));
        assertEquals("40 Canal Street", state.siteLocation(CloudState.HOME).optString("address1"));
        assertEquals("Manchester", state.siteLocation(CloudState.HOME).optString("town"));
    }

    @Test
    public void aBackPressToBeIgnoredIsIgnoredWhole() {
        logInToSites();
        // The flag is set on the visible SitesFragment's arguments, and key events go to its own
        // view rather than the activity.
        SitesFragment sites = (SitesFragment) screen.visibleFragment(R.id.relativeLayoutRootLogin);
        Bundle arguments = new Bundle();
        arguments.putBoolean("ignore_back", true);
        sites.setArguments(arguments);
        for (int press = 1; press <= 2; press++) {
            sites.requireView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            sites.requireView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            screen.idle();
            // The log-out question must be absent after the first press and shown after the
            // second, so exactly one whole press is swallowed.
            assertEquals("log-out question after press " + press, press == 2, screen.shows(app.getString(R.string.logout_message)));
        }
    }

    @Test
    public void resignFromASiteRemovesItFromTheAccount() {
        logInToSites();
        // No PIN is entered before the Beach House's details, unlike the Home site above.
        clickInRow(R.id.listViewSitesFragment, "Beach House", R.id.imageViewDiscloseSitesListItem);
        screen.waitFor("the site's details", () -> screen.visibleFragment(R.id.relativeLayoutRootLogin) instanceof SiteAddressFragment
                && screen.shows("3 Shore Lane"));
        screen.click(R.id.text_resign_site);
        screen.waitFor("the resign question", () -> screen.view(R.id.buttonPositiveDialogMissingAnother) != null);
        screen.click(R.id.buttonPositiveDialogMissingAnother);
        screen.waitFor("the sites list without the site", () -> screen.visibleFragment(R.id.relativeLayoutRootLogin) instanceof SitesFragment
                && listShows(R.id.listViewSitesFragment, "Home") && !listShows(R.id.listViewSitesFragment, "Beach House"));
        // Resigning removes the site from the account in `state`, not only from the list.
        assertFalse(state.siteIds(CloudState.EMAIL).contains(CloudState.BEACH_HOUSE));
    }

    @Test
    @Config(qualifiers = "land") // held sideways, the short sites list offers its search
    public void searchWithCapitalsKeepsItsSiteWhenTheListReloads() {
        openHomeSite();
        // Tapping the site name in the drawer opens the sites list inside the main screen.
        screen.click(R.id.textViewDrawerSiteName);
        screen.waitFor("the sites search", () -> screen.visibleFragment(R.id.frame_container) instanceof SitesFragment
                && screen.view(R.id.relativeLayoutSearchSitesFragment).isShown());
        screen.type(R.id.editTextSitesFragment, "Beach");
        // "Office" being absent shows the search filter is in effect.
        screen.waitFor("Beach House alone in the list", () -> listShows(R.id.listViewSitesFragment, "Beach House")
                && !listShows(R.id.listViewSitesFragment, "Office"));
        screen.toBackground();
        state.setSubscription(CloudState.BEACH_HOUSE, 5); // meanwhile it lapses, which the reloaded list marks
        // Bringing the existing main screen back to the front reloads the list, and the typed
        // search must still filter it.
        screen.start(new Intent(app, MainScreen.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        screen.waitFor("Beach House, marked, in the reloaded list", () -> screen.shows("Subscription needed")
                && listShows(R.id.listViewSitesFragment, "Beach House") && !listShows(R.id.listViewSitesFragment, "Office"));
    }

    @Test
    public void switchSiteFromTheMainScreen() {
        openHomeSite();
        // Lets a second of delayed work run, so a screen shown after a delay would have taken the
        // container before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // this version keeps its what's-new screen off (DataStorageManager.isShowWhatIsNew)
        assertTrue(screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment);
        screen.click(R.id.textViewDrawerSiteName);
        screen.waitFor("the sites list", () -> screen.visibleFragment(R.id.frame_container) instanceof SitesFragment
                && listShows(R.id.listViewSitesFragment, "Beach House"));
        screen.clickListItem(R.id.listViewSitesFragment, "Beach House");
        // The drawer header's site name and the security screen together show the switch is
        // complete.
        screen.waitFor("the Beach House's main screen", () -> screen.isOn(MainScreen.class)
                && "Beach House".contentEquals(((android.widget.TextView) screen.view(R.id.textViewDrawerSiteName)).getText())
                && screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment);
    }

    @Test
    public void minimumVersionBlocksAnUnsupportedAppAndLetsALaterUpgradeWait() {
        // A minimum version of 9.0.0.0000 lies above this app, so login is refused.
        state.setAppVersion("9.0.0.0000", "9.1.0.0000");
        openLogin();
        screen.type(R.id.editTextEmailLogin, CloudState.EMAIL);
        screen.type(R.id.editTextPasswordLogin, CloudState.PASSWORD);
        screen.click(R.id.buttonLoginLogin);
        screen.waitFor("the unsupported version notice", () -> screen.shows(app.getString(R.string.version_no_longer_supported)));
        assertFalse(screen.view(R.id.cancel).isShown()); // no way on but the store
        screen.click(R.id.saveChanges);
        // Leaving the notice by its only button does not let the user reach the sites list.
        assertFalse(listShows(R.id.listViewSitesFragment, "Home"));

        // With the minimum lowered to 5.0.0.0000 and 9.1.0.0000 still on offer, login only
        // suggests an upgrade, and cancelling goes on to the sites.
        state.setAppVersion("5.0.0.0000", "9.1.0.0000");
        screen.click(R.id.buttonLoginLogin);
        screen.waitFor("the upgrade offer", () -> screen.shows(app.getString(R.string.version_upgrade_message)));
        screen.click(R.id.cancel);
        screen.waitFor("the sites list", () -> listShows(R.id.listViewSitesFragment, "Home"));
    }

    @Test
    public void termsAndConditionsNotAcceptedAreAskedForAtTheSitesList() {
        // Terms marked as not accepted are asked for once the sites list is reached, and accepting
        // them is recorded in `state`.
        state.setTermsAccepted(CloudState.EMAIL, false);
        logInToSites();
        screen.waitFor("the terms notice", () -> screen.view(R.id.buttonAccept) != null);
        screen.click(R.id.buttonAccept);
        screen.waitFor("the accepted terms", () -> state.termsAccepted(CloudState.EMAIL));
    }

    @Test
    public void rootedDeviceIsSignedOutAndBlockedAtLaunch() {
        openHomeSite();
        restartProcess();
        // The tags are set after the restart and before the launch, so the launch check sees
        // "test-keys".
        ShadowBuild.setTags("release-keys,test-keys");
        screen.launch(app);
        screen.waitFor("the rooted device notice", () -> screen.visibleFragment(R.id.relativeLayoutAppLaunch) instanceof RootedDeviceMsgFragment);
        // Signed out means no site id is held for the account any more, and the main screen is not
        // reached.
        assertNull(RGUser.getInstance().getICAPISiteId(CloudState.EMAIL));
        assertFalse(screen.isOn(MainScreen.class));
    }

    @Test
    public void privateCloudServerOpensTheUnsupportedServerScreen() {
        logInToSites();
        restartProcess();
        // A server URL set before launch leads to the notice, which shows that URL.
        RGSystem.getInstance().setElasURL("https://alarms.private-server.example");
        screen.launch(app);
        screen.waitFor("the unsupported server notice", () -> screen.visibleFragment(R.id.relativeLayoutAppLaunch) instanceof FreeControlV4Fragment
                && screen.shows("https://alarms.private-server.example"));
    }

    @Test
    public void tenWrongPinsLockTheSite() {
        logInToSites();
        screen.clickListItem(R.id.listViewSitesFragment, "Home");
        // The first nine wrong PINs each bring an error message that is closed before the next
        // try. The tenth brings the lock instead.
        for (int i = 1; i <= 10; i++) {
            screen.waitFor("the PIN dialog", () -> screen.view(R.id.editTextDialogPinCode) != null);
            screen.type(R.id.editTextDialogPinCode, "0000");
            screen.click(R.id.buttonPositiveDialogPinCode);
            if (i < 10) {
                screen.waitFor("the wrong PIN message", () -> screen.shows(app.getString(R.string.invalid_pincode)));
                screen.click(R.id.buttonOkDialogErrorMessage);
            }
        }
        screen.waitFor("the site locked notice", () -> screen.view(R.id.textViewTimerDialogSiteLocked) != null);
        screen.click(R.id.buttonOkDialogSiteLocked);
        // Once locked, opening the site shows the lock timer again without a PIN dialog first.
        screen.clickListItem(R.id.listViewSitesFragment, "Home");
        screen.waitFor("the lock, even before a PIN", () -> screen.view(R.id.textViewTimerDialogSiteLocked) != null);
    }
}

package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertTrue;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.system.RGSystem;

import org.junit.Test;

import cloudstandin.CloudState;

/** The first jobs from the app's start: login, sites, site with PIN, main screen, relaunch, logout. */
public class StartJobsTest extends AppTest {

    @Test
    public void launchWithoutStoredLoginOpensTheLoginScreen() {
        screen.launch(app);
        // Both parts must hold: LoginActivity being current, and its login button being in the
        // view tree.
        screen.waitFor("the login screen", () -> screen.isOn(LoginActivity.class) && screen.view(R.id.buttonLoginLogin) != null);
    }

    @Test
    public void logInOpensTheSitesList() {
        logInToSites();
        // Site names expected in the list for the CloudState.EMAIL account.
        assertTrue(screen.shows("Home"));
        assertTrue(screen.shows("Beach House"));
    }

    @Test
    public void wrongPasswordShowsItsError() {
        screen.launch(app);
        screen.waitFor("the login screen", () -> screen.view(R.id.buttonLoginLogin) != null);
        screen.type(R.id.editTextEmailLogin, CloudState.EMAIL);
        screen.type(R.id.editTextPasswordLogin, "wrong-password");
        screen.click(R.id.buttonLoginLogin);
        // The message is read from the app's resources, so the check follows whatever text the app
        // itself shows.
        screen.waitFor("the wrong password message", () -> screen.shows(app.getString(R.string.wrong_credentials_message)));
    }

    @Test
    public void loginThatCannotReachTheCloudIsAskedForAgainAtTheNextStart() {
        screen.launch(app);
        screen.waitFor("the login screen", () -> screen.view(R.id.buttonLoginLogin) != null);
        // The address is changed only after the login screen is up, so the launch is unaffected
        // and only the login request fails.
        RGSystem.getInstance().setElasURL("http://localhost:1"); // nothing answers: the cloud can't be reached
        screen.type(R.id.editTextEmailLogin, CloudState.EMAIL);
        screen.type(R.id.editTextPasswordLogin, CloudState.PASSWORD);
        screen.click(R.id.buttonLoginLogin);
        screen.waitFor("the connection error", () -> screen.shows(app.getString(R.string.connection_error)));
        restartProcess(); // later, with the cloud back, the app starts again
        screen.launch(app);
        // A login that never reached the cloud must not be kept: the relaunch lands on
        // LoginActivity, not on the main screen as in the stored-login test.
        screen.waitFor("the login screen again", () -> screen.isOn(LoginActivity.class) && screen.view(R.id.buttonLoginLogin) != null);
    }

    @Test
    public void storedLoginGoesStraightToTheMainScreenAndLogoutReturnsToLogin() {
        // Leaves a stored login and an opened site for the relaunch to reuse.
        openHomeSite();
        restartProcess();
        screen.launch(app);
        screen.waitFor("the main screen after relaunch", () -> screen.isOn(MainScreen.class)
                && screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment);
        // The logout item is matched by its upper-cased label, the form the test expects the
        // drawer list to show.
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.nav_drawer_items_7).toUpperCase());
        screen.waitFor("the login screen after logout", () -> screen.isOn(LoginActivity.class)
                && screen.view(R.id.buttonLoginLogin) != null);
    }

    @Test
    public void siteWithPinOpensTheMainScreenWithItsPartitions() {
        logInToSites();
        screen.clickListItem(R.id.listViewSitesFragment, "Home");
        screen.waitFor("the PIN dialog", () -> screen.view(R.id.editTextDialogPinCode) != null);
        // A PIN that differs from CloudState.PIN; the error must be dismissed and the dialog must
        // reappear before the right PIN can be tried.
        screen.type(R.id.editTextDialogPinCode, "9999");
        screen.click(R.id.buttonPositiveDialogPinCode);
        screen.waitFor("the wrong PIN message", () -> screen.shows(app.getString(R.string.invalid_pincode)));
        screen.click(R.id.buttonOkDialogErrorMessage);
        screen.waitFor("the PIN dialog again", () -> screen.view(R.id.editTextDialogPinCode) != null);
        screen.type(R.id.editTextDialogPinCode, CloudState.PIN);
        screen.click(R.id.buttonPositiveDialogPinCode);
        // House and Garage are the partitions expected for the Home site.
        screen.waitFor("the security screen", () -> screen.isOn(MainScreen.class)
                && screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment
                && screen.shows("House") && screen.shows("Garage"));
    }
}

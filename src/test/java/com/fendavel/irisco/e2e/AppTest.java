package com.fendavel.irisco.e2e;

import android.app.Application;

import com.fendavel.irisco.app.AppLaunchActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.system.RGSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import cloudstandin.CloudStandIn;
import cloudstandin.CloudState;

/**
 * Base of the job tests: a fresh cloud stand-in for each test, the app pointed at it, and the
 * app's singletons cleared afterwards, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected CloudStandIn cloud;
    protected CloudState state;
    protected Screen screen = new Screen();
    protected Application app;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0);
        state = cloud.state();
        app = RuntimeEnvironment.getApplication();
        RGSystem.getInstance().setElasURL(cloud.url());
    }

    @After
    public void stopCloud() {
        cloud.stop();
        resetAppStatics(true);
    }

    /** Kills the app's process state (its singletons), keeping what it stored, and starts it again. */
    protected void restartProcess() {
        resetAppStatics(false);
        app.onCreate();
        RGSystem.getInstance().setElasURL(cloud.url());
    }

    /** Launches the app from the launcher and logs in to the sites list. */
    protected void logInToSites() {
        screen.launch(app);
        screen.waitFor("the login screen", () -> screen.view(com.fendavel.irisco.R.id.buttonLoginLogin) != null);
        screen.type(com.fendavel.irisco.R.id.editTextEmailLogin, CloudState.EMAIL);
        screen.type(com.fendavel.irisco.R.id.editTextPasswordLogin, CloudState.PASSWORD);
        screen.click(com.fendavel.irisco.R.id.buttonLoginLogin);
        screen.waitFor("the sites list", () -> screen.view(com.fendavel.irisco.R.id.listViewSitesFragment) != null
                && ((android.widget.ListView) screen.view(com.fendavel.irisco.R.id.listViewSitesFragment)).getCount() > 0);
    }

    /** From the app's start to the Home site's security screen, through its PIN. */
    protected void openHomeSite() {
        logInToSites();
        screen.clickListItem(com.fendavel.irisco.R.id.listViewSitesFragment, "Home");
        screen.waitFor("the PIN dialog", () -> screen.view(com.fendavel.irisco.R.id.editTextDialogPinCode) != null);
        screen.type(com.fendavel.irisco.R.id.editTextDialogPinCode, CloudState.PIN);
        screen.click(com.fendavel.irisco.R.id.buttonPositiveDialogPinCode);
        screen.waitFor("the security screen", () -> screen.isOn(MainScreen.class)
                && screen.visibleFragment(com.fendavel.irisco.R.id.frame_container) instanceof com.fendavel.irisco.fragments.SecurityScreenFragment);
    }

    private static void set(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clears the app's singletons. The panic manager is only replaced between tests: within a
     * test the old screens' posted work still runs against it.
     */
    static void resetAppStatics(boolean newPanicManager) {
        String p = "com.fendavel.irisco.";
        // A dead process's refresh tasks die with it.
        if (RGSystem.getInstance() != null)
            RGSystem.getInstance().stopAutoStatusRefresh();
        set(p + "system.RGSystem", "SYSTEM", null);
        set(p + "system.RGUser", "USER", null);
        set(p + "dialogs.DialogManager", "MANAGER", null);
        set(p + "subscriptionplan.pay.RiscoPayNavigation", "navigation", null);
        set(p + "subscriptionplan.sdk.RiscoPay", "riscoPay", null);
        set(p + "subscriptionplan.sdk.RiscoPay", "workedSite", null);
        set(p + "subscriptionplan.sdk.RiscoPay", "siteForLogin", null);
        set(p + "pushnotifications.inbox.network.RiscoInboxApi", "sInstance", null);
        set(p + "flows.register.RegisterModule", "INSTANCE", null);
        for (String c : new String[]{"utils.SharedState", "utils.RGColorMap", "utils.CommonUtils", "utils.LocalStorage",
                "utils.QuickButtonUtils", "utils.PictureUtils"})
            set(p + c, "sInstance", null);
        set(p + "biometrics.RiscoBiometricService", "instance", null);
        set(p + "smarthome.base.HAManager", "lastManager", null);
        set(p + "smarthome.base.HAManager", "lastSiteDetails", null);
        if (newPanicManager) try {
            Constructor<?> c = Class.forName(p + "managers.PanicManager").getDeclaredConstructor();
            c.setAccessible(true);
            set(p + "managers.PanicManager", "INSTANCE", c.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ICAPI.firstAuthenticationCall = true;
        ICAPI.firstPushSendCall = true;
        ICAPI.firstAuthenticationSiteCall = true;
        ICAPI.cacheClear();
        com.fendavel.irisco.utils.ConstantsRisco.setActivity(null);
        MainScreen.clearTC();
        MainScreen.isMinShown = false;
        MainScreen.openInbox(false);
    }
}

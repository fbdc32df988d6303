/*
 * Checks the RGUser singleton, initialised with the Robolectric application, across a backup,
 * logoutSite and doRestore sequence. The site id and site session expiry are expected to come back
 * from the backup. The token expiry set before the backup is expected to be unchanged afterwards.
 */
package com.fendavel.irisco.system;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What a failed login of a logged-in user puts back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RGUserTest {

    @Test
    public void restoreAfterAFailedLoginPutsTheSiteSessionBackAndLeavesTheTokenExpiry() {
        RGUser.initialize(RuntimeEnvironment.getApplication());
        RGUser user = RGUser.getInstance();
        String name = "ann@example.com";
        user.setUserName(name);
        user.setICAPISiteId("7", name);
        user.setICAPISessionIdExpiresAt("2026-12-18T10:00:00", name);
        user.setAuthorizationTokenExpiresAt("2026-12-19T09:00:00", name);
        // The backup must come after every value is set and before logoutSite, so that doRestore
        // has the site values to put back.
        user.doBackup();
        user.logoutSite();
        user.doRestore();
        assertEquals("7", user.getICAPISiteId(name));
        assertEquals("2026-12-18T10:00:00", user.getICAPISessionIdExpiresAt(name));
        assertEquals("2026-12-19T09:00:00", user.getAuthorizationTokenExpiresAt(name));
    }
}

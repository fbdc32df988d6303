/*
 * Tests three things on the CommonUtils singleton, which is given the application context after
 * RGSystem is created: whether a server address counts as the public cloud, how server error codes
 * map to the app's text, and root detection. isPublicCloud answers through a callback. The helper
 * records that the callback ran before the call returned and hands back its answer, so every
 * assertion checks an answer given synchronously.
 */
package com.fendavel.irisco.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.fendavel.irisco.R;
import com.fendavel.irisco.system.RGSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Which servers count as the public cloud decides whether a logged-in user without a site, or a
 * scanned server address, goes on to log in or is sent to the older app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonUtilsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Creates the RGSystem singleton with this context before CommonUtils is used; the later
        // getInstance() call without a context relies on it.
        RGSystem.getInstance(context);
        CommonUtils.getInstance().setContext(context);
    }

    private static boolean isPublicCloud(String url) {
        // Slot 0 records that the callback ran and slot 1 holds its answer; an array lets the
        // lambda write both.
        boolean[] answer = {false, false};
        CommonUtils.getInstance().isPublicCloud(url, isPublic -> {
            answer[0] = true;
            answer[1] = isPublic;
        });
        assertTrue("answered at once", answer[0]);
        return answer[1];
    }

    @Test
    public void listedCloudAddressesAndTheBuiltInServerArePublic() {
        assertTrue(isPublicCloud("https://sp.portal-a.example/webapi"));
        // Case does not matter: the upper-case scheme and host still count.
        assertTrue(isPublicCloud("HTTPS://WWW.PORTAL-G.EXAMPLE"));
        // The port is part of the match: this host with port 82 is public, but the same host with
        // no port is not.
        assertTrue(isPublicCloud("http://203.0.113.20:82/webapi"));
        assertTrue(isPublicCloud("http://www.portal-e.example/"));

        // the server this build was made for, whatever its address
        String builtIn = RGSystem.getInstance().getDefaultElasUrl();
        Uri uri = Uri.parse(builtIn);
        // Only the scheme and authority of the built-in address are kept, so any path on that
        // server still counts.
        assertTrue(isPublicCloud(uri.getScheme() + "://" + uri.getAuthority() + "/some/path"));
    }

    @Test
    public void otherServersAreNotPublic() {
        assertFalse(isPublicCloud("http://203.0.113.20/webapi"));
        assertFalse(isPublicCloud("https://private-server.example/webapi"));
        // A listed host followed by a further domain does not count.
        assertFalse(isPublicCloud("https://sp.portal-a.example.evil.example/webapi"));
        // An empty address gets an answer of false rather than no answer.
        assertFalse(isPublicCloud(""));
    }

    @Test
    public void serverErrorsUseTheAppsTextForKnownCodes() {
        CommonUtils utils = CommonUtils.getInstance();
        assertEquals(context.getString(R.string.error_1037), utils.processServerErrorMsg("Rule failed", "1037"));
        // An unknown code keeps the server's own text, and an empty text with no code gives null.
        assertEquals("Panel busy", utils.processServerErrorMsg("Panel busy", "4242"));
        assertNull(utils.processServerErrorMsg("", null));
    }

    @Test
    public void aNormalJvmIsNotRooted() {
        assertFalse(CommonUtils.getInstance().isDeviceRooted());
    }
}

package com.fendavel.irisco;

import android.app.Application;
import android.net.Uri;

import com.fendavel.irisco.e2e.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstandin.CloudStandIn;

/**
 * The start (not part of the test run): starts the cloud stand-in where R.string.elas_url points,
 * launches the app from its manifest launcher under Robolectric, as the phone's home screen does,
 * and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.elas_url)).getPort();
        CloudStandIn cloud = CloudStandIn.start(port);
        try {
            Screen screen = new Screen();
            screen.launch(app);
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                screen.idle();
                screen.followStartedActivity();
                Thread.sleep(20);
            }
            System.out.println("\n--- the app shows (cloud stand-in at " + cloud.url() + ") ---");
            System.out.println(screen.describe());
        } finally {
            cloud.stop();
        }
    }
}

/*
 * End-to-end push tests from the app's start. They cover the device token, registered with the
 * cloud at login and again when the messaging service receives a new one, and incoming payloads
 * turned into notifications. Payloads go in through the inherited push helper as alternating keys
 * and values, and posted notifications are read back from the shadow NotificationManager. The
 * checks cover a channel's name and sound, a missing priority, the title after a process restart,
 * an alarm for another site offering a switch, and an installer message whose notification opens
 * the inbox.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.fragments.InboxFragment;
import com.fendavel.irisco.fragments.SecurityScreenFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import cloudstandin.CloudState;

/** Push from the app's start: the device token, messages and their notifications, the installer's inbox. */
public class AccountServicesPushJobsTest extends AccountServicesTest {

    /**
     * Every notification the shadow manager has recorded during the test, in posting order.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theDeviceTokenIsRegisteredWithTheCloudAtLoginAndWhenItChanges() {
        launchAndReceivePushToken("device-token-1");
        logInFromTheLoginScreen();
        screen.waitFor("the token registered", () -> state.pushRegistration(CloudState.EMAIL) != null);
        JSONObject push = state.pushRegistration(CloudState.EMAIL);
        assertEquals("device-token-1", push.optString("deviceToken"));
        assertEquals(2, push.optInt("notificationType"));
        assertEquals(app.getPackageName(), push.optString("applicationId"));

        // A token change delivered to the messaging service's onNewToken must re-register without
        // a new login, replacing the stored deviceToken.
        messagingService().onNewToken("device-token-2");
        screen.waitFor("the new token registered", () -> "device-token-2".equals(state.pushRegistration(CloudState.EMAIL).optString("deviceToken")));
    }

    @Test
    public void aMessageShowsItsNotificationWithTheChosenSoundOnItsChannel() {
        openHomeSite();
        openMenu(R.string.nav_drawer_items_6);
        screen.waitFor("the settings", () -> screen.view(R.id.textViewNotificationSoundSettings) != null);
        screen.click(R.id.textViewNotificationSoundSettings);
        screen.waitFor("the sound screen", () -> screen.view(R.id.ring_cb) != null);
        // Choosing the ring sound and saving must give later notifications a channel named after
        // the app plus "(Ring)", with the ring resource as its sound.
        screen.click(R.id.ring_cb);
        screen.click(R.id.saveButton);
        screen.waitFor("the settings again", () -> screen.view(R.id.textViewNotificationSoundSettings) != null);

        // The m value is the text that must appear in the notification, and si carries the home
        // site's id.
        push("m", "Armed - House by user", "cp", "CP1001A7F3", "p", "2", "si", String.valueOf(CloudState.HOME));
        screen.waitFor("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        Uri ring = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring);
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId());
        assertEquals(app.getString(R.string.name_of_app) + "(Ring)", channel.getName().toString());
        assertEquals(ring, channel.getSound());
        assertEquals("Armed - House by user", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMessageWithoutAPriorityStillShowsItsNotification() {
        openHomeSite();
        // The same payload with the p key left out must still produce exactly one notification.
        push("m", "Armed - House by user", "cp", "CP1001A7F3", "si", String.valueOf(CloudState.HOME));
        screen.waitFor("the notification", () -> notifications().size() == 1);
        assertEquals("Armed - House by user", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMessageAfterTheProcessEndedNamesItsSiteFromTheCachedSiteList() {
        openHomeSite();
        // One second passes with the app in the background before restartProcess. The message's
        // title must then come from the site list cached before the restart, as the app name
        // followed by ", Site: Home".
        screen.toBackground();
        // the user is away a while; then the phone ends the app's process
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        restartProcess();
        push("m", "Disarmed - Garage by keyfob", "cp", "CP1001A7F3", "p", "2", "si", String.valueOf(CloudState.HOME));
        screen.waitFor("the notification", () -> notifications().size() == 1);
        assertEquals(app.getString(R.string.name_of_app) + ", Site: Home",
                notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anAlarmMessageForAnotherSiteOffersToSwitchToIt() {
        openHomeSite();
        // A message with p 0 for the other site, arriving while the home site is open, must both
        // show the switch offer and post a notification. Accepting the offer opens the other
        // site's security screen.
        push("m", "Burglary alarm - Entrance", "cp", "EL1002B2C4", "p", "0", "si", String.valueOf(CloudState.BEACH_HOUSE));
        screen.waitFor("the offer to switch", () -> screen.shows(app.getString(R.string.multi_panel_title, "Beach House")));
        screen.waitFor("the notification", () -> notifications().size() == 1);
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the Beach House security screen", () -> screen.isOn(MainScreen.class)
                && screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment
                && screen.view(R.id.buttonArmEL) != null
                && "Beach House".equals(((android.widget.TextView) screen.view(R.id.textViewDrawerSiteName)).getText().toString()));
    }

    @Test
    public void anInstallerMessageInTheBackgroundOpensTheInboxFromItsNotification() {
        openHomeSite();
        screen.toBackground();
        // An installer message has only title and body keys, and its notification text is the
        // body. Starting the intent saved in its content PendingIntent must land on the inbox.
        push("title", "Service visit", "body", "Your installer will call on Monday");
        screen.waitFor("the installer's notification", () -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Your installer will call on Monday", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        screen.start(opened);
        screen.waitFor("the inbox", () -> screen.isOn(MainScreen.class)
                && screen.visibleFragment(R.id.frame_container) instanceof InboxFragment);
    }
}

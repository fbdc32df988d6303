/*
 * End-to-end tests that start from the app's launch and drive its real screens through the
 * inherited screen helper: clicking, typing, recreating, restarting and polling conditions with
 * waitFor. Each test then checks what the cloud recorded, read through CloudState as followers,
 * unread messages, push registrations and arming state, along with what the screens show. Some
 * tests prepare the emulated phone first, with media player info and stream volumes, a fingerprint
 * sensor with an "AndroidKeyStore" provider, or connectivity broadcasts delivered by hand.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.fragments.InboxFragment;
import com.fendavel.irisco.fragments.NotificationFragment;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.utils.DataStorageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import cloudstandin.CloudState;

/** The account services from the app's start: followers, inbox, notification sound, settings, connectivity. */
public class AccountServicesJobsTest extends AccountServicesTest {

    /** The alert group row's e-mail or SMS box on the follower's second step. */
    private CheckBox alertBox(int groupName, boolean sms) {
        // Scans every row of the alert-group list and matches its name label against the requested
        // string resource; rows without a name label are skipped.
        ViewGroup groups = screen.view(R.id.linearLayoutAlertsNotificationStep);
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView name = groups.getChildAt(i).findViewById(R.id.textViewNameAlertGroup);
            if (name != null && name.getText().toString().equals(app.getString(groupName)))
                return groups.getChildAt(i).findViewById(sms ? R.id.checkBoxSmsAlertGroup : R.id.checkBoxEmailAlertGroup);
        }
        // A group with no matching row fails the test at once instead of returning null to the
        // caller.
        throw new AssertionError("no alert group row " + app.getString(groupName));
    }

    /** The unread count the drawer's inbox row shows, "" when it shows none. */
    private String inboxBadge() {
        ListView menu = screen.view(R.id.list_slidermenu);
        // Selecting the last position scrolls the drawer list to its end, so the inbox row is
        // among the laid-out children, since getChildAt reaches only rows on screen. Idling lets
        // that layout happen.
        menu.setSelection(menu.getCount() - 1);
        screen.idle();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            TextView count = row.findViewById(R.id.nonreadIndicator);
            // Row titles are compared with the upper-cased menu string, and a hidden badge yields
            // the empty string.
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(app.getString(R.string.inbox_menu_item).toUpperCase()))
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
        }
        // Null means the inbox row was not among the laid-out rows, which makes the callers'
        // waitFor conditions false and keeps them polling.
        return null;
    }

    private JSONObject follower(String name) {
        // Reads the cloud's follower records for the home site, not the screen, and returns the
        // first whose name matches, or null.
        for (JSONObject f : state.followers(CloudState.HOME))
            if (f.optString("name").equals(name))
                return f;
        return null;
    }

    @Test
    public void followersAreListedAndANewOneIsAddedWithItsAlertGroups() {
        openHomeSite();
        openMenu(R.string.followers_menu_item);
        // The list counts as loaded only when the followers fragment is shown and both seeded
        // followers have rows.
        screen.waitFor("the followers", () -> screen.visibleFragment(R.id.frame_container) instanceof NotificationFragment
                && row(R.id.recycler_view, "Anna Taylor") != null && row(R.id.recycler_view, "Ben Clarke") != null);

        // The add row opens the first step, which takes the name, e-mail and phone; Next then
        // leads to the alert groups.
        clickRow(R.id.recycler_view, app.getString(R.string.add_follower));
        screen.waitFor("the follower's details", () -> screen.view(R.id.editTextNameNotificationStep) != null);
        screen.type(R.id.editTextNameNotificationStep, "Chris Doe");
        screen.type(R.id.editTextEmailNotificationStep, "chris@example.com");
        screen.type(R.id.editTextPhoneNotificationStep, "+44 7700 900555");
        screen.click(R.id.buttonNextNotificationStep);
        screen.waitFor("the alert groups", () -> screen.view(R.id.linearLayoutAlertsNotificationStep) != null
                && screen.view(R.id.linearLayoutAlertsNotificationStep).getVisibility() == View.VISIBLE);
        // Ticks the alarm group for both e-mail and SMS and the faults group for e-mail only. The
        // cloud record must then hold alarm as 1 in both lists and faults as 7 only in the e-mail
        // list.
        alertBox(R.string.alert_group_alarm, false).performClick();
        alertBox(R.string.alert_group_alarm, true).performClick();
        alertBox(R.string.alert_group_faults, false).performClick();
        screen.click(R.id.buttonNextNotificationStep);

        // The second Next saves the follower and returns to the list, after which the record is
        // read from the cloud state.
        screen.waitFor("the list with the new follower", () -> screen.visibleFragment(R.id.frame_container) instanceof NotificationFragment
                && row(R.id.recycler_view, "Chris Doe") != null);
        JSONObject saved = follower("Chris Doe");
        assertEquals("chris@example.com", saved.optString("email"));
        assertEquals("+44 7700 900555", saved.optString("phone"));
        assertEquals("[1,7]", saved.optJSONArray("activeGroupsPerEmail").toString());
        assertEquals("[1]", saved.optJSONArray("activeGroupsPerSMS").toString());
    }

    @Test
    public void aFollowerIsEditedAndAnotherDeleted() {
        openHomeSite();
        openMenu(R.string.followers_menu_item);
        clickRow(R.id.recycler_view, "Ben Clarke");
        screen.waitFor("Ben's details", () -> screen.view(R.id.editTextEmailNotificationStep) != null
                && ((TextView) screen.view(R.id.editTextEmailNotificationStep)).getText().toString().equals("ben@example.com"));
        // Only the phone number is changed on the first step; the e-mail was already checked to
        // hold the follower's saved address.
        screen.type(R.id.editTextPhoneNotificationStep, "+44 7700 900777");
        screen.click(R.id.buttonNextNotificationStep);
        screen.waitFor("Ben's alert groups", () -> screen.view(R.id.linearLayoutAlertsNotificationStep) != null
                && screen.view(R.id.linearLayoutAlertsNotificationStep).getVisibility() == View.VISIBLE);
        // Recreating the activity on the alert step checks that the step and its checkbox states
        // survive a rotation, shown by the alarm e-mail box still being checked.
        screen.recreate();
        screen.waitFor("Ben's alert groups after a rotation", () -> screen.view(R.id.linearLayoutAlertsNotificationStep) != null
                && screen.view(R.id.linearLayoutAlertsNotificationStep).getVisibility() == View.VISIBLE);
        assertTrue(alertBox(R.string.alert_group_alarm, false).isChecked());
        // Tapping the SOS SMS box must leave the saved SMS list as [3], with the e-mail list at
        // [1].
        alertBox(R.string.alert_group_sos, true).performClick();
        screen.click(R.id.buttonNextNotificationStep);
        // Saving is detected by polling the cloud record until it holds the new phone number.
        screen.waitFor("Ben saved", () -> follower("Ben Clarke").optString("phone").equals("+44 7700 900777"));
        assertEquals("[1]", follower("Ben Clarke").optJSONArray("activeGroupsPerEmail").toString());
        assertEquals("[3]", follower("Ben Clarke").optJSONArray("activeGroupsPerSMS").toString());

        clickRow(R.id.recycler_view, "Anna Taylor");
        screen.waitFor("the delete button", () -> screen.view(R.id.buttonDeleteNotificationStep) != null);
        // Deleting asks for confirmation, and only after Yes must the follower vanish from the
        // list and the cloud, leaving one follower.
        screen.click(R.id.buttonDeleteNotificationStep);
        screen.waitFor("the delete question", () -> screen.view(R.id.buttonYes) != null);
        screen.click(R.id.buttonYes);
        screen.waitFor("the list without Anna", () -> screen.visibleFragment(R.id.frame_container) instanceof NotificationFragment
                && row(R.id.recycler_view, "Ben Clarke") != null && row(R.id.recycler_view, "Anna Taylor") == null);
        assertEquals(null, follower("Anna Taylor"));
        assertEquals(1, state.followers(CloudState.HOME).size());
    }

    @Test
    public void inboxMessagesAreReadPageByPageAndMarkedReadOnLeaving() {
        openHomeSite();
        openDrawer();
        screen.waitFor("two unread messages on the inbox item", () -> "2".equals(inboxBadge()));
        openMenu(R.string.inbox_menu_item);
        screen.waitFor("the newest messages", () -> screen.visibleFragment(R.id.frame_container) instanceof InboxFragment
                && row(R.id.messagesList, "Service visit") != null && row(R.id.messagesList, "New camera offer") != null);
        RecyclerView messages = screen.view(R.id.messagesList);
        // Each poll scrolls the list down by one view height until the oldest message's row is
        // bound, so the list is walked page by page.
        screen.waitFor("the oldest message, a page further down", () -> {
            messages.scrollBy(0, messages.getHeight());
            return row(R.id.messagesList, "Holiday tips") != null;
        });
        // Reading the messages does not mark them read in the cloud: the unread count stays at 2
        // while the inbox is open.
        assertEquals(2, state.unreadMessages(CloudState.EMAIL));

        // Leaving the inbox by opening another drawer item is what marks the messages read; the
        // drawer badge must then disappear.
        openMenu(R.string.nav_drawer_items);
        screen.waitFor("the messages marked read in the cloud", () -> state.unreadMessages(CloudState.EMAIL) == 0);
        openDrawer();
        screen.waitFor("no unread count on the inbox item", () -> "".equals(inboxBadge()));
    }

    @Test
    public void notificationSoundIsChosenWithItsPreviewAndSentWithThePushRegistration() {
        // Collects the shadow of every MediaPlayer the app creates, so the test can find the one
        // playing the beep preview.
        List<ShadowMediaPlayer> played = new ArrayList<>();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Gives every data source a 1000 ms media info with no preparation delay, so the shadow
        // players can prepare and play any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        // The launch receives a push token before login and the login registers it; the wait
        // confirms that registration exists before any setting changes it.
        launchAndReceivePushToken("device-token-1");
        logInFromTheLoginScreen();
        enterHomeWithPin();
        screen.waitFor("the token registered at login", () -> state.pushRegistration(CloudState.EMAIL) != null);

        openMenu(R.string.nav_drawer_items_6);
        screen.waitFor("the settings", () -> screen.view(R.id.textViewNotificationSoundSettings) != null);
        // The settings screen must show the cloud's URL and the app version through their
        // formatted strings.
        assertTrue(screen.shows(app.getString(R.string.settings_server, cloud.url())));
        assertTrue(screen.shows(app.getString(R.string.settings_version, "5.7.0.0022")));
        screen.click(R.id.textViewNotificationSoundSettings);
        screen.waitFor("the sound screen", () -> screen.view(R.id.beep_cb) != null);
        // The sound screen opens with the system default checked and Save disabled until a
        // different sound is picked.
        assertTrue(((CheckBox) screen.view(R.id.system_default_cb)).isChecked());
        assertTrue(!screen.view(R.id.saveButton).isEnabled());
        screen.click(R.id.beep_cb);
        // The beep's data source is built from the app's android.resource URI for R.raw.beep; one
        // recorded player must have that source and be playing.
        DataSource beep = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.beep));
        assertTrue("the beep preview plays", played.stream().anyMatch(p -> beep.equals(p.getDataSource()) && p.isReallyPlaying()));
        assertTrue(screen.view(R.id.saveButton).isEnabled());
        screen.click(R.id.override_mute);
        screen.click(R.id.override_long);
        screen.click(R.id.saveButton);
        // Saving resends the push registration. It is polled until notificationSound holds the
        // beep resource id as a string, and then the token and both flags are checked in the
        // cloud, the default preferences and DataStorageManager's static flags.
        screen.waitFor("the sound sent with the push registration", () -> {
            JSONObject push = state.pushRegistration(CloudState.EMAIL);
            return String.valueOf(R.raw.beep).equals(push.optString("notificationSound"));
        });
        JSONObject push = state.pushRegistration(CloudState.EMAIL);
        assertEquals("device-token-1", push.optString("deviceToken"));
        assertTrue(push.optBoolean("overrideMute"));
        assertTrue(push.optBoolean("useLongSound"));
        assertEquals(String.valueOf(R.raw.beep), PreferenceManager.getDefaultSharedPreferences(app).getString("prefnotificationsoundfile", null));
        assertTrue(DataStorageManager.getOverrideMuteFlag());
        assertTrue(DataStorageManager.getLongSoundFlag());
        screen.waitFor("the settings again", () -> screen.view(R.id.textViewNotificationSoundSettings) != null);
    }

    /** The phone's "AndroidKeyStore" provider, which Robolectric lacks: AES keys for the fingerprint service. */
    public static final class KeyStoreStandIn extends Provider {
        /**
         * Registers under the name "AndroidKeyStore" with a single service, KeyGenerator.AES,
         * implemented by AesKeys, so an AES KeyGenerator can be obtained from a provider of that
         * name.
         */
        public KeyStoreStandIn() {
            super("AndroidKeyStore", 1.0, "AES keys for the fingerprint service under test");
            put("KeyGenerator.AES", AesKeys.class.getName());
        }
    }

    /**
     * All three init forms ignore their arguments, including any parameter spec, so every
     * generator behaves the same whatever the caller configures.
     */
    public static final class AesKeys extends KeyGeneratorSpi {
        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Each call returns a fresh key of 32 random bytes, that is 256 bits.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            return new SecretKeySpec(key, "AES");
        }
    }

    /** From the main screen's drawer to another site through the sites list. */
    private void switchToSite(String name) {
        // Clicking a site needs the list's rows loaded, hence the wait for a nonzero count before
        // clickListItem.
        screen.click(R.id.textViewDrawerSiteName);
        screen.waitFor("the sites list", () -> screen.view(R.id.listViewSitesFragment) != null
                && ((ListView) screen.view(R.id.listViewSitesFragment)).getCount() > 0);
        screen.clickListItem(R.id.listViewSitesFragment, name);
    }

    private void waitForSite(String name) {
        // A site counts as open when the main screen hosts the security fragment and the drawer
        // header shows that site's name; the header check tells the two sites apart.
        screen.waitFor(name + "'s security screen", () -> screen.isOn(MainScreen.class)
                && screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment
                && name.equals(((TextView) screen.view(R.id.textViewDrawerSiteName)).getText().toString()));
    }

    @Test
    public void fingerprintUnlockIsEnabledWithTheCheckedPinUnlocksTheSiteFallsBackToThePinAndIsDisabled() {
        // the phone: a fingerprint sensor with an enrolled finger, and its key store; the app starts on it
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // An authenticating biometric manager, the fingerprint feature and the USE_BIOMETRIC
        // permission make the phone fingerprint-capable. The key provider is added before anything
        // asks for it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        Security.addProvider(new KeyStoreStandIn());
        try {
            // The process is restarted after this setup so the app starts on the configured phone.
            restartProcess();
            openHomeSite();
            openMenu(R.string.nav_drawer_items_6);
            screen.waitFor("the fingerprint switch", () -> screen.view(R.id.linearLayoutBiometricsSettings) != null
                    && screen.view(R.id.linearLayoutBiometricsSettings).getVisibility() == View.VISIBLE);
            click(R.id.switchBiometricsSettings);
            screen.waitFor("the PIN for the fingerprint", () -> view(R.id.editTextBiometricsSetup) != null);
            type(R.id.editTextBiometricsSetup, "9999");
            click(R.id.buttonPositiveBiometricsSetup);
            // The cloud refuses "9999" and the setup dialog must show its error; the PIN from
            // CloudState is then accepted and turns the switch on.
            screen.waitFor("the cloud refusing the PIN", () -> view(R.id.textViewErrorBiometricsSetup) != null
                    && view(R.id.textViewErrorBiometricsSetup).getVisibility() == View.VISIBLE);
            type(R.id.editTextBiometricsSetup, CloudState.PIN);
            click(R.id.buttonPositiveBiometricsSetup);
            screen.waitFor("fingerprint unlock on", () -> ((Switch) view(R.id.switchBiometricsSettings)).isChecked());

            // Switching away and back to the home site must raise the fingerprint prompt instead
            // of the PIN dialog, and a successful authentication opens the site.
            switchToSite("Beach House");
            waitForSite("Beach House");
            switchToSite("Home");
            screen.waitFor("the fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
            assertEquals(null, view(R.id.editTextDialogPinCode));
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            waitForSite("Home");

            switchToSite("Beach House");
            waitForSite("Beach House");
            // The previous round's prompt is reset, so the following wait sees a new one.
            ShadowBiometricPrompt.reset();
            switchToSite("Home");
            screen.waitFor("the fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
            // the prompt's "use PIN code" button
            Object negativeButton = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
            ((DialogInterface.OnClickListener) ReflectionHelpers.getField(negativeButton, "listener")).onClick(null, DialogInterface.BUTTON_NEGATIVE);
            // The negative button's listener was called with BUTTON_NEGATIVE through reflection on
            // the prompt's private field, as a press of that button would. The PIN dialog must
            // then appear, and the correct PIN opens the site.
            screen.waitFor("the PIN dialog", () -> view(R.id.editTextDialogPinCode) != null);
            type(R.id.editTextDialogPinCode, CloudState.PIN);
            click(R.id.buttonPositiveDialogPinCode);
            waitForSite("Home");

            openMenu(R.string.nav_drawer_items_6);
            screen.waitFor("the fingerprint switch on", () -> view(R.id.switchBiometricsSettings) != null
                    && ((Switch) view(R.id.switchBiometricsSettings)).isChecked());
            // Turning fingerprint unlock off also needs the PIN in its own dialog. Afterwards,
            // returning to the home site shows the PIN dialog and no prompt.
            click(R.id.switchBiometricsSettings);
            screen.waitFor("the PIN to turn it off", () -> view(R.id.editTextDialogBiometricsPinCode) != null);
            type(R.id.editTextDialogBiometricsPinCode, CloudState.PIN);
            click(R.id.buttonPositiveDialogPinCodeBiometricsDisable);
            screen.waitFor("fingerprint unlock off", () -> !((Switch) view(R.id.switchBiometricsSettings)).isChecked());
            ShadowBiometricPrompt.reset();
            switchToSite("Beach House");
            waitForSite("Beach House");
            switchToSite("Home");
            screen.waitFor("the PIN dialog", () -> view(R.id.editTextDialogPinCode) != null);
            assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt());
        } finally {
            // The provider is removed in finally so it does not remain among the JVM's security
            // providers for later tests.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /**
     * The phone's network goes down (null) or comes back, and its connectivity broadcast is
     * delivered as the OS does: each receiver gets the context it registered with (Robolectric
     * records them all under the application, so the main screen's receiver is handed the main
     * screen here).
     */
    private void networkChanged(NetworkInfo active) {
        // The shadow ConnectivityManager then reports this network as active, with null meaning
        // offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        // EXTRA_NO_CONNECTIVITY is true only when no network is given.
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, active == null);
        // The main screen's receiver is read from its private field, so each registered receiver
        // can be compared with it by identity.
        Object mainScreenReceiver = ReflectionHelpers.getField(screen.current(), "mConnectivityActionReceiver");
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
                receiver.broadcastReceiver.onReceive(receiver.broadcastReceiver == mainScreenReceiver ? screen.current() : app, intent);
        // Idling runs the UI updates the receivers posted before the caller asserts on them.
        screen.idle();
    }

    @Test
    public void losingTheNetworkDisablesTheArmingButtonsAndGettingItBackRestoresThem() {
        logInToSites();
        screen.clickListItem(R.id.listViewSitesFragment, "Beach House");
        screen.waitFor("the Beach House arming buttons", () -> screen.visibleFragment(R.id.frame_container) instanceof SecurityScreenFragment
                && screen.view(R.id.buttonArmEL) != null && screen.view(R.id.buttonArmEL).isEnabled());
        // The network info active before going offline is kept, so the same info can be restored.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        int[] arming = {R.id.buttonArmEL, R.id.buttonPartialEL, R.id.buttonPerimeterEL};

        // Offline, the three arming buttons must be disabled and dimmed to alpha 0.5, and disarm
        // must be disabled too.
        networkChanged(null);
        for (int id : arming) {
            assertTrue(!screen.view(id).isEnabled());
            assertEquals(0.5f, screen.view(id).getAlpha(), 0.01f);
        }
        assertTrue(!screen.view(R.id.buttonDisarmEL).isEnabled());

        // Restoring the network re-enables arming, and a tap on Arm must reach the cloud, polled
        // as armedState(BEACH_HOUSE, 0) becoming 1.
        networkChanged(online);
        for (int id : arming)
            assertTrue(screen.view(id).isEnabled());
        screen.click(R.id.buttonArmEL);
        screen.waitFor("the Beach House armed", () -> state.armedState(CloudState.BEACH_HOUSE, 0) == 1);
    }
}

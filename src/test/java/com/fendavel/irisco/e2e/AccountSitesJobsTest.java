package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.LoginActivity;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.app.ScannerActivity;
import com.fendavel.irisco.dialogs.ResendVerificationEmailFragment;
import com.fendavel.irisco.fragments.AccountVerifiedFragment;
import com.fendavel.irisco.fragments.CompleteRegistrationSiteFragment;
import com.fendavel.irisco.fragments.CompleteRegistrationUserFragment;
import com.fendavel.irisco.fragments.ForgotPasswordEmailSentFragment;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserAddressFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.RegisterUserNewSiteFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountEmailSentFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountRegistrationFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsAddressFragment;
import com.fendavel.irisco.system.RGSystem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Collections;

import cloudstandin.CloudState;

/** Account jobs from the app's start: password reset, registration, invitation, verification and the server URL. */
public class AccountSitesJobsTest extends AccountSitesBase {

    /**
     * The fragment visible in the login activity's root container; waits compare its class to tell
     * one flow step from the next, because several steps share button ids.
     */
    private Fragment shown() {
        return screen.visibleFragment(R.id.relativeLayoutRootLogin);
    }

    @Test
    public void forgotPasswordSendsTheResetMailAndRefusesUnknownOrEmptyAddresses() {
        openLogin();
        screen.click(R.id.textViewForgotPasswordLogin);
        screen.waitFor("the reset form", () -> screen.view(R.id.buttonResetPassword) != null);
        // With the field still empty, the message is asserted at once with no waitFor, so it must
        // already show once the click returns.
        screen.click(R.id.buttonResetPassword);
        assertTrue(screen.shows(app.getString(R.string.email_doesnt_exist)));
        screen.type(R.id.editTextEmailForgotPassword, "nobody@example.com");
        screen.click(R.id.buttonResetPassword);
        // The unknown-address text is matched as a literal, not through app.getString like the
        // other messages.
        screen.waitFor("the unknown address error", () -> screen.shows("No account is registered with this e-mail address."));
        screen.type(R.id.editTextEmailForgotPassword, CloudState.EMAIL);
        screen.click(R.id.buttonResetPassword);
        screen.waitFor("the sent message", () -> screen.shows(app.getString(R.string.email_sent_successfully)));
        screen.click(R.id.imageButtonActionComplete);
        screen.waitFor("the e-mail sent screen", () -> shown() instanceof ForgotPasswordEmailSentFragment
                && screen.shows(CloudState.EMAIL));
        // recreate stands in for a rotation; the sent screen must rebuild itself and still show
        // the address it was given.
        screen.recreate();
        screen.waitFor("the address after a rotation", () -> shown() instanceof ForgotPasswordEmailSentFragment
                && screen.shows(CloudState.EMAIL));
        assertEquals(Collections.singletonList(CloudState.EMAIL), state.passwordResets());
    }

    @Test
    public void selfRegistrationCreatesTheAccountAndItsFirstSiteAndRefusesATakenEmail() {
        openLogin();
        screen.click(R.id.textViewRegisterLogin);
        screen.waitFor("the identity step", () -> screen.view(R.id.editTextEmailVerifyYourDetails) != null);
        screen.type(R.id.editTextEmailVerifyYourDetails, CloudState.EMAIL);
        // The taken address is reported while typing, before Next is pressed; its error dialog
        // must be closed before the form can be used.
        screen.waitFor("the taken e-mail message", () -> screen.shows("This e-mail address is already registered."));
        screen.click(R.id.buttonOkDialogErrorMessage);
        screen.type(R.id.editTextEmailVerifyYourDetails, "kim.new@example.com");
        screen.type(R.id.editTextPassWordVerifyYourDetails, "Abcdef1!");
        screen.type(R.id.editTextPassWordConfirmVerifyYourDetails, "Abcdef1!");
        screen.type(R.id.editTextNameVerifyYourDetails, "Kim");
        screen.type(R.id.editTextSurNameVerifyYourDetails, "Novak");
        screen.type(R.id.editTextPhoneVerifyYourDetails, "+44 7700 900555");
        screen.click(R.id.buttonNextRegisterFlow);
        // The predicate runs on each poll, so it may press Next several times while the field's
        // error stays set; it stops once the address step shows.
        screen.waitFor("the address step", () -> {
            if (shown() instanceof RegisterUserAddressFragment)
                return true;
            // Next pressed before the new address's check came back is refused with "try again"; the user presses it again.
            if (((EditText) screen.view(R.id.editTextEmailVerifyYourDetails)).getError() != null)
                screen.view(R.id.buttonNextRegisterFlow).performClick();
            return false;
        });
        // pick opens the country wheel, turns it to the option's index and confirms with the
        // dialog's OK button.
        pick(R.id.text_view_country, "United Kingdom");
        screen.type(R.id.editTextCityVerifyYourDetailsAddress, "Bristol");
        screen.type(R.id.editTextAddressVerifyYourDetailsAddress, "7 Quay Street");
        screen.type(R.id.editTextZipCodeVerifyYourDetailsAddress, "BS1 4DJ");
        screen.click(R.id.buttonNextRegisterFlow);
        screen.waitFor("the consent step", () -> shown() instanceof RegisterUserGDPRFragment);
        // Next with no radio button chosen must be refused with the choose-one message.
        screen.click(R.id.buttonNextGDPR);
        screen.waitFor("the choose-one message", () -> screen.shows(app.getString(R.string.please_select_one_radio_button)));
        screen.click(R.id.buttonOkDialogErrorMessage);
        screen.click(R.id.radio_button_no);
        screen.click(R.id.check_box_read_instruction_part0);
        screen.click(R.id.buttonNextGDPR);
        screen.waitFor("the new site step", () -> shown() instanceof RegisterUserNewSiteFragment);
        screen.type(R.id.editTextSiteNameNewSite, "Harbour Flat");
        pick(R.id.text_view_product_type, "Control Panel");
        screen.type(R.id.editTextProductIDNewSite, "CP1100ABCDEF123");
        screen.type(R.id.editTextPinCodeNewSite, "5678");
        pick(R.id.text_view_time_zone, "(UTC+00:00) Dublin, Edinburgh, Lisbon, London");
        screen.click(R.id.buttonNextNewSite);
        screen.waitFor("the verification e-mail screen", () -> shown() instanceof VerifyYourAccountRegistrationFragment
                && screen.shows("kim.new@example.com"));
        // Registration must have left exactly one site for the new address, named as typed, with
        // the city stored as its town, and the account not yet verified.
        java.util.List<Integer> sites = state.siteIds("kim.new@example.com");
        assertEquals(1, sites.size());
        assertEquals("Harbour Flat", state.siteName(sites.get(0)));
        assertEquals("Bristol", state.siteLocation(sites.get(0)).optString("town"));
        assertFalse(state.isVerified("kim.new@example.com"));
        // Resending must replace the validation key but not create a second site.
        String firstKey = state.validationKey("kim.new@example.com");
        screen.click(R.id.buttonResendVerifyYourAccount);
        screen.waitFor("the resent message", () -> shown() instanceof ResendVerificationEmailFragment);
        assertNotEquals(firstKey, state.validationKey("kim.new@example.com"));
        assertEquals(1, state.siteIds("kim.new@example.com").size());
        // After a rotation the verification screen must still show the address.
        screen.recreate();
        screen.waitFor("the address after a rotation", () -> screen.shows("kim.new@example.com"));

        // The link carries the key current after the resend, so only the newest key is exercised.
        openLink("12", state.validationKey("kim.new@example.com"));
        screen.waitFor("the registration confirmed", () -> screen.shows(app.getString(R.string.registration_succeeded)));
        assertTrue(state.isVerified("kim.new@example.com"));
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the login screen", () -> shown() instanceof LoginFragment);
    }

    @Test
    public void invitationAsOwnerCreatesTheVerifiedAccountThatOwnsTheSite() {
        openLogin();
        openLink("4", CloudState.INVITATION);
        screen.waitFor("the site step", () -> shown() instanceof CompleteRegistrationSiteFragment && screen.shows("Cottage"));
        screen.click(R.id.buttonNextRegisterFlow);
        screen.waitFor("the owner's details", () -> shown() instanceof CompleteRegistrationUserFragment && screen.shows("Robin"));
        screen.type(R.id.editTextPasswordRegisterAddress, "Cottage#2024");
        screen.type(R.id.editTextConfirmPasswordRegisterAddress, "Cottage#2024");
        screen.click(R.id.buttonNextRegisterFlow);
        screen.waitFor("the consent step", () -> shown() instanceof RegisterUserGDPRFragment);
        screen.click(R.id.radio_button_yes);
        screen.click(R.id.check_box_read_instruction_part0);
        screen.click(R.id.buttonNextGDPR);
        // Consenting finishes the invitation: the invited account must already be verified and own
        // only the Cottage site.
        screen.waitFor("the registration answer", () -> screen.view(R.id.alertPositiveButton) != null);
        assertTrue(state.isVerified(CloudState.INVITED_EMAIL));
        assertEquals(Collections.singletonList(CloudState.COTTAGE), state.siteIds(CloudState.INVITED_EMAIL));
        screen.click(R.id.alertPositiveButton);
        screen.waitFor("the login screen", () -> screen.view(R.id.buttonLoginLogin) != null);
        screen.type(R.id.editTextEmailLogin, CloudState.INVITED_EMAIL);
        screen.type(R.id.editTextPasswordLogin, "Cottage#2024");
        screen.click(R.id.buttonLoginLogin);
        // Logging in with the password just chosen goes straight to a PIN dialog, with no site to
        // pick first.
        screen.waitFor("the Cottage's PIN", () -> screen.view(R.id.editTextDialogPinCode) != null);
    }

    @Test
    public void accountVerificationFromTheEmailLinkVerifiesTheAccount() {
        openLogin();
        screen.type(R.id.editTextEmailLogin, CloudState.LEGACY_EMAIL);
        screen.type(R.id.editTextPasswordLogin, CloudState.LEGACY_PASSWORD);
        screen.click(R.id.buttonLoginLogin);
        // This account is unverified, so logging in stops at the verify prompt instead of going to
        // the sites.
        screen.waitFor("the verify prompt", () -> screen.view(R.id.buttonVerifyDialogVerifyYourAccount) != null);
        screen.click(R.id.buttonVerifyDialogVerifyYourAccount);
        screen.waitFor("the e-mail form", () -> screen.view(R.id.buttonSendVerifyYourAccountEmail) != null);
        screen.click(R.id.buttonSendVerifyYourAccountEmail);
        screen.waitFor("the e-mail sent screen", () -> shown() instanceof VerifyYourAccountEmailSentFragment);
        // The key is read before signing out; the link opened later must carry it.
        String key = state.validationKey(CloudState.LEGACY_EMAIL);
        assertNotNull(key);
        // Back is pressed as many times as it takes to return to the prompt that offers Later,
        // idling after each press.
        while (screen.view(R.id.buttonLaterDialogVerifyYourAccount) == null) {
            screen.current().onBackPressed();
            screen.idle();
        }
        screen.click(R.id.buttonLaterDialogVerifyYourAccount); // on to the account's one site, and sign out there
        screen.waitFor("the Workshop's PIN", () -> screen.view(R.id.editTextDialogPinCode) != null);
        screen.type(R.id.editTextDialogPinCode, CloudState.WORKSHOP_PIN);
        screen.click(R.id.buttonPositiveDialogPinCode);
        screen.waitFor("the main screen", () -> screen.isOn(MainScreen.class));
        // The drawer item is matched in upper case, the way the slider menu shows its titles;
        // choosing it signs out to the login fragment.
        screen.clickListItem(R.id.list_slidermenu, app.getString(R.string.nav_drawer_items_7).toUpperCase());
        screen.waitFor("the login screen", () -> screen.isOn(LoginActivity.class) && shown() instanceof LoginFragment);

        // The verification link is opened after signing out and leads into the details, address
        // and consent steps, after which the account must be verified.
        openLink("14", key);
        screen.waitFor("the confirmed e-mail", () -> screen.shows(app.getString(R.string.email_verification_succeeded_title)));
        screen.click(R.id.buttonDialogMessage);
        screen.waitFor("the details step", () -> screen.view(R.id.buttonNextVerifyYourDetails) != null);
        screen.type(R.id.editTextNameVerifyYourDetails, "Sam");
        screen.type(R.id.editTextSurNameVerifyYourDetails, "Taylor-Reed");
        screen.type(R.id.editTextPhoneVerifyYourDetails, "+44 113 496 0000");
        screen.click(R.id.buttonNextVerifyYourDetails);
        screen.waitFor("the address step", () -> shown() instanceof VerifyYourDetailsAddressFragment);
        pick(R.id.text_view_country, "United Kingdom");
        screen.type(R.id.editTextCityVerifyYourDetailsAddress, "Leeds");
        screen.type(R.id.editTextAddressVerifyYourDetailsAddress, "8 Mill Road");
        screen.click(R.id.buttonNextRegisterFlow);
        screen.waitFor("the consent step", () -> shown() instanceof RegisterUserGDPRFragment);
        screen.click(R.id.radio_button_no);
        screen.click(R.id.check_box_read_instruction_part0);
        screen.click(R.id.buttonNextGDPR);
        screen.waitFor("the verified account", () -> shown() instanceof AccountVerifiedFragment);
        assertTrue(state.isVerified(CloudState.LEGACY_EMAIL));
    }

    /**
     * Sets the server by typing and then by scanning, in that order; the scans rely on the typed
     * URL staying in place when a code is refused.
     */
    @Test
    public void serverUrlIsSetFromTheLoginMenuAndFromAnInstallersQrCode() throws Exception {
        openLogin();
        LoginActivity login = (LoginActivity) screen.current();
        shadowOf(login).clickMenuItem(R.id.customized_url_item);
        screen.waitFor("the server dialog", () -> screen.view(R.id.editTextUrlCustomizedUrl) != null);
        // An address with no scheme is refused with an error on the field.
        screen.type(R.id.editTextUrlCustomizedUrl, "cloud.example");
        screen.click(R.id.buttonSaveCustomizedUrl);
        assertNotNull(((TextView) screen.view(R.id.editTextUrlCustomizedUrl)).getError());
        screen.type(R.id.editTextUrlCustomizedUrl, cloud.url() + "/");
        screen.click(R.id.buttonSaveCustomizedUrl);
        // The accepted URL is stored exactly as typed, trailing slash included.
        assertEquals(cloud.url() + "/", RGSystem.getInstance().getElasURL());

        // Camera permission is granted so the scan button can start the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(login).clickMenuItem(R.id.customized_url_item);
        screen.waitFor("the server dialog", () -> screen.view(R.id.buttonScanCustomizedUrl) != null);
        screen.click(R.id.buttonScanCustomizedUrl);
        // A code that isn't a URL is refused, and the URL set earlier stays.
        scanQrCode(login, "INSTALLER-1234");
        screen.waitFor("the refused code", () -> screen.shows(app.getString(R.string.incorrect_qr_code_error)));
        assertEquals(cloud.url() + "/", RGSystem.getInstance().getElasURL());
        screen.click(R.id.buttonOkDialogErrorMessage);

        shadowOf(login).clickMenuItem(R.id.customized_url_item);
        screen.waitFor("the server dialog", () -> screen.view(R.id.buttonScanCustomizedUrl) != null);
        screen.click(R.id.buttonScanCustomizedUrl);
        scanQrCode(login, cloud.url());
        screen.waitFor("the set server", () -> screen.shows(app.getString(R.string.server_url_was_set)));
        // The scanned URL is stored without the slash the typed one had, which is why this check
        // differs from the earlier one.
        assertEquals(cloud.url(), RGSystem.getInstance().getElasURL());
    }

    /**
     * Plays the camera for the scanner the login screen started: the preview surface appears and
     * the camera delivers a frame that shows the QR code; the scanner's result goes back to the
     * login screen as the system hands it on.
     */
    private void scanQrCode(LoginActivity login, String text) throws Exception {
        // The scanner runs as its own activity; its scan fragment holds a SurfaceView as the first
        // child of its root view.
        screen.waitFor("the scanner", () -> screen.current() instanceof ScannerActivity);
        ScannerActivity scanner = (ScannerActivity) screen.current();
        android.app.Fragment scan = scanner.getFragmentManager().findFragmentById(R.id.scan_fragment);
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.getView()).getChildAt(0);
        // Robolectric never creates the preview surface itself, so each registered callback is
        // told it exists; this makes the fragment open and start the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        // The camera is reached by reflection through the fragment's cameraManager field, so the
        // shadow can deliver a frame to it.
        Camera camera = (Camera) field(field(scan, "cameraManager"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code's side is three quarters of the preview height, so it fits both dimensions; a
        // 640x480 preview gives a 360x360 matrix.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height * 3 / 4, size.height * 3 / 4);
        // A YUV 4:2:0 preview frame: width*height luma bytes followed by half as many chroma
        // bytes, 460800 bytes for 640x480.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All bytes 0xff makes every luma pixel white, the quiet background the decoder needs
        // around the code.
        java.util.Arrays.fill(frame, (byte) 0xff);
        // Centres the code: for 640x480 with a 360 side, left is 140 and top is 60.
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        // Decoding happens inside the preview callback, so the scanner must already be finishing
        // once it returns.
        assertTrue(scanner.isFinishing());
        // Robolectric doesn't route an activity result on its own, so the scanner's result code
        // and intent are handed to the login screen by hand.
        shadowOf(login).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        screen.idle();
    }

    /**
     * Walks from the object's class up through its superclasses, so inherited private fields are
     * found; the first match, nearest the subclass, wins.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
        // No class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}

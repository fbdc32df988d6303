/*
 * Checks the e-mail verification screen's two outcomes after its Next button. An unknown address
 * leads to the welcome dialog and then to the installer code dialog. The address the cloud state
 * knows leads back to the login screen with the address filled in. openEmailVerification hosts the
 * fragment by hand, then types and submits the address, so each test only waits for the outcome.
 */
package com.fendavel.irisco.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.EmailVerificationFragment;
import com.fendavel.irisco.fragments.LoginFragment;

import org.junit.Test;

import cloudstandin.CloudState;

/**
 * The e-mail check screen and its dialogs, hosted as it was: in the login screen's container with
 * the LoginFragment as its target. Nothing in the app opens it, so the test adds it there.
 */
public class EmailVerificationDialogsTest extends AppTest {

    /**
     * setTargetFragment is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private void openEmailVerification(String email) {
        screen.launch(app);
        screen.waitFor("the login screen", () -> screen.view(R.id.buttonLoginLogin) != null);
        FragmentActivity activity = (FragmentActivity) screen.current();
        Fragment login = screen.visibleFragment(R.id.relativeLayoutRootLogin);
        EmailVerificationFragment fragment = new EmailVerificationFragment();
        // The login fragment is the target with its verify request code, so the e-mail screen's
        // result goes back to it.
        fragment.setTargetFragment(login, LoginFragment.REQUEST_CODE_VERIFY_EMAIL);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.relativeLayoutRootLogin, fragment)
                .addToBackStack(EmailVerificationFragment.TAG).commit();
        screen.waitFor("the e-mail screen", () -> screen.view(R.id.buttonNextEmailVerification) != null);
        screen.type(R.id.editTextEmailEmailVerification, email);
        screen.click(R.id.buttonNextEmailVerification);
    }

    @Test
    public void newEmailOpensWelcomeThenInstallerCodeDialog() {
        openEmailVerification("someone.new@example.com");
        screen.waitFor("the welcome dialog", () -> screen.view(R.id.buttonInstallerDialogWelcome) != null);
        assertTrue(screen.shows(app.getString(R.string.welcome_title)));
        screen.click(R.id.buttonInstallerDialogWelcome);
        screen.waitFor("the verification code dialog", () -> screen.view(R.id.editTextCodeDialogVerificationCode) != null);
        // The code dialog must show the installer instruction text as it stands.
        assertTrue(screen.shows("Please enter the code you received from installer to activate your account"));
    }

    @Test
    public void registeredEmailHandsItBackToTheLoginScreen() {
        openEmailVerification(CloudState.EMAIL);
        screen.waitFor("the login screen with the e-mail", () -> screen.view(R.id.buttonNextEmailVerification) == null
                && screen.visibleFragment(R.id.relativeLayoutRootLogin) instanceof LoginFragment
                && CloudState.EMAIL.equals(((EditText) screen.view(R.id.editTextEmailLogin)).getText().toString()));
        // A back stack count of zero shows that the e-mail screen's entry was popped on the way
        // back.
        assertEquals(0, ((FragmentActivity) screen.current()).getSupportFragmentManager().getBackStackEntryCount());
    }
}

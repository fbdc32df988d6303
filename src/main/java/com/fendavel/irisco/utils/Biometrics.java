/*
 * Thin wrapper over the RiscoBiometricService singleton for support, hardware, enrolment and
 * permission checks and for starting authentication; it also keeps the KeyguardManager looked up
 * from the given activity. The enrolment check that takes an activity also prompts the user to
 * enable biometrics, with a shortcut to the system security settings.
 */
package com.fendavel.irisco.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.biometrics.RiscoBiometricService;
import com.fendavel.irisco.biometrics.RiscoBiometricServiceAuthenticationListener;
import com.fendavel.irisco.dialogs.DialogManager;

import java.lang.ref.WeakReference;

public class Biometrics {
    private KeyguardManager mKeyguardManager;

    /**
     * Needs an activity only to look up the keyguard service; the manager is stored and exposed
     * through getKeyguardManager and not used here otherwise.
     */
    public Biometrics(FragmentActivity context){
        mKeyguardManager =  (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public boolean isFingerprintApiSupported() {
        return RiscoBiometricService.isSupported();
    }

    public boolean hasFingerprintHardware() {
        return RiscoBiometricService.getInstance().isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return RiscoBiometricService.getInstance().hasEnrolled();
    }

    public boolean hasEnrolledFingerprints(FragmentActivity context) {
        return hasEnrolledFingerprints(context, null);
    }

    /**
     * Returns false at once when nothing is enrolled, before the user answers the dialog;
     * okCallback runs later, posted to the main looper, only if the user picks the button other
     * than index 0.
     */
    public boolean hasEnrolledFingerprints(FragmentActivity context, final Runnable okCallback) {
        // Held weakly so the dialog listener does not keep the activity alive; if the activity has
        // been collected by the time of the click, the listener does nothing.
        WeakReference<FragmentActivity> wrContext = new WeakReference<>(context);
        if (!RiscoBiometricService.getInstance().hasEnrolled()) {
            DialogManager.getInstance().showErrorDialogWithCancel(context,
                    context.getString(R.string.biometric_trun_on_message),
                    context.getString(R.string.enable_your_biometric).toUpperCase(),
                    context.getString(R.string.ok),
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.menu_settings_icon, context.getTheme()),
                    (dialog, which) -> {
                        FragmentActivity _context = wrContext.get();
                        if (_context == null) {
                            return;
                        }
                        // Button index 0 opens the system security settings so the user can enrol
                        // biometrics, then closes the dialog.
                        if (which == 0) {
                            _context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                            dialog.dismiss();
                        } else if (okCallback != null) {
                            new Handler(Looper.getMainLooper()).post(okCallback);
                        }
                    });
            return false;
        }
        return true;
    }

    public boolean hasPermissions(Runnable okCallback) {
        return RiscoBiometricService.getInstance().hasPermissions(okCallback);
    }

    public void authenticate(RiscoBiometricServiceAuthenticationListener listener) {
        RiscoBiometricService.getInstance().authenticate(listener);
    }

    public KeyguardManager getKeyguardManager() {
        return mKeyguardManager;
    }
}

/*
 * Fallback service used when no usable biometric hardware exists: it reports no capability, grants
 * permissions, has no cipher or crypto object, and answers every authentication request with a
 * cancel. The two concrete biometric services extend it and override what their platform supports.
 */
package com.fendavel.irisco.biometrics;

import android.content.Context;

public class RiscoBiometricAdapter extends RiscoBiometricService {

    protected RiscoBiometricAdapter(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportFaceID() {
        return false;
    }

    @Override
    public boolean isSupportTouchID() {
        return false;
    }

    @Override
    public boolean isHardwareDetected() {
        return false;
    }

    @Override
    public boolean hasPermissions(Runnable runnable) {
        return true;
    }


    @Override
    public boolean hasEnrolled() {
        return false;
    }

    @Override
    public RiscoBiometricCipher getCipher() {
        return null;
    }

    @Override
    public RiscoBiometricCryptoObject getCryptoObject() {
        return null;
    }

    /**
     * Posting through the main-looper handler delivers the cancel on the main thread after
     * authenticate has returned.
     */
    @Override
    public void authenticate(RiscoBiometricServiceAuthenticationListener listener) {
        // No biometric support: report the attempt as canceled
        eventCallbackHandler.post(() -> listener.onAuthenticationCanceled());
    }

    @Override
    public boolean isAuthenticationCancel() {
        return false;
    }

    /**
     * Does nothing, because no authentication is ever started here.
     */
    @Override
    public void cancel() {

    }
}

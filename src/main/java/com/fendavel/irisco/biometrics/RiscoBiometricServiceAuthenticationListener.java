/*
 * Callbacks a service invokes to report an authentication outcome; only the decline callback has a
 * default, and it does nothing.
 */
package com.fendavel.irisco.biometrics;

public interface RiscoBiometricServiceAuthenticationListener {

    void onAuthenticationHelp(int helpCode, CharSequence helpString);
    void onAuthenticationError(int i, CharSequence charSequence);
    void onAuthenticationSucceeded(RiscoAuthenticationResult result);
    void onAuthenticationFailed();
    void onAuthenticationCanceled();
    default void onAuthenticationDeclined(){}
}

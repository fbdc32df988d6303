/*
 * Fingerprint service for Android M through Q, built on FingerprintManagerCompat. The constructor
 * keeps the manager only when fingerprint hardware is detected, then creates an AES-CBC key in
 * AndroidKeyStore that requires user authentication and initialises an encrypting cipher, wrapped
 * as cipher and cryptoObject. authenticate rebuilds those wrappers if they are missing, starts a
 * fingerprint scan bound to the crypto object with callbacks posted to the main-thread handler,
 * and translates the results into listener calls. cancel and isAuthenticationCancel work through
 * the CancellationSignal created by the latest authenticate call.
 */
package com.fendavel.irisco.biometrics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class RiscoFingerPrintService extends RiscoBiometricAdapter {

    /**
     * An alias distinct from the prompt service's key, so the two services keep separate keystore
     * entries.
     */
    private static final String KEY_NAME = "iriscobiometricskey";

    /**
     * Set on a rejected finger and cleared on success; it persists across authenticate calls and
     * selects how lockout errors are reported.
     */
    private boolean isAuthenticationFailed = false;

    /**
     * Null when no hardware was detected; isHardwareDetected, hasEnrolled and authenticate all
     * depend on it.
     */
    private FingerprintManagerCompat service;
    /**
     * Null until the first authenticate call reaches the scan; each later call replaces it.
     */
    private CancellationSignal cancelation;
    private RiscoBiometricCipher cipher;
    private RiscoBiometricCryptoObject cryptoObject;

    RiscoFingerPrintService(Context context) {

        super(context);

        service = FingerprintManagerCompat.from(context);
        if (!service.isHardwareDetected()) {
            service = null;
        }else{
            // A failed key or cipher setup leaves both wrappers null, which makes authenticate try
            // again.
            if(!generateKey()){
                cipher = null;
                cryptoObject = null;
            }
        }
    }

    @Override
    public boolean hasEnrolled() {

        // Asks the manager on each call, so a fingerprint enrolled after construction is seen.
        return service != null ? service.hasEnrolledFingerprints() : false;
    }

    @Override
    public RiscoBiometricCipher getCipher() {
        return cipher;
    }

    @Override
    public RiscoBiometricCryptoObject getCryptoObject() {
        return cryptoObject;
    }

    @Override
    public boolean isHardwareDetected() {

        return service != null;
    }

    /**
     * Returns false for the listed checked keystore exceptions; runtime exceptions are not caught
     * and reach the caller.
     */
    private boolean generateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.
                    getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            KeyGenParameterSpec.Builder kgps = new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT);
            kgps.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            // Requiring user authentication means the key can only be used once a fingerprint scan
            // succeeds through the crypto object.
            kgps.setUserAuthenticationRequired(true);
            kgps.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyGenerator.init(kgps.build());
            keyGenerator.generateKey();
            // Success depends on cipherInit, so a key that exists but cannot initialise a cipher
            // still yields false.
            return cipherInit(keyStore);
        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | CertificateException
                | IOException
                | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The transformation matches the key's CBC mode and PKCS7 padding; the keystore rejects a key
     * used outside the modes it was created with.
     */
    private boolean cipherInit(KeyStore keyStore) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            return false;
        }

        try {
            keyStore.load(null);
            // Encrypt mode with no IV leaves the choice of IV to the provider.
            cipher.init(Cipher.ENCRYPT_MODE,
                    (SecretKey) keyStore.getKey(KEY_NAME, null));
            // The fields are set only after init succeeds, so a failure keeps the previous
            // wrappers; the local cipher variable shadows the field.
            this.cipher = new RiscoBiometricCipher(cipher);
            this.cryptoObject = new RiscoBiometricCryptoObject(new FingerprintManagerCompat.CryptoObject(cipher));
        } catch (Exception e) {
            // Any exception here, including the one init throws for a null key when the alias is
            // missing, returns false.
            return false;
        }
        return true;
    }

    /**
     * True when no scan has started yet; otherwise it reports whether the latest signal was
     * cancelled.
     */
    @Override
    public boolean isAuthenticationCancel() { return cancelation != null?cancelation.isCanceled():true; }

    @Override
    public void cancel() {
        // Cancelling stops the current scan and fires the listener set in authenticate, so the
        // caller receives onAuthenticationCanceled.
        if(cancelation != null){
            cancelation.cancel();
        }
    }

    @Override
    public boolean hasPermissions(Runnable runnable) {
        // Same pattern as the prompt service, but for USE_FINGERPRINT: the runnable goes under 6,
        // the request code is 6, and false means a request is pending.
        if (ActivityCompat.checkSelfPermission(ConstantsRisco.getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            SharedState.getInstance().setMapRunnable(6, runnable);
            ActivityCompat.requestPermissions(ConstantsRisco.getActivity(), new String[]{Manifest.permission.USE_FINGERPRINT}, 6);
            return false;
        }
        return true;
    }

    @Override
    public void authenticate(RiscoBiometricServiceAuthenticationListener listener) {

        // With no hardware, the call returns without calling the listener.
        if (service != null) {

            if (cipher == null || cryptoObject == null)
            {
                // A retry that still fails is reported as a cancel rather than as an error.
                if(!generateKey()){
                    listener.onAuthenticationCanceled();
                    return;
                }
            }

            // A new signal on each call, so cancel and isAuthenticationCancel reach only the
            // latest scan.
            cancelation = new CancellationSignal();

            cancelation.setOnCancelListener(() -> {
                listener.onAuthenticationCanceled();
            });

            // Flags are 0, and eventCallbackHandler makes the callbacks run on the main thread;
            // the crypto object binds the scan to the keystore key.
            service.authenticate((FingerprintManagerCompat.CryptoObject)cryptoObject.getData(), 0, cancelation, new FingerprintManagerCompat.AuthenticationCallback() {

                @Override
                public void onAuthenticationError( int errorCode,  CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);

                    // Example: after a rejected finger, BIOMETRIC_ERROR_LOCKOUT is passed on with
                    // its own code and message.
                    if(isAuthenticationFailed && (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT)){
                        // Lockout after a failed attempt.
                        if(listener != null){
                            listener.onAuthenticationError(errorCode, errString);
                        }
                        return;
                    }

                    // A lockout with no recorded failure, such as on the first scan, goes out as
                    // code 0 with no message.
                    if(errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT){
                        if(listener != null){
                            listener.onAuthenticationError(0, null);
                        }
                        return;
                    }
                    // Unlike in the prompt service, other errors are forwarded as errors with
                    // their own code.
                    listener.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationHelp( int helpCode,  CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);
                    listener.onAuthenticationHelp(helpCode, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    isAuthenticationFailed = false;
                    // The wrapped result is FingerprintManagerCompat's result, not
                    // BiometricPrompt's, so callers reading it must cast to that type.
                    listener.onAuthenticationSucceeded(new RiscoAuthenticationResult(result));
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    isAuthenticationFailed = true;
                    // A rejected finger reaches the listener as onAuthenticationFailed, whereas
                    // the prompt service reports a cancel.
                    listener.onAuthenticationFailed();

                }
            }, eventCallbackHandler);

        }
    }

    @Override
    public boolean isSupportFaceID() {
        return false;
    }

    @Override
    public boolean isSupportTouchID() {
        return true;
    }


}

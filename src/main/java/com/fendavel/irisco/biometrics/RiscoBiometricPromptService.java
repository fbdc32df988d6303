/*
 * Biometric service for newer Android, built on BiometricPrompt. The constructor asks
 * BiometricManager whether strong biometrics or a device credential can authenticate, drops the
 * manager when hardware is absent, and tries to create an AES-GCM key in AndroidKeyStore. A failed
 * key creation clears isStrongBiometricSupportedAndEnrolled, which hasEnrolled, authenticate and
 * RiscoBiometricService.init all read. authenticate re-creates the key and then shows a prompt
 * that accepts strong biometrics only. AuthenticationCallbackAdapter turns the platform callbacks
 * into listener calls and uses the shared isAuthenticationFailed flag to tell a lockout that
 * follows a failed attempt from one that does not.
 */
package com.fendavel.irisco.biometrics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class RiscoBiometricPromptService extends RiscoBiometricAdapter {

    /**
     * Alias of the AES key in AndroidKeyStore; it differs from the alias RiscoFingerPrintService
     * uses, so the two keys are stored separately.
     */
    private static final String KEY_NAME = "iriscononbiometricskey";

    /**
     * Set by a rejected biometric and cleared only by a success, so it persists across
     * authenticate calls and decides how a later lockout error is reported.
     */
    private boolean isAuthenticationFailed = false;
    private boolean isHasHardware = true;
    /**
     * Starts true and is only ever set to false, by a failed key generation in the constructor,
     * hasEnrolled or authenticate; nothing sets it back to true.
     */
    private boolean isStrongBiometricSupportedAndEnrolled = true;
    /**
     * Neither this field nor cryptoObject is assigned in this class, so both stay null, getCipher
     * and getCryptoObject return null, and authenticate regenerates the key on every call.
     */
    private RiscoBiometricCipher cipher;
    private RiscoBiometricCryptoObject cryptoObject;
    /**
     * Null after the constructor sees BIOMETRIC_ERROR_NO_HARDWARE; hasEnrolled and
     * isHardwareDetected then return false without querying.
     */
    private BiometricManager service;
    private BiometricPrompt prompt;
    private BiometricPrompt.Builder biometricPromptBuilder;
    private BiometricPrompt biometricPrompt;
    private CancellationSignal cancellationSignal;
    private Executor executor;

    RiscoBiometricPromptService(Context context) {
        super(context);

        service = context.getSystemService(BiometricManager.class);
        // Asking for BIOMETRIC_STRONG | DEVICE_CREDENTIAL also accepts a device credential,
        // whereas the prompt built in authenticateStrongBiometricAuthenticate allows
        // BIOMETRIC_STRONG only.
        int canAuthenticateMode = service.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

        switch (canAuthenticateMode) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                isHasHardware = true;
                break;
            // NO_HARDWARE has no break and falls through into the HW_UNAVAILABLE case, so both
            // clear isHasHardware but only NO_HARDWARE also drops the manager; any other result,
            // such as none enrolled, keeps the defaults.
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: // No biometric features available on this device.
                service = null;
                isHasHardware = false;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: // Biometric features are currently unavailable.
                isHasHardware = false;
                break;
        }

        // The key is attempted whenever a manager remains, including when the hardware is only
        // temporarily unavailable.
        if (service != null) {
            try {
                generateSecretKey(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from key creation, checked or runtime, marks strong biometrics as
                // unusable, and init then tags the instance NON_BIOMETRIC_SECURED.
                isStrongBiometricSupportedAndEnrolled = false;
            }
        }
    }

    public boolean isStrongBiometricSupportedAndEnrolled(){
        return isStrongBiometricSupportedAndEnrolled;
    }

    /**
     * Creates an AES key in AndroidKeyStore; the caller's spec supplies the alias, purposes, block
     * mode and padding.
     */
    private void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyGenerator keyGenerator = KeyGenerator.
                getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(keyGenParameterSpec);
        keyGenerator.generateKey();
    }

    private SecretKey getSecretKey() throws CertificateException, NoSuchAlgorithmException, IOException,
            KeyStoreException, UnrecoverableKeyException {
        KeyStore keyStore;
        keyStore = KeyStore.getInstance("AndroidKeyStore");

        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(KEY_NAME, null);
    }

    private Cipher getDevCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_GCM + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    }

    @Override
    public boolean hasEnrolled() {
        // Without a manager there is nothing enrolled to check, so the answer is false.
        if (service != null) {

            // Each call regenerates the key while the flag is true; after one failure every later
            // call returns false without trying again.
            if(isStrongBiometricSupportedAndEnrolled){
                try {
                    generateSecretKey(new KeyGenParameterSpec.Builder(KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());

                } catch (Exception e) {
                    isStrongBiometricSupportedAndEnrolled = false;
                }
            }

            return isStrongBiometricSupportedAndEnrolled;
        }

        return false;
    }

    @Override
    public boolean hasPermissions(Runnable runnable) {
        // The check runs against the current activity from ConstantsRisco, not against the context
        // given to the constructor.
        if (ActivityCompat.checkSelfPermission(ConstantsRisco.getActivity(), Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            // The runnable is stored under 6, the same number passed as the request code below,
            // and false is returned while the request is pending.
            SharedState.getInstance().setMapRunnable(6, runnable);
            ActivityCompat.requestPermissions(ConstantsRisco.getActivity(), new String[]{Manifest.permission.USE_BIOMETRIC}, 6);
            return false;
        }

        return true;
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
     * Regenerates the key first; on failure it clears the strong flag, reports error code 0 with
     * no message and stops. When the key is created, the prompt is shown only while the strong
     * flag is still true.
     */
    @Override
    public void authenticate(RiscoBiometricServiceAuthenticationListener listener) {
        // Generating the key
        if (cipher == null || cryptoObject == null){
            try {
                generateSecretKey(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());

            } catch (Exception e) {
                isStrongBiometricSupportedAndEnrolled = false;
                listener.onAuthenticationError(0, null); //TODO Maybe send the appropriate error code.
                return;
            }
        }

        if (isStrongBiometricSupportedAndEnrolled) {
            authenticateStrongBiometricAuthenticate(listener);
        }
    }

    private void authenticateStrongBiometricAuthenticate(RiscoBiometricServiceAuthenticationListener listener) {
        // The prompt callbacks and the negative button run on the activity's main thread through
        // this executor.
        executor = ContextCompat.getMainExecutor(ConstantsRisco.getActivity());
        biometricPromptBuilder = new BiometricPrompt.Builder(ConstantsRisco.getActivity())
                                .setTitle(ConstantsRisco.getActivity().getString(R.string.touch_id_login))
                                .setDescription(ConstantsRisco.getActivity().getString(R.string.touch_id_login_description));
        // BiometricPrompt needs a negative button when device credentials are not allowed;
        // pressing it maps to onAuthenticationDeclined rather than to a cancel.
        biometricPromptBuilder.setNegativeButton(ConstantsRisco.getActivity().getString(R.string.use_pincode_to_login),
                executor, (dialog,which) -> {
            listener.onAuthenticationDeclined();
        });
        // Restricts the prompt to strong biometrics, so a PIN, pattern or password cannot satisfy
        // it.
        biometricPromptBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        biometricPrompt = biometricPromptBuilder.build();

        // A fresh signal on each call; its cancel listener reports a cancel, but nothing in this
        // class calls cancel on it.
        cancellationSignal = new CancellationSignal();

        cancellationSignal.setOnCancelListener(() -> {
            listener.onAuthenticationCanceled();
        });

        // No crypto object is passed, so a successful result carries no cipher.
        biometricPrompt.authenticate(cancellationSignal, executor, new AuthenticationCallbackAdapter(listener));
    }

    @Override
    public boolean isAuthenticationCancel() { return false; }

    @Override
    public void cancel() {
        //TODO Must Check that cancel works.
    }

    /**
     * Translates BiometricPrompt callbacks into listener calls, tolerates a null listener, and
     * shares the outer isAuthenticationFailed flag.
     */
    private class AuthenticationCallbackAdapter extends BiometricPrompt.AuthenticationCallback{

        private RiscoBiometricServiceAuthenticationListener listener;

        AuthenticationCallbackAdapter(RiscoBiometricServiceAuthenticationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAuthenticationError( int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);

            // Example: a rejected biometric sets isAuthenticationFailed, so a following
            // BIOMETRIC_ERROR_LOCKOUT reaches the listener with its own code and message.
            if (isAuthenticationFailed && (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT)) {
                // Lockout after a failed attempt.
                if (listener != null) {
                    listener.onAuthenticationError(errorCode, errString);
                }
                return;
            }

            // A lockout while isAuthenticationFailed is false, for example on the first prompt
            // after construction, is reported as code 0 with no message.
            if(errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT){
                if(listener != null){
                    listener.onAuthenticationError(0, null);
                }
                return;
            }
            // Every other error, including the user cancelling the prompt, reaches the listener as
            // a cancel rather than as an error.
            if(listener != null){
                listener.onAuthenticationCanceled();
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            super.onAuthenticationHelp(helpCode, helpString);

            if (listener != null) {
                listener.onAuthenticationHelp(helpCode, helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // A success clears the failure flag, so a later lockout is again reported as code 0.
            isAuthenticationFailed = false;

            if (listener != null) {
                listener.onAuthenticationSucceeded(new RiscoAuthenticationResult(result));
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // A rejected biometric is reported as a cancel, not as onAuthenticationFailed, while
            // the flag records it for lockout handling.
            isAuthenticationFailed = true;

            if (listener != null) {
                listener.onAuthenticationCanceled();
            }
        }
    }

    @Override
    public boolean isSupportFaceID() {
        return false;
    }

    @Override
    public boolean isSupportTouchID() {
        // Reports fingerprint support unconditionally; isHardwareDetected and hasEnrolled give the
        // actual state.
        return true;
    }

    @Override
    public boolean isHardwareDetected() {
        // Re-queries on every call, and any result other than the two hardware errors counts as
        // detected; for example, BIOMETRIC_ERROR_NONE_ENROLLED gives true. Once the constructor
        // has dropped the manager, the answer is always false.
        boolean res = false;
        if(service != null){
            int canAuthenticateMode = service.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

            switch (canAuthenticateMode) {
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: // No biometric features available on this device.
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: // Biometric features are currently unavailable.
                    break;
                default:
                    res = true;
            }
        }
        return res;
    }

}

/*
 * Abstract base and process-wide singleton for biometric authentication. init must run before
 * getInstance returns anything. It picks RiscoBiometricPromptService on Android R and later,
 * RiscoFingerPrintService on M through Q, and RiscoBiometricAdapter otherwise or when no hardware
 * is detected, then records a RiscoBiometryType on the chosen instance. Callers then use the
 * abstract capability, permission and authenticate methods, and the static eventCallbackHandler
 * lets subclasses deliver callbacks on the main thread.
 */
package com.fendavel.irisco.biometrics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fendavel.irisco.utils.LogDebug;

import javax.annotation.Nullable;

public abstract class RiscoBiometricService {

    /**
     * Kinds of biometrics init can assign; NONE, IRIS, FINGERPRINT_FACE_IRIS and FACE_IRIS are
     * never chosen there, and biometricType stays null when init sets nothing.
     */
    public enum RiscoBiometryType
    {
        /// Not supported in this device
        NONE,
        /// The device supports Touch ID.
        FINGERPRINT,
        /// The device supports Face ID.
        FACE,
        /// The device supports Iris ID.
        IRIS,
        /// The device supports Fingerprint and Face ID.
        FINGERPRINT_FACE,
        /// The device supports Fingerprint, Face, and Iris ID.
        FINGERPRINT_FACE_IRIS,
        /// The device supports Face, and Iris ID.
        FACE_IRIS,
        // The device has a secured method to authenticate (that combine PIN, Biometric, Pattern)
        NON_BIOMETRIC_SECURED
    };

    /**
     * Handler on the main looper, shared by all instances and created when the class loads.
     */
    protected static Handler eventCallbackHandler = new Handler(Looper.getMainLooper());

    private static RiscoBiometricService instance;

    private static final String TAG = "RiscoBiometricService";

    /**
     * True below Android R; on R and later it is true only if the singleton is a
     * RiscoFingerPrintService. Because init builds that service only below R, on R and later this
     * is false after init.
     */
    public static boolean isOldAndroid(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
           if(instance instanceof RiscoFingerPrintService){
               return true;
           }
           return false;
        }

        return true;
    }

    /**
     * Null until init has stored an instance; synchronized on the class, like init.
     */
    @Nullable
    public static synchronized RiscoBiometricService getInstance() {
        return instance;
    }

    protected Context context;
    /**
     * Set only by init, and only on the fingerprint and prompt paths; the no-hardware adapter
     * keeps null.
     */
    protected RiscoBiometryType biometricType;

    public static synchronized void init(Context context) {
        LogDebug.i(TAG,"Will attach to system biometric that support P+ "+Build.VERSION.SDK_INT);
        // Later calls are ignored once an instance exists, so the context from the first call is
        // the one kept.
        if (instance == null) {
            try {
                // The adapter is stored first, so if a service constructor throws, the catch below
                // leaves this fallback in place.
                instance = new RiscoBiometricAdapter(context);
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        LogDebug.i(TAG,"Will attach to system biometric that support P+");
                        instance = new RiscoBiometricPromptService(context);
                    }else{
                        LogDebug.i(TAG,"Will attach to system biometric that support -P");
                        instance = new RiscoFingerPrintService(context);
                    }

                    // Replacing the instance here discards the service just built, and the new
                    // adapter's biometricType stays null.
                    if (!instance.isHardwareDetected()) {
                        LogDebug.i(TAG,"The device has no such hardware");
                        instance = new RiscoBiometricAdapter(context);
                    }else{

                        // The prompt service is tagged NON_BIOMETRIC_SECURED when its key
                        // generation failed, and the feature checks are skipped.
                        if(instance instanceof RiscoBiometricPromptService) {
                            if (!((RiscoBiometricPromptService) instance).isStrongBiometricSupportedAndEnrolled()) {
                                LogDebug.i(TAG,"The device has non biometric authentication.");
                                instance.biometricType = RiscoBiometryType.NON_BIOMETRIC_SECURED;
                                return;
                            }
                        }else if(instance instanceof RiscoFingerPrintService) {
                            // Devices on the older fingerprint path are always tagged FINGERPRINT,
                            // without probing for face or iris features.
                            LogDebug.i(TAG,"The device is old and has biometric hardware to detect a fingerprint.");
                            instance.biometricType = RiscoBiometryType.FINGERPRINT;
                            return;
                        }

                        boolean hasFinger = false;
                        boolean hasFace = false;
                        boolean hasIris = false;

                        // Only a prompt service with a working key reaches these feature checks.
                        PackageManager packageManager = context.getPackageManager();

                        if(packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)){
                            LogDebug.i(TAG,"The device has biometric hardware to detect a fingerprint.");
                            hasFinger = true;
                        }
                        if(packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)){
                            LogDebug.i(TAG,"The device has biometric hardware to perform face authentication.");
                            hasFace = true;
                        }
                        if(packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)){
                            LogDebug.i(TAG,"The device has biometric hardware to perform iris authentication.");
                            hasIris = true;
                        }

                        // Iris hardware is reported the same way as face hardware
                        if(hasFinger){
                            // Examples: fingerprint plus face or iris gives FINGERPRINT_FACE,
                            // fingerprint alone gives FINGERPRINT, face or iris alone gives FACE,
                            // and no feature leaves biometricType unset.
                            if(!(hasFace || hasIris)){
                                instance.biometricType = RiscoBiometryType.FINGERPRINT;
                            }
                            if(hasFace || hasIris){
                                instance.biometricType = RiscoBiometryType.FINGERPRINT_FACE;
                            }
                        }else{
                            if(hasFace || hasIris){
                                instance.biometricType = RiscoBiometryType.FACE;
                            }
                        }
                        LogDebug.i(TAG,"The bimetric type is "+instance.biometricType);
                    }
                } else {
                    LogDebug.i(TAG,"The device OS version not support any biometric option");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True once init has stored any instance, including the adapter that reports no biometrics, so
     * it does not mean hardware exists.
     */
    public static boolean isSupported() {
        return instance != null;
    }

    protected RiscoBiometricService(Context context) {
        this.context = context;
    }

    public abstract boolean isSupportFaceID();

    public abstract boolean isSupportTouchID();

    public abstract boolean isHardwareDetected();

    /**
     * Returns true when authentication may proceed; an implementation that must ask first stores
     * the runnable and returns false.
     */
    public abstract boolean hasPermissions(Runnable runnable);

    public abstract boolean hasEnrolled();

    public abstract RiscoBiometricCipher getCipher();

    public abstract RiscoBiometricCryptoObject getCryptoObject();

    /**
     * The outcome is reported through the listener, not through a return value.
     */
    public abstract void authenticate(RiscoBiometricServiceAuthenticationListener listener);

    public abstract boolean isAuthenticationCancel();

    public abstract void cancel();

}

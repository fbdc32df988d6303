/*
 * Shows the current site's settings and keeps the fingerprint switch in step with the PIN stored
 * for that site. onCreateView fills the texts from RGSystem and the package info, and shows the
 * fingerprint row only when there is a site and the device supports fingerprints. It sets the
 * switch from storage before attaching its listener. A user change goes to onBiometricsChanged,
 * which opens the setup or the disable dialog. The dialog callbacks end in updateBiometricsSwitch,
 * which reads storage again, so the switch shows what is stored rather than what was tapped.
 */
package com.fendavel.irisco.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.Site;
import com.fendavel.irisco.dialogs.DialogBiometricsSetup;
import com.fendavel.irisco.dialogs.DialogPinCodeBiometricsDisable;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.Biometrics;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * The app settings of the current site:
 * - fingerprint unlock: turning it on checks the site PIN with the cloud and stores it
 *   (DialogBiometricsSetup); turning it off asks for the PIN (DialogPinCodeBiometricsDisable) and
 *   forgets the stored one;
 * - the notification sound screen;
 * - the server URL and the app version, for information.
 */
public class SettingsFragment extends RiscoFragmentBase {

    /**
     * Key of the PIN stored per site (the site id is the second key). The switch has no saved
     * state of its own: it is on when this entry holds a non-empty value.
     */
    private static final String PREF_PINCODE = "prefpincode";

    private Switch mSwitchBiometrics;
    /**
     * Set while the switch is moved by code, so its listener doesn't open a dialog.
     */
    private boolean mUpdatingSwitch;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment owns mSwitchBiometrics from here on; the other views are only needed while
        // they are set up.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        TextView textViewSiteName = (TextView) view.findViewById(R.id.textViewSiteNameSettings);
        LinearLayout linearLayoutBiometrics = (LinearLayout) view.findViewById(R.id.linearLayoutBiometricsSettings);
        mSwitchBiometrics = (Switch) view.findViewById(R.id.switchBiometricsSettings);
        TextView textViewNotificationSound = (TextView) view.findViewById(R.id.textViewNotificationSoundSettings);
        TextView textViewServer = (TextView) view.findViewById(R.id.textViewServerSettings);
        TextView textViewVersion = (TextView) view.findViewById(R.id.textViewVersionSettings);

        FragmentActivity activity = requireActivity();
        Site site = RGSystem.getInstance().getSite();
        // With no current site the name is empty, and the fingerprint row is hidden below because
        // canUseBiometrics needs a site.
        textViewSiteName.setText(site != null ? site.getName() : "");
        textViewServer.setText(getString(R.string.settings_server, RGSystem.getInstance().getElasURL()));
        textViewVersion.setText(getString(R.string.settings_version, getVersionName()));

        Biometrics biometrics = new Biometrics(activity);
        boolean canUseBiometrics = site != null && biometrics.isFingerprintApiSupported() && biometrics.hasFingerprintHardware();
        linearLayoutBiometrics.setVisibility(canUseBiometrics ? View.VISIBLE : View.GONE);
        // The switch gets its first value before the listener is set, so building the screen never
        // opens a dialog.
        updateBiometricsSwitch();
        mSwitchBiometrics.setOnCheckedChangeListener(this::onBiometricsChanged);

        // The sound screen replaces this one in frame_container and goes on the back stack, so
        // Back returns here and onResume restores this screen's title.
        textViewNotificationSound.setOnClickListener(v -> {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity == null) {
                return;
            }
            fragmentActivity.setTitle(R.string.settings_notification_sound);
            SharedState.setActionBarTitleStringResourceId(R.string.settings_notification_sound);
            fragmentActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, new AlertFragmentNotificationSoundV1())
                    .addToBackStack(null)
                    .commit();
        });

        // Only a design controller other than the default restyles the screen; with the default
        // one the layout's own styling stays.
        DesignController designController = DesignController.getInstance(activity);
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewSiteName);
            designController.setGeneralTextColor(textViewNotificationSound);
            designController.setGeneralTextColor(textViewServer);
            designController.setGeneralTextColor(textViewVersion);
        }
        return view;
    }

    /**
     * The site id as text, the key of the stored PIN; null when there is no current site, which
     * callers treat as "switch off" or "do nothing".
     */
    private String getSiteId() {
        Site site = RGSystem.getInstance().getSite();
        return site != null ? String.valueOf(site.getId()) : null;
    }

    /**
     * On when a PIN is stored for the site, which is what makes the PIN dialog offer the
     * fingerprint.
     */
    private void updateBiometricsSwitch() {
        String siteId = getSiteId();
        // A null or empty stored value counts as off, as does a missing site.
        boolean isOn = siteId != null && !TextUtils.isEmpty(new DataStorageManager(requireActivity()).getFoggyData(PREF_PINCODE, siteId));
        mUpdatingSwitch = true;
        mSwitchBiometrics.setChecked(isOn);
        mUpdatingSwitch = false;
    }

    /**
     * Runs on every check change; changes made by updateBiometricsSwitch, or made while detached
     * or without a site, are ignored here.
     */
    private void onBiometricsChanged(CompoundButton buttonView, boolean isChecked) {
        FragmentActivity activity = getActivity();
        String siteId = getSiteId();
        if (mUpdatingSwitch || activity == null || siteId == null) {
            return;
        }
        // The dialog callbacks hold the fragment only weakly and check that it is still there
        // before touching its views.
        final WeakReference<SettingsFragment> weakThis = new WeakReference<>(this);
        if (isChecked) {
            Biometrics biometrics = new Biometrics(activity);
            if (!biometrics.hasEnrolledFingerprints(activity)) {
                // Nothing is stored yet, so reading storage again turns the switch back off
                // without opening a dialog.
                updateBiometricsSwitch();
                return;
            }
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.touch_id, activity.getTheme());
            DialogBiometricsSetup dialog = new DialogBiometricsSetup(this, siteId, getString(R.string.use_touch_id), icon);
            // Whatever the outcome (0 stored, 1 back or locked), the switch shows what is stored.
            dialog.setDialogFragmentCallback((dialogFragment, which) -> {
                SettingsFragment fragment = weakThis.get();
                if (fragment != null && fragment.isAdded()) {
                    fragment.updateBiometricsSwitch();
                }
            });
            dialog.show(activity.getSupportFragmentManager(), null);
        } else {
            // Turning the switch off asks for the site PIN first; the stored PIN is only deleted
            // after a correct entry.
            DialogPinCodeBiometricsDisable dialog = DialogPinCodeBiometricsDisable.newINSTANCE(siteId);
            dialog.setSiteId(siteId);
            dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {
                    SettingsFragment fragment = weakThis.get();
                    // DataStorageManager needs the activity, so nothing is deleted if the fragment
                    // has lost it.
                    if (fragment == null || fragment.getActivity() == null) {
                        return;
                    }
                    new DataStorageManager(fragment.getActivity()).deleteFoggyData(PREF_PINCODE, siteId);
                    // The entry is gone now, so the switch is read as off.
                    fragment.updateBiometricsSwitch();
                }

                @Override
                public void onPINCodeCancel() {
                    // Cancelling leaves the PIN stored, so the refresh puts the switch back on.
                    SettingsFragment fragment = weakThis.get();
                    if (fragment != null && fragment.isAdded()) {
                        fragment.updateBiometricsSwitch();
                    }
                }
            });
            dialog.show(activity.getSupportFragmentManager(), null);
        }
    }

    /**
     * The app's version name for the version line; an empty string if the package lookup fails.
     */
    private String getVersionName() {
        try {
            PackageInfo packageInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Setting the title here also restores it when Back returns from the notification sound
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.nav_drawer_items_6);
        SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_6);
    }
}

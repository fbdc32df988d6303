/*
 * A full-screen "what's new" screen added as a fragment over frame_container of the current
 * activity. showWhatIsNew first passes through showNonMandotaryVersion, which may show an upgrade
 * dialog and continues only on a non-zero button. The continuation shows the fragment at most once
 * per login (isShowWasCalled, cleared by logout), and only when storage allows it, no alarm is
 * active, no billing dialog is shown and the fragment is not already running. From onResume to
 * onStop, the static isRunning flag is true, and a 500 ms main-thread poll removes the fragment
 * once the system enters alarm status. Both buttons close the screen through a back press; only
 * the understand button records a choice.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class RiscoWhatIsNewFragment extends Fragment {
    private DesignController designController;
    /**
     * Static so the show gate and isDialogVisible can read it without an instance; true only
     * between onResume and onStop.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set on the first pass through showWhatIsNew's continuation and cleared only by logout().
     */
    private static AtomicBoolean isShowWasCalled = new AtomicBoolean(false);
    private View view;
    /**
     * Bound to the main looper so the monitor's checks and fragment removal run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.what_new_dialog_layout, container, false);

        designController = DesignController.getInstance(getActivity());

        TextView title = view.findViewById(R.id.title);

        updateScreen(view.findViewById(R.id.baseView));

        TextView versionName = view.findViewById(R.id.versionName);
        TextView overide_mute_title = view.findViewById(R.id.overide_mute_title);
        TextView overide_mute_description = view.findViewById(R.id.overide_mute_description);
        TextView long_sound_title = view.findViewById(R.id.long_sound_title);
        TextView long_sound_description = view.findViewById(R.id.long_sound_description);
        TextView long_sound_description2 = view.findViewById(R.id.long_sound_description);
        Button understandButton = view.findViewById(R.id.understandButton);
        TextView doNotShowAgain = view.findViewById(R.id.doNotShowAgain);
        designController.styleMainButton(understandButton);

        updateTextColor(title);
        updateTextColor(versionName);
        // Section titles also get an underline and bold through the isBold path.
        updateTextColor(overide_mute_title, true, true);
        updateTextColor(overide_mute_description);
        updateTextColor(long_sound_title, true, true);
        updateTextColor(long_sound_description);
        updateTextColor(long_sound_description2);

        // The click lambdas reach the fragment through a weak reference and do nothing once it has
        // been collected.
        WeakReference<RiscoWhatIsNewFragment> weakFragmentRef = new WeakReference<>(this);

        understandButton.setOnClickListener(v->{
            RiscoWhatIsNewFragment fragment = weakFragmentRef.get();
            if (fragment == null) return;
            fragment.didUnderstand();
        });

        doNotShowAgain.setOnClickListener(v->{
            RiscoWhatIsNewFragment fragment = weakFragmentRef.get();
            if (fragment == null) return;
            fragment.doNotShowAgain();
        });

        return view;
    }

    private void doNotShowAgain(){
        // The activity's back press pops the back-stack entry that show() added, which removes
        // this fragment. Nothing is stored here.
        getActivity().onBackPressed();
    }

    private void didUnderstand(){
        // Records the choice through DataStorageManager before closing, unlike the other button.
        DataStorageManager.dontShowWhatIsNewsMore();
        getActivity().onBackPressed();
    }

    private void updateScreen(View view) {
        if (designController != null) {
            designController.setScreenBackground(view);
        }
    }

    private void updateTextColor(TextView textView) {
        updateTextColor(textView, true);
    }

    private void updateTextColor(TextView textView, boolean isGeneral) {
        updateTextColor(textView, isGeneral, false);
    }

    /**
     * isGeneral picks the general or the grayed-out color; every call in this class passes true.
     * When designController is null, nothing is changed, including the underline and bold.
     */
    private void updateTextColor(TextView textView, boolean isGeneral, boolean isBold) {
        if (designController != null) {
            if (isGeneral) {
                designController.setGeneralTextColor(textView);
            } else {
                textView.setTextColor(designController.getGrayedOutTextColor());
            }
            if(isBold){
                String text = (String) textView.getText();
                SpannableString content = new SpannableString(text);
                // Both spans cover the whole text. It is set a second time after adding bold so
                // the displayed text carries both the underline and the bold.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                textView.setText(content);

                content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
                textView.setText(content);
            }
        }


    }

    /**
     * Clears the once-per-login guard and resets the stored flag, so the next login can show the
     * screen again.
     */
    public static void logout() {
        isShowWasCalled.set(false);
        DataStorageManager.resetShowWhatIsNewsMore();
    }

    public static void showWhatIsNew() {

        showNonMandotaryVersion(()->{
            // The guard is set before the later checks, so if an alarm, a billing dialog or a
            // running instance blocks the show, it is not retried until logout().
            if (isShowWasCalled.get()) return;
            isShowWasCalled.set(true);
            if (DataStorageManager.isShowWhatIsNew()) {
                if(isRunning.get())return;

                if (RGSystem.getInstance() != null &&
                        RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
                    return;
                }

                if (RiscoPay.isAnyBillingDialogShown()){
                    return;
                }


                show();

            }
        });




    }

    /**
     * Does nothing at all during an alarm, so forward never runs in that case. Otherwise it runs
     * forward on the UI thread, either directly or after the upgrade dialog when RGSystem reports
     * a non-mandatory version.
     */
    private static void showNonMandotaryVersion(Runnable forward) {
        if (RGSystem.getInstance() != null &&
                RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
            return;
        }

        Activity act = ConstantsRisco.getActivity();

        if (RGSystem.getInstance().isShowNonMandatoryVersion()) {

            act.runOnUiThread(() -> {
                // Calls showNonMandatoryVersionDialogOnSiteLogin(false) on RGSystem before the
                // upgrade dialog is built.
                RGSystem.getInstance().showNonMandatoryVersionDialogOnSiteLogin(false);
                DialogUI.minmumRequiredVersionDialog(act, null, act.getResources().getString(R.string.version_upgrade_message),
                        true, (dialog, which) -> {

                            // Button 0 opens the store page and does not continue to the "what's
                            // new" check.
                            if (which == 0) {
                                final String appPackageName = act.getPackageName();
                                try {
                                    // Tries the market: scheme first; if no app handles it,
                                    // ActivityNotFoundException falls back to the https store
                                    // page.
                                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }

                            } else {
                                // Any other button value continues to the "what's new" check.
                                act.runOnUiThread(forward);
                            }
                        });
            });


        } else {
            act.runOnUiThread(forward);
        }
    }


    private void onAlarmStarted() {
    }

    /**
     * Assumes the current activity is a FragmentActivity with a frame_container. The back-stack
     * entry is what lets a back press close the fragment. commitAllowingStateLoss lets the commit
     * go through even after the activity has saved its state.
     */
    public static void show() {
        RiscoWhatIsNewFragment fragment = new RiscoWhatIsNewFragment();
        ((FragmentActivity) ConstantsRisco.getActivity()).getSupportFragmentManager()
                .beginTransaction().add(R.id.frame_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sets the flag and starts a new polling chain.
        isRunning.set(true);
        startMonitor();
    }

    @Override
    public void onStop() {
        super.onStop();
        isRunning.set(false);
        // After clearing the flag, the options menu is rebuilt and a MainScreen host updates its
        // status bar.
        getActivity().invalidateOptionsMenu();
        if(getActivity() instanceof MainScreen){
            ((MainScreen)getActivity()).updateStatusbar(this);
        }
    }

    public static boolean isDialogVisible() {
        return isRunning.get();
    }

    /**
     * Every 500 ms, the poll checks and then reschedules itself. It stops when the fragment has
     * been collected or isRunning is false. On ALARM status it removes the fragment through
     * FragmentUtils and stops.
     */
    private void startMonitor() {

        WeakReference<RiscoWhatIsNewFragment> weakRef = new WeakReference<>(this);
        mainHandler.postDelayed(() -> {
            RiscoWhatIsNewFragment fragment = weakRef.get();
            if (fragment == null) return;
            if (!isRunning.get()) {

                return;
            }
            if(RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM){
                FragmentUtils.removeFromStack(fragment);
                return;
            }
            fragment.startMonitor();
        }, 500);
    }

}

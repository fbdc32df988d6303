package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Keeps the wrong-PIN count of each site and locks the site once MAX_PIN_CODE_ATTEMPTS failures
 * in a row are reached. The lock lasts LOCK_DURATION; when it runs out the count starts again
 * from zero. Counts and lock times are kept in the app's shared preferences, so they survive a
 * restart. As a dialog it tells the user that the site is locked and counts the time left down.
 */
public class DialogSiteLocked extends DialogFragment {

    public static final String TAG = "DialogSiteLocked";

    /**
     * Failures that lock the site. The PIN dialogs close themselves at the same count.
     */
    public static final long MAX_PIN_CODE_ATTEMPTS = 10L;

    /**
     * How long a locked site stays locked, in milliseconds: 5 minutes.
     */
    public static final long LOCK_DURATION = 5 * 60 * 1000L;

    private static final String KEY_ATTEMPTS = "pin_code_attempts_";
    private static final String KEY_LOCKED_AT = "pin_code_locked_at_";

    private String mSiteId;
    private TextView mTextViewTimer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnableTimer;

    public DialogSiteLocked() {
    }

    public DialogSiteLocked(String siteId) {
        mSiteId = siteId;
    }

    // ---------------------------------------------------------------------------------------- //
    // Attempt counters

    public static void addPinCodeAttempt(FragmentActivity activity, int siteId) {
        addPinCodeAttempt(activity, String.valueOf(siteId), true);
    }

    public static void addPinCodeAttempt(FragmentActivity activity, String siteId) {
        addPinCodeAttempt(activity, siteId, true);
    }

    /**
     * Counts one more wrong PIN for the site. The attempt that reaches MAX_PIN_CODE_ATTEMPTS locks
     * the site and, with showLockDialog, opens this dialog on the activity. Callers that open the
     * dialog themselves pass false. May be called from a worker thread.
     */
    public static void addPinCodeAttempt(FragmentActivity activity, String siteId, boolean showLockDialog) {
        if (activity == null || siteId == null) {
            return;
        }
        long attempts = getPinCodeAttempts(activity, siteId) + 1;
        DataStorageManager.saveToSharedPreferencesLong(activity, KEY_ATTEMPTS + siteId, attempts);
        if (attempts >= MAX_PIN_CODE_ATTEMPTS && !isSiteLocked(activity, siteId)) {
            DataStorageManager.saveToSharedPreferencesLong(activity, KEY_LOCKED_AT + siteId, System.currentTimeMillis());
            if (showLockDialog) {
                showLocked(activity, siteId);
            }
        }
    }

    public static void clearPinCodeAttempts(FragmentActivity activity, int siteId) {
        clearPinCodeAttempts(activity, String.valueOf(siteId));
    }

    public static void clearPinCodeAttempts(FragmentActivity activity, String siteId) {
        if (activity == null || siteId == null) {
            return;
        }
        DataStorageManager.deleteFromSharedPreferences(activity, KEY_ATTEMPTS + siteId);
        DataStorageManager.deleteFromSharedPreferences(activity, KEY_LOCKED_AT + siteId);
    }

    /**
     * The count of wrong PINs in a row. A lock that has run out resets it to 0.
     */
    public static long getPinCodeAttempts(FragmentActivity activity, String siteId) {
        if (activity == null || siteId == null) {
            return 0L;
        }
        long lockedAt = DataStorageManager.getFromSharedPreferencesLong(activity, KEY_LOCKED_AT + siteId);
        if (lockedAt != 0 && getLockTimeLeft(lockedAt) <= 0) {
            clearPinCodeAttempts(activity, siteId);
            return 0L;
        }
        return DataStorageManager.getFromSharedPreferencesLong(activity, KEY_ATTEMPTS + siteId);
    }

    public static boolean isSiteLocked(FragmentActivity activity, String siteId) {
        return getLockTimeLeft(activity, siteId) > 0;
    }

    /**
     * Milliseconds until the site unlocks, 0 when it is not locked.
     */
    private static long getLockTimeLeft(FragmentActivity activity, String siteId) {
        if (activity == null || siteId == null) {
            return 0L;
        }
        long lockedAt = DataStorageManager.getFromSharedPreferencesLong(activity, KEY_LOCKED_AT + siteId);
        if (lockedAt == 0) {
            return 0L;
        }
        long left = getLockTimeLeft(lockedAt);
        if (left <= 0) {
            clearPinCodeAttempts(activity, siteId);
            return 0L;
        }
        return left;
    }

    private static long getLockTimeLeft(long lockedAt) {
        return lockedAt + LOCK_DURATION - System.currentTimeMillis();
    }

    private static void showLocked(FragmentActivity activity, String siteId) {
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        activity.runOnUiThread(() -> {
            FragmentActivity act = weakActivity.get();
            if (act == null || act.isFinishing()) {
                return;
            }
            FragmentManager fragmentManager = act.getSupportFragmentManager();
            // Only one lock dialog at a time.
            if (fragmentManager.findFragmentByTag(TAG) != null) {
                return;
            }
            new DialogSiteLocked(siteId).show(fragmentManager, TAG);
        });
    }

    // ---------------------------------------------------------------------------------------- //
    // Dialog

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
        if (savedInstanceState != null) {
            mSiteId = savedInstanceState.getString("siteId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_site_locked, container, false);
        ImageButton buttonX = (ImageButton) view.findViewById(R.id.buttonXDialogSiteLocked);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogSiteLocked);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogSiteLocked);
        mTextViewTimer = (TextView) view.findViewById(R.id.textViewTimerDialogSiteLocked);
        Button buttonOk = (Button) view.findViewById(R.id.buttonOkDialogSiteLocked);

        textViewMessage.setText(getString(R.string.site_locked_message, MAX_PIN_CODE_ATTEMPTS));
        buttonX.setOnClickListener(v -> dismissAllowingStateLoss());
        buttonOk.setOnClickListener(v -> dismissAllowingStateLoss());

        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
            designController.styleMainButton(buttonOk);
        }
        setCancelable(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final WeakReference<DialogSiteLocked> weakThis = new WeakReference<>(this);
        mRunnableTimer = new Runnable() {
            @Override
            public void run() {
                DialogSiteLocked dialog = weakThis.get();
                if (dialog == null || dialog.getActivity() == null) {
                    return;
                }
                long left = getLockTimeLeft(dialog.getActivity(), dialog.mSiteId);
                // The site unlocked: nothing more to wait for.
                if (left <= 0) {
                    dialog.dismissAllowingStateLoss();
                    return;
                }
                long seconds = (left + 999) / 1000;
                dialog.mTextViewTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
                dialog.mHandler.postDelayed(this, 1000);
            }
        };
        mRunnableTimer.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRunnableTimer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("siteId", mSiteId);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Shown from worker-thread callbacks too, possibly after the state was saved.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}

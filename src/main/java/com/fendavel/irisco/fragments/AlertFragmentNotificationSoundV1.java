/*
 * Lets the user pick one of five notification sounds and two flags (override mute, long sound),
 * plays a preview of each pick, and saves the choice locally and to the cloud. onViewCreated wires
 * the views, loads the stored sound and flags, and keeps them as a start snapshot.
 * onSoundCheckBoxClick makes the five checkboxes act as a single-choice group. updateSaveButton
 * compares the current choices with the snapshot and enables Save only when they differ. save()
 * writes preferences and flags, moves the snapshot to the new values, then sends the choice to the
 * cloud on a worker thread and closes the screen about two seconds later; the host activity must
 * be a MainScreen, whose action bar is hidden while this screen is resumed.
 */
package com.fendavel.irisco.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.app.MainScreen;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.system.RGUser;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.DataStorageManager;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.designcontrollers.UnifiedDesignController;

import java.util.ArrayList;

public class AlertFragmentNotificationSoundV1 extends Fragment {
    private DesignController designController;

    private ImageButton backButton;
    private ImageView imageMenu;
    private TextView captionTitle;

    private FragmentActivity mFragmentActivity;

    private Button save;

    /**
     * True when any current choice differs from the snapshot; set by updateSaveButton and used to
     * enable the Save button.
     */
    private boolean isChange = false;
    private SharedPreferences mPrefs;
    /**
     * Index 0..4 of the sound stored when the screen opened or was last saved. It stays -1 when
     * the stored name is non-empty but matches none of the four sound names, so no checkbox starts
     * checked.
     */
    private int selectedSoundOnStart = -1;
    /**
     * Index of the currently checked sound, or -1 before any pick when the stored name matched
     * nothing.
     */
    private int lastSoundSelected = -1;
    private NotificationManager mNotificationManager;

    private Ringtone mRingtone;
    /**
     * The checkboxes share their indexes with the two lists below: 0 is the system default, 1..4
     * are the bundled sounds.
     */
    private CheckBox[] sounds = new CheckBox[5];
    /**
     * Checked state of each checkbox at the snapshot, compared box by box in updateSaveButton.
     */
    private boolean[] soundsValues = new boolean[5];
    /**
     * Display names stored under "prefnotificationsound"; the empty entry at index 0 stands for
     * the system default.
     */
    private ArrayList<String> mArrayNotificationSounds;
    /**
     * Raw resource ids as decimal strings, parallel to the names list; playSound turns them into
     * resource URIs and save() stores them under "prefnotificationsoundfile".
     */
    private ArrayList<String> mArrayNotificationSoundFiles;
    private TextView mTextViewUserinfo;
    private CheckBox muteOverrideCB;
    private CheckBox timeLongCB;
    private boolean overrideMuteOnStart, longSoundOnStart;
    /**
     * Set to true by the worker thread once the cloud call returns; volatile so other threads see
     * the write.
     */
    private volatile boolean isSaved = false;

    public AlertFragmentNotificationSoundV1() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_setup, container, false);
        designController = DesignController.getInstance(getActivity());

        // Only non-default designs get a custom screen background; the default design keeps the
        // layout's own.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFragmentActivity = getActivity();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        save = (Button) view.findViewById(R.id.saveButton);
        save.setOnClickListener(v -> save());

        setupBackground(view);

        setupActionBar(view);
        setupSubTitle(view);

        setupSoundsTable(view);
        setupOverrideItems(view);

        // Must run after setupSoundsTable and setupOverrideItems, because it reads their
        // checkboxes and selection indexes.
        updateSaveButton();
    }

    private void setupOverrideItems(View view) {
        muteOverrideCB = view.findViewById(R.id.override_mute);
        timeLongCB = view.findViewById(R.id.override_long);

        // These start values are the flag half of the snapshot that updateSaveButton compares
        // against.
        overrideMuteOnStart = DataStorageManager.getOverrideMuteFlag();
        longSoundOnStart = DataStorageManager.getLongSoundFlag();

        muteOverrideCB.setChecked(overrideMuteOnStart);
        timeLongCB.setChecked(longSoundOnStart);

        muteOverrideCB.setOnClickListener(v -> updateSaveButton());
        timeLongCB.setOnClickListener(v -> updateSaveButton());
    }

    private void setupSoundsTable(View view) {
        sounds[0] = (CheckBox) view.findViewById(R.id.system_default_cb);
        sounds[1] = (CheckBox) view.findViewById(R.id.beep_cb);
        sounds[2] = (CheckBox) view.findViewById(R.id.light_cb);
        sounds[3] = (CheckBox) view.findViewById(R.id.quick_cb);
        sounds[4] = (CheckBox) view.findViewById(R.id.ring_cb);

        mArrayNotificationSounds = new ArrayList<>();
        String notificationSound = mPrefs.getString("prefnotificationsound", "");

        String beep = getString(R.string.Beep);
        String light = getString(R.string.Light);
        String quick = getString(R.string.Quick);
        String ring = getString(R.string.Ring);

        mArrayNotificationSounds.add("");
        mArrayNotificationSounds.add(beep);
        mArrayNotificationSounds.add(light);
        mArrayNotificationSounds.add(quick);
        mArrayNotificationSounds.add(ring);

        // The stored value is a localized display name, so it is matched by string equality; for
        // example, a stored value equal to the Quick string gives index 3.
        if (TextUtils.isEmpty(notificationSound)) {
            selectedSoundOnStart = 0;
        } else if (notificationSound.equals(beep)) {
            selectedSoundOnStart = 1;
        } else if (notificationSound.equals(light)) {
            selectedSoundOnStart = 2;
        } else if (notificationSound.equals(quick)) {
            selectedSoundOnStart = 3;
        } else if (notificationSound.equals(ring)) {
            selectedSoundOnStart = 4;
        }

        lastSoundSelected = selectedSoundOnStart;

        for (int i = 0; i < sounds.length; i++) {
            sounds[i].setOnClickListener(v -> onSoundCheckBoxClick((CheckBox) v));
            // The tag carries the index that onSoundCheckBoxClick reads back.
            sounds[i].setTag(i);
            sounds[i].setChecked(selectedSoundOnStart == i);
            soundsValues[i] = selectedSoundOnStart == i;
        }

        mArrayNotificationSoundFiles = new ArrayList<>();
        mArrayNotificationSoundFiles.add("");
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.beep));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.light));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.quick));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.ring));
    }

    /**
     * By the time this listener runs, the click has already flipped the box. Clicking a new box
     * (last 2, click 4) unchecks box 2, checks box 4, previews sound 4 and re-evaluates Save.
     * Clicking the current box again would leave it unchecked, so the else branch checks it again
     * and one sound always stays selected.
     */
    private void onSoundCheckBoxClick(CheckBox v) {
        final int position = (int) v.getTag();

        if (lastSoundSelected != position) {
            if (lastSoundSelected != -1) {
                sounds[lastSoundSelected].setChecked(false);
            }
            sounds[position].setChecked(true);
            lastSoundSelected = position;

            //play selected sound
            if (sounds[position].isChecked()) {
                playSound(position);
            }
            updateSaveButton();
        } else {
            sounds[lastSoundSelected].setChecked(true);
        }
    }

    /**
     * Setup the Screen Sub Title
     *
     * @param view the view in which the elements reside
     */
    private void setupSubTitle(View view) {
        // getView() is non-null here because onViewCreated runs after onCreateView has returned
        // the view.
        mTextViewUserinfo = (TextView) getView().findViewById(R.id.sub_label_text);
        String greeting = String.format(this.getString(R.string.notification_sub_title), RGUser.getInstance().getUserName());
        mTextViewUserinfo.setText(greeting);

        if (designController != null) {
            if (designController instanceof UnifiedDesignController) {
                ((UnifiedDesignController) designController).styleSubTitle(view.findViewById(R.id.sub_label));
            }
        }
    }

    /**
     * Sets up the background according to the design
     *
     * @param view the view in which the elements reside
     */
    private void setupBackground(View view) {
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootPlayerFragment));
        }
    }

    /**
     * Sets up the action bar elements
     *
     * @param view the view in which the elements reside
     */
    private void setupActionBar(View view) {
        backButton = (ImageButton) view.findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(v -> mFragmentActivity.onBackPressed());

        captionTitle = (TextView) getView().findViewById(R.id.textViewTitleVideoDoorBell);
        imageMenu = (ImageView) getView().findViewById(R.id.image_menu);

        // Header background, Save button style and title colour are themed only for non-default
        // designs; a missing "navigationBarTitleFontColor" leaves the layout colour.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.header));
            designController.styleMainButton(save);

            TextView title = view.findViewById(R.id.textViewTitleVideoDoorBell);
            RGColorMap colorMap = RGColorMap.getInstance();

            ComplexColor fontColor;
            fontColor = colorMap.getColor("navigationBarTitleFontColor");

            if (fontColor != null) {
                title.setTextColor(fontColor.getHexColor());
            }
        }

        setAppLogo();
    }

    /**
     * Sets up the navigation bar logo and colors
     */
    private void setAppLogo() {
        // Non-default designs show the stored "navigation_bar_logo". It is shown at its own size
        // when it fits within 260x100; otherwise it is fetched scaled to 181x61. For example, a
        // 300x80 image fails the width test and is scaled. A null size leaves the logo view empty.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            DesignController.setColor(backButton.getDrawable(), "navigationBarIconColor", Color.WHITE);
            imageMenu.setVisibility(View.VISIBLE);

            StoredImageFetcher fetcher = new StoredImageFetcher(getContext());


            Size imageSize = fetcher.getImageSize("navigation_bar_logo");

            if (imageSize != null) {
                if (imageSize.getWidth() <= 260 && imageSize.getHeight() <= 100) {
                    Drawable drawable = fetcher.getImage("navigation_bar_logo");

                    // fetching the stored image can fail, fall back to a workaround drawable
                    if (drawable == null) {
                        // A null result from the fetcher is replaced by the design controller's
                        // substitute drawable.
                        drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                    }

                    imageMenu.setBackground(drawable);
                } else {
                    Size displaySize = new Size(181, 61);
                    Drawable drawable = fetcher.getImage("navigation_bar_logo", displaySize);

                    // fetching the stored image can fail, fall back to a workaround drawable
                    if (drawable == null) {
                        drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                    }

                    imageMenu.setBackground(drawable);
                }
            }

            designController.setGeneralTextColor(captionTitle);

            ComplexColor fontColor;
            fontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");

            if (fontColor != null) {
                captionTitle.setTextColor(fontColor.getHexColor());
            }

            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);
        } else {
            imageMenu.setVisibility(View.VISIBLE);
            // The default design shows the bundled small logo at its natural size.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();

            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            imageMenu.setLayoutParams(params);

            imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
        }
    }

    /**
     * @param activity the hosting activity that will hold this fragment
     */
    public void show(FragmentActivity activity) {
        // Puts this fragment in place of the current one in the given activity through the shared
        // navigation helper.
        RiscoPayNavigation payNavigation = RiscoPayNavigation.getNavigation();
        payNavigation.replaceFragment(activity, this);
    }

    private void playSound(int position) {
        String filename = mArrayNotificationSoundFiles.get(position);
        Context appContext = getActivity();

        if (appContext != null) {
            if (mRingtone != null && mRingtone.isPlaying()) {
                mRingtone.stop();
            }

            try {
                Uri ringtoneUri;
                if (TextUtils.isEmpty(filename)) {
                    // the selected sound is the system default notification sound
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // the sound is a raw resource of the app
                    ringtoneUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + filename);
                }
                mRingtone = RingtoneManager.getRingtone(appContext, ringtoneUri);
                mRingtone.play();
                isChange = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first difference found decides the result: selected index, long-sound flag, mute flag,
     * then each checkbox against its snapshot value. The text colour changes only when a design
     * controller exists: grey when there is nothing to save, otherwise "mainButtonFontColor" with
     * a green fallback. The enabled state is always set.
     */
    private void updateSaveButton() {
        isChange = false;
        if (selectedSoundOnStart != lastSoundSelected) {
            isChange = true;
        } else if (timeLongCB.isChecked() != longSoundOnStart) {
            isChange = true;
        } else if (muteOverrideCB.isChecked() != overrideMuteOnStart) {
            isChange = true;
        } else {
            for (int i = 0; i < soundsValues.length; i++) {
                if (soundsValues[i] != sounds[i].isChecked()) {
                    isChange = true;
                    break;
                }
            }
        }

        if (designController != null) {

            if (!isChange) {
                save.setTextColor(designController.getGrayedOutTextColor());
            } else {
                ComplexColor color = RGColorMap.getInstance().getColor("mainButtonFontColor");

                if (color != null) {
                    save.setTextColor(color.getHexColor());
                } else {
                    save.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }
            }
        }

        save.setEnabled(isChange);
    }

    private void save() {
        if (getActivity() == null) return; // fragment may already be detached
        // The loading dialog stays up until the delayed task below or onPause dismisses it.
        DialogManager.getInstance().showLoadingDialog(getActivity(), null);

        // With no stored match and no pick, the system default at index 0 is saved.
        if (lastSoundSelected == -1) {
            lastSoundSelected = 0;
        }
        // Held in a final local so the worker lambda sends the file name chosen at save time.
        final String notificationSoundFileName = mArrayNotificationSoundFiles.get(lastSoundSelected);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("prefnotificationsound", mArrayNotificationSounds.get(lastSoundSelected));
        editor.putString("prefnotificationsoundfile", notificationSoundFileName);

        DataStorageManager.setOverrideMuteFlag(muteOverrideCB.isChecked());
        DataStorageManager.setLongSoundFlag(timeLongCB.isChecked());
        // commit() writes synchronously, so the preferences are stored before the cloud request
        // starts.
        editor.commit();
        // Moving the snapshot to the saved values makes the following updateSaveButton call
        // disable Save.
        selectedSoundOnStart = lastSoundSelected;
        overrideMuteOnStart = muteOverrideCB.isChecked();
        longSoundOnStart = timeLongCB.isChecked();
        for (int i = 0; i < soundsValues.length; i++) {
            soundsValues[i] = sounds[i].isChecked();
        }
        updateSaveButton();

        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }

        //TODO: we should care that sending update to the cloud succeeded
        //TODO: we should show an alert in case of an error
        ICAPI.execute(() -> {
            // The close-and-go-back task is posted to the main thread before the cloud call
            // starts, so it fires about 2000 ms after scheduling, however long the send takes.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                try
                {
                    DialogManager.getInstance().dismissDialog();
                    // getActivity() is null once the fragment is detached; the catch absorbs the
                    // resulting exception.
                    getActivity().onBackPressed();
                }
                catch (Exception e) { e.printStackTrace(); }
            }, 2000);

            RGUser.getInstance().sendRegistrationID(notificationSoundFileName,
                    muteOverrideCB.isChecked(), timeLongCB.isChecked());
            // Reached only after sendRegistrationID returns on the worker thread.
            isSaved = true;
        });
    }

    /**
     * The lock is released, the bar is hidden, and the lock is set again, so the bar stays hidden
     * while this screen is visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainScreen) getActivity()).actionBarLock(false);
        ((MainScreen) getActivity()).actionBarHide();
        ((MainScreen) getActivity()).actionBarLock(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the shared loading dialog so it does not outlive the screen; the bar is then
        // unlocked and shown again for the next screen.
        DialogManager.getInstance().dismissDialog();
        ((MainScreen) getActivity()).actionBarLock(false);
        ((MainScreen) getActivity()).actionBarShow();
    }
}

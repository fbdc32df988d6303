/*
 * Shows a framed-less dialog listing five notification sounds: the system default and four bundled
 * raw sounds. Tapping a row plays a preview through a Ringtone, and Done saves the choice to
 * default shared preferences, rebuilds notification channels on API 26 and above, and dismisses.
 * Two parallel lists share indices: mArrayNotificationSounds holds the display labels and
 * mArrayNotificationSoundFiles holds the matching raw resource ids as strings, with an empty entry
 * for the system default. The list adapter owns the selected position: onCreateView seeds it from
 * the saved label, row taps update it, and setSelectedNotificationSound reads it back.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.ICAPI;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is passed to ListAdapterNotificationSound in onCreateView, and its onClick
 * reacts to CheckBox clicks by previewing the selected sound.
 */
public class AlertFragmentNotificationSound extends DialogFragment implements View.OnClickListener {

    private ListAdapterNotificationSound mAdadpterNotificationSound;
    /**
     * Display labels indexed exactly like mArrayNotificationSoundFiles, so one adapter position
     * selects both a label and a file.
     */
    private ArrayList<String> mArrayNotificationSounds;
    /**
     * Entry 0 is empty for the system default; the others are raw resource ids written as decimal
     * strings.
     */
    private ArrayList<String> mArrayNotificationSoundFiles;
    private SharedPreferences mPrefs;
    /**
     * The most recently previewed sound, kept so a new preview, Done or cancel can stop it while
     * it is still playing.
     */
    private Ringtone mRingtone;
    /**
     * Optional label owned by the caller; when it is null, saving does not update any text.
     */
    private TextView mTextViewNotificationSoundLabel;
    private NotificationManager mNotificationManager;

    /**
     * Must be called before the user presses Done, because the label is read only in
     * setSelectedNotificationSound.
     */
    public void setTextViewNotificationSoundLabel(TextView textViewNotificationSoundLabel) {
        this.mTextViewNotificationSoundLabel = textViewNotificationSoundLabel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the transparent window set in onViewCreated, only the inflated layout's
        // own background is drawn.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_notificationsound, container, false);
        // These localized labels serve both as list rows and as the values compared with the saved
        // preference below.
        String mArrayNotificationSoundBeep = getString(R.string.Beep);
        String mArrayNotificationSoundLight = getString(R.string.Light);
        String mArrayNotificationSoundQuick = getString(R.string.Quick);
        String mArrayNotificationSoundRing = getString(R.string.Ring);
        mArrayNotificationSounds = new ArrayList<>();
        // Position 0 is the system default and pairs with the empty file entry added below.
        mArrayNotificationSounds.add(getString(R.string.system_default));
        mArrayNotificationSounds.add(mArrayNotificationSoundBeep);
        mArrayNotificationSounds.add(mArrayNotificationSoundLight);
        mArrayNotificationSounds.add(mArrayNotificationSoundQuick);
        mArrayNotificationSounds.add(mArrayNotificationSoundRing);

        mArrayNotificationSoundFiles = new ArrayList<>();
        // An empty file is the marker that both onSelectedNotificationSound and
        // setSelectedNotificationSound test with TextUtils.isEmpty to pick the system default.
        mArrayNotificationSoundFiles.add("");
        // Storing the id as a string lets it be appended to an android.resource URI and reused as
        // a notification channel id.
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.beep));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.light));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.quick));
        mArrayNotificationSoundFiles.add(String.valueOf(R.raw.ring));

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ListView listView = (ListView) view.findViewById(R.id.listViewNotificationSoundsAlertDialog);
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mAdadpterNotificationSound = new ListAdapterNotificationSound(getActivity(), mArrayNotificationSounds, this);
        // The saved value is the label, not the file. For example, a saved value equal to
        // getString(R.string.Light) selects position 2. A value that matches no current label
        // leaves the adapter's position unset here.
        String notificationSound = mPrefs.getString("prefnotificationsound", "");
        if (TextUtils.isEmpty(notificationSound)) {
            mAdadpterNotificationSound.setSelectedSoundPosition(0);
        } else {
            if (notificationSound.equals(mArrayNotificationSoundBeep)) {
                mAdadpterNotificationSound.setSelectedSoundPosition(1);
            } else if (notificationSound.equals(mArrayNotificationSoundLight)) {
                mAdadpterNotificationSound.setSelectedSoundPosition(2);
            } else if (notificationSound.equals(mArrayNotificationSoundQuick)) {
                mAdadpterNotificationSound.setSelectedSoundPosition(3);
            } else if (notificationSound.equals(mArrayNotificationSoundRing)) {
                mAdadpterNotificationSound.setSelectedSoundPosition(4);
            }
        }
        // A tap first moves the adapter's selection, then previews it; onSelectedNotificationSound
        // reads the position back from the adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdadpterNotificationSound.setSelectedSoundPosition(position);
                onSelectedNotificationSound();
            }
        });
        listView.setAdapter(mAdadpterNotificationSound);
        final Button done = view.findViewById(R.id.buttonDoneAlertDialogNotificationSound);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedNotificationSound();
            }
        });

        final View relativeLayout = view.findViewById(R.id.relativeLayoutAlertNotificationSound);
        // Taps that reach the root view close the dialog without saving the selection.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        DesignController dc = DesignController.getInstance(getActivity());
        // Custom theming is applied only when the active design controller is not the default one.
        if (!(dc instanceof DefaultDesignController)) {
            Drawable bgColorDrawable = DesignController.getDrawableFromComplexColor("screenBackgroundColor");
            if (bgColorDrawable != null) {
                if (bgColorDrawable instanceof GradientDrawable) {
                    GradientDrawable gradientDrawable = (GradientDrawable) bgColorDrawable;
                    // Rounds the corners by 10dp; at a density of 2.0 that is 20 pixels.
                    gradientDrawable.setCornerRadius(getResources().getDisplayMetrics().density * 10.0f);
                }
                relativeLayout.setBackground(bgColorDrawable);
            }
            RGColorMap.getInstance().getColor("mainButtonHighlightedColor");
            ComplexColor buttonFontColors = RGColorMap.getInstance().getColor("mainButtonFontColor");
            if (buttonFontColors != null) {
                done.setTextColor(buttonFontColors.getHexColor());
            }
            Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.xml_divider);
            // The divider is tinted with the theme's separator color and sized to 1dp, so a
            // density of 3.0 gives a height of 3 pixels.
            DesignController.setColor(divider, "tabSeperatorColor", -1);
            listView.setDivider(divider);
            listView.setDividerHeight((int) (getResources().getDisplayMetrics().density * 1.0f));
            DesignController.setColor((TextView) view.findViewById(R.id.textViewDividerTitleAlertDialogNotificationSound), "tabSeperatorColor");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getWindow can return null, so the title removal and transparent background are applied
        // only when a window exists.
        final Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View view) {
        // Only a box that is now checked triggers a preview; unchecking plays nothing.
        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            if (checkBox.isChecked()) {
                onSelectedNotificationSound();
            }
        }
    }

    private void onSelectedNotificationSound() {
        mAdadpterNotificationSound.notifyDataSetChanged();
        int position = mAdadpterNotificationSound.getSelectedSoundPosition();
        String file = mArrayNotificationSoundFiles.get(position);
        final Activity activity = getActivity();
        if (activity != null) {
            // Stops the earlier preview before the reference is replaced, so two sounds do not
            // overlap.
            if (mRingtone != null && mRingtone.isPlaying()) {
                mRingtone.stop();
            }
            try {
                Uri alarmSound = TextUtils.isEmpty(file) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse("android.resource://" + activity.getPackageName() + "/" + file);
                mRingtone = RingtoneManager.getRingtone(activity, alarmSound);
                mRingtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Persists the selected label and file, recreates notification channels on API 26 and above,
     * updates the caller's label, stops any preview and dismisses. It returns early when the
     * fragment is detached from its activity.
     */
    private void setSelectedNotificationSound() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final int position = mAdadpterNotificationSound.getSelectedSoundPosition();
        final String file = mArrayNotificationSoundFiles.get(position);
        String sound;
        mAdadpterNotificationSound.setSelectedSoundPosition(position);
        mAdadpterNotificationSound.notifyDataSetChanged();
        SharedPreferences.Editor editor = mPrefs.edit();
        sound = mArrayNotificationSounds.get(position);
        // The label is what onCreateView matches on the next opening; the file id is stored under
        // a second key.
        editor.putString("prefnotificationsound", sound);
        editor.putString("prefnotificationsoundfile", file);
        // commit writes synchronously, so the preference is stored before the channels are
        // rebuilt.
        editor.commit();
        // Notification channels exist only from API 26, which Build.VERSION_CODES.O checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null) {
            // The default channel's id comes from a string resource, while each bundled sound uses
            // its raw id string as both channel id and description. Choosing Beep, for example,
            // creates a channel whose id is String.valueOf(R.raw.beep).
            String id = getString(R.string.string_default);
            String beepSoundFile = String.valueOf(R.raw.beep);
            String lightSoundFile = String.valueOf(R.raw.light);
            String quickSoundFile = String.valueOf(R.raw.quick);
            String ringSoundFile = String.valueOf(R.raw.ring);
            // Every existing channel is deleted first, so only the channel for the chosen sound is
            // created afresh. A channel's sound cannot be changed by the app after creation.
            List<NotificationChannel> notificationChannels = mNotificationManager.getNotificationChannels();
            if (notificationChannels != null && !notificationChannels.isEmpty()) {
                for (NotificationChannel notificationChannel : notificationChannels) {
                    mNotificationManager.deleteNotificationChannel(notificationChannel.getId());
                }
            }
            final String packageName = activity.getPackageName();
            // The default channel gets no explicit sound, so it uses the system notification sound
            // at default importance.
            if (TextUtils.isEmpty(file) && mNotificationManager.getNotificationChannel(id) == null) {
                final String name = getString(R.string.name_of_app);
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription(id);
                mNotificationManager.createNotificationChannel(mChannel);
            } else if (file.equalsIgnoreCase(beepSoundFile) && mNotificationManager.getNotificationChannel(beepSoundFile) == null) {
                String name = getString(R.string.name_of_app);
                // Each bundled-sound channel gets an android.resource URI built from the package
                // name, with audio attributes marking it as notification usage.
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/2131755008");
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                NotificationChannel mChannel = new NotificationChannel(beepSoundFile, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(soundUri, audioAttributes);
                mChannel.setDescription(beepSoundFile);
                mNotificationManager.createNotificationChannel(mChannel);
            } else if (file.equalsIgnoreCase(lightSoundFile) && mNotificationManager.getNotificationChannel(lightSoundFile) == null) {
                String name = getString(R.string.name_of_app);
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/2131755011");
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                NotificationChannel mChannel = new NotificationChannel(lightSoundFile, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(soundUri, audioAttributes);
                mChannel.setDescription(lightSoundFile);
                mNotificationManager.createNotificationChannel(mChannel);
            } else if (file.equalsIgnoreCase(quickSoundFile) && mNotificationManager.getNotificationChannel(quickSoundFile) == null) {
                String name = getString(R.string.name_of_app);
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/2131755013");
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                NotificationChannel mChannel = new NotificationChannel(quickSoundFile, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(soundUri, audioAttributes);
                mChannel.setDescription(quickSoundFile);
                mNotificationManager.createNotificationChannel(mChannel);
            } else if (file.equalsIgnoreCase(ringSoundFile) && mNotificationManager.getNotificationChannel(ringSoundFile) == null) {
                String name = getString(R.string.name_of_app);
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/2131755014");
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                NotificationChannel mChannel = new NotificationChannel(ringSoundFile, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setSound(soundUri, audioAttributes);
                mChannel.setDescription(ringSoundFile);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // Shows the localized label of the saved choice in the caller's text view.
        if (mTextViewNotificationSoundLabel != null) {
            mTextViewNotificationSoundLabel.setText(sound);
        }
        // Stops the preview so it does not keep playing after the dialog closes.
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
        dismiss();
    }

    /**
     * Runs when the dialog is cancelled, for example by the back button, and stops a playing
     * preview so it does not outlive the dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (getActivity() != null) {
            if (mRingtone != null && mRingtone.isPlaying()) {
                mRingtone.stop();
            }
        }
        super.onCancel(dialog);
    }
}

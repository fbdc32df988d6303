/*
 * Provides one shared instance through getInstance and lets callers set looping on its media
 * player.
 */
package com.fendavel.irisco.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

public class EmergencyAlarmManger {

    public static EmergencyAlarmManger alarmManger;

    private String TAG = EmergencyAlarmManger.class.getCanonicalName();
    private MediaPlayer mPlayer;
    private Context mContext;

    private AudioManager audioManager;

    private EmergencyAlarmManger() {
    }

    private EmergencyAlarmManger(Context context) {
    }

    /**
     * Lazily creates one shared instance, and synchronized makes concurrent first calls create
     * only one. The context is only passed on the first call, and the constructor does not keep
     * it.
     */
    public static synchronized EmergencyAlarmManger getInstance(Context context) {
        if (alarmManger == null) {
            alarmManger = new EmergencyAlarmManger(context);
        }
        return alarmManger;
    }

    private Handler handler;

    public void start(long interval) {
    }



    public void setLooping(boolean isLooping) {
        mPlayer.setLooping(isLooping);
    }


}

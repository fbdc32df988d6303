// Stand-in for com.vlc.lib.RecordEvent (the recording add-on of a libVLC build): records what the stand-in libVLC player shows.
package com.vlc.lib;

import com.company.PlaySDK.StandInFrames;

import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a playing player into a folder. The file appears in the folder when the recording
 * stops: the player's pictures, one a second, in the stand-in stream format that the stand-in
 * PlaySDK plays back.
 */
public class RecordEvent {

    private File mDirectory;
    private String mName;
    private long mStartTime;

    public boolean isSuportRecord(MediaPlayer player) {
        return player != null;
    }

    public boolean startRecord(MediaPlayer player, String directory, String name) {
        if (player == null || !player.isPlaying() || directory == null || !new File(directory).isDirectory()) {
            return false;
        }
        mDirectory = new File(directory);
        mName = name == null || name.isEmpty() ? "record" : name;
        mStartTime = System.currentTimeMillis();
        return true;
    }

    public boolean stopRecord(MediaPlayer player) {
        if (mDirectory == null) {
            return false;
        }
        File file = new File(mDirectory, mName + ".mp4");
        long end = System.currentTimeMillis();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (long time = mStartTime; time <= end; time += 1000) {
                out.write(StandInFrames.encode(MediaPlayer.VIDEO_WIDTH, MediaPlayer.VIDEO_HEIGHT, time, time - mStartTime));
            }
        } catch (IOException e) {
            return false;
        } finally {
            mDirectory = null;
        }
        return true;
    }
}

// Stand-in for the camera SDK's player (com.company.PlaySDK, native code that cannot load on a JVM).
package com.company.PlaySDK;

import android.view.Surface;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player ports that take a stream (PLAYOpenStream, PLAYInputData) or a file (PLAYOpenFile) in
 * the stand-in stream format (StandInFrames), "show" its pictures (a stand-in renderer draws
 * nothing: it tells the display and decode callbacks of each picture and keeps the last one for
 * snapshots and the OSD time), records the stream as it comes to a file, and captures the
 * microphone for talk (silence: there is no microphone here). Functions answer 1 for success and
 * 0 for failure.
 */
public final class IPlaySDK {

    private static final int MAX_PORT = 512;
    private static final Object sLock = new Object();
    private static final Map<Integer, Port> sPorts = new HashMap<>();
    private static volatile Thread sAudioRecord;

    private IPlaySDK() {
    }

    /** One player port. */
    private static final class Port {
        final int number;
        boolean opened;
        boolean fileMode;
        volatile boolean playing;
        volatile boolean paused;
        volatile int speed = 1;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        List<StandInFrames.Frame> fileFrames = new ArrayList<>();
        volatile int fileIndex;
        volatile Thread filePlayer;
        volatile StandInFrames.Frame lastFrame;
        IPlaySDKCallBack.fDisplayCBFun display;
        long displayUser;
        IPlaySDKCallBack.fVisibleDecCBFun visibleDec;
        long visibleDecUser;
        IPlaySDKCallBack.fDecCBFun decode;
        long decodeUser;
        IPlaySDKCallBack.fFileEndCBFun fileEnd;
        long fileEndUser;
        FileOutputStream record;
        IPlaySDKCallBack.fRecordErrorCallBack recordError;
        long recordErrorUser;

        Port(int number) {
            this.number = number;
        }
    }

    private static Port port(int nPort) {
        synchronized (sLock) {
            Port port = sPorts.get(nPort);
            return port != null && port.opened ? port : null;
        }
    }

    private static Port claim(int nPort) {
        synchronized (sLock) {
            Port port = sPorts.get(nPort);
            if (port == null) {
                port = new Port(nPort);
                sPorts.put(nPort, port);
            }
            return port;
        }
    }

    /**
     * A port that no one holds (1 and up); it is held until closed.
     */
    public static int PLAYGetFreePort() {
        synchronized (sLock) {
            for (int i = 1; i < MAX_PORT; i++) {
                if (!sPorts.containsKey(i)) {
                    claim(i);
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * This stub ignores pFileHeadBuf, nSize and nBufPoolSize, and opening only resets the port's
     * state. The library's player uses them for the stream header and the size of its buffer pool.
     */
    public static int PLAYOpenStream(int nPort, byte[] pFileHeadBuf, int nSize, int nBufPoolSize) {
        if (nPort <= 0 || nPort >= MAX_PORT) {
            return 0;
        }
        Port port = claim(nPort);
        synchronized (port) {
            stopPort(port);
            port.opened = true;
            port.fileMode = false;
            port.pending.reset();
            port.lastFrame = null;
        }
        return 1;
    }

    /**
     * This stub ignores nMode and only checks that the port is open, whereas the library's player
     * sets the stream open mode from it.
     */
    public static int PLAYSetStreamOpenMode(int nPort, int nMode) {
        return port(nPort) != null ? 1 : 0;
    }

    public static int PLAYOpenFile(int nPort, String sFileName) {
        if (nPort <= 0 || nPort >= MAX_PORT || sFileName == null) {
            return 0;
        }
        List<StandInFrames.Frame> frames;
        try {
            byte[] bytes = Files.readAllBytes(new File(sFileName).toPath());
            frames = StandInFrames.read(new ByteArrayOutputStream(), bytes, bytes.length);
        } catch (IOException e) {
            return 0;
        }
        if (frames.isEmpty()) {
            return 0;
        }
        Port port = claim(nPort);
        synchronized (port) {
            stopPort(port);
            port.opened = true;
            port.fileMode = true;
            port.fileFrames = frames;
            port.fileIndex = 0;
            port.lastFrame = null;
        }
        return 1;
    }

    private static int play(int nPort) {
        final Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        synchronized (port) {
            port.paused = false;
            if (port.playing) {
                return 1;
            }
            port.playing = true;
            if (port.fileMode) {
                port.filePlayer = new Thread(() -> playFile(port), "PlaySDK file " + nPort);
                port.filePlayer.setDaemon(true);
                port.filePlayer.start();
            }
        }
        return 1;
    }

    public static int PLAYPlay(int nPort, SurfaceView hWnd) {
        return play(nPort);
    }

    public static int PLAYPlay(int nPort, Surface surface) {
        return play(nPort);
    }

    /** Shows the file's pictures at their own pace (faster after PLAYFast), then tells the end. */
    private static void playFile(Port port) {
        List<StandInFrames.Frame> frames = port.fileFrames;
        while (port.playing && port.filePlayer == Thread.currentThread() && port.fileIndex < frames.size()) {
            if (port.paused) {
                sleep(20);
                continue;
            }
            StandInFrames.Frame frame = frames.get(port.fileIndex);
            show(port, frame);
            port.fileIndex++;
            long gap = port.fileIndex < frames.size() ? frames.get(port.fileIndex).stamp - frame.stamp : 0;
            sleep(Math.max(10, Math.min(1000, gap)) / Math.max(port.speed, 1));
        }
        IPlaySDKCallBack.fFileEndCBFun fileEnd;
        long user;
        synchronized (port) {
            if (!port.playing || port.filePlayer != Thread.currentThread() || port.fileIndex < frames.size()) {
                return;
            }
            port.playing = false;
            fileEnd = port.fileEnd;
            user = port.fileEndUser;
        }
        if (fileEnd != null) {
            fileEnd.invoke(port.number, user);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A picture is shown: the callbacks hear of it outside the port's lock. */
    private static void show(Port port, StandInFrames.Frame frame) {
        IPlaySDKCallBack.fDisplayCBFun display;
        IPlaySDKCallBack.fVisibleDecCBFun visibleDec;
        IPlaySDKCallBack.fDecCBFun decode;
        long displayUser;
        long visibleDecUser;
        long decodeUser;
        synchronized (port) {
            port.lastFrame = frame;
            display = port.display;
            displayUser = port.displayUser;
            visibleDec = port.visibleDec;
            visibleDecUser = port.visibleDecUser;
            decode = port.decode;
            decodeUser = port.decodeUser;
        }
        // Here the decode, visible-decode and display callbacks get an empty buffer of length 0,
        // while the library passes the decoded picture data. Only width, height, type and stamp
        // carry the frame's values.
        IPlaySDKCallBack.FRAME_INFO info = new IPlaySDKCallBack.FRAME_INFO();
        info.nWidth = frame.width;
        info.nHeight = frame.height;
        info.nType = frame.type;
        byte[] empty = new byte[0];
        if (decode != null) {
            decode.invoke(port.number, empty, 0, info, decodeUser);
        }
        if (visibleDec != null) {
            visibleDec.invoke(port.number, empty, 0, info, visibleDecUser);
        }
        if (display != null) {
            display.invoke(port.number, empty, 0, frame.width, frame.height, (int) frame.stamp, frame.type, displayUser);
        }
    }

    /**
     * Stream data for the port: recorded as it comes while recording, and its pictures shown
     * while playing.
     */
    public static int PLAYInputData(int nPort, byte[] pBuf, int nSize) {
        Port port = port(nPort);
        if (port == null || port.fileMode || pBuf == null) {
            return 0;
        }
        List<StandInFrames.Frame> frames;
        IPlaySDKCallBack.fRecordErrorCallBack recordError = null;
        long recordErrorUser = 0;
        synchronized (port) {
            if (port.record != null) {
                try {
                    port.record.write(pBuf, 0, Math.min(nSize, pBuf.length));
                } catch (IOException e) {
                    closeRecord(port);
                    recordError = port.recordError;
                    recordErrorUser = port.recordErrorUser;
                }
            }
            frames = StandInFrames.read(port.pending, pBuf, nSize);
        }
        if (recordError != null) {
            recordError.invoke(1, recordErrorUser);
        }
        for (StandInFrames.Frame frame : frames) {
            if (port.playing && !port.paused) {
                show(port, frame);
            }
        }
        return 1;
    }

    private static void stopPort(Port port) {
        port.playing = false;
        port.paused = false;
        port.speed = 1;
        port.filePlayer = null;
    }

    public static int PLAYStop(int nPort) {
        Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        synchronized (port) {
            stopPort(port);
        }
        return 1;
    }

    public static int PLAYPause(int nPort, short nPause) {
        Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        port.paused = nPause != 0;
        return 1;
    }

    public static int PLAYFast(int nPort) {
        Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        port.speed = Math.min(port.speed * 2, 16);
        return 1;
    }

    private static int close(int nPort) {
        Port port;
        synchronized (sLock) {
            port = sPorts.remove(nPort);
        }
        if (port == null) {
            return 0;
        }
        synchronized (port) {
            stopPort(port);
            closeRecord(port);
            port.opened = false;
        }
        return 1;
    }

    public static int PLAYCloseStream(int nPort) {
        return close(nPort);
    }

    public static int PLAYCloseFile(int nPort) {
        return close(nPort);
    }

    public static int PLAYGetFileTime(int nPort) {
        Port port = port(nPort);
        if (port == null || !port.fileMode) {
            return 0;
        }
        List<StandInFrames.Frame> frames = port.fileFrames;
        long span = frames.get(frames.size() - 1).stamp - frames.get(0).stamp;
        return (int) Math.max(1, (span + 999) / 1000);
    }

    public static int PLAYGetFileTotalFrames(int nPort) {
        Port port = port(nPort);
        return port != null && port.fileMode ? port.fileFrames.size() : 0;
    }

    /** How far a file has been played, 0 to 1. */
    public static float PLAYGetPlayPos(int nPort) {
        Port port = port(nPort);
        if (port == null || !port.fileMode) {
            return 0f;
        }
        return Math.min(1f, (float) port.fileIndex / port.fileFrames.size());
    }

    public static int PLAYSetPlayPos(int nPort, float fRelativePos) {
        Port port = port(nPort);
        if (port == null || !port.fileMode) {
            return 0;
        }
        float position = Math.max(0f, Math.min(1f, fRelativePos));
        port.fileIndex = Math.min(port.fileFrames.size() - 1, Math.round(position * port.fileFrames.size()));
        return 1;
    }

    /**
     * Type 1: the OSD time of the picture shown last, as six little-endian ints (year, month,
     * day, hour, minute, second).
     */
    public static int PLAYQueryInfo(int nPort, int cmdType, byte[] buf, int buflen, Integer returnlen) {
        // This stub answers only cmdType 1; any other query type gives 0, whereas the library's
        // player answers further query types.
        Port port = port(nPort);
        StandInFrames.Frame frame = port != null ? port.lastFrame : null;
        if (cmdType != 1 || frame == null || buf == null || Math.min(buflen, buf.length) < 24) {
            return 0;
        }
        for (int i = 0; i < 6; i++) {
            int value = frame.osdTime[i];
            buf[i * 4] = (byte) value;
            buf[i * 4 + 1] = (byte) (value >> 8);
            buf[i * 4 + 2] = (byte) (value >> 16);
            buf[i * 4 + 3] = (byte) (value >> 24);
        }
        return 1;
    }

    /** Saves the picture shown last as a JPEG file. */
    public static int PLAYCatchPic(int nPort, String sFileName) {
        Port port = port(nPort);
        StandInFrames.Frame frame = port != null ? port.lastFrame : null;
        if (frame == null || sFileName == null) {
            return 0;
        }
        try (FileOutputStream out = new FileOutputStream(sFileName)) {
            out.write(StandInFrames.jpeg(frame.width, frame.height));
        } catch (IOException e) {
            return 0;
        }
        return 1;
    }

    /**
     * This stub ignores ePicfomat and writes every snapshot as JPEG, whereas the library saves the
     * picture in the format the argument names.
     */
    public static int PLAYCatchPicEx(int nPort, String sFileName, int ePicfomat) {
        return PLAYCatchPic(nPort, sFileName);
    }

    /**
     * This stub ignores idataType and writes the input bytes to the file as they arrive, whereas
     * the library uses the type to choose the format of the recorded file.
     */
    public static int PLAYStartDataRecord(int nPort, String sFileName, int idataType, IPlaySDKCallBack.fRecordErrorCallBack cbRecordError, long pUserData) {
        Port port = port(nPort);
        if (port == null || sFileName == null) {
            return 0;
        }
        synchronized (port) {
            closeRecord(port);
            try {
                port.record = new FileOutputStream(sFileName);
            } catch (IOException e) {
                return 0;
            }
            port.recordError = cbRecordError;
            port.recordErrorUser = pUserData;
        }
        return 1;
    }

    private static void closeRecord(Port port) {
        if (port.record != null) {
            try {
                port.record.close();
            } catch (IOException ignored) {
                // the file ends where the last write ended
            }
            port.record = null;
        }
    }

    public static int PLAYStopDataRecord(int nPort) {
        Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        synchronized (port) {
            closeRecord(port);
        }
        return 1;
    }

    public static int PLAYSetDisplayCallBack(int nPort, IPlaySDKCallBack.fDisplayCBFun DisplayCBFun, long pUserData) {
        Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        synchronized (port) {
            port.display = DisplayCBFun;
            port.displayUser = pUserData;
        }
        return 1;
    }

    public static int PLAYSetVisibleDecCallBack(int nPort, IPlaySDKCallBack.fVisibleDecCBFun VisibleDecCBFun, long pUserData) {
        Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        synchronized (port) {
            port.visibleDec = VisibleDecCBFun;
            port.visibleDecUser = pUserData;
        }
        return 1;
    }

    public static int PLAYSetDecodeCallBack(int nPort, IPlaySDKCallBack.fDecCBFun DecodeCBFun, long pUserData) {
        Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        synchronized (port) {
            port.decode = DecodeCBFun;
            port.decodeUser = pUserData;
        }
        return 1;
    }

    public static int PLAYSetFileEndCallBack(int nPort, IPlaySDKCallBack.fFileEndCBFun pFileEndCBFun, long pUserData) {
        Port port = port(nPort);
        if (port == null) {
            return 0;
        }
        synchronized (port) {
            port.fileEnd = pFileEndCBFun;
            port.fileEndUser = pUserData;
        }
        return 1;
    }

    // ---- sound (the stand-in renderer plays no sound)

    public static int PLAYPlaySound(int nPort) {
        return port(nPort) != null ? 1 : 0;
    }

    public static int PLAYStopSound() {
        return 1;
    }

    public static int PLAYPlaySoundShare(int nPort) {
        return port(nPort) != null ? 1 : 0;
    }

    public static int PLAYStopSoundShare(int nPort) {
        return port(nPort) != null ? 1 : 0;
    }

    /**
     * Captures the microphone in buffers of nLength bytes until PLAYCloseAudioRecord; here the
     * buffers hold silence, at the pace the format gives.
     */
    public static int PLAYOpenAudioRecord(final IPlaySDKCallBack.pCallFunction pProc, int nBitsPerSample, int nSamplesPerSec, final int nLength, final long pUserData) {
        if (pProc == null || nBitsPerSample <= 0 || nSamplesPerSec <= 0 || nLength <= 0) {
            return 0;
        }
        PLAYCloseAudioRecord();
        final long interval = Math.max(10, nLength * 1000L / (nSamplesPerSec * (long) Math.max(1, nBitsPerSample / 8)));
        Thread thread = new Thread(() -> {
            while (sAudioRecord == Thread.currentThread()) {
                byte[] buffer = new byte[nLength];
                if (nBitsPerSample == 8) {
                    java.util.Arrays.fill(buffer, (byte) 0x80);
                }
                pProc.invoke(buffer, nLength, pUserData);
                sleep(interval);
            }
        }, "PlaySDK audio record");
        thread.setDaemon(true);
        sAudioRecord = thread;
        thread.start();
        return 1;
    }

    public static int PLAYCloseAudioRecord() {
        sAudioRecord = null;
        return 1;
    }
}

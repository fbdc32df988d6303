// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

import com.company.PlaySDK.StandInFrames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The SDK with the devices it reaches standing in for them. Each device (one per address and
 * port, made at its first login) is a PTZ camera or NVR with one disk, a configuration per
 * channel, PTZ presets, PCM talk at 8000 Hz, and a recording of every channel from the moment it
 * came up: live video, playback and downloads are its blank pictures in the stand-in stream
 * format (StandInFrames) that the stand-in PlaySDK plays, sent from the SDK's own threads as the
 * real one does. The device never drops a connection by itself.
 */
public final class INetSDK {

    private static final int NET_NOERROR = 0;
    private static final int NET_ERROR = -1;
    private static final int NET_INVALID_HANDLE = 4;
    private static final int NET_ILLEGAL_PARAM = 7;
    private static final int NET_NO_RECORD_FOUND = 13;
    private static final int NET_LOGIN_ERROR_PASSWORD = 100;
    private static final int NET_OPEN_FILE_ERROR = 102;

    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    private static final int PRESET_MAX = 128;
    private static final int LIVE_FRAME_INTERVAL = 200;
    private static final int PLAYBACK_FRAME_INTERVAL = 1000;

    private static final Object sLock = new Object();
    private static final Map<String, Device> sDevices = new HashMap<>();
    private static final Map<Long, Device> sLogins = new HashMap<>();
    private static final Map<Long, Stream> sStreams = new HashMap<>();
    private static final Map<Long, Device> sTalks = new HashMap<>();
    private static long sNextHandle = 1000;
    private static int sLastError = NET_NOERROR;
    private static CB_fDisConnect sDisConnect;
    private static CB_fSnapRev sSnapRev;
    private static NET_PARAM sNetParam = new NET_PARAM();

    private INetSDK() {
    }

    /** A device the SDK has reached. */
    private static final class Device {
        final long upSince = System.currentTimeMillis();
        final Map<String, String> config = new HashMap<>();
        final Map<Integer, TreeSet<Integer>> presets = new HashMap<>();
        final Map<Integer, Object> modes = new HashMap<>();
        boolean backward;

        TreeSet<Integer> presets(int channel) {
            TreeSet<Integer> set = presets.get(channel);
            if (set == null) {
                set = new TreeSet<>();
                presets.put(channel, set);
            }
            return set;
        }

        String config(String name, int channel) throws JSONException {
            String text = config.get(name + "/" + channel);
            if (text != null) {
                return text;
            }
            if ("Encode".equals(name)) {
                JSONObject main = new JSONObject().put("Video", new JSONObject().put("Width", VIDEO_WIDTH).put("Height", VIDEO_HEIGHT));
                JSONObject extra = new JSONObject().put("Video", new JSONObject().put("Width", VIDEO_WIDTH / 2).put("Height", VIDEO_HEIGHT / 2));
                return new JSONObject().put("MainFormat", new JSONArray().put(main)).put("ExtraFormat", new JSONArray().put(extra)).toString();
            }
            if ("VideoInOptions".equals(name)) {
                return packVideoInOptions(new CFG_VIDEO_IN_OPTIONS()).toString();
            }
            return null;
        }

        /** Seconds of recording the channel holds between from and to (ms), as [start, end]. */
        long[] recorded(long from, long to) {
            long start = Math.max(from, upSince);
            long end = Math.min(to, System.currentTimeMillis());
            return end >= start ? new long[]{start, end} : null;
        }
    }

    /** A live stream, playback or download running on its own thread. */
    private static final class Stream {
        final long handle;
        volatile boolean stopped;
        volatile boolean paused;
        volatile int speed = 1;
        volatile CB_fRealDataCallBackEx realData;

        Stream(long handle) {
            this.handle = handle;
        }
    }

    private static long newHandle() {
        return ++sNextHandle;
    }

    private static Device device(long loginHandle) {
        synchronized (sLock) {
            Device device = sLogins.get(loginHandle);
            sLastError = device == null ? NET_INVALID_HANDLE : NET_NOERROR;
            return device;
        }
    }

    private static boolean fail(int error) {
        synchronized (sLock) {
            sLastError = error;
        }
        return false;
    }

    private static long millis(NET_TIME time) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set((int) time.dwYear, (int) time.dwMonth - 1, (int) time.dwDay, (int) time.dwHour, (int) time.dwMinute, (int) time.dwSecond);
        return calendar.getTimeInMillis();
    }

    private static void setTime(NET_TIME time, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        time.setTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void start(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---- SDK and login

    public static boolean Init(CB_fDisConnect cbDisConnect) {
        synchronized (sLock) {
            sDisConnect = cbDisConnect;
        }
        return true;
    }

    public static void SetNetworkParam(NET_PARAM pNetParam) {
        synchronized (sLock) {
            sNetParam = pNetParam != null ? pNetParam : new NET_PARAM();
        }
    }

    public static int GetLastError() {
        synchronized (sLock) {
            return sLastError;
        }
    }

    private static long login(String address, int port, String user) {
        if (address == null || address.isEmpty() || port <= 0 || user == null) {
            fail(NET_ILLEGAL_PARAM);
            return 0;
        }
        synchronized (sLock) {
            String key = address + ":" + port;
            Device device = sDevices.get(key);
            if (device == null) {
                device = new Device();
                sDevices.put(key, device);
            }
            long handle = newHandle();
            sLogins.put(handle, device);
            sLastError = NET_NOERROR;
            return handle;
        }
    }

    /**
     * LoginEx ignores the password, nSpecCap, pCapParam and lpDeviceInfo in this stub. Any user
     * name logs in as long as the address is non-empty and the port is positive, and no device
     * info is filled in. The real SDK checks the credentials against the device and reports the
     * device's details.
     */
    public static long LoginEx(String pchDVRIP, int wDVRPort, String pchUserName, String pchPassword, int nSpecCap, Object pCapParam, NET_DEVICEINFO lpDeviceInfo, Integer error) {
        return login(pchDVRIP, wDVRPort, pchUserName);
    }

    /**
     * The password is ignored here as well. Of lpDeviceInfo, only nDiskNum is set, to 1; every
     * other field stays as the caller left it.
     */
    public static long LoginEx2(String pchDVRIP, int wDVRPort, String pchUserName, String pchPassword, int nSpecCap, Object pCapParam, NET_DEVICEINFO_Ex lpDeviceInfo, Integer error) {
        long handle = login(pchDVRIP, wDVRPort, pchUserName);
        if (handle != 0 && lpDeviceInfo != null) {
            lpDeviceInfo.nDiskNum = 1;
        }
        return handle;
    }

    public static boolean Logout(long lLoginID) {
        synchronized (sLock) {
            if (sLogins.remove(lLoginID) == null) {
                return fail(NET_INVALID_HANDLE);
            }
            return true;
        }
    }

    // ---- device state and configuration

    public static boolean SetDeviceMode(long lLoginID, int emType, Object pValue) {
        Device device = device(lLoginID);
        if (device == null) {
            return false;
        }
        synchronized (sLock) {
            device.modes.put(emType, pValue);
        }
        return true;
    }

    /**
     * Type 4: disks (SDK_HARDDISK_STATE); 9: talk formats (SDKDEV_TALKFORMAT_LIST); 87: PTZ
     * presets of channel 0 (NET_PTZ_PRESET_LIST).
     */
    public static boolean QueryDevState(long lLoginID, int nType, Object pBuf, int waittime) {
        Device device = device(lLoginID);
        if (device == null) {
            return false;
        }
        if (nType == 4 && pBuf instanceof SDK_HARDDISK_STATE) {
            ((SDK_HARDDISK_STATE) pBuf).dwDiskNum = 1;
            return true;
        }
        if (nType == 9 && pBuf instanceof SDKDEV_TALKFORMAT_LIST) {
            SDKDEV_TALKDECODE_INFO format = ((SDKDEV_TALKFORMAT_LIST) pBuf).type[0];
            format.encodeType = 1;
            format.nAudioBit = 16;
            format.dwSampleRate = 8000;
            return true;
        }
        if (nType == 87 && pBuf instanceof NET_PTZ_PRESET_LIST) {
            NET_PTZ_PRESET_LIST list = (NET_PTZ_PRESET_LIST) pBuf;
            synchronized (sLock) {
                TreeSet<Integer> presets = device.presets(0);
                list.dwRetPresetNum = presets.size();
                int i = 0;
                for (Integer index : presets) {
                    if (i >= list.pstuPtzPorsetList.length) {
                        break;
                    }
                    list.pstuPtzPorsetList[i++].nIndex = index;
                }
            }
            return true;
        }
        return fail(NET_ILLEGAL_PARAM);
    }

    public static boolean QueryProductionDefinition(long lLoginID, SDK_PRODUCTION_DEFNITION pstuProdDef, int nWaitTime) {
        if (device(lLoginID) == null || pstuProdDef == null) {
            return false;
        }
        pstuProdDef.bPtz = true;
        return true;
    }

    private static boolean copyText(String text, char[] buffer, int length) {
        if (text == null || buffer == null || text.length() >= Math.min(length, buffer.length)) {
            return fail(NET_ILLEGAL_PARAM);
        }
        text.getChars(0, text.length(), buffer, 0);
        buffer[text.length()] = '\0';
        return true;
    }

    private static String readText(char[] buffer, int length) {
        int end = 0;
        int max = Math.min(length, buffer.length);
        while (end < max && buffer[end] != '\0') {
            end++;
        }
        return new String(buffer, 0, end);
    }

    /**
     * The configuration called szCommand ("Encode", "VideoInOptions") of a channel, as JSON text.
     */
    public static boolean GetNewDevConfig(long lLoginID, String szCommand, int nChannelID, char[] szOutBuffer, int dwOutBufferSize, Integer error, int waittime) {
        Device device = device(lLoginID);
        if (device == null) {
            return false;
        }
        try {
            synchronized (sLock) {
                return copyText(device.config(szCommand, nChannelID), szOutBuffer, dwOutBufferSize);
            }
        } catch (JSONException e) {
            return fail(NET_ERROR);
        }
    }

    public static boolean SetNewDevConfig(long lLoginID, String szCommand, int nChannelID, char[] szInBuffer, int dwInBufferSize, Integer error, Integer restart, int waittime) {
        Device device = device(lLoginID);
        if (device == null || szInBuffer == null) {
            return false;
        }
        String text = readText(szInBuffer, dwInBufferSize);
        try {
            synchronized (sLock) {
                if (device.config(szCommand, nChannelID) == null) {
                    return fail(NET_ILLEGAL_PARAM);
                }
                device.config.put(szCommand + "/" + nChannelID, new JSONObject(text).toString());
            }
            return true;
        } catch (JSONException e) {
            return fail(NET_ILLEGAL_PARAM);
        }
    }

    private static JSONObject packBasic(byte rotate90, boolean mirror) throws JSONException {
        return new JSONObject().put("Rotate90", rotate90).put("Mirror", mirror);
    }

    private static JSONObject packVideoInOptions(CFG_VIDEO_IN_OPTIONS options) throws JSONException {
        return packBasic(options.byRotate90, options.bMirror)
                .put("NightOptions", packBasic(options.stuNightOptions.byRotate90, options.stuNightOptions.bMirror))
                .put("NormalOptions", packBasic(options.stuNormalOptions.byRotate90, options.stuNormalOptions.bMirror));
    }

    private static void parseStreams(JSONArray streams, CFG_VIDEOENC_OPT[] options) {
        for (int i = 0; streams != null && i < streams.length() && i < options.length; i++) {
            JSONObject video = streams.optJSONObject(i) != null ? streams.optJSONObject(i).optJSONObject("Video") : null;
            if (video != null) {
                options[i].stuVideoFormat.nWidth = video.optInt("Width");
                options[i].stuVideoFormat.nHeight = video.optInt("Height");
            }
        }
    }

    /**
     * Reads configuration text into its structure (CFG_ENCODE_INFO or CFG_VIDEO_IN_OPTIONS).
     */
    public static boolean ParseData(String szCommand, char[] szInBuffer, Object lpOutBuffer, Object reserved) {
        if (szInBuffer == null) {
            return fail(NET_ILLEGAL_PARAM);
        }
        try {
            JSONObject json = new JSONObject(readText(szInBuffer, szInBuffer.length));
            if ("Encode".equals(szCommand) && lpOutBuffer instanceof CFG_ENCODE_INFO) {
                CFG_ENCODE_INFO info = (CFG_ENCODE_INFO) lpOutBuffer;
                JSONArray main = json.optJSONArray("MainFormat");
                JSONArray extra = json.optJSONArray("ExtraFormat");
                info.nValidCountMainStream = main != null ? Math.min(main.length(), info.stuMainStream.length) : 0;
                info.nValidCountExtraStream = extra != null ? Math.min(extra.length(), info.stuExtraStream.length) : 0;
                parseStreams(main, info.stuMainStream);
                parseStreams(extra, info.stuExtraStream);
                return true;
            }
            if ("VideoInOptions".equals(szCommand) && lpOutBuffer instanceof CFG_VIDEO_IN_OPTIONS) {
                CFG_VIDEO_IN_OPTIONS options = (CFG_VIDEO_IN_OPTIONS) lpOutBuffer;
                options.byRotate90 = (byte) json.optInt("Rotate90");
                options.bMirror = json.optBoolean("Mirror");
                JSONObject night = json.optJSONObject("NightOptions");
                JSONObject normal = json.optJSONObject("NormalOptions");
                if (night != null) {
                    options.stuNightOptions.byRotate90 = (byte) night.optInt("Rotate90");
                    options.stuNightOptions.bMirror = night.optBoolean("Mirror");
                }
                if (normal != null) {
                    options.stuNormalOptions.byRotate90 = (byte) normal.optInt("Rotate90");
                    options.stuNormalOptions.bMirror = normal.optBoolean("Mirror");
                }
                return true;
            }
        } catch (JSONException e) {
            return fail(NET_ILLEGAL_PARAM);
        }
        return fail(NET_ILLEGAL_PARAM);
    }

    /**
     * Writes a configuration structure as text, for SetNewDevConfig.
     */
    public static boolean PacketData(String szCommand, Object lpInBuffer, char[] szOutBuffer, int dwOutBufferSize) {
        try {
            if ("VideoInOptions".equals(szCommand) && lpInBuffer instanceof CFG_VIDEO_IN_OPTIONS) {
                return copyText(packVideoInOptions((CFG_VIDEO_IN_OPTIONS) lpInBuffer).toString(), szOutBuffer, dwOutBufferSize);
            }
        } catch (JSONException e) {
            return fail(NET_ERROR);
        }
        return fail(NET_ILLEGAL_PARAM);
    }

    /**
     * "ptz.getCurrentProtocolCaps": the PTZ abilities of the channel, as JSON text.
     */
    public static boolean QueryNewSystemInfo(long lLoginID, String szCommand, int nChannelID, char[] szOutBuffer, Integer error, int waittime) {
        if (device(lLoginID) == null) {
            return false;
        }
        if (!"ptz.getCurrentProtocolCaps".equals(szCommand)) {
            return fail(NET_ILLEGAL_PARAM);
        }
        try {
            JSONObject caps = new JSONObject().put("Preset", true).put("PresetMin", 1).put("PresetMax", PRESET_MAX);
            String text = new JSONObject().put("params", new JSONObject().put("caps", caps)).toString();
            return copyText(text, szOutBuffer, szOutBuffer != null ? szOutBuffer.length : 0);
        } catch (JSONException e) {
            return fail(NET_ERROR);
        }
    }

    // ---- PTZ

    /**
     * Command 10 moves to the preset param2, 11 stores the current position as preset param2;
     * the other commands move, zoom or stop the head.
     */
    public static boolean SDKPTZControl(long lLoginID, int nChannelID, int dwPTZCommand, byte param1, byte param2, byte param3, boolean dwStop) {
        // In this stub only commands 10 and 11 do anything, and they only read or change the
        // stored preset set. Every other command just checks the login and returns true, so
        // nothing moves, zooms or stops. On the real device these commands drive the PTZ head.
        Device device = device(lLoginID);
        if (device == null) {
            return false;
        }
        int index = param2 & 0xFF;
        synchronized (sLock) {
            if (dwPTZCommand == 10) {
                return device.presets(nChannelID).contains(index) || fail(NET_ILLEGAL_PARAM);
            }
            if (dwPTZCommand == 11) {
                if (index < 1 || index > PRESET_MAX) {
                    return fail(NET_ILLEGAL_PARAM);
                }
                device.presets(nChannelID).add(index);
            }
        }
        return true;
    }

    /**
     * SDKPTZControlEx only checks the login handle and ignores the command and all its parameters.
     * The real SDK sends the command to the device's PTZ head.
     */
    public static boolean SDKPTZControlEx(long lLoginID, int nChannelID, int dwPTZCommand, int lParam1, int lParam2, int lParam3, boolean dwStop) {
        return device(lLoginID) != null;
    }

    // ---- snapshots

    public static void SetSnapRevCallBack(CB_fSnapRev OnSnapRevMessage) {
        synchronized (sLock) {
            sSnapRev = OnSnapRevMessage;
        }
    }

    /**
     * Takes a picture on the channel; it arrives at the snapshot callback, on the SDK's thread.
     */
    public static boolean SnapPictureEx(final long lLoginID, final SNAP_PARAMS par) {
        final CB_fSnapRev callback;
        synchronized (sLock) {
            callback = sSnapRev;
        }
        if (device(lLoginID) == null || par == null || callback == null) {
            return false;
        }
        start("NetSDK snapshot", () -> {
            byte[] jpeg = StandInFrames.jpeg(VIDEO_WIDTH, VIDEO_HEIGHT);
            callback.invoke(lLoginID, jpeg, jpeg.length, par.CmdSerial, 0);
        });
        return true;
    }

    // ---- live video

    public static long RealPlayEx(long lLoginID, int nChannelID, int rType) {
        if (device(lLoginID) == null) {
            return 0;
        }
        final Stream stream;
        synchronized (sLock) {
            stream = new Stream(newHandle());
            sStreams.put(stream.handle, stream);
        }
        final long started = System.currentTimeMillis();
        start("NetSDK live " + stream.handle, () -> {
            while (!stream.stopped) {
                CB_fRealDataCallBackEx callback = stream.realData;
                if (callback != null) {
                    long now = System.currentTimeMillis();
                    byte[] frame = StandInFrames.encode(VIDEO_WIDTH, VIDEO_HEIGHT, now, now - started);
                    callback.invoke(stream.handle, 0, frame, frame.length, 0);
                }
                sleep(LIVE_FRAME_INTERVAL);
            }
        });
        return stream.handle;
    }

    public static boolean SetRealDataCallBackEx(long lRealHandle, CB_fRealDataCallBackEx cbRealData, int dwUser) {
        synchronized (sLock) {
            Stream stream = sStreams.get(lRealHandle);
            if (stream == null) {
                return fail(NET_INVALID_HANDLE);
            }
            stream.realData = cbRealData;
            return true;
        }
    }

    private static boolean stopStream(long handle) {
        synchronized (sLock) {
            Stream stream = sStreams.remove(handle);
            if (stream == null) {
                return fail(NET_INVALID_HANDLE);
            }
            stream.stopped = true;
            return true;
        }
    }

    public static boolean StopRealPlayEx(long lRealHandle) {
        return stopStream(lRealHandle);
    }

    // ---- talk

    public static long StartTalkEx(long lLoginID, CB_pfAudioDataCallBack pfcb) {
        Device device = device(lLoginID);
        if (device == null || pfcb == null) {
            return 0;
        }
        synchronized (sLock) {
            long handle = newHandle();
            sTalks.put(handle, device);
            return handle;
        }
    }

    public static boolean StopTalkEx(long lTalkHandle) {
        synchronized (sLock) {
            return sTalks.remove(lTalkHandle) != null || fail(NET_INVALID_HANDLE);
        }
    }

    /**
     * Sends audio to the device's speaker; returns the bytes sent, or -1.
     */
    public static long TalkSendData(long lTalkHandle, byte[] pSendBuf) {
        synchronized (sLock) {
            if (!sTalks.containsKey(lTalkHandle) || pSendBuf == null) {
                fail(NET_INVALID_HANDLE);
                return -1;
            }
        }
        // The audio is thrown away; only its length is returned. The real SDK plays it on the
        // device's speaker.
        return pSendBuf.length;
    }

    /** 16-bit little-endian PCM to G.711 A-law; returns the bytes written. */
    public static int g711aEncode(byte[] pIn, byte[] pOut, int nInLen) {
        int samples = Math.min(nInLen / 2, pOut.length);
        for (int i = 0; i < samples; i++) {
            int pcm = (short) ((pIn[2 * i] & 0xFF) | (pIn[2 * i + 1] << 8));
            int sign = pcm >= 0 ? 0x80 : 0;
            int magnitude = Math.min(pcm >= 0 ? pcm : -pcm - 1, 32767) >> 3;
            int exponent = 0;
            while (magnitude > 0x1F && exponent < 7) {
                magnitude >>= 1;
                exponent++;
            }
            int mantissa = exponent == 0 ? magnitude >> 1 : magnitude & 0x0F;
            pOut[i] = (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
        }
        return samples;
    }

    /** 16-bit little-endian PCM to G.711 mu-law; returns the bytes written. */
    public static int g711uEncode(byte[] pIn, byte[] pOut, int nInLen) {
        int samples = Math.min(nInLen / 2, pOut.length);
        for (int i = 0; i < samples; i++) {
            int pcm = (short) ((pIn[2 * i] & 0xFF) | (pIn[2 * i + 1] << 8));
            int sign = pcm < 0 ? 0x80 : 0;
            int magnitude = Math.min(Math.abs(pcm), 32635) + 0x84;
            int exponent = 7;
            for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
                exponent--;
            }
            int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
            pOut[i] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
        return samples;
    }

    // ---- recordings

    /**
     * The recordings of a channel between two times, written into the given records from the
     * first (the rest are left as they are). The device keeps one recording per channel and day
     * since it came up.
     */
    public static boolean QueryRecordFile(long lLoginID, int nChannelId, int nRecordFileType, NET_TIME tmStart, NET_TIME tmEnd, String pchCardid,
                                          NET_RECORDFILE_INFO[] stFileInfo, Integer nFilecount, int waittime, boolean bTime) {
        Device device = device(lLoginID);
        if (device == null) {
            return false;
        }
        if (tmStart == null || tmEnd == null || stFileInfo == null) {
            return fail(NET_ILLEGAL_PARAM);
        }
        List<long[]> spans = daySpans(device, millis(tmStart), millis(tmEnd) + 999);
        if (spans.isEmpty()) {
            return fail(NET_NO_RECORD_FOUND);
        }
        for (int i = 0; i < spans.size() && i < stFileInfo.length; i++) {
            if (stFileInfo[i] == null) {
                stFileInfo[i] = new NET_RECORDFILE_INFO();
            }
            NET_RECORDFILE_INFO info = stFileInfo[i];
            info.ch = nChannelId;
            setTime(info.starttime, spans.get(i)[0]);
            setTime(info.endtime, spans.get(i)[1]);
            info.size = frameCount(spans.get(i)) * StandInFrames.FRAME_SIZE;
        }
        return true;
    }

    private static List<long[]> daySpans(Device device, long from, long to) {
        List<long[]> spans = new ArrayList<>();
        long[] span = device.recorded(from, to);
        if (span == null) {
            return spans;
        }
        long start = span[0];
        while (start <= span[1]) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            long end = Math.min(span[1], calendar.getTimeInMillis());
            spans.add(new long[]{start, end});
            start = end + 1;
        }
        return spans;
    }

    private static int frameCount(long[] span) {
        return (int) ((span[1] - span[0]) / 1000) + 1;
    }

    private static long[] recordSpan(Device device, NET_RECORDFILE_INFO record) {
        return record == null ? null : device.recorded(millis(record.starttime), millis(record.endtime) + 999);
    }

    /**
     * Sends the pictures of a span (one per recorded second) to the data callback, one every
     * second (faster after FastPlayBack), while not paused; the position callback gets -1 at the
     * end.
     */
    private static long playBack(final Device device, final long[] span, final CB_fDownLoadPosCallBack posCallBack, final CB_fDataCallBack dataCallBack) {
        if (span == null) {
            fail(NET_NO_RECORD_FOUND);
            return 0;
        }
        final Stream stream;
        synchronized (sLock) {
            stream = new Stream(newHandle());
            sStreams.put(stream.handle, stream);
        }
        final int total = frameCount(span);
        start("NetSDK playback " + stream.handle, () -> {
            int sent = 0;
            long time = device.backward ? span[0] + (total - 1) * 1000L : span[0];
            while (!stream.stopped && time >= span[0] && time <= span[1]) {
                if (!stream.paused) {
                    byte[] frame = StandInFrames.encode(VIDEO_WIDTH, VIDEO_HEIGHT, time, time - span[0]);
                    if (dataCallBack != null) {
                        dataCallBack.invoke(stream.handle, 0, frame, frame.length);
                    }
                    sent++;
                    if (posCallBack != null) {
                        posCallBack.invoke(stream.handle, total * StandInFrames.FRAME_SIZE, sent * StandInFrames.FRAME_SIZE);
                    }
                    time += device.backward ? -1000 : 1000;
                }
                sleep(PLAYBACK_FRAME_INTERVAL / Math.max(stream.speed, 1));
            }
            if (!stream.stopped && posCallBack != null) {
                posCallBack.invoke(stream.handle, total * StandInFrames.FRAME_SIZE, -1);
            }
        });
        return stream.handle;
    }

    public static long PlayBackByTimeEx(long lLoginID, int nChannelID, NET_TIME lpStartTime, NET_TIME lpStopTime, CB_fDownLoadPosCallBack cbDownLoadPos, CB_fDataCallBack fDownLoadDataCallBack) {
        Device device = device(lLoginID);
        if (device == null) {
            return 0;
        }
        if (lpStartTime == null || lpStopTime == null) {
            fail(NET_ILLEGAL_PARAM);
            return 0;
        }
        return playBack(device, device.recorded(millis(lpStartTime), millis(lpStopTime) + 999), cbDownLoadPos, fDownLoadDataCallBack);
    }

    public static long PlayBackByRecordFileEx(long lLoginID, NET_RECORDFILE_INFO lpRecordFile, CB_fDownLoadPosCallBack cbDownLoadPos, CB_fDataCallBack fDownLoadDataCallBack) {
        Device device = device(lLoginID);
        if (device == null) {
            return 0;
        }
        return playBack(device, recordSpan(device, lpRecordFile), cbDownLoadPos, fDownLoadDataCallBack);
    }

    private static Stream stream(long handle) {
        synchronized (sLock) {
            Stream stream = sStreams.get(handle);
            if (stream == null) {
                sLastError = NET_INVALID_HANDLE;
            }
            return stream;
        }
    }

    public static boolean PausePlayBack(long lPlayHandle, boolean bPause) {
        Stream stream = stream(lPlayHandle);
        if (stream == null) {
            return false;
        }
        stream.paused = bPause;
        return true;
    }

    public static boolean FastPlayBack(long lPlayHandle) {
        Stream stream = stream(lPlayHandle);
        if (stream == null) {
            return false;
        }
        stream.speed = Math.min(stream.speed * 2, 16);
        return true;
    }

    public static boolean NormalPlayBack(long lPlayHandle) {
        Stream stream = stream(lPlayHandle);
        if (stream == null) {
            return false;
        }
        stream.speed = 1;
        return true;
    }

    /**
     * Later playbacks of this login run backward (true) or forward.
     */
    public static boolean PlayBackControlDirection(long lLoginID, boolean bBackward) {
        Device device = device(lLoginID);
        if (device == null) {
            return false;
        }
        device.backward = bBackward;
        return true;
    }

    public static boolean StopPlayBack(long lPlayHandle) {
        return stopStream(lPlayHandle);
    }

    // ---- downloads

    private interface Progress {
        void invoke(long handle, int total, int done);
    }

    /**
     * Writes the pictures of the spans to the file on the SDK's thread, telling the progress in
     * bytes and -1 at the end.
     */
    private static long download(final List<long[]> spans, String fileName, final Progress progress) {
        if (spans.isEmpty()) {
            fail(NET_NO_RECORD_FOUND);
            return 0;
        }
        final FileOutputStream out;
        try {
            out = new FileOutputStream(fileName);
        } catch (IOException | NullPointerException e) {
            fail(NET_OPEN_FILE_ERROR);
            return 0;
        }
        final Stream stream;
        synchronized (sLock) {
            stream = new Stream(newHandle());
            sStreams.put(stream.handle, stream);
        }
        int frames = 0;
        for (long[] span : spans) {
            frames += frameCount(span);
        }
        final int total = frames * StandInFrames.FRAME_SIZE;
        start("NetSDK download " + stream.handle, () -> {
            int done = 0;
            try {
                for (long[] span : spans) {
                    for (long time = span[0]; time <= span[1] && !stream.stopped; time += 1000) {
                        out.write(StandInFrames.encode(VIDEO_WIDTH, VIDEO_HEIGHT, time, time - span[0]));
                        done += StandInFrames.FRAME_SIZE;
                        if (done % (StandInFrames.FRAME_SIZE * 64) == 0 && progress != null) {
                            progress.invoke(stream.handle, total, done);
                        }
                    }
                }
                out.close();
            } catch (IOException e) {
                stream.stopped = true;
            }
            synchronized (sLock) {
                sStreams.remove(stream.handle);
            }
            if (progress != null) {
                if (!stream.stopped) {
                    progress.invoke(stream.handle, total, total);
                }
                progress.invoke(stream.handle, total, -1);
            }
        });
        return stream.handle;
    }

    public static long DownloadByRecordFileEx(long lLoginID, NET_RECORDFILE_INFO lpRecordFile, String sSavedFileName, final CB_fDownLoadPosCallBack cbDownLoadPos,
                                              CB_fDataCallBack fDownLoadDataCallBack, Object pReserved) {
        Device device = device(lLoginID);
        if (device == null) {
            return 0;
        }
        long[] span = recordSpan(device, lpRecordFile);
        List<long[]> spans = new ArrayList<>();
        if (span != null) {
            spans.add(span);
        }
        return download(spans, sSavedFileName, cbDownLoadPos == null ? null : cbDownLoadPos::invoke);
    }

    public static long DownloadByTimeEx(long lLoginID, final int nChannelId, int nRecordFileType, NET_TIME tmStart, NET_TIME tmEnd, String sSavedFileName,
                                        final CB_fTimeDownLoadPosCallBack cbTimeDownLoadPos, CB_fDataCallBack fDownLoadDataCallBack, Object pReserved) {
        Device device = device(lLoginID);
        if (device == null) {
            return 0;
        }
        if (tmStart == null || tmEnd == null) {
            fail(NET_ILLEGAL_PARAM);
            return 0;
        }
        final List<long[]> spans = daySpans(device, millis(tmStart), millis(tmEnd) + 999);
        return download(spans, sSavedFileName, cbTimeDownLoadPos == null ? null : (handle, total, done) -> {
            NET_RECORDFILE_INFO record = new NET_RECORDFILE_INFO();
            record.ch = nChannelId;
            record.size = total;
            setTime(record.starttime, spans.get(0)[0]);
            setTime(record.endtime, spans.get(spans.size() - 1)[1]);
            cbTimeDownLoadPos.invoke(handle, total, done, 0, record);
        });
    }

    public static boolean StopDownload(long lFileHandle) {
        return stopStream(lFileHandle);
    }
}

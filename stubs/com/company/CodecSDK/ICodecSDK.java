// Stand-in for the camera SDK's audio encoders (com.company.CodecSDK, native code that cannot load on a JVM).
package com.company.CodecSDK;

/**
 * Encoder handles can be made and set up, but the stand-in has no AAC or AMR engine: encoding
 * answers -1 and writes nothing. (The stand-in devices talk PCM, which needs no encoder.)
 */
public final class ICodecSDK {

    private static long sNextHandle;

    private ICodecSDK() {
    }

    private static synchronized long newHandle() {
        return ++sNextHandle;
    }

    public static long AACEncInit() {
        return newHandle();
    }

    /** Returns the handle, or 0 when the format can't be used. */
    public static long AACEncSetFormat(AAC_ENC_Format format, long handle) {
        return handle != 0 && format != null && format.frequency > 0 && format.channels > 0 ? handle : 0;
    }

    public static int AACEncEncode(long handle, AudioBuf audioBuf, byte[] outBuf, Integer outLen) {
        return -1;
    }

    public static long amrEncInit() {
        return newHandle();
    }

    /** Returns 0 on success. */
    public static int amrEncSetFormat(long handle, Setformat format) {
        return handle != 0 && format != null ? 0 : -1;
    }

    public static int amrEncEncode(long handle, AudioBuf audioBuf, byte[] outBuf, Integer outLen) {
        return -1;
    }
}

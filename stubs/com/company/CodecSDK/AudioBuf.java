// Stand-in for the camera SDK's audio encoders (com.company.CodecSDK, native code that cannot load on a JVM).
package com.company.CodecSDK;

/**
 * PCM audio to encode: the samples, their length in bytes and format.
 */
public class AudioBuf {

    public byte[] pData;
    public int dataLen;
    public int channels;
    public int depth;
    public int offset;
    public int frequency;
}

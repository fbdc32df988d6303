// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * An audio format the device talks in: encodeType 0 wave, 1 PCM, 2 G.711a, 3 AMR, 4 G.711u, 8 AAC.
 */
public class SDKDEV_TALKDECODE_INFO {

    public int encodeType;
    public int nAudioBit;
    public int dwSampleRate;
}

// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

public class NET_SPEAK_PARAM {

    public int nMode;
    public int nSpeakerChannel;
    public int nEnableWait;
}

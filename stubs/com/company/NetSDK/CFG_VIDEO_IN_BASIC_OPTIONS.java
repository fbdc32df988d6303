// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

public class CFG_VIDEO_IN_BASIC_OPTIONS {

    public byte byRotate90;
    public boolean bMirror;
}

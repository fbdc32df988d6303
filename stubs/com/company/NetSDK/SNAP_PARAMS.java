// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

public class SNAP_PARAMS {

    public int Channel;
    public int Quality;
    public int ImageSize;
    public int mode;
    public int InterSnap;
    public int CmdSerial;
}

// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * The "VideoInOptions" configuration of a channel: rotation (4 turns the picture by 180 degrees)
 * and mirror, for the whole channel and for its night and normal profiles.
 */
public class CFG_VIDEO_IN_OPTIONS {

    public byte byRotate90;
    public boolean bMirror;
    public CFG_VIDEO_IN_BASIC_OPTIONS stuNightOptions = new CFG_VIDEO_IN_BASIC_OPTIONS();
    public CFG_VIDEO_IN_BASIC_OPTIONS stuNormalOptions = new CFG_VIDEO_IN_BASIC_OPTIONS();
}

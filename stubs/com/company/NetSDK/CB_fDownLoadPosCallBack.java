// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * Progress of a playback or download in bytes; dwDownLoadSize is -1 when it has ended.
 */
public interface CB_fDownLoadPosCallBack {

    void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize);
}

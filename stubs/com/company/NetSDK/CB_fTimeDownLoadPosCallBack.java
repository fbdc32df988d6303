// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * Progress of a download by time in bytes, with the record being downloaded; dwDownLoadSize is
 * -1 when it has ended.
 */
public interface CB_fTimeDownLoadPosCallBack {

    void invoke(long lPlayHandle, int dwTotalSize, int dwDownLoadSize, int index, NET_RECORDFILE_INFO recordfileinfo);
}

// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * Stream data of a playback or download; returns 1 when the data was taken.
 */
public interface CB_fDataCallBack {

    int invoke(long lRealHandle, int dwDataType, byte[] pBuffer, int dwBufSize);
}

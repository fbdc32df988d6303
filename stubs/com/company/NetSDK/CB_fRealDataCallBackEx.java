// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

public interface CB_fRealDataCallBackEx {

    void invoke(long lRealHandle, int dwDataType, byte[] pBuffer, int dwBufSize, int param);
}

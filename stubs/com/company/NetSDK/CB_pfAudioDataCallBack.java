// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

public interface CB_pfAudioDataCallBack {

    void invoke(long lTalkHandle, byte[] pDataBuf, byte byAudioFlag);
}

// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * A snapshot from the device: the JPEG bytes and the request serial (0 when the snapshot failed).
 */
public interface CB_fSnapRev {

    void invoke(long lLoginID, byte[] pBuf, int RevLen, int CmdSerial, int nReserved);
}

// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * A recording the device holds: its channel, size in bytes and time span.
 */
public class NET_RECORDFILE_INFO {

    public int ch;
    public int size;
    public NET_TIME starttime = new NET_TIME();
    public NET_TIME endtime = new NET_TIME();
}

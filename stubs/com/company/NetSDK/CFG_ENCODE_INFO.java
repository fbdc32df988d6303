// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * The "Encode" configuration of a channel: the main and extra streams.
 */
public class CFG_ENCODE_INFO {

    public int nValidCountMainStream;
    public int nValidCountExtraStream;
    public CFG_VIDEOENC_OPT[] stuMainStream = new CFG_VIDEOENC_OPT[3];
    public CFG_VIDEOENC_OPT[] stuExtraStream = new CFG_VIDEOENC_OPT[3];

    public CFG_ENCODE_INFO() {
        for (int i = 0; i < 3; i++) {
            stuMainStream[i] = new CFG_VIDEOENC_OPT();
            stuExtraStream[i] = new CFG_VIDEOENC_OPT();
        }
    }
}

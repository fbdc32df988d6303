// Stand-in for the camera SDK's audio encoders (com.company.CodecSDK, native code that cannot load on a JVM).
package com.company.CodecSDK;

/**
 * AMR encoder settings: the output bit rate mode and whether silence is left out (dtx).
 */
public class Setformat {

    public int outbits;
    public int dtx;
}

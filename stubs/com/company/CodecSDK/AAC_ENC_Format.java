// Stand-in for the camera SDK's audio encoders (com.company.CodecSDK, native code that cannot load on a JVM).
package com.company.CodecSDK;

public class AAC_ENC_Format {

    public int frequency;
    public int channels;
    public int bitRate;
}

// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

public class SDKDEV_TALKFORMAT_LIST {

    public SDKDEV_TALKDECODE_INFO[] type = new SDKDEV_TALKDECODE_INFO[64];

    public SDKDEV_TALKFORMAT_LIST() {
        for (int i = 0; i < type.length; i++) {
            type[i] = new SDKDEV_TALKDECODE_INFO();
        }
    }
}

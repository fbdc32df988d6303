// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * Room for up to nMaxPresetNum presets; the query fills dwRetPresetNum with how many the device
 * holds and the list with as many as fit.
 */
public class NET_PTZ_PRESET_LIST {

    public int dwRetPresetNum;
    public NET_PTZ_PRESET[] pstuPtzPorsetList;

    public NET_PTZ_PRESET_LIST(int nMaxPresetNum) {
        pstuPtzPorsetList = new NET_PTZ_PRESET[Math.max(nMaxPresetNum, 0)];
        for (int i = 0; i < pstuPtzPorsetList.length; i++) {
            pstuPtzPorsetList[i] = new NET_PTZ_PRESET();
        }
    }
}

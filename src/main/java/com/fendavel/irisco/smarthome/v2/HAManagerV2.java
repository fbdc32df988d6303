/*
 * Holds the latest device list as LiveData for observers and classifies devices. An explicit
 * category field decides the category name; otherwise capability checks from Utils pick it.
 * updateData is where the list is set, and getLiveDevices returns the same instance for observing.
 */
package com.fendavel.irisco.smarthome.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.utils.Utils;

public class HAManagerV2 extends HAManager {
    /**
     * LiveData array of devices. Use {@link #updateData(RiscoProtoBuffer.DeviceArray)} method to set new devices list
     */
    private MutableLiveData<RiscoProtoBuffer.DeviceArray> deviceArray = new MutableLiveData<>();

    @Override
    public String getDeviceTypeStr(RiscoProtoBuffer.Device device) {
        if (device.hasCategory()) {
            SmartHomeCategory cat = SmartHomeCategory.byValue(device.getCategory());
            // A category value outside 13–21, such as 5, makes byValue return null and is reported
            // as OTHER.
            if (cat == null) {
                cat = SmartHomeCategory.OTHER;
            }
            return cat.name();
        }

        // These checks run in order and the first match wins, so a device that is both a climate
        // control and a light is named CLIMATE.
        if (Utils.isPortableSlave(device)) {
            return SmartHomeCategory.CONTROLS.name();
        } else if (Utils.isClimateControl(device)) {
            return SmartHomeCategory.CLIMATE.name();
        } else if (Utils.isShutter(device)) {
            return SmartHomeCategory.BLINDS.name();
        } else if (Utils.isLock(device)) {
            return SmartHomeCategory.DOOR.name();
        } else if (Utils.isLight(device)) {
            return SmartHomeCategory.LIGHT.name();
        }

        return SmartHomeCategory.OTHER.name();
    }

    @Override
    public void getHADevices(Context context) {
    }

    @Override
    public void updateData(RiscoProtoBuffer.DeviceArray data) {
        // LiveData.setValue must run on the main thread, so the update is posted there. Callers on
        // any thread can pass new data, and the value changes on a later main-loop turn rather
        // than immediately.
        new Handler(Looper.getMainLooper()).post(() -> deviceArray.setValue(data));
    }

    @Override
    public LiveData<RiscoProtoBuffer.DeviceArray> getLiveDevices() {
        return deviceArray;
    }

    @Override
    public boolean isDeviceAlive(RiscoProtoBuffer.Device device) {
        // A device with no status field counts as alive; when a status is present only 1 counts,
        // so 0 or 2 is not alive.
        return !device.hasStatus() || device.getStatus() == 1;
    }
}

/*
 * Keeps the app's smart-home device list in step with the cloud by polling every 15 seconds. The
 * first tick loads the full tree, publishes it to HAManager and records a last-updated map. Each
 * later tick fetches only last-update data. When Utils.changed reports a difference, it fetches
 * the device tree, merges it into the held tree and publishes again. doTask always returns REPEAT,
 * so polling stops only through finish() or interruption.
 */
package com.fendavel.irisco.smarthome.v2.services.async;

import android.content.Context;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.RiscoProtoBuffer;
import com.fendavel.irisco.smarthome.base.HAManager;
import com.fendavel.irisco.smarthome.v2.utils.ICAPIHelper;
import com.fendavel.irisco.smarthome.v2.utils.Utils;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class OrchestratorAsyncTask extends AbstractAsyncTask {

    private static final String TAG = "OrchestratorAsyncTask";

    private final ICAPIHelper icapiHelper = new ICAPIHelper();

    private RiscoProtoBuffer.DeviceArray currentDevices;

    private Map<Integer, Integer> currentLastUpdated;

    private Context context;


    public OrchestratorAsyncTask(Context context) {
        this.context = context;
    }

    /**
     * Pushes a tree into the shared HAManager in four steps: it copies the device list, marks the
     * panel online, requests groups under the localized default group name, then calls updateData.
     * The literal group name is used when no activity is available.
     */
    private void updateDeviceArrayInApplication(RiscoProtoBuffer.DeviceArray deviceArray) {
        String currentGroupName = ConstantsRisco.getActivity() == null ? "Default group" :
                ConstantsRisco.getActivity().getString(R.string.default_group_name);

        HAManager haManager = RGSystem.getInstance().getHaManager();
        ArrayList<RiscoProtoBuffer.Device> devices = new ArrayList<>(deviceArray.getDeviceList());
        haManager.setDevices(devices);
        haManager.setIsPanelOnLine(true);
        haManager.makeRequestGetGroups(currentGroupName);
        RGSystem.getInstance().getHaManager().updateData(deviceArray);
    }

    /**
     * Unlike getDeviceTree, this also publishes the result, because the first tick has nothing to
     * merge with.
     */
    private RiscoProtoBuffer.DeviceArray getInitialTree() throws IOException {
        byte[] response = icapiHelper.get("device/info/");
        final RiscoProtoBuffer.DeviceArray deviceArray;
        // A null response gives an empty default DeviceArray. That empty array is still published,
        // so the app sees zero devices instead of an error.
        if (response == null) {
            deviceArray = RiscoProtoBuffer.DeviceArray.getDefaultInstance();
        } else {
            deviceArray = RiscoProtoBuffer.DeviceArray.parseFrom(response);
        }

        LogDebug.i(TAG, "getHADevices, responseDeviceArray.count=" + deviceArray.getDeviceCount());

        updateDeviceArrayInApplication(deviceArray);

        return deviceArray;
    }

    private RiscoProtoBuffer.DeviceArray getDeviceTree() throws IOException {
        byte[] response = icapiHelper.get("device");
        final RiscoProtoBuffer.DeviceArray deviceArray;
        if (response == null) {
            deviceArray = RiscoProtoBuffer.DeviceArray.getDefaultInstance();
        } else {
            deviceArray = RiscoProtoBuffer.DeviceArray.parseFrom(response);
        }

        LogDebug.i(TAG, "getHADevices, responseDeviceArray.count=" + deviceArray.getDeviceCount());
        return deviceArray;
    }

    private Map<Integer, Integer> getLastUpdates() throws IOException {
        byte[] bytes = icapiHelper.get("device/lastupdate");
        final RiscoProtoBuffer.DeviceArray deviceArray;
        // A null response likewise gives an empty array, so the comparison map is empty.
        if (bytes == null) {
            deviceArray = RiscoProtoBuffer.DeviceArray.getDefaultInstance();
        } else {
            deviceArray = RiscoProtoBuffer.DeviceArray.parseFrom(bytes);
        }
        return Utils.mapDeviceArrayToLastUpdated(deviceArray);
    }

    @Override
    protected TaskAction doTask() throws Exception {
        // If the initial fetch throws, currentDevices stays null, so the next tick retries the
        // full load.
        if (currentDevices == null || currentLastUpdated == null) {
            currentDevices = getInitialTree();
            currentLastUpdated = Utils.mapDeviceArrayToLastUpdated(currentDevices);
        } else {
            Map<Integer, Integer> newLastUpdated = getLastUpdates();
            if (Utils.changed(newLastUpdated, currentLastUpdated)) {
                RiscoProtoBuffer.DeviceArray newDevices = getDeviceTree();
                currentDevices = Utils.mergeList(icapiHelper, currentDevices, newDevices);
                // Rebuilt from the merged tree instead of taken from newLastUpdated, so the next
                // comparison is against the data actually held.
                currentLastUpdated = Utils.mapDeviceArrayToLastUpdated(currentDevices);
                updateDeviceArrayInApplication(currentDevices);
            }
        }
        return TaskAction.REPEAT;
    }

    @Override
    protected long timeBetweenRetry() {
        // 15 000 ms between polls, replacing the base 2000 ms.
        return 15 * 1000;
    }
}

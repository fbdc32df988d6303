// Stand-in for com.mm.android.dhproxy.client.DHProxyClient (the camera maker's P2P proxy client, native code that cannot load on a JVM).
package com.mm.android.dhproxy.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Reaches a device by its P2P id through the maker's proxy server: after initWithName, addPort
 * forwards a local port to a port of the device, and the device is then logged in to at
 * 127.0.0.1 on that local port. The stand-in forwards nothing over a network: the stand-in
 * NetSDK device behind the local port answers. A device keeps the same local port each time it
 * is added, so it is the same stand-in device at each login.
 */
public class DHProxyClient {

    private static final int LOCAL_PORT_BASE = 20000;
    private static final int LOCAL_PORT_RANGE = 20000;

    private final Map<Integer, String> mPorts = new HashMap<>();
    private boolean mIsOnline;

    public DHProxyClient() {
    }

    /**
     * Signs in to the proxy server; it needs the server's address and port.
     */
    public synchronized boolean initWithName(String svrAddress, int svrPort, String key, String user) {
        mIsOnline = svrAddress != null && !svrAddress.isEmpty() && svrPort > 0;
        return mIsOnline;
    }

    /**
     * 1 while signed in to the proxy server, else 0.
     */
    public synchronized int status() {
        return mIsOnline ? 1 : 0;
    }

    /**
     * Forwards a local port (the one given, or one picked for the device when 0) to the device's
     * port; returns the local port, or -1.
     */
    public synchronized int addPort(String deviceId, int devicePort, int localPort) {
        if (!mIsOnline || deviceId == null || deviceId.isEmpty() || devicePort <= 0) {
            return -1;
        }
        int port = localPort > 0 ? localPort : LOCAL_PORT_BASE + Math.floorMod(deviceId.hashCode(), LOCAL_PORT_RANGE);
        mPorts.put(port, deviceId);
        return port;
    }

    /**
     * 1 when the forwarded port is usable, -1 when the port is not forwarded.
     */
    public synchronized int portStatus(int localPort) {
        return mPorts.containsKey(localPort) ? 1 : -1;
    }

    /** 0 when the port was forwarded and is no more, else -1. */
    public synchronized int delPort(int localPort) {
        return mPorts.remove(localPort) != null ? 0 : -1;
    }

    /** Signs out of the proxy server and drops the forwarded ports; 0 on success. */
    public synchronized int exit() {
        mPorts.clear();
        mIsOnline = false;
        return 0;
    }
}

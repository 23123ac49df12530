/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the holder of the one module client. release() closes it.
 */
package com.jieli.stream.dv.running2.util;

import com.jieli.lib.dv.control.DeviceClient;

public final class ClientManager {
    private static DeviceClient sClient;

    public static synchronized DeviceClient getClient() {
        if (sClient == null) {
            sClient = new DeviceClient();
        }
        return sClient;
    }

    public static synchronized void release() {
        if (sClient != null) {
            sClient.disconnect();
            sClient = null;
        }
    }
}

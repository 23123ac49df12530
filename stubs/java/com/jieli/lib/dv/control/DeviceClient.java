/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the client of the camera module. (Declarations only so far: it never connects.)
 */
package com.jieli.lib.dv.control;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceClient {
    private final List<OnNotifyListener> mNotifyListeners = new CopyOnWriteArrayList<>();
    private final List<OnConnectStateListener> mStateListeners = new CopyOnWriteArrayList<>();

    public boolean isConnected() {
        return false;
    }

    public String getAddress() {
        return null;
    }

    public void tryToAccessDevice(String version, SendResponse response) {
    }

    public void tryToOpenRTStream(int mode, int format, int width, int height, int fps, SendResponse response) {
    }

    public void tryToCloseRTStream(int mode, SendResponse response) {
    }

    public void tryToSetPhotoQuality(int quality, SendResponse response) {
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.add(listener);
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.remove(listener);
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.add(listener);
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.remove(listener);
    }
}

/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the listener for the phone's Wi-Fi connection.
 */
package com.jieli.stream.dv.running2.interfaces;

import android.net.wifi.WifiInfo;

public interface OnWifiCallBack {
    void onConnected(WifiInfo wifiInfo);

    void onError(int error);
}

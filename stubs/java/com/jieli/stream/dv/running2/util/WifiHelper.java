/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the phone'\''s Wi-Fi state for the module client. (Declarations only so far.)
 */
package com.jieli.stream.dv.running2.util;

import android.content.Context;

import com.jieli.stream.dv.running2.interfaces.OnWifiCallBack;

public class WifiHelper {
    private final Context mContext;

    private WifiHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static WifiHelper getInstance(Context context) {
        return new WifiHelper(context);
    }

    public void registerOnWifiCallback(OnWifiCallBack callback) {
    }

    public void unregisterOnWifiCallback(OnWifiCallBack callback) {
    }

    public String getGateWay(Context context) {
        return null;
    }

    public int getWifiState() {
        return 0;
    }

    public static String formatSSID(String ssid) {
        return ssid == null ? null : ssid.replace("\"", "");
    }
}

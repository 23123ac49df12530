/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the phone's Wi-Fi state for the module client, read from WifiManager.
 */
package com.jieli.stream.dv.running2.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.jieli.stream.dv.running2.interfaces.OnWifiCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiHelper {
    /** onError's code when the phone is not on a Wi-Fi network. */
    public static final int ERROR_NOT_CONNECTED = 1;

    private final WifiManager mWifiManager;
    private final List<OnWifiCallBack> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private WifiHelper(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiHelper getInstance(Context context) {
        return new WifiHelper(context);
    }

    /** The callback hears at once, on the main thread, whether the phone is on Wi-Fi. */
    public void registerOnWifiCallback(final OnWifiCallBack callback) {
        mCallbacks.add(callback);
        final WifiInfo info = mWifiManager.getConnectionInfo();
        final boolean connected = mWifiManager.isWifiEnabled() && info != null && info.getNetworkId() != -1;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCallbacks.contains(callback)) {
                    return;
                }
                if (connected) {
                    callback.onConnected(info);
                } else {
                    callback.onError(ERROR_NOT_CONNECTED);
                }
            }
        });
    }

    public void unregisterOnWifiCallback(OnWifiCallBack callback) {
        mCallbacks.remove(callback);
    }

    /** The DHCP gateway as a dotted address, or null without one. */
    public String getGateWay(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        int g = dhcp.gateway;
        return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >>> 24) & 0xff);
    }

    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    public static String formatSSID(String ssid) {
        return ssid == null ? null : ssid.replace("\"", "");
    }
}

/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the client's connection-state listener; status 0 is connected, 3 and 4 lost.
 */
package com.jieli.lib.dv.control.connect.listener;

public interface OnConnectStateListener {
    void onStateChanged(Integer status);
}

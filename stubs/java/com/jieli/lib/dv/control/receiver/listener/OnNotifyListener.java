/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the listener for the module's notifications.
 */
package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

public interface OnNotifyListener {
    void onNotify(NotifyInfo notify);
}

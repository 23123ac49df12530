/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the service that connects the module client. Command 1 (extra service_command)
 * connects it to the address in the extra connect_ip.
 */
package com.jieli.stream.dv.running2.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.jieli.stream.dv.running2.util.ClientManager;

public class CommunicationService extends Service {
    public static final String KEY_COMMAND = "service_command";
    public static final String KEY_CONNECT_IP = "connect_ip";
    public static final int COMMAND_CONNECT = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra(KEY_COMMAND, 0) == COMMAND_CONNECT) {
            String ip = intent.getStringExtra(KEY_CONNECT_IP);
            if (!TextUtils.isEmpty(ip)) {
                ClientManager.getClient().connect(ip);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the service that connects the module client. (Declarations only so far.)
 */
package com.jieli.stream.dv.running2.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CommunicationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

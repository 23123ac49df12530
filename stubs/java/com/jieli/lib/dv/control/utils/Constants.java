/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the names of the client's connection states.
 */
package com.jieli.lib.dv.control.utils;

public final class Constants {
    public static String getConnectDescription(int status) {
        switch (status) {
            case 0:
                return "connected";
            case 1:
                return "connecting";
            case 2:
                return "disconnected";
            case 3:
                return "connection lost";
            case 4:
                return "connection failed";
            default:
                return "unknown state " + status;
        }
    }
}

/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the receiver of the module'\''s real-time stream. (Declarations only so far: it receives nothing.)
 */
package com.jieli.lib.dv.control.player;

public class RealtimeStream {
    private final int mMode;
    private OnRealTimeListener mListener;

    public RealtimeStream(int mode) {
        mMode = mode;
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        mListener = listener;
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    public boolean create(int port) {
        return false;
    }

    public boolean create(int port, String address) {
        return false;
    }

    public boolean isReceiving() {
        return false;
    }

    public void setSoTimeout(int timeoutMs) {
    }

    public void useDeviceTimestamp(boolean use) {
    }

    public void configure(int audioPort, int videoPort) {
    }

    public void setResolution(int width, int height) {
    }

    public void close() {
    }

    public void release() {
    }
}

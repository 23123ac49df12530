/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the listener for a real-time stream's frames and state.
 */
package com.jieli.lib.dv.control.player;

public interface OnRealTimeListener {
    void onVideo(int frameType, int streamType, byte[] data, long timestamp, long frameNum);

    void onAudio(int frameType, int streamType, byte[] data, long timestamp, long frameNum);

    void onStateChanged(int state);

    void onError(int errid, String errmsg);
}

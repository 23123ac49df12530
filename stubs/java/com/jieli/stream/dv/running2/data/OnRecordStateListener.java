/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the listener for a local recording's state.
 */
package com.jieli.stream.dv.running2.data;

public interface OnRecordStateListener {
    void onPrepared();

    void onStop();

    void onCompletion(String path);

    void onError(String message);
}

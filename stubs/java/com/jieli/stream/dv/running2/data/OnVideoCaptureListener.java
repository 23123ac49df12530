/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the listener for a photo taken from the stream.
 */
package com.jieli.stream.dv.running2.data;

public interface OnVideoCaptureListener {
    void onCompleted();

    void onFailed();
}

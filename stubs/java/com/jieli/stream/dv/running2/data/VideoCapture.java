/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: a photo taken from the stream. (Declarations only so far.)
 */
package com.jieli.stream.dv.running2.data;

import android.graphics.Bitmap;

public class VideoCapture {
    private OnVideoCaptureListener mListener;

    public void setOnCaptureListener(OnVideoCaptureListener listener) {
        mListener = listener;
    }

    public void capture2(Bitmap bitmap) {
    }
}

/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: a photo taken from the stream, saved as UFO/image/IMG_<time>.jpg on the phone's
 * storage. The listener hears onCompleted at once, or onFailed on the main thread.
 */
package com.jieli.stream.dv.running2.data;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.jieli.stream.dv.running2.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoCapture {
    private OnVideoCaptureListener mListener;

    public void setOnCaptureListener(OnVideoCaptureListener listener) {
        mListener = listener;
    }

    public void capture2(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), "UFO/image");
        dir.mkdirs();
        File file = new File(dir, "IMG_" + AppUtils.curTimeToFileName() + ".jpg");
        boolean saved;
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved = bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            saved = false;
        }
        final OnVideoCaptureListener listener = mListener;
        if (listener == null) {
            return;
        }
        if (saved) {
            listener.onCompleted();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed();
                }
            });
        }
    }
}

/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the local recording of the stream'\''s frames. (Declarations only so far.)
 */
package com.jieli.stream.dv.running2.data;

public class VideoRecord {
    public void prepare(boolean withAudio, OnRecordStateListener listener, String name, boolean isVGA) {
    }

    public boolean write(int frameType, byte[] data) {
        return false;
    }

    public String getCurrentFilePath() {
        return null;
    }

    public void close() {
    }
}

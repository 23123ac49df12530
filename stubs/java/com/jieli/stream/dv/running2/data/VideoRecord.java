/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: a local recording of the stream. The JPEG frames it is given go unchanged into an
 * MJPEG AVI file, UFO/video/REC_<name>.avi on the phone's storage, at 20 frames a second.
 */
package com.jieli.stream.dv.running2.data;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoRecord {
    private static final int FPS = 20;
    /** Where the frames start: the headers, then the 'movi' list's header. */
    private static final int MOVI_DATA = 224;

    private OnRecordStateListener mListener;
    private RandomAccessFile mFile;
    private String mPath;
    private int mWidth;
    private int mHeight;
    private ByteBuffer mIndex = ByteBuffer.allocate(16 * 1024).order(ByteOrder.LITTLE_ENDIAN);
    private int mFrames;
    private int mMaxFrame;

    public synchronized void prepare(boolean withAudio, OnRecordStateListener listener, String name, boolean isVGA) {
        mListener = listener;
        mWidth = isVGA ? 640 : 1280;
        mHeight = isVGA ? 480 : 720;
        File dir = new File(Environment.getExternalStorageDirectory(), "UFO/video");
        dir.mkdirs();
        File file = new File(dir, "REC_" + name + ".avi");
        try {
            mFile = new RandomAccessFile(file, "rw");
            mFile.setLength(0);
            mFile.write(headers());
        } catch (IOException e) {
            mFile = null;
            listener.onError(e.toString());
            return;
        }
        mPath = file.getAbsolutePath();
        listener.onPrepared();
    }

    private ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void fourcc(ByteBuffer b, String code) {
        b.put(code.getBytes());
    }

    /** RIFF, the 'hdrl' list with the AVI, stream and format headers, and the 'movi' list. */
    private byte[] headers() {
        ByteBuffer b = le(MOVI_DATA);
        fourcc(b, "RIFF");
        b.putInt(0);
        fourcc(b, "AVI LIST");
        b.putInt(192);
        fourcc(b, "hdrlavih");
        b.putInt(56).putInt(1000000 / FPS).putInt(0).putInt(0).putInt(0x10).putInt(mFrames).putInt(0).putInt(1)
                .putInt(mMaxFrame).putInt(mWidth).putInt(mHeight).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST");
        b.putInt(116);
        fourcc(b, "strlstrh");
        b.putInt(56);
        fourcc(b, "vidsMJPG");
        b.putInt(0).putInt(0).putInt(0).putInt(1).putInt(FPS).putInt(0).putInt(mFrames).putInt(mMaxFrame)
                .putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) mWidth)
                .putShort((short) mHeight);
        fourcc(b, "strf");
        b.putInt(40).putInt(40).putInt(mWidth).putInt(mHeight).putShort((short) 1).putShort((short) 24);
        fourcc(b, "MJPG");
        b.putInt(mWidth * mHeight * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST");
        b.putInt(0);
        fourcc(b, "movi");
        return b.array();
    }

    public synchronized boolean write(int frameType, byte[] data) {
        if (mFile == null) {
            return false;
        }
        try {
            long position = mFile.length();
            ByteBuffer chunk = le(8);
            fourcc(chunk, "00dc");
            chunk.putInt(data.length);
            mFile.seek(position);
            mFile.write(chunk.array());
            mFile.write(data);
            if (data.length % 2 == 1) {
                mFile.write(0);
            }
            if (mIndex.remaining() < 16) {
                ByteBuffer bigger = ByteBuffer.allocate(mIndex.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
                mIndex.flip();
                mIndex = bigger.put(mIndex);
            }
            fourcc(mIndex, "00dc");
            mIndex.putInt(0x10).putInt((int) (position - (MOVI_DATA - 4))).putInt(data.length);
            mFrames++;
            mMaxFrame = Math.max(mMaxFrame, data.length);
            return true;
        } catch (IOException e) {
            mListener.onError(e.toString());
            return false;
        }
    }

    public String getCurrentFilePath() {
        return mPath;
    }

    /** Writes the index, fills in the sizes and counts, and reports the stop and the file. */
    public void close() {
        synchronized (this) {
            if (mFile == null) {
                return;
            }
            try {
                long moviEnd = mFile.length();
                ByteBuffer index = le(8);
                fourcc(index, "idx1");
                index.putInt(mIndex.position());
                mFile.seek(moviEnd);
                mFile.write(index.array());
                mFile.write(mIndex.array(), 0, mIndex.position());
                byte[] head = headers();
                ByteBuffer sizes = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                sizes.putInt(4, (int) mFile.length() - 8);
                sizes.putInt(MOVI_DATA - 8, (int) (moviEnd - (MOVI_DATA - 4)));
                mFile.seek(0);
                mFile.write(head);
                mFile.close();
            } catch (IOException e) {
                mListener.onError(e.toString());
            }
            mFile = null;
        }
        mListener.onStop();
        mListener.onCompletion(mPath);
    }
}

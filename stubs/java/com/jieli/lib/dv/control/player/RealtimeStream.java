/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the receiver of the module's real-time stream. In mode 1 it listens on the local UDP
 * port given to create() for JPEG frames, each sent in datagrams of an 18-byte header ("JF",
 * frame number, frame length, offset of this piece, module timestamp in ms; big-endian ints)
 * and a piece of the frame. Whole frames go to the listeners' onVideo; onStateChanged hears 2
 * when frames start arriving and 0 when none came for the socket timeout.
 */
package com.jieli.lib.dv.control.player;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class RealtimeStream {
    public static final int MODE_LOCAL_PORT = 1;
    public static final int STATE_TIMEOUT = 0;
    public static final int STATE_RECEIVING = 2;
    static final int HEADER = 18;

    private final int mMode;
    private volatile OnRealTimeListener mListener;
    private volatile DatagramSocket mSocket;
    private int mTimeoutMs;
    private boolean mDeviceTimestamp;
    private int mWidth;
    private int mHeight;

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

    /** Starts receiving on a local port (mode 1). */
    public boolean create(int port) {
        if (mMode != MODE_LOCAL_PORT || mSocket != null) {
            return false;
        }
        try {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            socket.setSoTimeout(mTimeoutMs);
            mSocket = socket;
        } catch (IOException e) {
            return false;
        }
        final DatagramSocket socket = mSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, "realtime-stream").start();
        return true;
    }

    /** Mode 0 would pull the stream from the module's address; only mode 1 is supported. */
    public boolean create(int port, String address) {
        return false;
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[65536];
        byte[] frame = null;
        int frameNumber = -1;
        int filled = 0;
        boolean receiving = false;
        while (mSocket == socket) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (java.net.SocketTimeoutException e) {
                receiving = false;
                notifyState(STATE_TIMEOUT);
                continue;
            } catch (IOException e) {
                break;
            }
            ByteBuffer head = ByteBuffer.wrap(buffer, 0, packet.getLength());
            if (packet.getLength() < HEADER || head.get() != 'J' || head.get() != 'F') {
                continue;
            }
            int number = head.getInt();
            int length = head.getInt();
            int offset = head.getInt();
            int timestamp = head.getInt();
            int piece = packet.getLength() - HEADER;
            if (number != frameNumber) {
                frameNumber = number;
                frame = new byte[length];
                filled = offset == 0 ? 0 : -1; // a frame whose first piece was lost is dropped
            }
            if (filled != offset || offset + piece > frame.length) {
                filled = -1;
                continue;
            }
            System.arraycopy(buffer, HEADER, frame, offset, piece);
            filled += piece;
            if (filled == frame.length) {
                if (!receiving) {
                    receiving = true;
                    notifyState(STATE_RECEIVING);
                }
                OnRealTimeListener listener = mListener;
                if (listener != null) {
                    long time = mDeviceTimestamp ? timestamp : System.currentTimeMillis();
                    listener.onVideo(0, 1, frame, time, number);
                }
                filled = -1;
            }
        }
    }

    private void notifyState(int state) {
        OnRealTimeListener listener = mListener;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public boolean isReceiving() {
        return mSocket != null;
    }

    public void setSoTimeout(int timeoutMs) {
        mTimeoutMs = timeoutMs;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            try {
                socket.setSoTimeout(timeoutMs);
            } catch (IOException e) {
                // closed meanwhile
            }
        }
    }

    public void useDeviceTimestamp(boolean use) {
        mDeviceTimestamp = use;
    }

    /** The ports of a pulled stream (mode 0); a local-port stream needs none. */
    public void configure(int audioPort, int videoPort) {
    }

    /** The size the module said it sends. */
    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void close() {
        DatagramSocket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            socket.close();
        }
    }

    public void release() {
        close();
        mListener = null;
    }
}

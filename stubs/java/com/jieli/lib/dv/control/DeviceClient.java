/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the client of the camera module. It talks to the module on the Wi-Fi gateway over a
 * small protocol of its own, TCP port PORT, one line per message: a topic followed by key=value
 * parameters. Requests: ACCESS version=..., PHOTO_QUALITY level=..., OPEN_RT_STREAM mode=...
 * format=... w=... h=... fps=..., CLOSE_RT_STREAM mode=.... The module's lines arrive as
 * notifications (OPEN_RT_STREAM w=... h=... format=..., CTP_KEEP_ALIVE, VIDEO_CTRL status=...).
 * Listeners and responses are called on the main thread; requests made before the connection is
 * up are sent once it is.
 */
package com.jieli.lib.dv.control;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceClient {
    public static final int PORT = 3333;

    public static final int STATE_CONNECTED = 0;
    public static final int STATE_LOST = 3;
    public static final int STATE_FAILED = 4;

    private final List<OnNotifyListener> mNotifyListeners = new CopyOnWriteArrayList<>();
    private final List<OnConnectStateListener> mStateListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<String> mPending = new ArrayList<>();
    private volatile Socket mSocket;
    private volatile boolean mConnected;
    private String mAddress;

    /** Connects on a thread of its own; the state listeners hear how it went. */
    public synchronized void connect(final String address) {
        if (mSocket != null) {
            return;
        }
        mAddress = address;
        final Socket socket = new Socket();
        mSocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(address, PORT), 5000);
                } catch (IOException e) {
                    closeSocket(socket);
                    postState(STATE_FAILED);
                    return;
                }
                flushPending();
                postState(STATE_CONNECTED);
                read(socket);
            }
        }, "module-client").start();
    }

    private void read(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final NotifyInfo notify = parse(line);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnNotifyListener listener : mNotifyListeners) {
                            listener.onNotify(notify);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // the link is gone
        }
        boolean wasOpen = mSocket == socket;
        closeSocket(socket);
        if (wasOpen) {
            postState(STATE_LOST);
        }
    }

    static NotifyInfo parse(String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            if (equals > 0) {
                params.put(words[i].substring(0, equals), words[i].substring(equals + 1));
            }
        }
        return new NotifyInfo(words[0], params);
    }

    private synchronized void closeSocket(Socket socket) {
        if (mSocket == socket) {
            mSocket = null;
            mConnected = false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Closes the link; no state is reported for a link closed on purpose. */
    public void disconnect() {
        Socket socket = mSocket;
        if (socket != null) {
            closeSocket(socket);
        }
    }

    private void postState(final int state) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectStateListener listener : mStateListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /** Sends what was asked before the connection was up, then lets requests go straight out. */
    private synchronized void flushPending() {
        for (String line : mPending) {
            write(line);
        }
        mPending.clear();
        mConnected = true;
    }

    private boolean write(String line) {
        if (mSocket == null) {
            return false;
        }
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends a request, or keeps it for the connection; the response gets 1 when it went out. */
    private void send(String line, SendResponse response) {
        boolean sent;
        synchronized (this) {
            if (mConnected) {
                sent = write(line);
            } else {
                sent = mSocket != null && mPending.add(line);
            }
        }
        if (response != null) {
            postResponse(response, sent ? 1 : -1);
        }
    }

    private void postResponse(final SendResponse response, final int value) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(value);
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getAddress() {
        return mAddress;
    }

    public void tryToAccessDevice(String version, SendResponse response) {
        send("ACCESS version=" + version, response);
    }

    public void tryToOpenRTStream(int mode, int format, int width, int height, int fps, SendResponse response) {
        send("OPEN_RT_STREAM mode=" + mode + " format=" + format + " w=" + width + " h=" + height + " fps=" + fps,
                response);
    }

    public void tryToCloseRTStream(int mode, SendResponse response) {
        send("CLOSE_RT_STREAM mode=" + mode, response);
    }

    public void tryToSetPhotoQuality(int quality, SendResponse response) {
        send("PHOTO_QUALITY level=" + quality, response);
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.add(listener);
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.remove(listener);
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.add(listener);
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.remove(listener);
    }
}

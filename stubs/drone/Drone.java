/*
 * Runs either as its own program or inside tests, and serves the phone's side of the link over
 * loopback. start() binds the sockets and spawns daemon threads for the command link, video,
 * audio, the logged fly-control port and, in module mode, streaming and keep-alive. press() sends
 * button events over whichever link is current. Every event goes through print(), which writes it
 * to the output and also records it for awaitLine and countLines. stop() clears the running flag,
 * closes the link and sockets, and waits up to two seconds for each thread.
 */
package drone;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The drone stand-in: a plain program on this machine (loopback only) that plays the drone's part
 * of the protocol UFOSDK speaks. TCP 6320 takes 0x7e..0x0d command packets and answers them in
 * packets with the 22-byte 0x90 header; UDP 8989 streams video to whoever sent it 0x01 (MJPEG
 * frames it draws itself, or the frames of an Annex-B H.264 file); UDP 8898 prints the
 * fly-control packets it receives, field by field. Lines on standard input press its buttons: "photo" and
 * "record" (which toggles).
 *
 * With --module it is the new hardware instead, a camera module: TCP 3333 takes the module
 * client's lines (a topic and key=value words: ACCESS, PHOTO_QUALITY, OPEN_RT_STREAM,
 * CLOSE_RT_STREAM), answers an opened stream with "OPEN_RT_STREAM w=.. h=.. format=0" and sends
 * JPEG frames to the phone's UDP port 2224 ("JF" datagrams), sends CTP_KEEP_ALIVE every second,
 * and its buttons send "VIDEO_CTRL status=PHOTO" or "status=VIDEO".
 *
 * Run: java stubs/drone/Drone.java [--h264 FILE] [--resolution CODE] [--module]
 * (CODE is the 1-based index into the SDK's resolution table; 2, 640x480, by default.)
 */
public class Drone {
    public static final int TCP_PORT = 6320;
    public static final int VIDEO_PORT = 8989;
    public static final int CTRL_PORT = 8898;
    public static final int MODULE_PORT = 3333;
    public static final int MODULE_STREAM_PORT = 2224;

    private static final int[][] RESOLUTIONS = {{320, 240}, {640, 480}, {1280, 720}, {800, 600},
            {1920, 1080}, {640, 360}};
    private static final int SLICE_PAYLOAD = 8192;
    private static final int FPS = 20;

    private final PrintStream mOut;
    private final List<String> mLines = new ArrayList<>();
    private final List<byte[]> mH264Frames;
    private final int mResolution;
    private boolean mModule;
    private volatile int[] mModuleStream;

    private ServerSocket mServer;
    private DatagramSocket mVideoSocket;
    private DatagramSocket mCtrlSocket;
    private volatile Socket mLink;
    private volatile SocketAddress mVideoClient;
    private volatile boolean mRunning;
    private volatile boolean mAudioOn;
    private boolean mRecording;
    private int mReplySeq;
    private final List<Thread> mThreads = new ArrayList<>();

    /** ADPCM encoder state, carried on from packet to packet like the phone's decoder. */
    private int mPredictor;
    private int mStepIndex;

    public Drone(PrintStream out, String h264File, int resolution) throws IOException {
        mOut = out;
        mResolution = resolution;
        mH264Frames = h264File == null ? null : splitAccessUnits(Files.readAllBytes(Paths.get(h264File)));
    }

    /** The new hardware: a camera module, see above. */
    public static Drone module(PrintStream out) throws IOException {
        Drone drone = new Drone(out, null, 2);
        drone.mModule = true;
        return drone;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String h264 = null;
        int resolution = 2;
        boolean module = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--h264")) {
                h264 = args[++i];
            } else if (args[i].equals("--resolution")) {
                resolution = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--module")) {
                module = true;
            }
        }
        Drone drone = module ? module(System.out) : new Drone(System.out, h264, resolution);
        drone.start();
        System.out.println("drone: listening on 127.0.0.1 (TCP " + (module ? MODULE_PORT : TCP_PORT + ", UDP "
                + VIDEO_PORT) + ", UDP " + CTRL_PORT + "); type 'photo' or 'record' to press its buttons");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            drone.press(line.trim());
        }
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(loopback, mModule ? MODULE_PORT : TCP_PORT));
        mVideoSocket = mModule ? new DatagramSocket() : new DatagramSocket(new InetSocketAddress(loopback, VIDEO_PORT));
        mCtrlSocket = new DatagramSocket(new InetSocketAddress(loopback, CTRL_PORT));
        mRunning = true;
        spawn("drone-tcp", this::acceptLinks);
        spawn("drone-fly-control", this::receiveFlyControl);
        if (mModule) {
            spawn("module-stream", this::streamModule);
            spawn("module-keep-alive", this::moduleKeepAlive);
            return;
        }
        spawn("drone-video-hello", this::receiveVideoHello);
        spawn("drone-video", this::streamVideo);
        spawn("drone-audio", this::streamAudio);
    }

    public void stop() throws InterruptedException {
        mRunning = false;
        closeLink();
        closeQuietly(mServer);
        mVideoSocket.close();
        mCtrlSocket.close();
        for (Thread thread : mThreads) {
            thread.join(2000);
        }
    }

    /** Presses a button of the drone: "photo", or "record" to start or stop recording. */
    public void press(String button) {
        if (mModule && (button.equals("photo") || button.equals("record"))) {
            String status = button.equals("photo") ? "PHOTO" : "VIDEO";
            print("button: " + button);
            sendLine("VIDEO_CTRL status=" + status);
        } else if (button.equals("photo")) {
            print("button: photo");
            sendCommand(0x8F51, 0, 1, 0);
        } else if (button.equals("record")) {
            mRecording = !mRecording;
            print("button: record " + (mRecording ? 1 : 0));
            sendCommand(0x8F52, 0, mRecording ? 1 : 0, 0);
        } else if (!button.isEmpty()) {
            print("unknown button: " + button);
        }
    }

    /** Waits until a printed line contains text; for tests that run the drone in-process. */
    public boolean awaitLine(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mLines) {
            while (true) {
                for (String line : mLines) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                mLines.wait(left);
            }
        }
    }

    /** How many printed lines contain text. */
    public int countLines(String text) {
        int count = 0;
        synchronized (mLines) {
            for (String line : mLines) {
                if (line.contains(text)) {
                    count++;
                }
            }
        }
        return count;
    }

    private void print(String line) {
        synchronized (mLines) {
            mLines.add(line);
            mLines.notifyAll();
        }
        mOut.println("drone: " + line);
    }

    private void spawn(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        mThreads.add(thread);
        thread.start();
    }

    // ---------------------------------------------------------------- TCP command link

    private void acceptLinks() {
        while (mRunning) {
            try {
                Socket link = mServer.accept();
                closeLink();
                mLink = link;
                print("link: phone connected from " + link.getRemoteSocketAddress());
                spawn("drone-link", () -> {
                    if (mModule) {
                        readModuleLines(link);
                    } else {
                        readCommands(link);
                    }
                });
            } catch (IOException e) {
                if (mRunning) {
                    print("link: accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void readCommands(Socket link) {
        try {
            InputStream in = link.getInputStream();
            byte[] buffer = new byte[4096];
            int filled = 0;
            int read;
            while ((read = in.read(buffer, filled, buffer.length - filled)) > 0) {
                filled += read;
                int used = parseCommands(buffer, filled);
                System.arraycopy(buffer, used, buffer, 0, filled - used);
                filled -= used;
                if (filled == buffer.length) {
                    filled = 0;
                }
            }
        } catch (IOException e) {
            // the link was closed
        }
        if (mLink == link) {
            print("link: closed");
            closeLink();
        }
    }

    /** Handles every whole packet in buffer[0, length) and returns how many bytes it used. */
    private int parseCommands(byte[] buffer, int length) {
        int pos = 0;
        while (pos < length) {
            if (buffer[pos] != 0x7e) {
                pos++;
                continue;
            }
            if (pos + 4 > length) {
                break;
            }
            int size = 4 + (buffer[pos + 3] & 0xff) + 2;
            if (pos + size > length) {
                break;
            }
            byte[] packet = new byte[size];
            System.arraycopy(buffer, pos, packet, 0, size);
            if (packet[size - 1] == 0x0d && packet[size - 2] == checkCode(packet)) {
                handleCommand(packet);
                pos += size;
            } else {
                print("link: bad packet dropped");
                pos++;
            }
        }
        return pos;
    }

    private static byte checkCode(byte[] packet) {
        int sum = 0;
        for (int i = 1; i < packet.length - 2; i++) {
            sum += packet[i];
        }
        return (byte) (0x55 - sum);
    }

    private void handleCommand(byte[] packet) {
        int cmd = ((packet[1] & 0xff) << 8) | (packet[2] & 0xff);
        int value = packet[4] & 0xff;
        switch (cmd) {
            case 0x0F10:
                if (value == 0) {
                    print("login: user " + new String(packet, 6, packet[5] & 0xff));
                    sendCommand(0x8F10, value, 4, 0);
                } else {
                    print("logout");
                    closeLink();
                }
                break;
            case 0x0F11:
                if (value == 0) {
                    print("video: open, bit rate " + (packet[5] & 0xff));
                    sendCommand(0x8F11, value, 2, 0);
                } else {
                    print("video: close");
                    mVideoClient = null;
                    sendCommand(0x8F11, value, 0, 0);
                }
                break;
            case 0x0F12:
                mAudioOn = value == 0;
                print("audio: " + (mAudioOn ? "open" : "close"));
                sendCommand(0x8F12, value, mAudioOn ? 2 : 0, 0);
                break;
            case 0x0F14:
                print("tf record: " + (value == 0 ? "start" : "stop"));
                sendCommand(0x8F14, value, value == 0 ? 1 : 0, 0);
                break;
            case 0x0F15:
                print("tf snapshot");
                sendCommand(0x8F15, value, 1, 0);
                break;
            case 0x0F46:
                if (value == 0) {
                    print("tf file: open " + new String(packet, 5, packet.length - 7));
                    sendCommand(0x8F46, value, 2, 0);
                } else {
                    print("tf file: close");
                    sendCommand(0x8F46, value, 0, 0);
                }
                break;
            case 0x0F17:
                print("keep-alive: time " + readInt(packet, 5));
                break;
            case 0x0F22:
                print("flip");
                break;
            case 0x0F23:
                print("mirror");
                break;
            case 0x0F30:
                print("ssid: " + new String(packet, 5, packet.length - 7));
                break;
            default:
                print(String.format("command 0x%04X: %s", cmd, hex(packet, 4, packet.length - 6)));
                break;
        }
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /** Sends a reply or event: code, the request's value, then the state and error bytes. */
    private void sendCommand(int cmd, int value, int state, int error) {
        byte[] packet = {0x7e, (byte) (cmd >> 8), (byte) cmd, 4, (byte) value, (byte) state, (byte) error, 0, 0, 0x0d};
        packet[8] = checkCode(packet);
        sendFramed(0x64, packet);
    }

    private synchronized void sendFramed(int type, byte[] payload) {
        Socket link = mLink;
        if (link == null) {
            return;
        }
        try {
            OutputStream out = link.getOutputStream();
            out.write(header(type, ++mReplySeq, (int) System.currentTimeMillis(), false, 0, 0, payload.length));
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            print("link: write failed: " + e.getMessage());
        }
    }

    private void closeLink() {
        Socket link = mLink;
        mLink = null;
        mVideoClient = null;
        mAudioOn = false;
        mModuleStream = null;
        closeQuietly(link);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** The 22-byte header: 0x90, type, sequence, timestamp, SSRC 0, slice bits, resolution, length. */
    private static byte[] header(int type, int seq, int timestamp, boolean sliced, int slicePart, int resolution,
            int length) {
        byte[] h = new byte[22];
        h[0] = (byte) 0x90;
        h[1] = (byte) type;
        h[2] = (byte) (seq >> 8);
        h[3] = (byte) seq;
        h[4] = (byte) (timestamp >> 24);
        h[5] = (byte) (timestamp >> 16);
        h[6] = (byte) (timestamp >> 8);
        h[7] = (byte) timestamp;
        h[12] = (byte) (sliced ? 0x1c : 0);
        h[13] = (byte) slicePart;
        h[14] = (byte) resolution;
        h[20] = (byte) length;
        h[21] = (byte) (length >> 8);
        return h;
    }

    // ---------------------------------------------------------------- UDP video

    /** Hands each datagram that arrives on socket to handler, until the socket is closed. */
    private void receiveDatagrams(DatagramSocket socket, java.util.function.Consumer<DatagramPacket> handler) {
        byte[] buffer = new byte[256];
        while (mRunning) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            handler.accept(packet);
        }
    }

    private void receiveVideoHello() {
        receiveDatagrams(mVideoSocket, packet -> {
            if (packet.getLength() == 1 && packet.getData()[0] == 0x01) {
                print("video: stream to " + packet.getSocketAddress());
                mVideoClient = packet.getSocketAddress();
            }
        });
    }

    private void streamVideo() {
        int frameNumber = 0;
        int seq = 0;
        SocketAddress client = null;
        long start = System.currentTimeMillis();
        for (long tick = 1; mRunning; tick++) {
            if (!sleepUntilTick(start, tick)) {
                return;
            }
            if (mVideoClient != client) {
                client = mVideoClient;
                seq = 0; // each stream starts its sequence numbers again
            }
            if (client == null) {
                continue;
            }
            byte[] frame = mH264Frames == null ? drawFrame(frameNumber)
                    : mH264Frames.get(frameNumber % mH264Frames.size());
            frameNumber++;
            int type = mH264Frames == null ? 0x65 : 0x60;
            int timestamp = (int) (System.currentTimeMillis() - start);
            boolean sliced = frame.length > SLICE_PAYLOAD;
            for (int offset = 0; offset < frame.length; offset += SLICE_PAYLOAD) {
                int length = Math.min(SLICE_PAYLOAD, frame.length - offset);
                int part = offset == 0 ? 0x80 : (offset + length == frame.length ? 0x40 : 0);
                byte[] head = header(type, seq, timestamp, sliced, part, mResolution, length);
                seq = (seq + 1) & 0xffff;
                byte[] datagram = new byte[22 + length];
                System.arraycopy(head, 0, datagram, 0, 22);
                System.arraycopy(frame, offset, datagram, 22, length);
                try {
                    mVideoSocket.send(new DatagramPacket(datagram, datagram.length, client));
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    /** Sleeps until the tick-th frame time from start, so frames keep FPS however long one takes. */
    private static boolean sleepUntilTick(long start, long tick) {
        try {
            Thread.sleep(Math.max(0, start + tick * 1000 / FPS - System.currentTimeMillis()));
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private byte[] drawFrame(int number) {
        return drawFrame(number, RESOLUTIONS[Math.max(0, Math.min(RESOLUTIONS.length, mResolution) - 1)]);
    }

    /** A JPEG picture that changes with each frame: a moving square and the frame number. */
    private static byte[] drawFrame(int number, int[] size) {
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((number % 90) / 90f, 0.6f, 0.8f));
        g.fillRect(0, 0, size[0], size[1]);
        g.setColor(Color.WHITE);
        int side = size[1] / 4;
        g.fillRect((number * 8) % (size[0] - side), size[1] / 2 - side / 2, side, side);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size[1] / 10));
        g.drawString("FRAME " + number, size[0] / 20, size[1] / 6);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return jpeg.toByteArray();
    }

    /** Splits an Annex-B stream into frames: each ends with a slice, its SPS/PPS go in front. */
    static List<byte[]> splitAccessUnits(byte[] stream) {
        List<byte[]> frames = new ArrayList<>();
        int frameStart = -1;
        int i = 0;
        while (i + 3 < stream.length) {
            boolean startCode = stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1;
            if (!startCode) {
                i++;
                continue;
            }
            int nalStart = (i > 0 && stream[i - 1] == 0) ? i - 1 : i;
            if (frameStart < 0) {
                frameStart = nalStart;
            }
            int type = stream[i + 3] & 0x1f;
            i += 3;
            if (type == 1 || type == 5) {
                int next = i;
                while (next + 3 < stream.length
                        && !(stream[next] == 0 && stream[next + 1] == 0 && stream[next + 2] == 1)) {
                    next++;
                }
                int end = next + 3 < stream.length ? (stream[next - 1] == 0 ? next - 1 : next) : stream.length;
                byte[] frame = new byte[end - frameStart];
                System.arraycopy(stream, frameStart, frame, 0, frame.length);
                frames.add(frame);
                frameStart = -1;
                i = end;
            }
        }
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("no H.264 slices in the file");
        }
        return frames;
    }

    // ---------------------------------------------------------------- camera module

    private void readModuleLines(Socket link) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                handleModuleLine(line.trim().split("\\s+"));
            }
        } catch (IOException e) {
            // the link was closed
        }
        if (mLink == link) {
            print("module: link closed");
            closeLink();
        }
    }

    private static String param(String[] words, String key) {
        for (String word : words) {
            if (word.startsWith(key + "=")) {
                return word.substring(key.length() + 1);
            }
        }
        return "";
    }

    private void handleModuleLine(String[] words) {
        switch (words[0]) {
            case "ACCESS":
                print("module: access, version " + param(words, "version"));
                break;
            case "PHOTO_QUALITY":
                print("module: photo quality " + param(words, "level"));
                break;
            case "OPEN_RT_STREAM": {
                int width = Integer.parseInt(param(words, "w"));
                int height = Integer.parseInt(param(words, "h"));
                print("module: open stream " + width + "x" + height);
                sendLine("OPEN_RT_STREAM w=" + width + " h=" + height + " format=0");
                mModuleStream = new int[] {width, height};
                break;
            }
            case "CLOSE_RT_STREAM":
                print("module: close stream");
                mModuleStream = null;
                break;
            default:
                print("module: " + String.join(" ", words));
                break;
        }
    }

    private synchronized void sendLine(String line) {
        Socket link = mLink;
        if (link == null) {
            return;
        }
        try {
            OutputStream out = link.getOutputStream();
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            print("link: write failed: " + e.getMessage());
        }
    }

    private void moduleKeepAlive() {
        while (mRunning) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            sendLine("CTP_KEEP_ALIVE");
        }
    }

    /** While a stream is open, JPEG frames go to the phone's port 2224 in "JF" datagrams. */
    private void streamModule() {
        int number = 0;
        long start = System.currentTimeMillis();
        for (long tick = 1; mRunning; tick++) {
            if (!sleepUntilTick(start, tick)) {
                return;
            }
            int[] size = mModuleStream;
            Socket link = mLink;
            if (size == null || link == null) {
                continue;
            }
            byte[] frame = drawFrame(number, size);
            int timestamp = (int) (System.currentTimeMillis() - start);
            for (int offset = 0; offset < frame.length; offset += SLICE_PAYLOAD) {
                int length = Math.min(SLICE_PAYLOAD, frame.length - offset);
                ByteBuffer datagram = ByteBuffer.allocate(18 + length);
                datagram.put((byte) 'J').put((byte) 'F').putInt(number).putInt(frame.length).putInt(offset)
                        .putInt(timestamp).put(frame, offset, length);
                try {
                    mVideoSocket.send(new DatagramPacket(datagram.array(), datagram.capacity(),
                            link.getInetAddress(), MODULE_STREAM_PORT));
                } catch (IOException e) {
                    break;
                }
            }
            number++;
        }
    }

    // ---------------------------------------------------------------- audio

    /** While audio is on, sends 64 ms of a 500 Hz tone as IMA ADPCM (256 bytes) per packet. */
    private void streamAudio() {
        long sample = 0;
        while (mRunning) {
            try {
                Thread.sleep(64);
            } catch (InterruptedException e) {
                return;
            }
            if (!mAudioOn) {
                continue;
            }
            byte[] adpcm = new byte[256];
            for (int i = 0; i < adpcm.length; i++) {
                int low = encodeSample((int) (8000 * Math.sin(2 * Math.PI * 500 * sample++ / 8000.0)));
                int high = encodeSample((int) (8000 * Math.sin(2 * Math.PI * 500 * sample++ / 8000.0)));
                adpcm[i] = (byte) (low | (high << 4));
            }
            sendFramed(0x00, adpcm);
        }
    }

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
            37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
            307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
            1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    /** One IMA ADPCM step: the 4-bit code for a sample, tracking the decoder's predictor. */
    private int encodeSample(int sample) {
        int step = STEP_TABLE[mStepIndex];
        int diff = sample - mPredictor;
        int code = 0;
        if (diff < 0) {
            code = 8;
            diff = -diff;
        }
        int delta = step >> 3;
        if (diff >= step) {
            code |= 4;
            diff -= step;
            delta += step;
        }
        if (diff >= step >> 1) {
            code |= 2;
            diff -= step >> 1;
            delta += step >> 1;
        }
        if (diff >= step >> 2) {
            code |= 1;
            delta += step >> 2;
        }
        mPredictor += (code & 8) != 0 ? -delta : delta;
        mPredictor = Math.max(-32768, Math.min(32767, mPredictor));
        mStepIndex = Math.max(0, Math.min(88, mStepIndex + INDEX_TABLE[code]));
        return code;
    }

    // ---------------------------------------------------------------- UDP fly control

    private void receiveFlyControl() {
        receiveDatagrams(mCtrlSocket,
                packet -> print("fly-control: " + describeFlyControl(packet.getData(), packet.getLength())));
    }

    private static final String[] FLAG_NAMES = {"takeoff", "land", "emergency", "roll", "headless", "around",
            "bit6", "calibrate"};

    /**
     * Names the fields of a fly-control packet: 0x66, roll, pitch, throttle, yaw, flags, XOR of
     * bytes 1..5, 0x99; or the 2GX layout with the speed level before the flags and a spare byte
     * after them. Anything else is shown as bytes.
     */
    static String describeFlyControl(byte[] p, int length) {
        boolean twoGX = length == 10;
        if ((length != 8 && !twoGX) || p[0] != 0x66 || p[length - 1] != (byte) 0x99) {
            return hex(p, 0, length);
        }
        int check = 0;
        for (int i = 1; i < length - 2; i++) {
            check ^= p[i];
        }
        if ((byte) check != p[length - 2]) {
            return "bad checksum: " + hex(p, 0, length);
        }
        int flags = p[twoGX ? 6 : 5] & 0xff;
        StringBuilder names = new StringBuilder();
        for (int bit = 0; bit < 8; bit++) {
            if ((flags & (1 << bit)) != 0) {
                names.append(names.length() > 0 ? "," : "").append(FLAG_NAMES[bit]);
            }
        }
        return String.format("roll=%d pitch=%d throttle=%d yaw=%d%s flags=%s", p[1] & 0xff, p[2] & 0xff,
                p[3] & 0xff, p[4] & 0xff, twoGX ? " speed=" + p[5] : "", names.length() > 0 ? names : "-");
    }

    private static String hex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}

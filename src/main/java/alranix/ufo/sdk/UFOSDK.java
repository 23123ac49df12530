/*
 * Acts as the single entry point for a networked video device: a TCP link carries commands and
 * keep-alives, video arrives over UDP or the TCP stream, and a separate UDP socket sends
 * flight-control bytes. Control runs from connect(), which starts the NIOSocket thread, to
 * socketDidConnected(), which sends credentials. Replies then reach onData() through DataHandle,
 * and handlerCmd() turns them into connect, video, audio and device-playback state. Video packets
 * fan out to the current ADecoder and VideoRecordThread, and audio packets to AudioPlayerThread
 * and the recorder. Integer state fields and worker threads are shared between socket callbacks
 * and public calls, and listener notifications are posted to one Handler.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import alranix.ufo.sdk.bk.BKSDK;
import alranix.ufo.sdk.codec.AdpcmCodec;
import alranix.ufo.sdk.codec.FFDecoder;
import alranix.ufo.sdk.codec.FFVideoScale;
import alranix.ufo.sdk.socket.FlyCtrlSocket;
import alranix.ufo.sdk.socket.NIOSocket;
import alranix.ufo.sdk.socket.VideoSocket;
import alranix.ufo.sdk.thread.ADecoder;
import alranix.ufo.sdk.thread.AudioPlayerThread;
import alranix.ufo.sdk.thread.FFDecodeThread;
import alranix.ufo.sdk.thread.HWAVCDecoder;
import alranix.ufo.sdk.thread.VideoRecordThread;
import alranix.ufo.sdk.utils.DataHandle;
import alranix.ufo.sdk.utils.DataUtil;
import alranix.ufo.sdk.utils.FileUtil;
import alranix.ufo.sdk.utils.UDPVideoHandle;
import alranix.ufo.sdk.utils.VideoUtil;
import alranix.ufo.sdk.view.GLBeautyRGBView;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.GLYUVView;
import alranix.ufo.sdk.view.VTextureView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UFOSDK implements NIOSocket.NIOSocketCallback, DataHandle.DataHandleCallback {
    static {
        // Runs once when the class is initialized; if the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("UFOSDK");
    }

    /**
     * connectState is also assigned straight from byte 5 of a connect reply, so device values are
     * compared against these constants as they arrive.
     */
    private static final int S_DISCONNECTED = 0;
    private static final int S_CONNECTING = 2;
    private static final int S_CONNECTED = 4;

    /**
     * Shared by video, audio, record and device-playback state; videoState and tfPlayState also
     * take raw bytes from device replies.
     */
    private static final int S_STOP = 0;
    private static final int S_REQUESTING = 1;
    private static final int S_PLAYING = 2;

    private static final String VERSION = "V9.1";

    /**
     * The instance and the Handler are created when shareInstance() first touches this class, and
     * class initialization makes that happen once. The no-argument Handler binds to the Looper of
     * the thread doing that first access, so every posted callback runs on that thread; a thread
     * without a Looper makes the constructor throw.
     */
    private static class UFOSDKSingleton {
        private static UFOSDK sInstance = new UFOSDK();
        private static Handler sHandler = new Handler();
    }

    public static UFOSDK shareInstance() {
        return UFOSDKSingleton.sInstance;
    }

    /**
     * connectStateChange is called through the Handler; this object is also passed to each decoder
     * as it starts, and the decoder makes the onVideoData calls.
     */
    public interface UFOSDKCallback {
        void connectStateChange(boolean isConnected);

        /**
         * on video data
         *
         * @param ptr       native pointer to the decoded frame; 0 when pData holds the frame
         * @param pData     video data
         * @param width     current frame width
         * @param height    current frame height
         */
        void onVideoData(long ptr, byte[] pData, int width, int height);
    }

    public interface UFOSDKStateEventCallback {
        void onStateEvent(Message message);
    }

    /**
     * Told the configured keep-alive interval each time a keep-alive is sent, not only when a
     * timeout actually happens.
     */
    public interface UFOSDKTimeAliveCallback {
        void onAliveTimeout(int aliveTime);
    }

    private enum SDK_USER_TYPE {
        USER_HJH,
        USER_GD,
        USER_WL,
        USER_CX,
        USER_CX_STAR,
        USER_CAR
    }

    public static final String SDK_LOG_TAG = "SDK_LOG_TAG: ";
    /**
     * Root media directory passed to FileUtil for pictures, recordings and downloads; the
     * USER_CX_STAR setup replaces it.
     */
    private String fileDir = "/DCIM/UFO";
    /**
     * Regex the current SSID must contain for connect() to proceed; while it is null the SSID
     * check is skipped.
     */
    private String sdkUserSSIDPattern;//WIFI
    private String user;
    private String pwd;
    /**
     * Passed to NIOSocket and reported unchanged to UFOSDKTimeAliveCallback.
     */
    private int tcpAliveTime = 1;
    /**
     * Field initializers run before the constructor body, so initSDKUserPara() always sees USER_GD
     * here.
     */
    private SDK_USER_TYPE sdkUserType = SDK_USER_TYPE.USER_GD;
    /**
     * When true, openVideo() also opens the UDP VideoSocket.
     */
    private boolean isVideoFromUDP = true;

    private Context mContext;
    private ADecoder mDecodeThread;
    private VideoRecordThread mRecordThread;
    private AudioPlayerThread mAudioThread;
    private DataHandle mDataHandle;

    private View mVideoView;

    private NIOSocket mTCPSocket;
    private FlyCtrlSocket mUDPSocket;
    private VideoSocket mVideoSocket;
    private int videoWidth;
    private int videoHeight;
    private int videoCodeID;

    private UFOSDKCallback mSDKCallback;
    private UFOSDKStateEventCallback mStateCallback;
    private UFOSDKTimeAliveCallback mTimeoutCallback;
    private int connectState;
    private int videoState;
    private int videoTimestamp;
    private int audioState;
    private int recordState;
    private int tfPlayState;

    //scale
    private boolean isVGAScale, isHDScale, isScale;
    /**
     * isScale is true when either target applies; the save callbacks read scaleWidth and
     * scaleHeight at the moment a file is saved, so a later resolution change affects later files.
     */
    private int scaleWidth, scaleHeight;

    //beauty
    private boolean isBeautyImage;
    private float mBrightness;
    private float mBilateral;

    //junzheng
    private boolean isJunzheng;

    /**
     * Runs after the decoder writes an image; with scaling on, the file is handed to FileUtil with
     * the target computed in onVideoInfoChange().
     */
    private ADecoder.OnImageSavedCallback imageSavedCallback = new ADecoder.OnImageSavedCallback() {
        @Override
        public void onImageSaved(String imageFile) {
            if (isScale) {
                FileUtil.scaleImageInThread(imageFile, scaleWidth, scaleHeight);
            }
        }
    };

    /**
     * Attached only when isBeautyImage is on, which only setCreateBeauty sets, and that also
     * stores mContext.
     */
    private ADecoder.OnCreateBeautyImageCallback createBeautyImageCallback = new ADecoder.OnCreateBeautyImageCallback() {
        @Override
        public void onCreateBeautyImage(String outIamgePath) {
            FileUtil.saveBeautyImage(mContext, outIamgePath, mBrightness, mBilateral);
        }
    };

    /**
     * Scales a finished recording in place. The source is moved aside as "temp" plus its name, and
     * FFVideoScale writes the scaled copy to the original path. On a negative result the output is
     * deleted and the source renamed back, so the path ends up holding either the scaled or the
     * unscaled file. Example: /x/a.mp4 becomes /x/tempa.mp4, which is deleted once the scaled
     * /x/a.mp4 is written.
     */
    private VideoRecordThread.onVideoSavedCallback videoSavedCallback = new VideoRecordThread.onVideoSavedCallback() {
        @Override
        public void onVideoSaved(String outVideoPath) {
            if (isScale) {
                File sourceFile = new File(outVideoPath);
                String tempFile = sourceFile.getParent() + File.separator + "temp" + sourceFile.getName();
                File f_temp = new File(tempFile);
                sourceFile.renameTo(f_temp);
                FFVideoScale ffVideoScale = new FFVideoScale();
                int ret = ffVideoScale.videoScale(tempFile, outVideoPath, scaleWidth, scaleHeight);
                if (ret < 0) {
                    (new File(outVideoPath)).delete();
                    f_temp.renameTo(sourceFile);
                } else {
                    (new File(tempFile)).delete();
                }
                Log.e(SDK_LOG_TAG, " file: " + tempFile + " ,ret=" + ret);
            }
        }
    };

    private BKSDK mbkSDK;

    /**
     * Handed to a decoder only when it starts, so setting it later affects connection callbacks
     * but not the running decoder's frame callback.
     */
    public void setSDKCallback(UFOSDKCallback sdkCallback) {
        this.mSDKCallback = sdkCallback;
    }

    public void setSDKStateEventCallback(UFOSDKStateEventCallback stateCallback) {
        this.mStateCallback = stateCallback;
    }

    public void setSDKTimeAliveCallback(UFOSDKTimeAliveCallback timeoutCallback) {
        this.mTimeoutCallback = timeoutCallback;
    }

    /**
     * Returns false only when an SSID pattern is set and the Wi-Fi check rejects the network.
     * Otherwise it returns true, even while a connection is already in progress. A socket thread
     * starts only from the disconnected state, and an existing NIOSocket is reused until
     * doDeinit() clears it.
     */
    public boolean connect(Context context) {
        if (this.sdkUserSSIDPattern != null && isSSIDInvalid(context)) {
            return false;
        }
        if (connectState == S_DISCONNECTED) {
            connectState = S_CONNECTING;
            if (mTCPSocket == null) {
                mTCPSocket = new NIOSocket(this, this.tcpAliveTime);
            }
            new Thread(mTCPSocket).start();
        }
        return true;
    }

    /**
     * Only sends the request to end the session; connectState changes later, from the device's
     * reply or from socketDidDisconnected().
     */
    public boolean disconnect() {
        if (isConnected()) {
            doWrite(DataUtil.packageData(DataUtil.C_CONNECT, 1));
            return true;
        } else {
            return false;
        }
    }

    public boolean isConnected() {
        return connectState == S_CONNECTED;
    }

    /**
     * open video
     *
     * @param bitRate  video request parameter
     * @param view     used to render;
     */
    public boolean openVideo(int bitRate, View view) {
        mVideoView = view;
        return openVideo(bitRate);
    }

    /**
     * Needs a live connection and a stopped video state; the state becomes REQUESTING before the
     * device answers, and a decoder starts only when onVideoInfoChange() arrives. The return value
     * shows only whether a TCP socket existed, and the UDP video socket is created once and
     * reopened on later calls.
     */
    public boolean openVideo(int bitRate) {
        Log.e(SDK_LOG_TAG, "openVideo: video state: " + videoState);
        if (isConnected() && videoState == S_STOP) {
            videoState = S_REQUESTING;
            boolean b = doWrite(DataUtil.packageData(DataUtil.C_VIDEO, 0, bitRate));
            if (isVideoFromUDP) {
                if (mVideoSocket == null)
                    mVideoSocket = new VideoSocket(new UDPVideoHandle(this));

                mVideoSocket.openUDPVideo();
            }
            return b;
        }
        return false;
    }

    /**
     * Always returns true; videoState is reset here only when a UDP video socket exists, otherwise
     * it follows the device's reply or a decoder stop.
     */
    public boolean closeVideo() {
        if (isConnected()) {
            doWrite(DataUtil.packageData(DataUtil.C_VIDEO, 1));
        }
        if (mVideoSocket != null) {
            mVideoSocket.closeUDPVideo();
            videoState = S_STOP;
        }
        return true;
    }

    /**
     * Targets are resolved in onVideoInfoChange(), so this must be called before video info
     * arrives to affect the current stream.
     */
    public void setScale(boolean isVGA, boolean isHD) {
        this.isHDScale = isHD;
        this.isVGAScale = isVGA;
        this.isScale = isVGA || isHD;
    }

    /**
     * Uses the full overload with default brightness 8.0 and bilateral 0.1.
     */
    public void setCreateBeauty(Context context, boolean isBeautyNeeded) {
        this.isBeautyImage = isBeautyNeeded;//default false;
        setCreateBeauty(context, isBeautyNeeded, 8.0F, 0.1F);
    }

    public void setCreateBeauty(Context context, boolean isBeautyImage, float brightness, float bilateral) {
        this.mContext = context;
        this.isBeautyImage = isBeautyImage;//default false;
        this.mBrightness = brightness;
        this.mBilateral = bilateral;
    }

    public boolean isVideoOpened() {
        return videoState == S_PLAYING;
    }

    public int getVideoTimestamp() {
        return videoTimestamp;
    }

    /**
     * The player thread starts only when a C_AUDIO_RES reply reports playing.
     */
    public boolean openAudio() {
        if (isConnected() && audioState == S_STOP) {
            audioState = S_REQUESTING;
            return doWrite(DataUtil.packageData(DataUtil.C_AUDIO, 0));
        } else {
            return false;
        }
    }

    /**
     * Stops the local player at once instead of waiting for the device's reply.
     */
    public void closeAudio() {
        if (isConnected()) {
            doWrite(DataUtil.packageData(DataUtil.C_AUDIO, 1));
        }
        if (mAudioThread != null) {
            mAudioThread.audioClose();
            mAudioThread = null;
            audioState = S_STOP;
        }
    }

    public boolean isAudioOpened() {
        return audioState == S_PLAYING;
    }

    /**
     * Only a request; the device applies the flip, and true means only that video was playing.
     * videoMirror() works the same way.
     */
    public boolean videoFlip() {
        if (isVideoOpened()) {
            doWrite(DataUtil.packageData(DataUtil.C_FLIP, 1));
            return true;
        } else {
            return false;
        }
    }

    public boolean videoMirror() {
        if (isVideoOpened()) {
            doWrite(DataUtil.packageData(DataUtil.C_MIRROR, 1));
            return true;
        } else {
            return false;
        }
    }

    /**
     * The decoder writes the image to a name FileUtil builds under PIC_DIR; scaling and beauty
     * processing then follow through the decoder callbacks.
     */
    public boolean snapshot() {
        if (isVideoOpened()) {
            String imageFile = FileUtil.createMediaFileName(fileDir, FileUtil.PIC_DIR, VideoUtil.SUFFIX_JPG);
            mDecodeThread.snapshot(imageFile);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the device to capture onto its own storage; nothing is written locally.
     */
    public boolean tfSnapshot() {
        if (isConnected()) {
            doWrite(DataUtil.packageData(DataUtil.C_TF_SNAPSHOT));
            return true;
        } else {
            return false;
        }
    }

    public boolean openRecord() {
        return openRecord(0);
    }

    /**
     * @param videoFrame frame rate used for recording; values not above 0 keep the recorder's default;
     */
    public boolean openRecord(int videoFrame) {
        // Needs playing video, no active recording and a known width, because the recorder is
        // sized from the last video info. The audio track is included only if audio is already
        // playing, and a snapshot of the current frame serves as the thumbnail.
        if (isVideoOpened() && !isRecordOpened() && videoWidth > 0) {
            recordState = S_PLAYING;
            mRecordThread = new VideoRecordThread(fileDir, videoCodeID, videoWidth, videoHeight, isAudioOpened());
            if (videoFrame > 0)
                mRecordThread.setVideoFrame(videoFrame);
            mRecordThread.start();

            //create thumbnail
            String videoThumbnailName = mRecordThread.getVideoThumbnailName();
            mDecodeThread.snapshot(videoThumbnailName);
            if (isScale) {
                mRecordThread.setSavedCallback(videoSavedCallback);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true also when nothing was recording.
     */
    public boolean closeRecord() {
        if (isRecordOpened()) {
            recordState = S_STOP;
            mRecordThread.stopRecordThread();
            mRecordThread = null;
        }
        return true;
    }

    public boolean isRecordOpened() {
        return recordState == S_PLAYING;
    }

    public boolean tfOpenRecord() {
        if (isConnected()) {
            doWrite(DataUtil.packageData(DataUtil.C_DEVICE_RECORD, 0));
            return true;
        } else {
            return false;
        }
    }

    public boolean tfCloseRecord() {
        if (isConnected()) {
            doWrite(DataUtil.packageData(DataUtil.C_DEVICE_RECORD, 1));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves to REQUESTING; didTFPlayStateChanged() later sets the playback state from the device's
     * reply. The name is sent in the platform default charset.
     */
    public boolean tfFileOpen(String fileName) {
        if (isConnected() && tfPlayState == S_STOP) {
            tfPlayState = S_REQUESTING;
            doWrite(DataUtil.packageData(DataUtil.C_TF_PALY, (byte) 0, fileName.getBytes()));
            return true;
        }
        return false;
    }

    /**
     * Leaves tfPlayState as it is; that follows the device's C_TF_PALY_RES reply.
     */
    public void tfFileClose() {
        if (isConnected())
            doWrite(DataUtil.packageData(DataUtil.C_TF_PALY, 1));
    }

    /**
     * return pictures from PIC_DIR
     */
    public List<File> getPictureFiles() {
        List<File> fileList = FileUtil.getPictureFiles(fileDir);
        if (fileList != null)
            sort(fileList);
        return fileList;
    }

    /**
     * return record files from RECORD_DIR
     */
    public List<File> getRecordFiles() {
        List<File> fileList = FileUtil.getVideoFiles(fileDir);
        if (fileList != null)
            sort(fileList);
        return fileList;
    }

    /**
     * Orders newest first: a file with an older lastModified compares greater and moves after.
     * Example: times 100, 300 and 200 sort to 300, 200, 100; equal times keep their order because
     * Collections.sort is stable.
     */
    private void sort(List<File> fileList) {
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Returns true for any non-empty list, whatever each deletion returns, and false only for null
     * or empty.
     */
    public boolean deleteFilesArray(List<File> fileList) {
        if (fileList != null && fileList.size() > 0) {
            for (File f : fileList) {
                FileUtil.deleteFile(f);
            }
            return true;
        }
        return false;
    }

    public boolean deleteFile(File f) {
        return FileUtil.deleteFile(f);
    }

    /**
     * Reuses an existing socket and runs initUdp again; openFlyCtrl2 does the same with initUdp2
     * and a given address.
     */
    public boolean openFlyCtrl() {
        if (mUDPSocket == null)
            mUDPSocket = new FlyCtrlSocket();
        return mUDPSocket.initUdp();
    }

    public boolean openFlyCtrl2(String ip) {
        if (mUDPSocket == null)
            mUDPSocket = new FlyCtrlSocket();
        return mUDPSocket.initUdp2(ip);
    }

    /**
     * send data to fly control;
     *
     * @param ctrlData data bytes to send;
     */
    public boolean sendFlyCtrlData(byte[] ctrlData) {
        // Returns false without sending when flight control was never opened or the data is null.
        if (mUDPSocket != null && ctrlData != null) {
            return mUDPSocket.sendCtrlData(ctrlData);
        }
        return false;
    }

    public boolean closeFlyCtrl() {
        if (mUDPSocket != null) {
            mUDPSocket.deInitUdp();
            mUDPSocket = null;
        }
        return true;
    }

    /**
     * Reports only that the socket object exists, not whether its init call succeeded.
     */
    public boolean isFlyCtrlOpened() {
        return mUDPSocket != null;
    }

    public void deInit() {
    }

    /**
     * With a null payload the type goes as an int; otherwise it is narrowed to a byte, so only its
     * low 8 bits are sent. Example: type 0x1FF becomes 0xFF.
     */
    public boolean otherCmdSend(int rid, int type, byte[] pData) {
        if (isConnected()) {
            doWrite(pData == null ? DataUtil.packageData((short) rid, type) : DataUtil.packageData((short) rid, (byte) type, pData));
            return true;
        }
        return false;
    }

    public void setVideoFromUDP(boolean videoFromUDP) {
        isVideoFromUDP = videoFromUDP;
    }

    /**
     * Accepts only 1 to 32 printable ASCII characters, so the byte count equals the character
     * count and the device gets at most 32 bytes.
     */
    public boolean setWIFISSID(String ssid) {
        if (isConnected() && isSSIDValid(ssid)) {
            doWrite(DataUtil.packageData(DataUtil.C_SSID_SET, (byte) 0, ssid.getBytes()));
            return true;
        }
        return false;
    }

    public void setFileDirectory(String fileDirectory) {
        this.fileDir = fileDirectory;
    }

    public String getFileDirectory() {
        return this.fileDir;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public static String getSDKVersion() {
        return VERSION;
    }

    /////////////////////////////////////////////////////////socket cb////////////////////////////////////////////////////////////////////////
    @Override
    public void socketDidConnected() {
        // The parser is created or reset before credentials go out, so it exists before
        // socketDidReadData() can feed it; connectState stays CONNECTING until the reply.
        Log.e(SDK_LOG_TAG, "socketDidConnected !");
        doInitDataHandle();
        doWrite(DataUtil.packageData(DataUtil.C_CONNECT, (byte) 0, DataUtil.auther2Byte(user, pwd)));
    }

    /**
     * Tears down all session state through doDeinit().
     */
    @Override
    public void socketDidDisconnected() {
        Log.e(SDK_LOG_TAG, "socketDidDisconnected !");
        doDeinit();
    }

    @Override
    public void socketDidReadData(byte[] data, int length) {
        // Depends on socketDidConnected() having run, because mDataHandle is created there.
        mDataHandle.addToParse(data, length);
    }

    @Override
    public void socketDidError(int error) {
        Log.e(SDK_LOG_TAG, "Socket did error : " + error);
    }

    @Override
    public void socketKeepAlive() {
        // Also called directly when the connection is confirmed, so the first keep-alive goes out
        // at once; each packet carries the current time.
        doWrite(DataUtil.packageData(DataUtil.C_ALIVE, (byte) 0, DataUtil.getCurTime()));
        if (mTimeoutCallback != null) {
            mTimeoutCallback.onAliveTimeout(tcpAliveTime);
        }
    }

    /////////////////////////////////////////////////////////DataCallback////////////////////////////////////////////////////////////////////////

    @Override
    public void onData(int rid, int timestamp, byte[] pData, int length) {
        // The default branch comes before the command case, but each branch ends with break, so
        // their order has no effect.
        switch (rid) {
            case DataUtil.RTP_HEAD_BYTE_TWO_AUDIO:
                //audio data
                if (mAudioThread != null) {
                    byte[] bytesPlay;
                    // During device playback the audio is played as received; live audio is ADPCM
                    // and is expanded into a buffer four times the input length before it is
                    // played and, when the recorder takes audio, recorded. Example: 256 input
                    // bytes give a 1024-byte buffer.
                    if (tfPlayState == S_PLAYING) {
                        bytesPlay = pData;
                    } else {
                        bytesPlay = new byte[pData.length * 4];
                        AdpcmCodec.decode(pData, pData.length, bytesPlay);
                    }
                    mAudioThread.audioPCMPlay(bytesPlay);
                    if (mRecordThread != null && mRecordThread.isRecordAudio()) {
                        mRecordThread.recordAudio(bytesPlay);
                    }
                }
                break;
            case DataUtil.RTP_HEAD_BYTE_TWO_VIDEO:
            case DataUtil.RTP_HEAD_BYTE_VIDEO_MJPEG:
                //video data
                videoTimestamp = timestamp;
                // H.264 and MJPEG packets both go to whichever decoder and recorder exist, and the
                // same array is passed to both.
                if (mDecodeThread != null) {
                    mDecodeThread.doDecode(pData);
                }
                if (mRecordThread != null) {
                    mRecordThread.record(pData);
                }
                break;

            default:
                sendMsg(rid, pData);
                break;
            case DataUtil.RTP_HEAD_BYTE_CMD:
                //command data
                handlerCmd(pData);
                break;
        }
    }

    @Override
    public void onVideoInfoChange(int stream, int resolution) {
        // resolution is a 1-based index into VideoUtil.RESOLUTIONS; out-of-range values leave the
        // previous size and decoder untouched.
        if (resolution < 1 || resolution > VideoUtil.RESOLUTIONS.length) {
            Log.e(SDK_LOG_TAG, "unsupported resolution: " + resolution);
            return;
        }
        int[] r = VideoUtil.RESOLUTIONS[resolution - 1];
        videoWidth = r[0];
        videoHeight = r[1];
        videoCodeID = stream;

        //for scale
        if (isScale) {
            // The target follows the new size; a VGA target must not stay for another resolution.
            scaleWidth = scaleHeight = 0;
            // VGA width with VGA scaling targets 720p, and a 720p height with HD scaling targets
            // 1920x1080. Anything else falls back to the native size, so the target is never left
            // at zero. Example: 1280x720 with only VGA scaling keeps 1280x720.
            if (videoWidth == VideoUtil.VIDEO_VGA_WIDTH) {
                if (isVGAScale) {
                    scaleWidth = VideoUtil.VIDEO_720P_WIDTH;
                    scaleHeight = VideoUtil.VIDEO_720P_HEIGHT;
                }
            } else if (videoHeight == VideoUtil.VIDEO_720P_HEIGHT) {
                if (isHDScale) {
                    scaleWidth = 1920;
                    scaleHeight = 1080;
                }
            }
            if (scaleHeight == 0) {
                scaleWidth = videoWidth;
                scaleHeight = videoHeight;
            }
        }

        Log.e(SDK_LOG_TAG, " width " + videoWidth + " height: " + videoHeight + " resolution: " + resolution + " stream： " + stream);
        // Every video info change replaces the decoder, so it always starts with the new codec and
        // size.
        doStopDecode();
        doStartDecode();
    }

    @Override
    public void didLostVideoData() {
        // Requests a fresh keyframe after lost data, using the command variant picked by bit 0 of
        // byte 7 of the connect reply.
        doWrite(DataUtil.packageData(isJunzheng ? DataUtil.C_H264_IFRAME_TRIGGER_JZ : DataUtil.C_H264_IFRAME_TRIGGER, 0));
    }
    /////////////////////////////////////////////////////////Handle cmd////////////////////////////////////////////////////////////////////////

    private void handlerCmd(byte[] pData) {
        // Bytes 5 and 6 are read below for every command, so 7 is the minimum length; byte 5
        // carries the state and byte 6 the error.
        if (pData == null || pData.length < 7) {
            return;
        }
        // The command ID is taken from bytes 1 and 2 and narrowed to short, so values from 0x8000
        // upward come out negative.
        int cmd = (short) DataUtil.bytesToShort2(pData, 1);
        switch (cmd) {
            case DataUtil.C_CONNECT_RES:
                //connect state
                if (pData.length == 10) {
                    // Only a reply of exactly 10 bytes sets connectState from byte 5 and the flag
                    // used by didLostVideoData().
                    doConnectStateChanged(pData[5]);
                    isJunzheng = (pData[7] & 0x01) != 0;
                }
                break;

            case DataUtil.C_VIDEO_RES:
                //video state
                if (pData.length == 10) {
                    Log.e("videoState : ", "state : " + pData[5] + " error = " + pData[6]);
                    // A negative error byte leaves videoState as it was; the event is forwarded
                    // either way.
                    if (pData[6] >= 0) {
                        videoState = pData[5];
                    }
                }
                sendMsg(cmd, pData[5], pData[6], pData);
                break;

            case DataUtil.C_AUDIO_RES:
                //audio state
                if (pData.length == 10) {
                    doAudioStateChanged(pData[5]);
                }
                break;

            // Only byte 5 is used, so the minimum length of 7 is enough here.
            case DataUtil.C_TF_PALY_RES:
                //tf play state
                didTFPlayStateChanged(pData[5]);
                break;

            case DataUtil.C_PHONE_RECOED:
                //record state
                if (pData.length > 6) {
                    // A recording on the phone triggered by the device: byte 5 equal to 1 starts
                    // one with the default frame rate, and any other value stops it.
                    if (pData[5] == 1) {
                        openRecord();
                    } else {
                        closeRecord();
                    }
                }
                sendMsg(cmd, pData[5], pData[6], pData);
                break;

            // A snapshot triggered by the device; the event is forwarded whether or not video was
            // playing.
            case DataUtil.C_PHONE_SNAPSHOT:
                //snapshot state
                snapshot();
                sendMsg(cmd, pData[5], pData[6], pData);
                break;
            default:
                sendMsg(cmd, pData[5], pData[6], pData);
                break;
        }
    }

    /**
     * Playback of a file on the device reuses the live pipeline, so one state byte starts or stops
     * both the decoder and the audio player.
     */
    private void didTFPlayStateChanged(int state) {
        Log.e(SDK_LOG_TAG, " state " + state);
        tfPlayState = state;
        doVideoStateChanged(state);
        doAudioStateChanged(state);
    }
////////////////////////////////////////////private method go...///////////////////////////////

    private void doDeinit() {
        // The TCP socket is dropped first, so any doWrite() from here on returns false. Video size
        // is cleared only when a UDP video socket exists, and the listener hears of the disconnect
        // last.
        mTCPSocket.closeSocket();
        mTCPSocket = null;

        closeFlyCtrl();
        if (mVideoSocket != null) {
            mVideoSocket.closeUDPVideo();
            videoWidth = videoHeight = 0;
        }

        if (mDataHandle != null) {
            mDataHandle.reInit();
        }
        videoState = S_STOP;
        tfPlayState = S_STOP;
        // The drone's audio ends with the link.
        doAudioStateChanged(S_STOP);

        doConnectStateChanged(S_DISCONNECTED);
    }

    /**
     * true means only that a socket existed to take the bytes, not that they were sent.
     */
    private boolean doWrite(byte[] data) {
        if (mTCPSocket != null) {
            mTCPSocket.write(data);
            return true;
        }
        return false;
    }

    /**
     * UI state must invoked in UI Thread;
     */
    private void doConnectStateChanged(int state) {
        // connectState is read inside the posted Runnable, so the listener gets the state at the
        // time it runs. Example: CONNECTED followed quickly by DISCONNECTED can report false
        // twice.
        connectState = state;
        if (connectState == S_CONNECTED) {
            // Reaching CONNECTED sends a keep-alive immediately.
            socketKeepAlive();
        }

        if (mSDKCallback != null) {
            UFOSDKSingleton.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSDKCallback != null) {
                        mSDKCallback.connectStateChange(connectState == S_CONNECTED);
                    }
                }
            });
        }
    }

    private void doStartDecode() {
        // A decoder that is still running is closed before its replacement starts.
        if (mDecodeThread != null) {
            mDecodeThread.closeDecoder();
        }
        // GL RGB views get an FFDecodeThread with RGB24 output, and VTextureView gets hardware AVC
        // decoding, drawn to it only if it is also a TextureView. GLYUVView gets YUV420P output,
        // and any other view, or none, gets the base ADecoder.
        if (mVideoView instanceof GLRGBView || mVideoView instanceof GLBeautyRGBView) {
            mDecodeThread = new FFDecodeThread(videoCodeID, FFDecoder.AV_OUT_RGB24, videoWidth, videoHeight);
        } else if (mVideoView instanceof VTextureView) {
            mDecodeThread = new HWAVCDecoder(videoCodeID, videoWidth, videoHeight);
            if (mVideoView instanceof TextureView)
                ((HWAVCDecoder) mDecodeThread).setOutputView((TextureView) mVideoView);

        } else if (mVideoView instanceof GLYUVView) {
            mDecodeThread = new FFDecodeThread(videoCodeID, FFDecoder.AV_OUT_YUV420P, videoWidth, videoHeight);
        } else {
            mDecodeThread = new ADecoder(videoCodeID, videoWidth, videoHeight);
        }
        //set configs
        if (isScale) {
            mDecodeThread.setSavedCallback(imageSavedCallback);
        }
        if (isBeautyImage) {
            mDecodeThread.setBeautyImageCallback(createBeautyImageCallback);
        }

        if (mSDKCallback != null) {
            mDecodeThread.setVideoDataCallback(mSDKCallback);
        }

        // Set before the thread starts, so isVideoOpened() is true as soon as a decoder exists,
        // before its first frame.
        videoState = S_PLAYING;//when view playing,then videoState is S_PLAYING;
        mDecodeThread.start();
        Log.e(SDK_LOG_TAG, "doStartDecode videoState" + videoState);
    }

    /**
     * Leaves videoState STOP even when no decoder existed.
     */
    private void doStopDecode() {
        if (mDecodeThread != null) {
            mDecodeThread.closeDecoder();
            mDecodeThread = null;
        }
        videoState = S_STOP;
        Log.e(SDK_LOG_TAG, "doStopDecode");
    }

    private void doVideoStateChanged(int videoStatus) {
        Log.e(SDK_LOG_TAG, "doVideoStateChanged : " + videoStatus);
        // Playing starts a decoder only once a frame size is known; REQUESTING and other values
        // change nothing.
        if (videoStatus == S_PLAYING && videoHeight > 0) {
            doStartDecode();
        } else if (videoStatus == S_STOP) {
            doStopDecode();
        }
    }

    private void doAudioStateChanged(int aduioStatus) {
        audioState = aduioStatus;
        // A new player thread replaces the old one each time the audio state becomes playing. A
        // stopped state releases it.
        if (audioState == S_PLAYING) {
            // A player that is still running is closed before its replacement starts.
            if (mAudioThread != null) {
                mAudioThread.audioClose();
            }
            mAudioThread = new AudioPlayerThread();
            mAudioThread.audioOpen();
            mAudioThread.start();
        } else if (audioState == S_STOP) {
            if (mAudioThread != null) {
                mAudioThread.audioClose();
                mAudioThread = null;
            }
        }
    }

    /**
     * The parser is kept across sessions and reset with reInit() instead of being replaced.
     */
    void doInitDataHandle() {
        if (mDataHandle == null) {
            mDataHandle = new DataHandle(this);
        } else {
            mDataHandle.reInit();
        }
    }

    /**
     * Checks the current WIFI SSID against sdkUserSSIDPattern.
     *
     * @return true if the SSID is missing or does not match
     */
    private boolean isSSIDInvalid(Context context) {
        // The SSID is treated as invalid when it is null or contains "0x" or "unknown ssid", and
        // the listener then gets a connectStateChange(false) after 5 seconds. Otherwise it is
        // invalid only when the pattern is found nowhere in the SSID, since find() accepts a
        // partial match.
        String ssid = getCurrentWifiSSID(context);
        if (ssid != null) {
            if (!ssid.contains("0x") && !ssid.contains("unknown ssid")) {
                // Compiled on each call; a malformed pattern throws PatternSyntaxException out of
                // connect().
                Pattern p = Pattern.compile(sdkUserSSIDPattern);
                Matcher m = p.matcher(ssid);
                boolean b = !m.find();
                if (b)
                    Log.e(SDK_LOG_TAG, "Connect error :WIFI SSID is not support !");
                return b;
            }
        }
        Log.e(SDK_LOG_TAG, "Connect error :WIFI SSID is null !");
        // The listener is read when the Runnable runs, so one set during the 5 seconds is the one
        // told.
        UFOSDKSingleton.sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSDKCallback != null) {
                    mSDKCallback.connectStateChange(false);
                }
            }
        }, 5 * 1000);
        return true;
    }

    private String getCurrentWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wiFiInfo = wifiManager.getConnectionInfo();
        if (wiFiInfo == null) {
            return null;
        }
        // Android returns an SSID that decodes as text wrapped in double quotes; stripping them
        // lets the pattern see the bare name.
        String ssidWithQouta = wiFiInfo.getSSID();
        return ssidWithQouta == null ? null : ssidWithQouta.replaceAll("\"", "");
    }

    /**
     * Unlike the other overload, this calls the listener directly on the caller's thread, with the
     * raw packet as obj and no state or error.
     */
    private void sendMsg(int what, byte[] pData) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = pData;
        if (mStateCallback != null) {
            mStateCallback.onStateEvent(msg);
        }
    }

    /**
     * do msg to ui thread; the state msg is just received,so we can also send in this thread;
     */
    private void sendMsg(final int what, int state, int err, Object obj) {
        // The Message is built only when a listener exists: arg1 holds the state byte, arg2 the
        // error byte and obj the packet.
        if (mStateCallback != null) {
            final Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = state;
            msg.arg2 = err;
            msg.obj = obj;
            UFOSDKSingleton.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener may have been cleared since the message was posted.
                    if (mStateCallback != null) {
                        mStateCallback.onStateEvent(msg);
                    }
                }
            });
        }
    }

    //Config user name, pwd and file directory by user type;
    private void initSDKUserPara() {
        switch (sdkUserType) {
            case USER_CAR:
            case USER_WL:
                user = "sdkuser1";
                pwd = "PASSWORD_1";
                break;
            case USER_GD:
            case USER_HJH:
                user = "sdkuser2";
                pwd = "PASSWORD_2";
                break;
            // USER_CX_STAR has no break and falls into USER_CX, so it changes the media directory
            // and then takes USER_CX's credentials.
            case USER_CX_STAR:
                fileDir = "/DRONE STAR";
            case USER_CX:
                user = "sdkuser2";
                pwd = "PASSWORD_3";
                break;
            default:
                break;
        }
    }

    //SSID 1~32 printable ASCII characters
    private boolean isSSIDValid(String ssid) {
        // The length counts characters; the anchored pattern then requires each one to lie in 0x20
        // to 0x7E. Example: "Cam 1" passes, and "Cam" followed by a tab and "1" fails on the tab.
        if (ssid.length() < 1 || ssid.length() > 32) {
            return false;
        }
        Pattern p = Pattern.compile("^[\\x20-\\x7e]*$");
        Matcher m = p.matcher(ssid);
        return m.find();
    }

    /**
     * Private, so shareInstance() is the only way to obtain the SDK; default credentials come from
     * the user type.
     */
    private UFOSDK() {
        initSDKUserPara();
    }

    /**
     * Builds a name under DOWNLOAD_DIR inside the current media directory.
     */
    public String createMediaFileName(String prefix){
        return FileUtil.createMediaFileName2(fileDir, FileUtil.DOWNLOAD_DIR, prefix);
    }

    /**
     * mPreTime holds the time of the last decoded BKSDK frame, and frameNum counts BKSDK frames
     * since the last bkSDKStop().
     */
    long mPreTime;
    int frameNum;
    /**
     * An alternate video source: BKSDK first reports the frame size, which starts an MJPEG decoder
     * for the given view. After that each frame goes to the decoder and to any active recorder.
     * Frames that arrive while no decoder exists are counted but not decoded.
     */
    public void bkSDKStart(View vGLView, TextView tvNumber) {
        mPreTime = System.currentTimeMillis();
        this.mVideoView = vGLView;
        if (mbkSDK == null) {
            mbkSDK = new BKSDK(new BKSDK.BKSDKCallback() {
                @Override
                public void bkVideoInfo(int w, int h) {
                    Log.e("UFOSDK", "bkVideoInfo: w=" + w + "h=" + h);
                    videoWidth = w;
                    videoHeight = h;
                    videoCodeID = FFDecoder.AV_CODEC_ID_MJPEG;//avcodec id
                    doStartDecode();
                }

                @Override
                public void bkVideoData(byte[] data, int length) {
                    frameNum++;

                    if (mDecodeThread != null) {
                        Log.e("UFOSDK", "bkVideoData: length" + length);
                        mPreTime = System.currentTimeMillis();
                        mDecodeThread.doDecode(data);
                    }
                    if (mRecordThread != null) {
                        mRecordThread.record(data);
                    }
                }
            });
        }
        mbkSDK.nativeVideoOpen();
    }

    /**
     * Closes the native video, drops BKSDK so the next start builds a new one, and stops the
     * decoder; frameNum resets even when nothing was running.
     */
    public void bkSDKStop() {
        if (mbkSDK != null) {
            mbkSDK.nativeVideoClose();
            mbkSDK = null;
            doStopDecode();
        }
        frameNum = 0;
    }
}

/*
 * Runs a live flying screen for a camera drone. On-screen sticks, the gravity sensor, the path and
 * voice dialogs and hand gestures all write channel values and pulse bits into one FlyCtrl, and a
 * 50 ms timer sends that data. Video reaches the screen by one of two paths. The UFOSDK path
 * delivers frames through onVideoData and keeps recording and snapshots inside the SDK. The
 * device-client path, chosen when onConnected sets isNewest, opens a real-time stream whose frames
 * realtimePlayerListener decodes, draws and may record through VideoRecord or capture through
 * VideoCapture. onResume opens video, the timer and the stream request, and onPause closes them
 * again, so resources live only while the screen is in front.
 */
package alranix.ufo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.codec.FFDecoder;
import alranix.ufo.sdk.utils.DataUtil;
import alranix.ufo.sdk.utils.SocketUtil;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.UPHandView;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Constants;
import com.jieli.stream.dv.running2.data.OnRecordStateListener;
import com.jieli.stream.dv.running2.data.OnVideoCaptureListener;
import com.jieli.stream.dv.running2.data.VideoCapture;
import com.jieli.stream.dv.running2.data.VideoRecord;
import com.jieli.stream.dv.running2.interfaces.OnWifiCallBack;
import com.jieli.stream.dv.running2.ui.service.CommunicationService;
import com.jieli.stream.dv.running2.util.AppUtils;
import com.jieli.stream.dv.running2.util.ClientManager;
import com.jieli.stream.dv.running2.util.WifiHelper;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import ufo.module.setting.SettingConfig;
import ufo.module.util.ActivityUtil;
import ufo.module.util.CFGravitySensor;
import ufo.module.view.CFFlyView;
import ufo.module.view.CFPathFlyView;
import ufo.module.view.CFRudder;
import ufo.module.view.CFRudder.RudderType;
import ufo.module.view.CFRudderGD;
import ufo.module.view.CFTrim;
import ufo.module.view.CFViewUtil;
import ufo.module.view.CFVoiceFlyView;

/**
 * Input callbacks, posted runnables on sHandler and the Timer thread all share the one mFlyCtrl.
 * The timer only reads it through getFlyCtrlData, while every other path writes rudderData entries
 * or sets and clears bits.
 */
public class VideoActivity extends BaseActivity
        implements View.OnClickListener, UFOSDK.UFOSDKCallback, UFOSDK.UFOSDKTimeAliveCallback, UFOSDK.UFOSDKStateEventCallback,
        CFRudder.CFRudderCallback, CFGravitySensor.GravitySensorCallback, CFFlyView.CFFlyViewCallback,
        RecognitionListener, UPHandView.UPHandSinalCallback, UPHandView.UPHandTrackCallback, OnWifiCallBack {

    /**
     * Message codes handled by mHandler. A reconnect connects to the Wi-Fi gateway address, and a
     * stop removes any reconnect still pending.
     */
    private static final int MSG_RECONNECTION_DEVICE = 0;

    private static final int MSG_STOP_RECONNECTION_DEVICE = 1;

    /**
     * No case in mHandler handles this code. Its value 2 is also distinct from MSG_TAKE_VIDEO and
     * MSG_TAKE_PHOTO, which start at 2560.
     */
    private static final int MSG_SWITCH_TABS = 2;

    /**
     * Carries the device IP as msg.obj. The handler starts CommunicationService with command 1 and
     * that address.
     */
    private static final int MSG_CONNECT_CTP = 3;

    /* UI */
    LinearLayout mLlTopMenu;

    /**
     * onCtrlClick shows and hides these three trim rows together with the two sticks.
     */
    LinearLayout mLlLeftTrim;
    LinearLayout mLlRightTrim;
    LinearLayout mLlPortraitTrim;
    /**
     * The portrait trim is kept inverted in mFlyCtrl: trimRightPortrait is 128 minus the widget
     * value, so a widget value of 70 stores 58.
     */
    CFTrim mTrimLeft, mTrimRight, mTrimPortrait;
    /**
     * Typed as View because initViews assigns it through a LinearLayout cast. Only its visibility
     * is ever changed.
     */
    View mRlCenter;

    /**
     * Draws decoded frames from both video paths. A click on it toggles the menu icon, but only
     * while the dual view is on.
     */
    GLRGBView mGlView;
    /**
     * Both sticks report through onRudderCallback. The channels each one writes depend on the
     * RudderType set for hand mode and gravity mode.
     */
    CFRudderGD mLeftRudder, mRightRudder;

    /**
     * mIvRatio lives inside the path dialog, so it stays null until showPathFlyDialog first runs.
     */
    ImageView mIvSpeed, mIvLimit, mIvGyroscope, mIvRoll, mIvHeadless, mIvRatio, mIvMenu;
    ImageView mIvRecord, mIvWifi, mIvCalibrate, mIvCtrl, mIvTwocreen;
    ImageView mIvTrack, mIvVoice, mIvTakeoff, mIvEmergency, mIvSpeech, mIvAround;
    /**
     * Assigned only when the thumb-snapshot setting is on. Only that view's own click ever reaches
     * the code that uses it.
     */
    ImageView mIvThumb;

    /**
     * Hand detector view. Its native detector is created from the first decoded frame that arrives
     * while the view is visible, not when the view is opened.
     */
    UPHandView mTrackView;

    /**
     * Each dialog is built on its first show and then reused. Its views and listeners are wired
     * only once.
     */
    Dialog mPathDialog, mSpeechDialog;

    TextView mTvRecord, mTvGuide;

    ImageView mMainIvSpeech;
    /* Media Tools */
    private MediaPlayer mMpSnapshot;
    private MediaPlayer mMpRecord;
    private MediaPlayer mMpCenter;
    private MediaPlayer mMpSide;

    /**
     * Assigned in showPathFlyDialog. onFlyViewCallback compares the reporting view against this
     * field to pick the path mapping.
     */
    CFPathFlyView mPathView;
    CFVoiceFlyView mSpeechFlyView;

    /**
     * Countdown view. When its animation ends, type 0 takes a snapshot and any other type toggles
     * recording.
     */
    ReadyView mReadyView;

    // LOCAL
    static final int CTRL_INTERVAL = 50;
    /**
     * Neutral trim value. It is the default when no saved offset exists, and a trim landing on it
     * plays the center sound instead of the side sound.
     */
    static final int TRIM_MIDDLE = 64;
    /**
     * Stick span at speed level 2, and the offset that the move voice commands add to or subtract
     * from the middle.
     */
    static final int FLY_MIDDLE = 80;
    /**
     * Stick span at speed level 1, and the offset the voice commands for channel 3 apply.
     */
    static final int FLY_MIN = 40;
    /**
     * Multiplier for path-fly offsets and also the largest value mRatio can reach, so the ratio
     * runs 1 to 5.
     */
    static final int RATIO_BASE = 5;
    /**
     * Created without a Looper argument, so it is bound to the thread that first loads this class.
     * It runs the record clock, the delayed image resets, the bit pulses and the reconnect delay.
     */
    static Handler sHandler = new Handler();

    UFOSDK mSDK;

    /**
     * Holds the channel array rudderData, the trims, the speed level and the control bits that the
     * timer sends.
     */
    FlyCtrl mFlyCtrl;
    Timer mTimer;

    /**
     * Set by initData: 3 when the preview-resolution setting is 0, otherwise 0. It is passed to
     * the SDK's openVideo.
     */
    int stream;  //连接的码流

    boolean mIsHeadless;
    boolean mIsTakfoff;
    boolean mIsCtrl;
    /**
     * While true the left stick springs back to center. Turning it off also unlocks the bottom
     * stop.
     */
    boolean mIsLimit = true; // 限速
    /**
     * onPause clears this flag, so after a pause the sensor stays off until the gyroscope button
     * is pressed again.
     */
    boolean mIsSensorOpened;
    /**
     * While true the top menu is hidden and a tap on the video toggles the menu icon.
     */
    boolean mIsDual;
    /**
     * True only between onResume and onPause. The retry in mConnectRunnable connects only while it
     * holds.
     */
    boolean mIsVisiable;
    /**
     * Read from settings in initData. It switches both sticks to the MODE2 types and swaps their
     * backgrounds.
     */
    boolean mIsRightHand;

    /**
     * Path-fly multiplier, cycled 1 to RATIO_BASE by the ratio button.
     */
    int mRatio = 1;
    /**
     * Seconds shown by the record clock. Each recording start resets it to 0.
     */
    int mTimeSec;

    /* sensor */
    CFGravitySensor mSensor;

    /**
     * Filled in when the local recorder reports onPrepared.
     */
    String videoFilePath;

    /* audio */
    final boolean ISDEBUGAUDIO = false;
    /**
     * Streaming 8 kHz mono 16-bit PCM track. AudioPlayThread fills it from audioQueue and
     * onDestroy releases it.
     */
    AudioTrack audioTrack;

    /**
     * Flipped on every press of the voice button, whether or not the dialog was already open.
     */
    boolean isShowSpeechView;

    private static final String tag = "VideoActivity";

    /**
     * Gates both the queueing in onAudio and the play loop in AudioPlayThread. Clearing it ends
     * the loop, which then empties the queue and stops the track.
     */
    boolean isStartAudio;

    boolean isIJKPlayerOpen;

    /* new hardware*/
    boolean isNewest;
    /**
     * Created by createStream when the device reports OPEN_RT_STREAM. onPause releases it, and the
     * close response also closes it.
     */
    private RealtimeStream mRealtimeStream;
    /**
     * Built on the first photo request and reused afterwards. The capture itself happens in
     * onVideo on the next frame.
     */
    private VideoCapture mVideoCapture;
    /**
     * Cleared on a successful device connection. While it is true, joining a network whose SSID
     * does not match schedules another reconnect attempt.
     */
    private boolean isReConnectDev = false;
    /**
     * Stays true unless onResume sees the matching SSID together with preview setting 1. It picks
     * 640x480 or 1280x720 for frame scaling and recording, and photo quality 4 or 3.
     */
    boolean isVGA = true;

    /**
     * Local message codes kept apart from the connection codes 0 to 3.
     */
    private static final int MSG_TAKE_VIDEO = 2560;
    private static final int MSG_TAKE_PHOTO = 2561;

    /**
     * 录像是否已就绪
     */
    public boolean isRecordPrepared = false;

    /**
     * Set by MSG_TAKE_PHOTO and cleared by the capture listener. While it is true, every frame is
     * handed to capture2.
     */
    private boolean isCapturePrepared = false;


    @Override
    public void onHandState(boolean inTrack) {
        Log.e("onHandState: ", " state: " + inTrack);
        if (!inTrack) {
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mTrackView.getVisibility() == View.VISIBLE) {
                        Log.e("onHandState: ", " openTrack: ");
                        if (!mTrackView.nativeIsHandTrackEnable()) {
                            mTrackView.nativeHandTrackEnable(true);
                        }
                    }
                }
            }, 5000);
        }
    }

    @Override
    public void onHandTrack(float x, float y, float w, float h) {
        Log.e("onHandTrack: ", " state: " + x);
        if (mTrackView.nativeIsHandTrackEnable()) {
            isCounting = true;
            mReadyView.startAnim(1);
            Log.e("onHandTrack: ", " close: ");
            mTrackView.nativeHandTrackEnable(false);
            onHandState(false);
        }
    }

    @Override
    public void onHandSignal(float x, float y, float w, float h, float score) {
        Log.e("onHandSignal: ", " state: " + x);
        if (!isCounting) {
            isCounting = true;
            mReadyView.startAnim(0);
        }
    }

    /**
     * Counts frames between hand-detector updates. It goes 1, 2, 3, 4, and on 4 (more than 3) it
     * resets to 0 and updateHandFrame runs, so the detector is updated every fourth frame.
     */
    int frame;

    /**
     * Advances and shows the record clock by one second. Only on new hardware does it repost
     * itself every second; on the SDK path onAliveTimeout posts it once per alive tick.
     */
    private final Runnable mRecordRunnable = new Runnable() {

        @Override
        public void run() {
            String strRecord = CFViewUtil.secondToTime(++mTimeSec);
            mTvRecord.setText(strRecord);
            if (isNewest) {
                sHandler.postDelayed(mRecordRunnable, 1000);
            }
        }
    };


    /**
     * Returns a fresh task each time, because a TimerTask cannot be scheduled twice and
     * startCtrlTimer runs on every resume. The task runs on the Timer thread and sends nothing
     * while mIsCtrl is false. It opens the control socket on first use: HOST2 on new hardware, the
     * default otherwise.
     */
    TimerTask newCtrlTask() { return new TimerTask() {
        @Override
        public void run() {
            if (mIsCtrl) {
                if (!mSDK.isFlyCtrlOpened()) {
                    if (isNewest) {
                        mSDK.openFlyCtrl2(SocketUtil.HOST2);
                    } else {
                        mSDK.openFlyCtrl();
                    }
                }
                mSDK.sendFlyCtrlData(mFlyCtrl.getFlyCtrlData());
            }
        }
    }; }

    /**
     * Posted 3 s after the SDK reports a closed connection. It does nothing if the screen has
     * since been paused.
     */
    private final Runnable mConnectRunnable = new Runnable() {

        @Override
        public void run() {
            if (mIsVisiable) {
                mSDK.connect(VideoActivity.this);
            }
        }
    };

    /**
     * A concurrent queue, because onAudio adds packets on the stream's thread while
     * AudioPlayThread polls them on its own thread.
     */
    ConcurrentLinkedQueue<byte[]> audioQueue = new ConcurrentLinkedQueue<byte[]>();

    /**
     * Incremented each time a recording thumbnail file is closed.
     */
    int num = 0;

    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {

        @Override
        public void onVideo(int frameType, int streamType, byte[] data, long timestamp, long frameNum) {
            Log.i(tag, "-onVideo- data length = " + data.length + "   " + mVideoHeight);
            mDecoder.decode(data, data.length);
            mGlView.displayVideo(mDecoder.getDecodedDataPtr(), mVideoWidth, mVideoHeight);
            if (mGlView.getVisibility() == View.GONE) {
                mGlView.post(new Runnable() {

                    @Override
                    public void run() {
                        mGlView.setVisibility(View.VISIBLE);

                    }
                });
            }

            // Recording is prepared only after the recorder's onPrepared. Each frame is then
            // decoded as a bitmap, scaled to the record size, re-encoded as JPEG at quality 80 and
            // written. Any exception is only logged, so a bad frame is dropped and recording goes
            // on.
            if (mRecordVideo != null && isRecordPrepared) {
                try {
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Log.e(tag, "onVideo: " + isVGA);
                    bmp = setImgSize(bmp, isVGA ? 640 : 1280, isVGA ? 480 : 720);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos); // output
                    byte[] datas = baos.toByteArray();
                    if (!mRecordVideo.write(frameType, datas)) {
                        Log.e(tag, "Write video failed");
                    }

                    // The first frame written after a start is also saved as the recording's
                    // thumbnail. The flag then drops so later frames skip this step.
                    if (isVideoFirstPic) {
                        VideoActivity.this.getVideoPic(datas);
                        isVideoFirstPic = false;
                    }

                } catch (Exception e) {
                    Log.e(tag, "onVideo: " + e.toString());
                }

            }
            // The capture path scales the frame the same way as recording but is not inside a try,
            // so a decode failure here propagates out of onVideo.
            if (mVideoCapture != null && isCapturePrepared) {
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                Log.e(tag, "onVideo: " + isVGA);
                bmp = setImgSize(bmp, isVGA ? 640 : 1280, isVGA ? 480 : 720);
                mVideoCapture.capture2(bmp);
            }

            // While the track view is visible, the first frame creates the native detector over
            // the decoder's buffer using the three model files in assets. It then enables tracking
            // and signals and sets the signal interval to 1.
            if (mTrackView.getVisibility() == View.VISIBLE) {
                if (!mTrackView.nativeIsHandEnable()) {
                    Log.i(tag, "-onVideo- data length = " + data.length
                            + "  F=" + frameType + " S=" + streamType + " T" + timestamp + " F=" + frameNum);
                    String[] dlcFiles = {"yolov3_thumb_400_256.dlc", "yolov3_palm_128.dlc", "yolov3_palm_256.dlc"};
                    mTrackView.nativeHandCreate(getAssets(), dlcFiles, mDecoder.getDecodedDataPtr(), mVideoWidth, mVideoHeight);
                    mTrackView.nativeHandSignalInterval(1);
                    mTrackView.nativeHandTrackEnable(true);
                    mTrackView.nativeHandSignalEnable(true);
                }
                if (!isCounting) {
                    frame++;
                    if (frame > 3) {
                        frame = 0;
                        mTrackView.updateHandFrame(0);
                    }
                }
            }
        }

        @Override
        public void onAudio(int frameType, int streamType, byte[] data, long timestamp, long frameNum) {
            if (isStartAudio) {
                audioQueue.add(data);
            }
        }

        @Override
        public void onStateChanged(int state) {
            Log.e(tag, "onStateChanged:state=" + state);
            if (state != 2) {
                openVideo();
            }
        }

        @Override
        public void onError(int errid, String errmsg) {
            Log.e(tag, "code=" + errid + ", message=" + errmsg);
        }
    };

    FFDecoder mDecoder;

    //录像实例
    private VideoRecord mRecordVideo;

    /**
     * Bound to the main looper, so connection steps and the local record and photo toggles run on
     * the UI thread whichever thread sent the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_RECONNECTION_DEVICE:
                    // The Wi-Fi gateway address is used as the device address.
                    connectDevice(mWifiHelper.getGateWay(mApplication));
                    break;
                case MSG_CONNECT_CTP:
                    String ipAddress = (String) msg.obj;
                    Intent startCtpService = new Intent(getApplicationContext(), CommunicationService.class);
                    startCtpService.putExtra("service_command", 1);
                    // An empty address is left out, so the service starts without connect_ip.
                    if (!TextUtils.isEmpty(ipAddress)) {
                        startCtpService.putExtra("connect_ip", ipAddress);
                    }
                    getApplicationContext().startService(startCtpService);
                    break;
                case MSG_STOP_RECONNECTION_DEVICE:
                    VideoActivity.this.mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                    break;
                // Toggles on isRecordPrepared, which becomes true only when the recorder reports
                // onPrepared. A press before that starts recording again rather than stopping it.
                case MSG_TAKE_VIDEO:
                    Log.e(tag, "handleMessage: video");
                    if (isRecordPrepared) {
                        stopLocalRecording();
                        onRecordUI(false, true);
                    } else {
                        startLocalRecording();
                        onRecordUI(true, true);
                    }
                    break;
                // Creates the capture object with its listener only once. Setting the flag makes
                // the next onVideo frame do the capture.
                case MSG_TAKE_PHOTO:
                    Log.e(tag, "handleMessage: photo");
                    if (mVideoCapture == null) {
                        mVideoCapture = new VideoCapture();
                        mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {
                            @Override
                            public void onCompleted() {
                                isCapturePrepared = false;
                            }

                            @Override
                            public void onFailed() {
                                isCapturePrepared = false;
                                Toast.makeText(mApplication, "snap failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    isCapturePrepared = true;
                    break;
            }
        }
    };
    /**
     * Defaults to VGA. onResume may raise these to 1280x720. They size the decoder, the drawn
     * frames and the stream request.
     */
    int mVideoWidth = 640;
    int mVideoHeight = 480;

    /**
     * 录像状态的界面更新
     */
    private void onRecordUI(boolean isOpen, boolean isPlay) {
        if (isPlay)
            playRecordSound();
        if (isOpen) {
            mTimeSec = 0;
            mIvRecord.setImageResource(R.drawable.btn_record_sel);
            sHandler.post(mRecordRunnable);
        } else {
            mIvRecord.setImageResource(R.drawable.btn_record);
            mTvRecord.setText("");
            sHandler.removeCallbacks(mRecordRunnable);
        }

    }

    /**
     * Record UI for the SDK path. It posts no clock, because clock ticks come from onAliveTimeout
     * while the SDK records.
     */
    private void onRecordUI(boolean isOpen) {
        if (isOpen) {
            mTimeSec = 0;
            mIvRecord.setImageResource(R.drawable.btn_record_sel);
        } else {
            mIvRecord.setImageResource(R.drawable.btn_record);
            mTvRecord.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initViews, because initViews reads the trims and mIsRightHand
        // from it. initCam then sets mSDK before onResume uses it.
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);
        Log.e(tag, "onCreate: " + Utils.getWIFISSID(this));
        initData();
        initViews();
        initCam();
        // Registering for Wi-Fi changes is what leads to onConnected and so to the device-client
        // connection.
        mWifiHelper.registerOnWifiCallback(this);

        //音频
        int miniBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The GL view is resumed here and paused in onStop, matching the started state rather than
        // the resumed state.
        mGlView.onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e(tag, "onResumeeeee: " + SettingConfig.getPreviewResolution(this));
        // 720p is chosen only when the SSID matches and preview setting 1 is stored. Otherwise the
        // fields keep their earlier values.
        if (Utils.getWIFISSID(this).contains("mToY_HD")) {
            if (SettingConfig.getPreviewResolution(this) == 1) {
                mVideoWidth = 1280;
                mVideoHeight = 720;
                isVGA = false;
            }
        }
        Log.e(tag, "onResume: " + mVideoHeight);
        // A new decoder is made on every resume so its size follows the resolution chosen just
        // above.
        mDecoder = FFDecoder.getDecoder(0, 0, mVideoWidth, mVideoHeight);

        mIsVisiable = true;
        // If the SDK is still connected, video opens at once. Otherwise connect reports back
        // through connectStateChange, which opens video.
        if (mSDK.isConnected()) {
            mSDK.openVideo(stream, mGlView);
        } else {
            mSDK.connect(this);//连接倒  UFOSDKCallback
        }

        if (mIsSensorOpened) {
            mSensor.register(SensorManager.SENSOR_DELAY_NORMAL);
        }
        // A new timer starts each resume, and onPause cancels it, so exactly one control task runs
        // while the screen is in front.
        startCtrlTimer();
        // New hardware uses a lower hand-detection threshold than the default set in initViews.
        if (isNewest) {
            mTrackView.setThreshold(0.01f);
        } else {
            mTrackView.setThreshold(0.05F);
        }
        // Requests the real-time stream 200 ms later, and registers for the device's notifications
        // that deliver the stream setup.
        openVideo();
        ClientManager.getClient().registerNotifyListener(onNotifyResponse);
    }

    private void openVideo() {

        // The 200 ms delay also spaces out repeated requests from onStateChanged and
        // CLOSE_PULL_RT_STREAM.
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(tag, "run: ");
                openRTS();
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        // Undoes onResume in turn: SDK recording and video, the sensor, the control timer and
        // socket, then the local recording, the stream and the notify listener.
        super.onPause();
        Log.e(tag, "onPause: ");

        mIsVisiable = false;

        if (mSDK.isRecordOpened()) {
            mSDK.closeRecord();
            onRecordUI(false);
        }

        mSDK.closeVideo();
        if (mIsSensorOpened) {
            onSensorStop();
            mIsSensorOpened = false;
        }
        stopCtrlTimer();
        mSDK.closeFlyCtrl();

        // Asks the media scanner to scan the app's media folder so files made during this session
        // become visible to other apps.
        File file = new File("/mnt/sdcard/UFO");
        Intent scanMediaFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanMediaFileIntent.setData(Uri.fromFile(file));
        sendBroadcast(scanMediaFileIntent);

        // Local recording is stopped only while the stream is still receiving, and without the
        // record sound.
        if (isPlaying()) {
            stopLocalRecording();
            onRecordUI(false, false);
        }

        //关闭实时流
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
            mRealtimeStream.release();
            mRealtimeStream = null;
        }

        ClientManager.getClient().unregisterNotifyListener(onNotifyResponse);

        closeRTS();

    }

    @Override
    protected void onStop() {
        super.onStop();

        mGlView.onPause();
    }

    @Override
    protected void onDestroy() {
        // isStartAudio is cleared first so the audio loop ends before the track is released below.
        super.onDestroy();

        isStartAudio = false;

        // Trims are saved only when auto-save is on. Slot 1 is the left landscape trim, 2 the
        // right landscape trim and 3 the portrait trim, and initData reads them back from the same
        // slots.
        if (SettingConfig.isParaAutoSave(this)) {
            SettingConfig.setTrimOffset(this, 1, mFlyCtrl.trimLeftLandscape);
            SettingConfig.setTrimOffset(this, 2, mFlyCtrl.trimRightLandscape);
            SettingConfig.setTrimOffset(this, 3, mFlyCtrl.trimRightPortrait);
        }
        // Frees the native hand detector created from the video frames.
        mTrackView.nativeHandDestroy();
        mWifiHelper.unregisterOnWifiCallback(this);
        ClientManager.getClient().unregisterConnectStateListener(deviceConnectStateListener);
        // Releases the shared device client and stops the CTP service that MSG_CONNECT_CTP
        // started.
        ClientManager.release();
        stopService(new Intent(this, CommunicationService.class));
        mDecoder.deinitDecoder();
        for (MediaPlayer mp : new MediaPlayer[] {mMpSnapshot, mMpRecord, mMpCenter, mMpSide}) {
            if (mp != null) {
                mp.release();
            }
        }
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.shutdown();
        }
        audioTrack.release();

    }


    @Override
    public void onStateEvent(Message msg) {
        Log.e(tag, "onStateEvent: " + msg.what);
        // The device's photo button maps to the snapshot button's action. The SDK has already
        // opened or closed the recording for the record event, so only the UI follows.
        if (msg.what == DataUtil.C_PHONE_SNAPSHOT)//拍照
        {
            this.onSnapshot();
        } else if (msg.what == DataUtil.C_PHONE_RECOED)//录像
        {
            // The UI reads isRecordOpened so the icon matches whatever state the SDK is now in.
            onRecordUI(mSDK.isRecordOpened());
            playRecordSound();
        }
    }


    @Override
    public void onAliveTimeout(int aliveTime) {

        if (mSDK.isRecordOpened()) {
            sHandler.post(mRecordRunnable);
        }
    }

    @Override
    public void connectStateChange(boolean isOpen) {
        if (isOpen) {
            mSDK.openVideo(stream, mGlView);
            if (mGlView.getVisibility() == View.GONE) {
                mGlView.setVisibility(View.VISIBLE);
            }
        } else {
            sHandler.postDelayed(mConnectRunnable, 3000);
        }
    }

    @Override
    public void onVideoData(long ptr, byte[] data, int width, int height) {
        mGlView.displayVideo(ptr, width, height);
        if (mTrackView.getVisibility() == View.VISIBLE) {
            if (!mTrackView.nativeIsHandEnable()) {
                String[] dlcFiles = {"yolov3_thumb_400_256.dlc", "yolov3_palm_128.dlc", "yolov3_palm_256.dlc"};
                mTrackView.nativeHandCreate(getAssets(), dlcFiles, ptr, width, height);
                mTrackView.nativeHandSignalInterval(1);
                mTrackView.nativeHandTrackEnable(true);
                mTrackView.nativeHandSignalEnable(true);
            }
            if (!isCounting) {
                frame++;
                if (frame > 3) {
                    frame = 0;
                    mTrackView.updateHandFrame(0);
                }
            }
        }
    }

    @Override
    public void onRudderCallback(CFRudder rudder, int dx, int dy, int radius) {

        if (rudder.getRudderType() == RudderType.LEFT_RUDDER) {

            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - dy * FlyCtrl.MIDDLE / radius;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + dx * getMax() / radius;

        } else if (rudder.getRudderType() == RudderType.LEFT_RUDDER_MODE2) {

            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - dy * getMax() / radius;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + dx * getMax() / radius;

        } else if (rudder.getRudderType() == RudderType.LEFT_RUDDER_MODE2_GRAVITY) {

            // In gravity mode this stick keeps only its yaw channel, because the sensor owns
            // channels 1 and 2.
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + dx * getMax() / radius;

        } else if (rudder.getRudderType() == RudderType.RIGHT_RUDDER) {

            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + dx * getMax() / radius;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - dy * getMax() / radius;

        } else if (rudder.getRudderType() == RudderType.RIGHT_RUDDER_MODE2) {

            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + dx * getMax() / radius;
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * dy / radius;

        } else if (rudder.getRudderType() == RudderType.RIGHT_RUDDER_MODE2_GRAVITY) {

            // RIGHT_RUDDER_GRAVITY has no branch here, so in that mode the right stick writes
            // nothing and onSensorCallback sets channels 1 and 2.
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * dy / radius;
        }

        // The roll button stays disabled for 5 s after a press. If channel 1 or 2 moves more than
        // 32 from the middle in that time, bit 3 pulses for 500 ms and the button returns early.
        // For example, a channel 1 value of MIDDLE + 40 triggers it.
        if (!mIvRoll.isEnabled()) {
            if (Math.abs(mFlyCtrl.rudderData[1] - FlyCtrl.MIDDLE) > 32 || Math.abs(mFlyCtrl.rudderData[2] - FlyCtrl.MIDDLE) > 32) {
                onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 500, 3);
            }
        }

    }

    @Override
    public void onSensorCallback(int dx, int dy, int radius) {
        if (mIsCtrl) {
            if (!mIsRightHand) {
                mRightRudder.drawToPosition(dx, dy, radius);
            }
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + dx * getMax() / radius;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - dy * getMax() / radius;
        }
    }

    /**
     * Stick span for the speed level: 1 gives 40, 2 gives 80, and any other level gives the full
     * MIDDLE.
     */
    private int getMax() {
        if (mFlyCtrl.speedLevel == 1) {
            return FLY_MIN;
        }
        if (mFlyCtrl.speedLevel == 2) {
            return FLY_MIDDLE;
        }
        return FlyCtrl.MIDDLE;
    }

    /**
     * Volatile because the stream and SDK frame callbacks read it while handler runnables write
     * it.
     */
    volatile boolean isCounting;

    @Override
    public void onBackPressed() {
        // The super call finishes the activity. doExitActivity then closes the SDK links.
        super.onBackPressed();
        doExitActivity();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_wifi:
                startActivity(new Intent(this, WaveActivity.class));
                break;
            case R.id.gl_view:
                if (mIsDual) {
                    if (mIvMenu.getVisibility() == View.VISIBLE) {
                        mIvMenu.setVisibility(View.GONE);
                    } else {
                        mIvMenu.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.iv_record:    //录像
                onRecordClick();

                break;
            case R.id.iv_snapshot:
                onSnapshot();
                break;
            case R.id.iv_speed:

                // The speed level goes 1, 2, 3, and the next press sets 4, which onSpeedClick
                // wraps back to 1.
                mFlyCtrl.speedLevel++;
                onSpeedClick();
                break;
            case R.id.iv_limit:
                mIsLimit = !mIsLimit;
                if (mIsLimit) {
                    mLeftRudder.lockToCenter();
                } else {
                    mLeftRudder.unlockToCenter();
                    mLeftRudder.unlockToBottom();
                }
                onIvImageSet(mIvLimit, mIsLimit ? R.drawable.btn_limited_sel : R.drawable.btn_limited);
                break;
            case R.id.iv_gyroscope:   //gyroscope 陀螺仪
                mIsSensorOpened = !mIsSensorOpened;
                onGyroscopeClick();
                break;
            case R.id.iv_roll:
                // Only shows the pending state here. The roll bit itself is pulsed by the stick
                // test in onRudderCallback during the 5 s window.
                onIvImageSet(mIvRoll, R.drawable.btn_roll_sel);
                onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 5000);
                break;
            case R.id.iv_calibration:  //校准
                onIvImageSet(mIvCalibrate, R.drawable.btn_calibration_sel);
                // Pulses calibration bit 7 for 2 s, with the button disabled meanwhile.
                onIvBitDelayReset(mIvCalibrate, R.drawable.selector_calibrate, 2000, 7);
                break;
            case R.id.iv_headless: //无头
                // Headless is a held bit (bit 4) flipped on each press, not a pulse. The icon
                // follows the bit's new state.
                mFlyCtrl.reverseBit(4);
                mIsHeadless = mFlyCtrl.isValid(4);
                onIvImageSet(mIvHeadless, mIsHeadless ? R.drawable.btn_headless_sel : R.drawable.btn_headless);
                break;
            case R.id.iv_ctrl:
                mIsCtrl = !mIsCtrl;
                onCtrlClick(mIsCtrl);
                break;
            case R.id.iv_twoscreen: //双屏
                // Hiding the controls does not change mIsCtrl, so the menu button later restores
                // them to their previous state.
                onDualViewClick(true);
                onCtrlClick(false);
                break;
            case R.id.iv_menu:
                onDualViewClick(false);
                onCtrlClick(mIsCtrl);
                break;

            case R.id.iv_back: //退出
                doExitActivity();
                break;
            case R.id.iv_rev:   //反转
                onReverseScreen();
                break;
            case R.id.iv_path:
                showPathFlyDialog();
                break;
            case R.id.iv_path_exit:
                mPathView.stopFly();
                mPathDialog.cancel();
                break;
            case R.id.iv_path_ratio: //分5个比率
                // Cycles 1 to 5, and the icon is looked up by name as "ratio" plus the number.
                mRatio++;
                if (mRatio > RATIO_BASE) {
                    mRatio = 1;
                }
                int rid = getResources().getIdentifier("ratio" + mRatio, "drawable", getPackageName());
                onIvImageSet(mIvRatio, rid);
                break;
            case R.id.iv_left_add:
                // The trim widget returns its new value, which is stored for sending. The sound
                // tells whether it sits at the middle.
                mFlyCtrl.trimLeftLandscape = mTrimLeft.add();
                onPlaySound(mFlyCtrl.trimLeftLandscape);
                break;
            case R.id.iv_left_minus:
                mFlyCtrl.trimLeftLandscape = mTrimLeft.minus();
                onPlaySound(mFlyCtrl.trimLeftLandscape);
                break;
            case R.id.iv_right_add:
                mFlyCtrl.trimRightLandscape = mTrimRight.add();
                onPlaySound(mFlyCtrl.trimRightLandscape);
                break;
            case R.id.iv_right_minus:
                mFlyCtrl.trimRightLandscape = mTrimRight.minus();
                onPlaySound(mFlyCtrl.trimRightLandscape);
                break;
            case R.id.iv_portrait_add:
                // The portrait trim is stored inverted, as 128 minus the widget value.
                mFlyCtrl.trimRightPortrait = 128 - mTrimPortrait.add();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            case R.id.iv_portrait_minus:
                mFlyCtrl.trimRightPortrait = 128 - mTrimPortrait.minus();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            case R.id.iv_voice:
                showSpeechFlyDialog();
                isShowSpeechView = !isShowSpeechView;
                break;
            case R.id.iv_speech_exit: //退出语音
                mSpeechFlyView.stopFly();
                mSpeechDialog.cancel();
                break;
            case R.id.iv_around:
                // Bit 5 is flipped and held like headless, and the icon follows it.
                mFlyCtrl.reverseBit(5);
                onIvImageSet(mIvAround, mFlyCtrl.isValid(5) ? R.drawable.btn_around_sel : R.drawable.btn_around);
                break;
            case R.id.iv_takeoff:

                // Alternates between pulsing bit 0 (when becoming airborne, with the landing icon
                // shown) and bit 1, each held for 1 s.
                mIsTakfoff = !mIsTakfoff;
                if (mIsTakfoff) {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_landing, 1000, 0);
                } else {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_takeoff, 1000, 1);
                }
                break;
            case R.id.iv_emergency:
                // Pulses emergency bit 2 for 1 s.
                onIvImageSet(mIvEmergency, R.drawable.btn_emergency_sel);
                onIvBitDelayReset(mIvEmergency, R.drawable.btn_emergency, 1000, 2);
                break;
            case R.id.iv_thumb:


                // Turning the view on only re-enables detection if the native detector already
                // exists. Otherwise the next visible frame creates and enables it.
                if (mTrackView.getVisibility() == View.GONE) {
                    openTrack();

                    mIvThumb.setImageResource(R.drawable.btn_thumb_sel);
                    mTrackView.setVisibility(View.VISIBLE);
                }
                else {
                    mIvThumb.setImageResource(R.drawable.btn_thumb);
                    mTrackView.setVisibility(View.GONE);
                    closeTrack();
                }

                break;
            default:
                break;
        }
    }


    private void openTrack() {
        // Acts only after the native detector exists, and turns on just the parts that are off.
        if (mTrackView.nativeIsHandEnable()) {
            if (!mTrackView.nativeIsHandTrackEnable())
                mTrackView.nativeHandTrackEnable(true);
            if (!mTrackView.nativeIsHandSignalEnable())
                mTrackView.nativeHandSignalEnable(true);
        }
    }

    private void closeTrack() {
        if (mTrackView.nativeIsHandTrackEnable())
            mTrackView.nativeHandTrackEnable(false);
        if (mTrackView.nativeIsHandSignalEnable())
            mTrackView.nativeHandSignalEnable(false);
    }

    /**
     * Unregisters the sensor and restores the non-gravity stick types for the current hand mode.
     */
    private void onSensorStop() {
        mSensor.unregister();
        onIvImageSet(mIvGyroscope, R.drawable.btn_gyroscope);
        if (mIsRightHand) {
            mLeftRudder.setRudderType(RudderType.LEFT_RUDDER_MODE2);
            mRightRudder.setRudderType(RudderType.RIGHT_RUDDER_MODE2);
        } else {
            mRightRudder.setRudderType(RudderType.RIGHT_RUDDER);
        }
    }

    private void onIvImageSet(ImageView iv, int id) {
        iv.setImageResource(id);
    }

    /**
     * Disables the button until its image is restored, so repeated presses cannot stack delayed
     * resets.
     */
    private void onIvBitDelayReset(final ImageView iv, final int id, int delayMillis) {

        if (iv != null)
            iv.setEnabled(false);
        sHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (iv != null) {
                    iv.setImageResource(id);
                    iv.setEnabled(true);
                }
            }
        }, delayMillis);
    }

    /**
     * Sets the control bit now and clears it after the delay, so the device sees a pulse of that
     * length. A null view lets voice commands pulse bits without touching any button.
     */
    private void onIvBitDelayReset(final ImageView iv, final int id, int delayMillis, final int index) {

        if (iv != null)
            iv.setEnabled(false);
        mFlyCtrl.setBit(index);
        sHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (iv != null) {
                    iv.setImageResource(id);
                    iv.setEnabled(true);
                }
                mFlyCtrl.clearBit(index);
            }
        }, delayMillis);
    }

    /**
     * Changes views only. The timer reads mIsCtrl itself, so callers must set that flag
     * separately.
     */
    private void onCtrlClick(boolean isOpen) {
        int id = isOpen ? R.drawable.btn_on : R.drawable.btn_off;
        int vidibity = isOpen ? View.VISIBLE : View.GONE;
        mIvCtrl.setImageResource(id);
        mLeftRudder.setVisibility(vidibity);
        mRightRudder.setVisibility(vidibity);
        mLlLeftTrim.setVisibility(vidibity);
        mLlRightTrim.setVisibility(vidibity);
        mLlPortraitTrim.setVisibility(vidibity);
        mRlCenter.setVisibility(vidibity);

        mIvTrack.setVisibility(vidibity);
        mIvVoice.setVisibility(vidibity);
    }

    /**
     * The record time stays hidden along with the menu only while the SDK is recording.
     */
    private void onDualViewClick(boolean on) {
        mIsDual = on;

        int vidibity = on ? View.GONE : View.VISIBLE;
        mLlTopMenu.setVisibility(vidibity);

        if (mSDK.isRecordOpened()) {
            mTvRecord.setVisibility(vidibity);
        }
        mGlView.setViewDual(on);

        vidibity = on ? View.VISIBLE : View.GONE;
        mIvMenu.setVisibility(vidibity);
    }

    private void onRecordClick() {
        // New hardware records locally through the main-thread handler. The SDK path toggles SDK
        // recording, and a failed openRecord leaves the UI unchanged.
        if (isNewest) {
            mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);
        } else {
            if (mSDK.isRecordOpened()) {
                mSDK.closeRecord();
                onRecordUI(false);
                playRecordSound();
            } else {
                if (mSDK.openRecord()) {
                    onRecordUI(true);
                    playRecordSound();
                }
            }
        }
    }

    private void onSpeedClick() {
        // Any level other than 2 or 3, including the 4 a press produces, resets to 1.
        if (mFlyCtrl.speedLevel == 3) {
            onIvImageSet(mIvSpeed, R.drawable.speed_max);
        } else if (mFlyCtrl.speedLevel == 2) {
            onIvImageSet(mIvSpeed, R.drawable.speed_middle);
        } else {
            mFlyCtrl.speedLevel = 1;
            onIvImageSet(mIvSpeed, R.drawable.speed_min);
        }
    }

    private void onGyroscopeClick() {
        // The sensor object is made once and reused. Gravity mode switches the stick types so the
        // tilt drives channels 1 and 2.
        if (mIsSensorOpened) {
            if (mSensor == null) {
                mSensor = new CFGravitySensor(this, this);
            }
            mSensor.register(SensorManager.SENSOR_DELAY_GAME);
            onIvImageSet(mIvGyroscope, R.drawable.btn_gyroscope_sel);

            if (mIsRightHand) {
                mLeftRudder.setRudderType(RudderType.LEFT_RUDDER_MODE2_GRAVITY);
                mRightRudder.setRudderType(RudderType.RIGHT_RUDDER_MODE2_GRAVITY);
            } else {
                mRightRudder.setRudderType(RudderType.RIGHT_RUDDER_GRAVITY);
            }
        } else {
            onSensorStop();
        }
    }

    // ---------------- local methods ------------------------
    private void onReverseScreen() {

        // Flips the SDK video only while it is open. On new hardware it also sends a photo-quality
        // value of 0 to the device, and the reply is only logged.
        if (mSDK.isVideoOpened()) {

            mSDK.videoFlip();
        }
        if (isNewest) {
            ClientManager.getClient().tryToSetPhotoQuality(0, new SendResponse() {
                @Override
                public void onResponse(Integer value) {
                    Log.e(tag, "onResponse:SetPhotoQuality " + value);
                }
            });
        }
    }

    private void doExitActivity() {
        // Closes tracking, the control socket and SDK recording before disconnecting. Local
        // recording stops after finish() without the record sound.
        if (mTrackView.getVisibility() == View.VISIBLE) {
            closeTrack();
        }
        if (mSDK.isFlyCtrlOpened()) {
            mSDK.closeFlyCtrl();
        }
        if (mSDK.isRecordOpened()) {
            mSDK.closeRecord();
        }
        mSDK.disconnect();
        finish();
        if (isPlaying()) {
            stopLocalRecording();
            onRecordUI(false, false);
        }
    }

    private void initData() {
        // A build whose app name carries a marker uses the other FlyCtrl protocol. The speed level
        // starts at 2.
        mIsRightHand = SettingConfig.isRighHand(this);
        mFlyCtrl = new FlyCtrl();
        mFlyCtrl.init();
        if (getString(R.string.app_name).contains("JIEJIE")) {
            mFlyCtrl.set2GXProtocol();
        }
        mFlyCtrl.speedLevel = 2;
        int resolution = SettingConfig.getPreviewResolution(this);
        stream = resolution == 0 ? 3 : 0;
        // A stored 0 in slot 1 counts as "nothing saved", so all three trims start at TRIM_MIDDLE.
        if (SettingConfig.getTrimOffset(this, 1) == 0) {
            mFlyCtrl.trimRightPortrait = TRIM_MIDDLE;
            mFlyCtrl.trimRightLandscape = TRIM_MIDDLE;
            mFlyCtrl.trimLeftLandscape = TRIM_MIDDLE;
        } else {
            mFlyCtrl.trimLeftLandscape = SettingConfig.getTrimOffset(this, 1);
            mFlyCtrl.trimRightLandscape = SettingConfig.getTrimOffset(this, 2);
            mFlyCtrl.trimRightPortrait = SettingConfig.getTrimOffset(this, 3);
        }
    }

    private void initCam() {
        // Registers this activity for the SDK's connection, state-event and alive callbacks on the
        // shared instance.
        mSDK = UFOSDK.shareInstance();
        mSDK.setSDKCallback(this);
        mSDK.setSDKStateEventCallback(this);
        mSDK.setSDKTimeAliveCallback(this);

        mSDK.setUser("USER_PLACEHOLDER");
        mSDK.setPwd("PASSWORD_PLACEHOLDER");

        // Scaling is turned on only for builds whose app name carries a marker.
        if (getString(R.string.app_name).contains("HX")) {
            mSDK.setScale(true, true);
        }

    }

    private void initViews() {
        mTvGuide = (TextView) findViewById(R.id.tv_guide);

        mMainIvSpeech = (ImageView) findViewById(R.id.iv_speech_input);
        mMainIvSpeech.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (mSpeechRecognizer == null) {
                    return true; // no recognizer: its model files could not be read
                }
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mMainIvSpeech.setImageResource(R.drawable.btn_voice_sel);
                        mSpeechRecognizer.startListening(App.POCKETSPHINX_COMMAND);
                        break;
                    case MotionEvent.ACTION_UP:
                        mMainIvSpeech.setImageResource(R.drawable.btn_voice);
                        mSpeechRecognizer.stop();
                        break;
                }
                return true;
            }
        });
        // The main push-to-talk button can be pressed before the voice dialog was ever opened.
        String[] commands = getResources().getStringArray(R.array.commands);
        mCommands = Arrays.asList(commands);
        // The model language is English when the first command entry is "forward", and Chinese
        // otherwise.
        initSpeechRecognize("forward".equals(commands[0]));

        mLlTopMenu = (LinearLayout) findViewById(R.id.ll_top_menu);

        mLlLeftTrim = (LinearLayout) findViewById(R.id.ll_left_trim);
        mLlRightTrim = (LinearLayout) findViewById(R.id.ll_right_trim);
        mLlPortraitTrim = (LinearLayout) findViewById(R.id.ll_portrait_trim);
        mRlCenter = (LinearLayout) findViewById(R.id.rl_center);

        mGlView = (GLRGBView) findViewById(R.id.gl_view);

        mTrackView = (UPHandView) findViewById(R.id.track_view);
        mTrackView.setTipColor(Color.GRAY);
        mTrackView.setThreshold(0.05f);
        mTrackView.setSignalCallback(this);
        mTrackView.setTrackCallback(this);

        mLeftRudder = (CFRudderGD) findViewById(R.id.rd_left);
        mLeftRudder.setZOrderOnTop(true);//设置界面置顶
        // In right-hand mode the sticks swap backgrounds and types, and the portrait trim row
        // moves to the left edge.
        if (mIsRightHand) {
            mLeftRudder.setRudderType(RudderType.LEFT_RUDDER_MODE2);
            mLeftRudder.setBackgroundResource(R.drawable.rocker_right);
        }
        mLeftRudder.setVisibility(View.VISIBLE);
        mLeftRudder.lockToCenter();
        mLeftRudder.setRudderCallback(this);//摇杆回调

        mRightRudder = (CFRudderGD) findViewById(R.id.rd_right);
        if (mIsRightHand) {
            mRightRudder.setRudderType(RudderType.RIGHT_RUDDER_MODE2);
            mRightRudder.setBackgroundResource(R.drawable.rocker_left);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.rudder_size));
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            mLlPortraitTrim.setLayoutParams(lp);
        } else {
            mRightRudder.setRudderType(RudderType.RIGHT_RUDDER);
        }
        mRightRudder.setZOrderOnTop(true);
        mRightRudder.setVisibility(View.VISIBLE);
        mRightRudder.setRudderCallback(this);//摇杆回调

        if (SettingConfig.isThumbSnapshot(this)) {
            mIvThumb = (ImageView) findViewById(R.id.iv_thumb);
            mIvThumb.setVisibility(View.VISIBLE);
            mIvThumb.setOnClickListener(this);
        }

        mIvRecord = (ImageView) findViewById(R.id.iv_record);
        mIvSpeed = (ImageView) findViewById(R.id.iv_speed);
        mIvLimit = (ImageView) findViewById(R.id.iv_limit);
        mIvGyroscope = (ImageView) findViewById(R.id.iv_gyroscope);
        mIvRoll = (ImageView) findViewById(R.id.iv_roll);
        mIvHeadless = (ImageView) findViewById(R.id.iv_headless);
        mIvCalibrate = (ImageView) findViewById(R.id.iv_calibration);
        mIvCtrl = (ImageView) findViewById(R.id.iv_ctrl);

        mIvTwocreen = (ImageView) findViewById(R.id.iv_twoscreen);
        mIvMenu = (ImageView) findViewById(R.id.iv_menu);

        mIvVoice = (ImageView) findViewById(R.id.iv_voice);
        mIvTrack = (ImageView) findViewById(R.id.iv_path);

        mIvTakeoff = (ImageView) findViewById(R.id.iv_takeoff);
        mIvEmergency = (ImageView) findViewById(R.id.iv_emergency);
        mIvAround = (ImageView) findViewById(R.id.iv_around);

        mTvRecord = (TextView) findViewById(R.id.tv_record_time);

        mTrimLeft = (CFTrim) findViewById(R.id.tm_left);//微调
        mTrimRight = (CFTrim) findViewById(R.id.tm_right);
        mTrimPortrait = (CFTrim) findViewById(R.id.tm_portrait);

        mTrimLeft.setValue(mFlyCtrl.trimLeftLandscape);
        mTrimRight.setValue(mFlyCtrl.trimRightLandscape);
        // The portrait widget shows the inverted stored trim, so a stored 58 displays as 70.
        mTrimPortrait.setValue(128 - mFlyCtrl.trimRightPortrait);

        mGlView.setOnClickListener(this);
        mIvRecord.setOnClickListener(this);
        mIvSpeed.setOnClickListener(this);
        mIvLimit.setOnClickListener(this);
        mIvGyroscope.setOnClickListener(this);
        mIvRoll.setOnClickListener(this);
        mIvHeadless.setOnClickListener(this);
        mIvCalibrate.setOnClickListener(this);
        mIvCtrl.setOnClickListener(this);
        mIvTwocreen.setOnClickListener(this);
        mIvMenu.setOnClickListener(this);
        mIvTakeoff.setOnClickListener(this);
        mIvEmergency.setOnClickListener(this);
        mIvAround.setOnClickListener(this);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_snapshot).setOnClickListener(this);
        findViewById(R.id.iv_rev).setOnClickListener(this);  //反转
        if (getString(R.string.app_name).contains("DH")) {
            findViewById(R.id.iv_wifi).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_wifi).setOnClickListener(this);
        }
        mIvTrack.setOnClickListener(this);
        mIvVoice.setOnClickListener(this);

        findViewById(R.id.iv_left_add).setOnClickListener(this);
        findViewById(R.id.iv_left_minus).setOnClickListener(this);
        findViewById(R.id.iv_right_add).setOnClickListener(this);
        findViewById(R.id.iv_right_minus).setOnClickListener(this);
        findViewById(R.id.iv_portrait_add).setOnClickListener(this);
        findViewById(R.id.iv_portrait_minus).setOnClickListener(this);

        mReadyView = (ReadyView) findViewById(R.id.readView);
        mReadyView.setDelegate(new ReadyView.AnimEndDelegate() {
            @Override
            public void animEnd(int type) {
                if (type == 0) {
                    VideoActivity.this.onSnapshot();
                } else VideoActivity.this.onRecordClick();
                sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isCounting = false;

                    }
                }, 2000);
            }
        });
        // The controls start hidden, matching mIsCtrl being false.
        onCtrlClick(false);
    }

    /**
     * Starts sending a new control task at once, then every 50 ms. Exceptions from scheduling
     * are only logged.
     */
    private void startCtrlTimer() {

        // A new Timer is made each time, because a cancelled Timer cannot schedule tasks again.
        mTimer = new Timer();
        try {
            mTimer.scheduleAtFixedRate(newCtrlTask(), 0, CTRL_INTERVAL);
        } catch (Exception e) {
            Log.e(tag, "startCtrlTimer: " + e.toString());
        }

    }

    /**
     * Cancelling ends the pending sends. The field is cleared so a second stop does nothing.
     */
    private void stopCtrlTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    private void onSnapshot() {
        // New hardware takes the photo from the stream on the handler thread. The SDK snapshot is
        // also tried, and its sound plays only if it reports success.
        if (isNewest) {
            mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
            playSnapshotSound();
        }
        if (mSDK.snapshot()) {
            playSnapshotSound();
        }
    }

    private void onPlaySound(int value) {
        if (value == TRIM_MIDDLE) {
            playCenterSound();
        } else {
            playTrimSound();
        }
    }

    private void playSnapshotSound() {
        // Created on first use from the raw resource, then reused for later shutters.
        if (mMpSnapshot == null) {
            mMpSnapshot = MediaPlayer.create(this, R.raw.shutter);
        }
        ActivityUtil.playSound(mMpSnapshot);
    }

    private void playRecordSound() {
        if (mMpRecord == null) {
            mMpRecord = MediaPlayer.create(this, R.raw.record);
        }
        ActivityUtil.playSound(mMpRecord);
    }

    private void playCenterSound() {
        if (mMpCenter == null) {
            mMpCenter = MediaPlayer.create(this, R.raw.center);
        }
        ActivityUtil.playSound(mMpCenter);
    }

    private void playTrimSound() {
        if (mMpSide == null) {
            mMpSide = MediaPlayer.create(this, R.raw.side);
        }
        ActivityUtil.playSound(mMpSide);
    }

    @Override
    public void onFlyViewCallback(CFFlyView flyView, int px, int py) {

        if (flyView == mPathView) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + px * RATIO_BASE * mRatio;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + py * RATIO_BASE * mRatio;
        } else {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE;
        }
    }

    private void showPathFlyDialog() {
        if (mPathDialog == null) {
            mPathDialog = new Dialog(this, R.style.AppDialogTheme);
            mPathDialog.setContentView(R.layout.dialog_pathfly);
            mPathView = (CFPathFlyView) mPathDialog.findViewById(R.id.pathview);
            mPathDialog.findViewById(R.id.iv_path_exit).setOnClickListener(this);

            mIvRatio = (ImageView) mPathDialog.findViewById(R.id.iv_path_ratio);
            mPathView.setFlyViewCallback(this);
            mIvRatio.setOnClickListener(this);
        }
        mPathDialog.show();
    }


    SpeechRecognizer mSpeechRecognizer;

    private void initSpeechRecognize(boolean isEnglish) {
        // Picks acoustic model, dictionary and grammar by language under App.POCKETSPHINX_DIR.
        SpeechRecognizerSetup setup = SpeechRecognizerSetup.defaultSetup();

        try {
            String hmm;
            String dic;
            String gram;

            if (isEnglish) {
                hmm = App.POCKETSPHINX_DIR + "/hmm/en";
                dic = App.POCKETSPHINX_DIR + "/lm/commands_en.dic";
                gram = App.POCKETSPHINX_DIR + "/lm/commands_en.gram";
            } else {
                hmm = App.POCKETSPHINX_DIR + "/hmm/zh";
                dic = App.POCKETSPHINX_DIR + "/lm/commands_zh.dic";
                gram = App.POCKETSPHINX_DIR + "/lm/commands_zh.gram";
            }

            // Model directories and grammar come from App.POCKETSPHINX_DIR. On IOException the
            // recognizer is left unset.
            setup.setString("-hmm", hmm);
            setup.setString("-dict", dic);
            // The keyword threshold is set to the smallest positive float.
            setup.setKeywordThreshold(Float.MIN_VALUE);

            setup.setBoolean("-allphone_ci", true);
            mSpeechRecognizer = setup.getRecognizer();
            //语法搜索
            File file = new File(gram);
            // The grammar search is registered under App.POCKETSPHINX_COMMAND, the same name both
            // push-to-talk buttons start listening on.
            mSpeechRecognizer.addGrammarSearch(App.POCKETSPHINX_COMMAND, file);
            mSpeechRecognizer.addListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Word list whose positions select the action in onResult.
     */
    List<String> mCommands;

    /**
     * Built once. The recognizer is set up anew here, on first open.
     */
    private void showSpeechFlyDialog() {

        // The dialog's push-to-talk button works like the main one and shares the same recognizer
        // field.
        if (mSpeechDialog == null) {
            mSpeechDialog = new Dialog(this, R.style.AppDialogTheme);
            mSpeechDialog.setContentView(R.layout.dialog_speechfly);

            mIvSpeech = (ImageView) mSpeechDialog.findViewById(R.id.iv_speech_input);
            mSpeechFlyView = (CFVoiceFlyView) mSpeechDialog.findViewById(R.id.speechview);
            mSpeechDialog.findViewById(R.id.iv_speech_exit).setOnClickListener(this);
            mSpeechFlyView.setFlyViewCallback(this);
            mIvSpeech.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (mSpeechRecognizer == null) {
                        return true; // no recognizer: its model files could not be read
                    }
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:

                            mIvSpeech.setImageResource(R.drawable.btn_voice_sel);
                            mSpeechRecognizer.startListening(App.POCKETSPHINX_COMMAND);
                            break;
                        case MotionEvent.ACTION_UP:
                            mIvSpeech.setImageResource(R.drawable.btn_voice);
                            mSpeechRecognizer.stop();
                            break;
                    }
                    return true;
                }
            });
            String[] strings = getResources().getStringArray(R.array.commands);
            mCommands = Arrays.asList(strings);
            initSpeechRecognize("forward".equals(strings[0]));
        }

        mSpeechDialog.show();
    }

    private static final String TAG = "VideoActivity";

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {

    }

    @Override
    public void onResult(Hypothesis hypothesis) {

        if (hypothesis != null) {
            String[] split = hypothesis.getHypstr().split(" ");
            if (split != null) {
                String s = split[split.length - 1];
                int index = mCommands.indexOf(s);
                Log.e("onResult", "onResult: " + index);
                switch (index) {
                    // Cases 0 to 3 animate the voice view for 2 s and push channel 2 (forward and
                    // back) or channel 1 (sideways) by FLY_MIDDLE. No reset is scheduled here.
                    case 0:
                        mSpeechFlyView.move(index, 2000);
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        break;
                    case 1:
                        mSpeechFlyView.move(index, 2000);
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        break;
                    case 2:
                        mSpeechFlyView.move(index, 2000);
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        break;
                    case 3:
                        mSpeechFlyView.move(index, 2000);
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        break;
                    case 4:
                        // Channel 3 is offset by FLY_MIN and returns to the middle after 1 s.
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE + FLY_MIN;
                        onRudderDelayReset(3, 1000);
                        break;
                    case 5:
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FLY_MIN;
                        onRudderDelayReset(3, 1000);
                        break;
                    case 6:
                        // Pulses the same bits as the take-off button: case 6 (takeoff) uses bit 0
                        // and case 7 (land) uses bit 1.
                        onIvBitDelayReset(null, 0, 1000, 0);
                        break;
                    case 7:
                        onIvBitDelayReset(null, 0, 1000, 1);
                        break;
                    case 8:
                        // Channel 4 is offset by FLY_MIDDLE for 500 ms.
                        mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(4, 500);
                        break;
                    case 9:
                        mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(4, 500);
                        break;
                }
            }
        }
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onError(int i) {

    }

    /**
     * Returns one channel to the middle after the delay, which gives voice commands a timed push.
     */
    private void onRudderDelayReset(final int index, int delay) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlyCtrl.rudderData[index] = FlyCtrl.MIDDLE;
            }
        }, delay);
    }

    //获取实时流
    private void openRTS() {
        // Only asks the device for the stream, and the reply is just logged. The receiver is built
        // when the OPEN_RT_STREAM notification arrives.
        ClientManager.getClient().tryToOpenRTStream(1, 1, mVideoWidth, mVideoHeight, 20, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                Log.e(tag, "onResponseopenRTS: " + integer);
            }
        });
    }

    private void closeRTS() {
        // The stream is closed in the response callback only if onPause has not already released
        // it.
        deinitPlayer();
        ClientManager.getClient().tryToCloseRTStream(1, new SendResponse() {
            @Override
            public void onResponse(Integer arg0) {
                if (arg0 != 1) {
                    Log.e(tag, "Send failed!!!");
                } else {
                    Log.e(tag, "close=" + 1);
                }
                if (mRealtimeStream != null) {
                    mRealtimeStream.close();
                    mRealtimeStream = null;
                }
            }
        });
    }

    private void initPlayer(String path) {

    }

    private void deinitPlayer() {
        Log.w(tag, "deinit Player");
    }

    private void createStream(int net, int port) {
        // Only modes 0 and 1 are accepted. An existing stream object is reused, and create runs
        // only when it is not yet receiving. Mode 0 connects to the client's address and mode 1
        // creates on the given port alone. Reads time out after 5 s.
        Log.i(tag, "createStream==========mode=" + net);
        if (net == 0 || net == 1) {
            if (mRealtimeStream == null) {
                mRealtimeStream = new RealtimeStream(net);
                mRealtimeStream.registerStreamListener(realtimePlayerListener);
            }
            Log.i(tag, "Net mode=" + net + ", is receiving " + mRealtimeStream.isReceiving());
            if (!mRealtimeStream.isReceiving()) {
                if (net == 0) {
                    mRealtimeStream.create(port, ClientManager.getClient().getAddress());
                } else {
                    mRealtimeStream.create(port);
                }
                mRealtimeStream.setSoTimeout(5000);
                mRealtimeStream.useDeviceTimestamp(true);
                mRealtimeStream.configure(6666, 1234);
            } else {
                Log.w(tag, "stream not receiving");
            }
        } else {
            Log.e(tag, "Create stream failed!!!");
        }
    }

    private void startLocalRecording() {
        // The recorder is reused across starts. Each start gets a new time-based file name and a
        // new thumbnail.
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
        }
        videoFileName = AppUtils.curTimeToFileName();
        isVideoFirstPic = true;
        mRecordVideo.prepare(false, new OnRecordStateListener() {
            @Override
            public void onCompletion(String arg0) {
                Log.i(tag, "LocalRecord: onCompletion");
            }

            @Override
            public void onError(String arg0) {
                Log.e(tag, "Record error:" + arg0);

                stopLocalRecording();
            }

            @Override
            public void onPrepared() {
                // Only now do frames start being written, because onVideo checks isRecordPrepared.
                videoFilePath = mRecordVideo.getCurrentFilePath();
                Log.i(tag, "LocalRecord: onPrepared" + videoFilePath);
                isRecordPrepared = true;
            }

            @Override
            public void onStop() {
                stopLocalRecording();
            }
        }, videoFileName, isVGA);
    }

    public void stopLocalRecording() {
        // Closing and nulling the recorder stops onVideo writing even before isRecordPrepared is
        // cleared.
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        isRecordPrepared = false;
    }

    private boolean isPlaying() {
        // True while a stream object exists and is receiving. onPause and doExitActivity use it to
        // decide whether to stop local recording.
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    class AudioPlayThread extends Thread {
        /**
         * Spins checking the queue while isStartAudio holds and writes each packet whole. When the
         * flag clears, leftover packets are discarded and the track stops.
         */
        @Override
        public void run() {
            super.run();
            audioTrack.play();
            while (isStartAudio) {
                if (!audioQueue.isEmpty()) {
                    byte[] poll = audioQueue.poll();
                    audioTrack.write(poll, 0, poll.length);

                }
            }
            audioQueue.clear();
            audioTrack.stop();
        }
    }

    public Bitmap setImgSize(Bitmap bm, int newWidth, int newHeight) {

        Log.e(tag, "setImgSize: " + newWidth);
        // 获得图片的宽高. 
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例. 
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数. 
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片. 
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

    }

    String videoFileName;

    boolean isVideoFirstPic;

    private void getVideoPic(byte[] data) {


        // 生成该文件路径
        File file = new File(Environment.getExternalStorageDirectory().getPath()
                + "/UFO/video" + "/REC_" + videoFileName + ".jpg");

        Log.e(tag, "getVideoPic: " + file);
        FileOutputStream fileOutputStream = null;
        try {
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                    num++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private final OnNotifyListener onNotifyResponse = new OnNotifyListener() {

        @Override
        public void onNotify(NotifyInfo notify) {
            if (notify == null) {
                return;
            }

            String topic = notify.getTopic();

            if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) {
                return;
            }
            switch (topic) {
                case "OPEN_RT_STREAM": {
                    Log.i(tag, "port : 2224, Open result:" + notify);
                    if (notify.getParams() != null) {
                        // Width, height and format are parsed only when all digits, so a missing
                        // or non-numeric value leaves 0 or -1.
                        String w = (String) (notify.getParams().get("w"));
                        String h = (String) (notify.getParams().get("h"));
                        String format = (String) (notify.getParams().get("format"));
                        int width = 0;
                        int height = 0;
                        int codeFormat = -1;
                        if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w)) {
                            width = Integer.valueOf(w);
                        }

                        if (!TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h)) {
                            height = Integer.valueOf(h);
                        }


                        if (!TextUtils.isEmpty(format) && TextUtils.isDigitsOnly(format)) {
                            codeFormat = Integer.valueOf(format);
                        }
                        // The receiver listens in mode 1 on port 2224. The resolution is passed to
                        // the stream only for format 0.
                        createStream(1, 2224);
                        Log.e(tag, "format " + codeFormat + ", w " + width + ", h= " + height);
                        if (codeFormat == 0) {
                            mRealtimeStream.setResolution(width, height);
                        }
                        initPlayer("tcp://127.0.0.1:6789");

                        Log.e(tag, "finish=========================");
                    }
                    break;
                }
                case "CLOSE_PULL_RT_STREAM": {
                    // When the device closes the stream it is asked for again at once.
                    openRTS();
                    break;
                }
                case "PHOTO_CTRL": {
                    Log.e(tag, "onNotify: PHOTO CTRL");

                    break;
                }
                case "VIDEO_CTRL": {
                    Log.e(tag, "onNotify: VIDEO CTRL" + notify.toString());
                    // A status of PHOTO takes a snapshot, and VIDEO toggles recording, as the
                    // on-screen buttons do.
                    if (((String) notify.getParams().get("status")).equals("PHOTO")) {
                        onSnapshot();
                    } else if (((String) notify.getParams().get("status")).equals("VIDEO")) {
                        onRecordClick();
                    }

                    break;
                }
            }
        }
    };


    private final OnConnectStateListener deviceConnectStateListener = new OnConnectStateListener() {
        // Status 0 means connected: pending reconnects are dropped and the device is accessed with
        // 101. Status 3 or 4 schedules a reconnect after 100 ms, removing any earlier one first so
        // only one is pending.
        @Override
        public void onStateChanged(Integer status) {


            Log.i(tag, "--onStateChanged-- " + Constants.getConnectDescription(status));

            switch (status) {
                case 0:
                    Log.i(tag, "Third, connect device success...");
                    // 停止重连
                    mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                    mHandler.removeMessages(MSG_STOP_RECONNECTION_DEVICE);
                    isReConnectDev = false;

                    ClientManager.getClient().tryToAccessDevice(String.valueOf(101), new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Log.e(tag, "Send failed!!!");
                            }
                        }
                    });
                    // With the matching SSID, the photo quality is set 100 ms later: 4 for VGA, 3
                    // otherwise.
                    if (Utils.getWIFISSID(VideoActivity.this).contains("mToY_HD"))
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ClientManager.getClient().tryToSetPhotoQuality(isVGA ? 4 : 3, new SendResponse() {
                                    @Override
                                    public void onResponse(Integer integer) {
                                        Log.e(tag, "onResponse:SetPhotoQuality " + integer);
                                    }
                                });

                            }
                        }, 100);

                    break;
                case 3:
                case 4:
                    Log.w(tag, "error disconnected:WifiState=" + mWifiHelper.getWifiState());
                    // 断开连接时，发送重连消息
                    mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                    mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100);

                    break;
            }
        }
    };

    @Override
    public void onConnected(WifiInfo wifiInfo) {

        String SSID = WifiHelper.formatSSID(wifiInfo.getSSID());
        Log.w(tag, "onConnected: SSID=" + SSID + ", isReConnectDev=" + isReConnectDev);
        if (!TextUtils.isEmpty(SSID) && (SSID.contains("mToY_") || SSID.contains("MD81s"))) {
            //新硬件能连就连
            isNewest = true;
            isReConnectDev = false;
            connectDevice(mWifiHelper.getGateWay(mApplication));
        } else {
            isNewest = false;
            if (isReConnectDev) {
                mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100);
            }
        }
    }

    public void connectDevice(String ip) {
        // Does nothing while the client is already connected. Otherwise the CTP service start is
        // queued 100 ms later, replacing any pending one, and connection states go to
        // deviceConnectStateListener.
        Log.i(tag, "Second, connect device IP=" + ip + ", isConnected=" + ClientManager.getClient().isConnected());
        if (!ClientManager.getClient().isConnected()) {
            //不在连接状态
            mHandler.removeMessages(MSG_CONNECT_CTP);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CONNECT_CTP, ip), 100);
            ClientManager.getClient().registerConnectStateListener(deviceConnectStateListener);
        }
    }
}

/*
 * Runs the live video and flight-control screen: it connects through UFOSDK, shows frames in a GL
 * view, and turns sticks, phone tilt, buttons, path drawing, voice commands and hand gestures into
 * channel values and flag bits held in one FlyCtrl. A Timer sends FlyCtrl's packet every 50 ms
 * while control is on, so the input handlers only write rudderData and bits and never send
 * anything themselves. Momentary commands set a bit and clear it later through sHandler;
 * stick-like values either stay until changed or are put back to MIDDLE after a delay. onResume
 * opens video or connects and starts the timer, onPause undoes that and rescans the UFO folder,
 * and onDestroy saves trims and frees players, the hand engine and the recognizer.
 */
package alranix.ufo;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.utils.DataUtil;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.UPHandView;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ufo.module.setting.SettingConfig;
import ufo.module.util.ActivityUtil;
import ufo.module.util.CFGravitySensor;
import ufo.module.view.CFFlyView;
import ufo.module.view.CFPathFlyView;
import ufo.module.view.CFRudder;
import ufo.module.view.CFRudderGD;
import ufo.module.view.CFTrim;
import ufo.module.view.CFViewUtil;
import ufo.module.view.CFVoiceFlyView;

public class GZZVideoActivity extends AppCompatActivity implements View.OnClickListener,
        UFOSDK.UFOSDKCallback, UFOSDK.UFOSDKTimeAliveCallback, UFOSDK.UFOSDKStateEventCallback,
        CFRudder.CFRudderCallback, CFGravitySensor.GravitySensorCallback, CFFlyView.CFFlyViewCallback, RecognitionListener,
        UPHandView.UPHandSinalCallback, UPHandView.UPHandTrackCallback, View.OnTouchListener {

    /**
     * Log tag for this screen's messages; the hand callbacks log under their own method names.
     */
    private static final String TAG = "GZZVideoActivity";
    /**
     * Period in milliseconds of the control timer, so about 20 packets per second go out while
     * control is on.
     */
    static final int CTRL_INTERVAL = 50;
    /**
     * Smallest stick deflection, used by getMax() at speed level 1 and as the up/down offset for
     * voice commands.
     */
    static final int FLY_MIN = 40;
    /**
     * Deflection used by getMax() at speed level 2 and as the offset for voice forward, back,
     * left, right and rotate commands.
     */
    static final int FLY_MIDDLE = 80;

    /**
     * Centre trim value; the portrait trim is stored mirrored around it, as 2 * TRIM_MIDDLE minus
     * the widget value.
     */
    static final int TRIM_MIDDLE = 64;
    /**
     * Step that path-drawing offsets are multiplied by, and also the highest value mRatio reaches
     * before wrapping back to 1.
     */
    static final int RATIO_BASE = 5;

    View mRlCenter;
    ImageView mIvMenu;
    ImageView mIvTwocreen, mIvRecord, mIvSpeed, mIvGyroscope, mIvCalibrate, mIvTrack;
    ImageView mIvLimit, mIvRoll, mIvHeadless, mIvTakeoff, mIvAround, mIvEmergency, mIvCtrl;
    ImageView mIvTakeoff2, mIvLanding, mIvThumb, mIvVoice, mIvRatio, mIvSpeech, mIvWifi;
    ImageView mMainIvSpeech;
    GLRGBView mGlView;
    UPHandView mTrackView;
    ReadyView mReadyView;
    CFTrim mTrimLeft, mTrimRight, mTrimPortrait;
    CFRudderGD mLeftRudder, mRightRudder;
    LinearLayout mLlTopMenu, mLlLeftTrim, mLlRightTrim, mLlPortraitTrim;
    TextView mTvRecord, mTvGuide;
    FlyCtrl mFlyCtrl;
    UFOSDK mSDK;
    Timer mTimer;
    Dialog mPathDialog, mSpeechDialog;
    CFPathFlyView mPathView;
    CFVoiceFlyView mSpeechFlyView;
    CFGravitySensor mSensor;
    SpeechRecognizer mSpeechRecognizer;
    List<String> mCommands;
    /**
     * Stream index passed to openVideo; initData picks it from the preview-resolution setting.
     */
    int stream;
    /**
     * Seconds shown by the record timer; reset to 0 when recording starts and advanced once per
     * mRecordRunnable run.
     */
    int mTimeSec;

    /**
     * When true the left stick is locked to centre; the limit button flips it and relocks or
     * unlocks the stick.
     */
    boolean mIsLimit = true;
    boolean mIsDual;
    boolean mIsHeadless;
    boolean mIsTakfoff;
    boolean mIsSensorOpened;
    boolean mIsRightHand;
    /**
     * Volatile because gesture callbacks and the ReadyView delegate write it while onVideoData
     * reads it on the frame path. While true, no new hand frames are fed and no new countdown
     * starts.
     */
    volatile boolean isCounting;
    boolean isShowSpeechView;
    /**
     * Gates both the control timer's sending and the tilt input, and decides whether the stick and
     * trim views are shown.
     */
    boolean mIsCtrl = false;
    /**
     * Set in onResume and cleared in onPause, so a delayed reconnect only runs while the screen is
     * in front.
     */
    boolean mIsVisiable;
    /**
     * Held state of each stick from onTouch; tilt only drives channels 1 and 2 while one of them
     * is held.
     */
    boolean isTouchLeft, isTouchRight;
    /**
     * Shared handler for all delayed resets, record-time updates and reconnect attempts posted by
     * this class.
     */
    static Handler sHandler = new Handler();
    /**
     * Path-fly scale factor, cycled 1 to RATIO_BASE by the ratio button and multiplied into path
     * offsets.
     */
    int mRatio = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole time this activity's window is shown, so the display
        // does not dim while flying.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_gzz);
        // initData must come first: initViews reads mIsRightHand and the trim values from mFlyCtrl
        // to set up sticks and trim widgets. initCam comes last and sets mSDK, which onResume
        // needs.
        initData();
        initViews();
        initCam();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the screen visible before connecting, so a reconnect posted by connectStateChange
        // is allowed to run.
        mIsVisiable = true;
        mGlView.onResume();
        // With a live connection the video opens at once; otherwise connect() is called and
        // connectStateChange opens the video when the link comes up.
        if (mSDK.isConnected()) {
            mSDK.openVideo(stream, mGlView);
        } else {
            mSDK.connect(this);
        }

        // onPause clears mIsSensorOpened, so after a pause and resume this branch is skipped and
        // the gyroscope stays off until pressed again.
        if (mIsSensorOpened) {
            mSensor.register(SensorManager.SENSOR_DELAY_NORMAL);
        }
        // A cancelled Timer cannot be reused, so each resume builds a new one through
        // startCtrlTimer.
        startCtrlTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisiable = false;
        mGlView.onPause();
        // A running recording is closed first and the record button reset, so no recording
        // continues while the screen is away.
        if (mSDK.isRecordOpened()) {
            mSDK.closeRecord();
            onRecordUI(false);
        }
        mSDK.closeVideo();
        // Unregisters tilt input, resets the gyroscope button and stick modes, and records that
        // the sensor is off.
        if (mIsSensorOpened) {
            onSensorStop();
            mIsSensorOpened = false;
        }
        // The timer is stopped before the control link is closed, so no send runs against a closed
        // link.
        stopCtrlTimer();
        mSDK.closeFlyCtrl();
        // scan the saved photos and videos into the system media library
        refreshToMedia(Environment.getExternalStorageDirectory().getPath() + "/UFO");
    }


    /**
     * Walks the tree depth-first, recursing into each folder and handing every plain file to
     * scanFile2. A missing root does nothing, and a root that is itself a file is scanned on its
     * own.
     */
    private void refreshToMedia(String rootFilePath) {
        File rootFile = new File(rootFilePath);
        if (!rootFile.exists()) {
            return;
        }
        if (rootFile.isDirectory()) {
            //如果是文件夹 则列出当前文件夹下的所有文件
            File[] files = rootFile.listFiles();
            // listFiles() returns null when the folder cannot be listed; that case and an empty
            // folder are both skipped.
            if (files != null && files.length > 0) {
                for (File currentFile : files) {
                    if (currentFile.isDirectory()) {
                        //如果是文件夹 递归操作
                        refreshToMedia(currentFile.getPath());
                    } else {
                        //如果是文件 更新媒体库
                        scanFile2(currentFile);
                    }
                }
            }
        } else {
            //如果是文件 更新媒体库
            scanFile2(rootFile);
        }
    }

    /**
     * Starts one SingleMediaScanner per file; the listener only logs when that scan ends.
     */
    void scanFile2(File file) {
        new SingleMediaScanner(getApplicationContext(), file, new SingleMediaScanner.ScanListener() {
            @Override
            public void onScanFinish() {
                Log.e(TAG, "onScanFinish: ");
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Trims are saved into slots 1, 2 and 3, the same slots initData reads back on the next
        // start.
        if (SettingConfig.isParaAutoSave(this)) {
            SettingConfig.setTrimOffset(this, 1, mFlyCtrl.trimLeftLandscape);
            SettingConfig.setTrimOffset(this, 2, mFlyCtrl.trimRightLandscape);
            SettingConfig.setTrimOffset(this, 3, mFlyCtrl.trimRightPortrait);
        }
        mTrackView.nativeHandDestroy();
        // The players are created lazily on first sound, so any that never played are still null
        // and are skipped.
        for (MediaPlayer mp : new MediaPlayer[] {mMpSnapshot, mMpRecord, mMpCenter, mMpSide}) {
            if (mp != null) {
                mp.release();
            }
        }
        // The recognizer is null if its setup threw, so it is shut down only when it exists.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.shutdown();
        }
    }

    /**
     * Sound players for shutter, record, centred trim and off-centre trim; each is created on its
     * first use.
     */
    private MediaPlayer mMpSnapshot, mMpRecord, mMpCenter, mMpSide;

    @Override
    public void onStateEvent(Message msg) {
        // A snapshot event only plays the shutter sound. A record event updates the record button
        // from arg1 and plays the record sound.
        if (msg.what == DataUtil.C_PHONE_SNAPSHOT) {
            playSnapshotSound();
        } else if (msg.what == DataUtil.C_PHONE_RECOED) {
            onRecordUI(msg.arg1 == 1); //1 start record 0 stop record
            playRecordSound();
        }
    }

    @Override
    public void onAliveTimeout(int aliveTime) {
        // The alive timeout drives the record clock: each timeout while recording posts one tick,
        // which adds one second to the shown time.
        if (mSDK.isRecordOpened()) {
            sHandler.post(mRecordRunnable);
        }
    }

    @Override
    public void connectStateChange(boolean isConnected) { //if app is on background, it will not connect to SDK
        // On connect, video opens into the GL view, and the view is shown again if it had been set
        // to GONE.
        if (isConnected) {
            mSDK.openVideo(stream, mGlView);
            if (mGlView.getVisibility() == View.GONE)
                mGlView.setVisibility(View.VISIBLE);
        } else {
            // On disconnect a reconnect is tried after 3000 ms; mConnectRunnable skips it if the
            // screen is no longer visible.
            sHandler.postDelayed(mConnectRunnable, 3000);
        }
    }

    @Override
    public void onVideoData(long ptr, byte[] data, int width, int height) {
        // Each frame is drawn first; hand detection only runs on top of it while the track view is
        // visible.
        mGlView.displayVideo(ptr, width, height);
        if (mTrackView.getVisibility() == View.VISIBLE) {
            // The engine is created on the first frame shown with the track view visible, because
            // that is where the frame size and pointer it needs are first known.
            if (!mTrackView.nativeIsHandEnable()) {
                Log.e(TAG, "onVideoData2: " + width + " h=" + height);
                // create hand gesture detect engine once!!!
                String models[] = new String[]{"yolov3_thumb_400_256.dlc", "yolov3_palm_128.dlc", "yolov3_palm_256.dlc"};
                mTrackView.nativeHandCreate(getAssets(), models, ptr, width, height);
                mTrackView.nativeHandSignalInterval(1);
                mTrackView.nativeHandTrackEnable(true);
                mTrackView.nativeHandSignalEnable(true);
            }
            // Frames are counted only while no countdown runs. frame goes 1, 2, 3, 4, and at 4 it
            // is reset to 0 and the engine is fed, so every fourth frame is processed.
            if (!isCounting) {
                frame++;
                if (frame > 3) {
                    frame = 0;
                    mTrackView.updateHandFrame(0);
                }
            }
        }
    }

    /**
     * Frame counter for onVideoData; it spaces hand-engine updates to one in four frames.
     */
    int frame;

    @Override
    public void onHandState(boolean inTrack) {
        Log.e("onHandState: ", " state: " + inTrack);
        // Losing the hand schedules tracking to come back on after 5000 ms, but only if the track
        // view is still visible then and tracking is still off.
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
        // The first track hit while tracking is on starts countdown style 1, which toggles
        // recording when it ends. Tracking is turned off at once so one hand gives one countdown,
        // and onHandState(false) schedules it back on after 5 s.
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
        Log.e("onHandSignal: ", " state: " + score);
        // A signal starts countdown style 0, which takes a snapshot when it ends; isCounting stops
        // a second signal from starting another countdown.
        if (!isCounting) {
            isCounting = true;
            mReadyView.startAnim(0);
        }
    }

    @Override
    public void onRudderCallback(CFRudder rudder, int x, int y, int range) {
        if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER) {
            // Each branch maps stick travel into a channel as MIDDLE plus or minus a fraction of
            // the range. Multiplying before dividing keeps integer precision, and range must be
            // non-zero or the division throws. With getMax() = 40, x = range gives MIDDLE + 40
            // and x = -range/2 gives MIDDLE - 20. Channel 3 always scales by MIDDLE, so the speed
            // level never limits it. y is subtracted, so a positive y lowers the channel.
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - y * FlyCtrl.MIDDLE / range;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2) {
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y * getMax() / range;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY) {
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * getMax() / range;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y * getMax() / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * getMax() / range;
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * y / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY) {
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * y / range;
        }

        // While the roll button is disabled after a press, roll is armed. Pushing channel 1 or 2
        // more than 32 from MIDDLE then pulses bit 3 for 500 ms, after which the button is enabled
        // again and the arming ends.
        if (!mIvRoll.isEnabled()) {
            if (Math.abs(mFlyCtrl.rudderData[1] - FlyCtrl.MIDDLE) > 32 || Math.abs(mFlyCtrl.rudderData[2] - FlyCtrl.MIDDLE) > 32) {
                onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 500, 3);
            }
        }
    }

    @Override
    public void onSensorCallback(int x, int y, int range) {
        if (mIsCtrl) {
            if (isTouchLeft || isTouchRight) {
                if (!mIsRightHand)
                    mRightRudder.drawToPosition(x, y, range);
                // range is the divisor, so it must be non-zero. The tilt only drives channels 1
                // and 2 while control is on and a stick is being held.
                mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x*getMax() / range;
                mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y*getMax() / range;
            }
        }

    }

    /**
     * Maps speed level to the largest deflection a stick or tilt can add to MIDDLE: level 1 gives
     * 40, level 2 gives 80, and any other level gives FlyCtrl.MIDDLE.
     */
    private int getMax() {
        if (mFlyCtrl.speedLevel == 1) { // 40
            return FLY_MIN;
        } else if (mFlyCtrl.speedLevel == 2) { // 80
            return FLY_MIDDLE;
        } else {
            return FlyCtrl.MIDDLE;
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the same teardown as the back button runs: tracking,
        // control link and recording are closed and the SDK disconnected.
        super.onBackPressed();
        doExitActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_headless:
                // Headless is a latched bit: reverseBit flips it, and the icon follows the bit's
                // new state.
                mFlyCtrl.reverseBit(4);
                mIsHeadless = mFlyCtrl.isValid(4);
                onIvImageSet(mIvHeadless, mIsHeadless ? R.drawable.btn_headless_sel : R.drawable.btn_headless);
                break;
            case R.id.iv_takeoff:
                // The single takeoff/landing button alternates: each press pulses bit 0 (takeoff)
                // or bit 1 (landing) for 1000 ms, then shows the icon for the next action.
                mIsTakfoff = !mIsTakfoff;
                if (mIsTakfoff) {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_landing, 1000, 0);
                } else {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_takeoff, 1000, 1);
                }
                break;

            // Separate takeoff, landing and emergency buttons pulse bits 0, 1 and 2 for 1000 ms
            // each, showing the selected icon until the reset.
            case R.id.iv_take_off:
                onIvImageSet(mIvTakeoff2, R.drawable.btn_takeoff_sel);
                onIvBitDelayReset(mIvTakeoff2, R.drawable.btn_takeoff, 1000, 0);
                break;
            case R.id.iv_landing:
                onIvImageSet(mIvLanding, R.drawable.btn_landing_sel);
                onIvBitDelayReset(mIvLanding, R.drawable.btn_landing, 1000, 1);
                break;
            case R.id.iv_emergency:
                onIvImageSet(mIvEmergency, R.drawable.btn_emergency_sel);
                onIvBitDelayReset(mIvEmergency, R.drawable.btn_emergency, 1000, 2);
                break;
            // Bit 5 is latched like headless, and the icon shows whether it is now set.
            case R.id.iv_around:
                mFlyCtrl.reverseBit(5);
                onIvImageSet(mIvAround, mFlyCtrl.isValid(5) ? R.drawable.btn_around_sel : R.drawable.btn_around);
                break;
            // The level is raised before onSpeedClick, which wraps anything past 3 back to 1. From
            // the starting level 2, presses give 3, then 1, then 2.
            case R.id.iv_speed:
                mFlyCtrl.speedLevel ++;
                onSpeedClick();
                break;
            // The flag is flipped first, and onGyroscopeClick acts on its new value.
            case R.id.iv_gyroscope:
                mIsSensorOpened = !mIsSensorOpened;
                onGyroscopeClick();
                break;
            // Calibration pulses bit 7 for 2000 ms.
            case R.id.iv_calibration:
                onIvImageSet(mIvCalibrate, R.drawable.btn_calibration_sel);
                onIvBitDelayReset(mIvCalibrate, R.drawable.selector_calibrate, 2000, 7);
                break;
            // Roll sets no bit here; it only disables the button for 5000 ms, and onRudderCallback
            // fires bit 3 if a stick is pushed far enough in that time.
            case R.id.iv_roll:
                onIvImageSet(mIvRoll, R.drawable.btn_roll_sel);
                onIvBitDelayReset(mIvRoll,R.drawable.selector_roll, 5000);
                break;

            // Showing the track view turns tracking and signals back on if the hand engine already
            // exists; hiding it turns both off.
            case R.id.iv_thumb:
                if (mTrackView.getVisibility() == View.GONE) {
                    openTrack();
                    mIvThumb.setImageResource(R.drawable.btn_thumb_sel);
                    mTrackView.setVisibility(View.VISIBLE);
                } else {
                    mIvThumb.setImageResource(R.drawable.btn_thumb);
                    mTrackView.setVisibility(View.GONE);
                    closeTrack();
                }
                break;
            // With the limit on, the left stick springs to centre; with it off, it is freed from
            // both centre and bottom locks.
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
            case R.id.iv_rev:
                onReverseScreen();
                break;
            case R.id.iv_record:
                onRecordClick();
                break;
            case R.id.iv_snapshot:
                onSnapshot();
                break;
            // Dual view hides the top menu and every flight control, leaving only the menu button
            // to come back.
            case R.id.iv_twoscreen:
                onDualViewClick(true);
                onCtrlClick(false);
                break;
            // Leaving dual view restores the controls to whatever mIsCtrl says.
            case R.id.iv_menu:
                onDualViewClick(false);
                onCtrlClick(mIsCtrl);
                break;
            // Control on shows the sticks and lets the timer send packets; off hides them and
            // stops sending.
            case R.id.iv_ctrl:
                mIsCtrl = !mIsCtrl;
                onCtrlClick(mIsCtrl);
                break;
            case R.id.iv_path:
                showPathFlyDialog();
                break;
            // Only shows or hides the press-to-talk button and its guide text; recognition itself
            // starts on touch.
            case R.id.iv_voice:
                isShowSpeechView = !isShowSpeechView;
                if (isShowSpeechView) {
                    mTvGuide.setVisibility(View.VISIBLE);
                    mMainIvSpeech.setVisibility(View.VISIBLE);
                } else {
                    mTvGuide.setVisibility(View.GONE);
                    mMainIvSpeech.setVisibility(View.GONE);
                }
                break;

            case R.id.iv_back:
                doExitActivity();
                break;
            // Each trim press stores the widget's new value and plays the centre sound when it
            // lands on TRIM_MIDDLE, else the side sound.
            case R.id.iv_left_minus:
                mFlyCtrl.trimLeftLandscape = mTrimLeft.minus();
                onPlaySound(mFlyCtrl.trimLeftLandscape);
                break;
            case R.id.iv_left_add:
                mFlyCtrl.trimLeftLandscape = mTrimLeft.add();
                onPlaySound(mFlyCtrl.trimLeftLandscape);
                break;
            case R.id.iv_right_minus:
                mFlyCtrl.trimRightLandscape = mTrimRight.minus();
                onPlaySound(mFlyCtrl.trimRightLandscape);
                break;
            case R.id.iv_right_add:
                mFlyCtrl.trimRightLandscape = mTrimRight.add();
                onPlaySound(mFlyCtrl.trimRightLandscape);
                break;
            // Portrait trim is mirrored: a widget value of 70 is stored as 128 - 70 = 58, so
            // pressing add lowers the stored value.
            case R.id.iv_portrait_minus:
                mFlyCtrl.trimRightPortrait = TRIM_MIDDLE * 2 - mTrimPortrait.minus();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            case R.id.iv_portrait_add:
                mFlyCtrl.trimRightPortrait = TRIM_MIDDLE * 2 - mTrimPortrait.add();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            // In dual view a tap on the video toggles the menu button, which is the only way back
            // to the normal layout.
            case R.id.gl_view:
                if (mIsDual) {
                    if (mIvMenu.getVisibility() == View.VISIBLE) {
                        mIvMenu.setVisibility(View.GONE);
                    } else {
                        mIvMenu.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.iv_wifi:
                startActivity(new Intent(this, WaveActivity.class));
                break;
            // mRatio cycles 1 to 5 and back to 1, and the icon is looked up by name, so drawables
            // ratio1 to ratio5 must exist.
            case R.id.iv_path_ratio:
                mRatio ++;
                if (mRatio > RATIO_BASE) {
                    mRatio = 1;
                }
                int id = getResources().getIdentifier("ratio" + mRatio, "drawable", getPackageName());
                onIvImageSet(mIvRatio, id);
                break;
            // Stopping the path view before closing the dialog halts its path run, then the dialog
            // is cancelled.
            case R.id.iv_path_exit:
                mPathView.stopFly();
                mPathDialog.cancel();
                break;
            case R.id.iv_speech_exit:
                mSpeechFlyView.stopFly();
                mSpeechDialog.cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Only acts if the hand engine exists; before the first frame with the track view visible
     * there is nothing to enable, and onVideoData turns both on when it creates the engine.
     */
    private void openTrack() {
        if(mTrackView.nativeIsHandEnable()) {
            if(!mTrackView.nativeIsHandTrackEnable())
                mTrackView.nativeHandTrackEnable(true);
            if(!mTrackView.nativeIsHandSignalEnable())
                mTrackView.nativeHandSignalEnable(true);
        }
    }
    /**
     * Turns off tracking and signal detection separately, checking each first, so it can be called
     * when either is already off.
     */
    private void closeTrack() {
        if(mTrackView.nativeIsHandTrackEnable())
            mTrackView.nativeHandTrackEnable(false);
        if(mTrackView.nativeIsHandSignalEnable())
            mTrackView.nativeHandSignalEnable(false);
    }

    /**
     * Restores the non-tilt stick modes for the current hand setting and resets the gyroscope icon
     * after unregistering.
     */
    private void onSensorStop() {
        mSensor.unregister();
        onIvImageSet(mIvGyroscope, R.drawable.btn_gyroscope);
        if (mIsRightHand) {
            mLeftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
        } else {
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
    }

    private void onIvImageSet(ImageView v, int resId) {
        v.setImageResource(resId);
    }

    /**
     * Disables the button and restores its image and enabled state after the delay, without
     * touching any control bit.
     */
    private void onIvBitDelayReset(final ImageView iv, final int resID, int delayMillis) {
        if (iv != null) {
            iv.setEnabled(false);
        }
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iv != null) {
                    iv.setImageResource(resID);
                    iv.setEnabled(true);
                }
            }
        }, delayMillis);
    }

    /**
     * Pulses a control bit: it is set now, so the next timer packets carry it, and cleared after
     * the delay. iv may be null, as voice takeoff and land use it with no button.
     */
    private void onIvBitDelayReset(final ImageView iv, final int resID, int delayMillis, final int bit) {
        if (iv != null) {
            iv.setEnabled(false);
        }
        mFlyCtrl.setBit(bit);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iv != null) {
                    iv.setImageResource(resID);
                    iv.setEnabled(true);
                }
                mFlyCtrl.clearBit(bit);
            }
        }, delayMillis);
    }

    /**
     * One switch for every flight-control view, so mIsCtrl and what is on screen stay in step.
     */
    private void onCtrlClick(boolean isCtrl) {
        final int visibility = isCtrl ? View.VISIBLE : View.GONE;
        final int resId = isCtrl ? R.drawable.btn_on : R.drawable.btn_off;
        mIvCtrl.setImageResource(resId);
        mLeftRudder.setVisibility(visibility);
        mRightRudder.setVisibility(visibility);
        mLlLeftTrim.setVisibility(visibility);
        mLlRightTrim.setVisibility(visibility);
        mLlPortraitTrim.setVisibility(visibility);
        mRlCenter.setVisibility(visibility);
        mIvTrack.setVisibility(visibility);
        mIvVoice.setVisibility(visibility);
        mIvTakeoff2.setVisibility(visibility);
        mIvLanding.setVisibility(visibility);
    }

    /**
     * The record-time text is only hidden or shown while a recording runs, so it stays empty
     * otherwise.
     */
    private void onDualViewClick(boolean isDual) {
        mIsDual = isDual;

        int topVisibility = isDual ? View.GONE : View.VISIBLE;
        mLlTopMenu.setVisibility(topVisibility);
        // Reads the record state so the timer text follows the top menu only during a recording.
        if (mSDK.isRecordOpened()) {
            mTvRecord.setVisibility(topVisibility);
        }
        mGlView.setViewDual(isDual);
        mIvMenu.setVisibility(isDual ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles recording; the UI and sound change only if openRecord reports success, while closing
     * always resets them.
     */
    private void onRecordClick() {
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

    /**
     * Starting resets the clock to 0 so the first tick shows one second; stopping clears the shown
     * time.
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

    /**
     * Any level other than 2 or 3, including 4 after a press from 3, is forced back to 1.
     */
    private void onSpeedClick() {
        if (mFlyCtrl.speedLevel == 3) {
            onIvImageSet(mIvSpeed, R.drawable.speed_max);
        } else if (mFlyCtrl.speedLevel == 2) {
            onIvImageSet(mIvSpeed, R.drawable.speed_middle);
        } else {
            mFlyCtrl.speedLevel = 1;
            onIvImageSet(mIvSpeed, R.drawable.speed_min);
        }
    }

    /**
     * In right-hand mode both sticks switch to gravity modes, where the left writes only channel 4
     * and the right only channel 3, leaving 1 and 2 to tilt. In left-hand mode only the right
     * stick switches, and onRudderCallback has no branch for its gravity type, so it writes no
     * channel.
     */
    private void onGyroscopeClick() {
        if (mIsSensorOpened) {
            if (mSensor == null) {
                mSensor = new CFGravitySensor(this, this);
            }
            mSensor.register(SensorManager.SENSOR_DELAY_GAME);

            onIvImageSet(mIvGyroscope, R.drawable.btn_gyroscope_sel);
            if (mIsRightHand) {
                mLeftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY);
                mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY);
            } else {
                mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_GRAVITY);
            }
        } else {
            // The right stick is recentred before its normal mode returns, so it does not sit at a
            // tilt-drawn position.
            mRightRudder.lockToCenter();
            onSensorStop();
        }
    }

    /**
     * Flips the picture only while video is open; otherwise the press does nothing.
     */
    private void onReverseScreen() {
        if (mSDK.isVideoOpened()) {
            mSDK.videoFlip();
        }
    }

    /**
     * Closes hand tracking, the control link and any recording before disconnecting, so nothing is
     * left running when the activity finishes.
     */
    private void doExitActivity() {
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
        GZZVideoActivity.this.finish();
    }

    /**
     * Loads the handedness, builds FlyCtrl, starts at speed level 2 and restores trims.
     */
    private void initData() {
        mIsRightHand = SettingConfig.isRighHand(this);
        mFlyCtrl = new FlyCtrl();
        mFlyCtrl.init();
        // Builds whose app name contains this marker switch FlyCtrl to its other protocol before
        // any packet is sent.
        if (getString(R.string.app_name).contains("JIEJIE")) {
            mFlyCtrl.set2GXProtocol();
        }

        mFlyCtrl.speedLevel = 2;
        int previewResolution = SettingConfig.getPreviewResolution(this);
        // A preview setting of 0 selects stream 3; any other value selects stream 0.
        stream = previewResolution == 0 ? 3 : 0;

        int trimLeftLandscape = SettingConfig.getTrimOffset(this, 1);

        // Slot 1 holding 0 counts as nothing saved, and then all three trims start at TRIM_MIDDLE,
        // 64.
        if (trimLeftLandscape != 0) {
            mFlyCtrl.trimLeftLandscape = SettingConfig.getTrimOffset(this, 1);
            mFlyCtrl.trimRightLandscape = SettingConfig.getTrimOffset(this, 2);
            mFlyCtrl.trimRightPortrait = SettingConfig.getTrimOffset(this, 3);
        } else {
            mFlyCtrl.trimRightPortrait = TRIM_MIDDLE;
            mFlyCtrl.trimRightLandscape = TRIM_MIDDLE;
            mFlyCtrl.trimLeftLandscape = TRIM_MIDDLE;
        }
    }

    /**
     * Registers this activity for data, state-event and alive callbacks on the shared SDK instance
     * and sets its login; the scale option is only turned on for builds whose app name has this
     * marker.
     */
    private void initCam() {
        mSDK = UFOSDK.shareInstance();
        mSDK.setSDKCallback(this);
        mSDK.setSDKStateEventCallback(this);
        mSDK.setSDKTimeAliveCallback(this);
        mSDK.setUser("pilot");
        mSDK.setPwd("PASSWORD_PLACEHOLDER");
        if (getString(R.string.app_name).contains("HX")) {
            mSDK.setScale(true, true);
        }
    }

    /**
     * Wires the voice button, speech recognizer, sticks, trims, buttons and gesture countdown,
     * then hides the flight controls since mIsCtrl starts false.
     */
    private void initViews() {
        mTvGuide = findViewById(R.id.tv_guide);
        mMainIvSpeech = findViewById(R.id.iv_speech_input);
        // Press-to-talk: pressing starts the command grammar search and releasing stops it, and
        // the recognizer then reports through onResult.
        mMainIvSpeech.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mSpeechRecognizer == null) {
                    return true; // no recognizer: its model files could not be read
                }
                switch (event.getAction()) {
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
        // The order of this array is the index order onResult switches on, and its first entry
        // also picks the language: "forward" means English models, anything else Chinese.
        String[] strings = getResources().getStringArray(R.array.commands);
        mCommands = Arrays.asList(strings);
        initSpeechRecognize("forward".equals(strings[0]));

        mLlTopMenu = findViewById(R.id.ll_top_menu);
        mLlLeftTrim = findViewById(R.id.ll_left_trim);
        mLlRightTrim = findViewById(R.id.ll_right_trim);
        mLlPortraitTrim = findViewById(R.id.ll_portrait_trim);
        mRlCenter = findViewById(R.id.rl_center);

        mGlView = findViewById(R.id.gl_view);
        mTrackView = findViewById(R.id.track_view);
        mTrackView.setTipColor(0xff888888);
        mTrackView.setThreshold(0.05f);
        mTrackView.setSignalCallback(this);
        mTrackView.setTrackCallback(this);

        // In right-hand mode the two sticks swap roles and backgrounds, and the portrait trim is
        // moved to the left edge.
        mLeftRudder = findViewById(R.id.rd_left);
        mLeftRudder.setZOrderOnTop(true);
        if (mIsRightHand) {
            mLeftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            mLeftRudder.setBackgroundResource(R.drawable.rocker_right);
        }
        mLeftRudder.setVisibility(View.VISIBLE);
        mLeftRudder.lockToCenter();
        mLeftRudder.setRudderCallback(this);

        mRightRudder = findViewById(R.id.rd_right);
        if (mIsRightHand) {
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
            mRightRudder.setBackgroundResource(R.drawable.rocker_left);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.rudder_size));
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            mLlPortraitTrim.setLayoutParams(params);

        } else {
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
        mRightRudder.setZOrderOnTop(true);
        mRightRudder.setVisibility(View.VISIBLE);
        mRightRudder.setRudderCallback(this);

        // Both sticks also report touches to onTouch, which records whether each is held for the
        // tilt input.
        mLeftRudder.setOnTouchListener(this);
        mRightRudder.setOnTouchListener(this);

        // The thumb button is only found and wired when the setting enables it; otherwise mIvThumb
        // stays null.
        if (SettingConfig.isThumbSnapshot(this)) {
            mIvThumb = findViewById(R.id.iv_thumb);
            mIvThumb.setVisibility(View.VISIBLE);
            mIvThumb.setOnClickListener(this);
        }

        mIvRecord = findViewById(R.id.iv_record);
        mIvSpeed = findViewById(R.id.iv_speed);
        mIvLimit = findViewById(R.id.iv_limit);
        mIvGyroscope = findViewById(R.id.iv_gyroscope);
        mIvRoll = findViewById(R.id.iv_roll);
        mIvHeadless = findViewById(R.id.iv_headless);
        mIvCalibrate = findViewById(R.id.iv_calibration);
        mIvCtrl = findViewById(R.id.iv_ctrl);
        mIvTwocreen = findViewById(R.id.iv_twoscreen);
        mIvMenu = findViewById(R.id.iv_menu);
        mIvVoice = findViewById(R.id.iv_voice);
        mIvTrack = findViewById(R.id.iv_path);
        mIvTakeoff = findViewById(R.id.iv_takeoff);
        mIvEmergency = findViewById(R.id.iv_emergency);
        mIvAround = findViewById(R.id.iv_around);
        mIvTakeoff2 = findViewById(R.id.iv_take_off);
        mIvLanding = findViewById(R.id.iv_landing);
        mTvRecord = findViewById(R.id.tv_record_time);

        mTrimLeft = findViewById(R.id.tm_left);
        mTrimRight = findViewById(R.id.tm_right);
        mTrimPortrait = findViewById(R.id.tm_portrait);
        mTrimLeft.setValue(mFlyCtrl.trimLeftLandscape);
        mTrimRight.setValue(mFlyCtrl.trimRightLandscape);
        // The portrait widget gets the mirrored value, the inverse of the mapping used when its
        // buttons are pressed.
        mTrimPortrait.setValue(TRIM_MIDDLE * 2 - mFlyCtrl.trimRightPortrait);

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
        mIvTakeoff2.setOnClickListener(this);
        mIvLanding.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_snapshot).setOnClickListener(this);
        findViewById(R.id.iv_rev).setOnClickListener(this);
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

        mReadyView = findViewById(R.id.readView);
        // When a countdown ends, style 0 takes a snapshot and style 1 toggles recording.
        // isCounting is cleared 2000 ms later, so no new gesture countdown starts in that gap.
        mReadyView.setDelegate(new ReadyView.AnimEndDelegate() {
            @Override
            public void animEnd(int style) {
                if (style == 0) {
                    onSnapshot();
                } else {
                    onRecordClick();
                }
                sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isCounting = false;
                    }
                }, 2000);
            }
        });

        // Starts with flight controls hidden to match mIsCtrl being false.
        onCtrlClick(false);
    }

    /**
     * Runs on the Timer's own thread, sending 50 ms after start and every 50 ms after. The control
     * link is opened on the first tick with control on, and each tick sends the current FlyCtrl
     * data.
     */
    private void startCtrlTimer() {
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mIsCtrl) {
                    if (!mSDK.isFlyCtrlOpened()) {
                        mSDK.openFlyCtrl();
                    }
                    mSDK.sendFlyCtrlData(mFlyCtrl.getFlyCtrlData());
                }
            }
        }, CTRL_INTERVAL, CTRL_INTERVAL);
    }

    /**
     * Safe to call twice: a null timer is skipped and the field is cleared so startCtrlTimer makes
     * a fresh one.
     */
    private void stopCtrlTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * The shutter sound plays only when the SDK reports the snapshot was taken.
     */
    private void onSnapshot() {
        if (mSDK.snapshot()) {
            playSnapshotSound();
        }
    }

    /**
     * Audible trim feedback: the centre sound when the value equals 64, the side sound for any
     * other value.
     */
    private void onPlaySound(int trimOffset) {
        if (trimOffset == TRIM_MIDDLE) {
            playCenterSound();
        } else {
            playTrimSound();
        }
    }

    /**
     * Each sound player is made on first use and then reused; onDestroy releases those that exist.
     */
    private void playSnapshotSound() {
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

    /**
     * Advances the record clock by one second and shows it; posted from onAliveTimeout.
     */
    private final Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            String recordTime = CFViewUtil.secondToTime(++mTimeSec);
            mTvRecord.setText(recordTime);
        }
    };

    /**
     * Reconnects only if the screen is still in front, so a retry posted before onPause does
     * nothing in the background.
     */
    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsVisiable) {
                mSDK.connect(GZZVideoActivity.this);
            }
        }
    };

    /**
     * The path view drives channels 1 and 2 from its x and y, while any other fly view puts both
     * back to MIDDLE.
     */
    @Override
    public void onFlyViewCallback(CFFlyView v, int x, int y) {
        if (v == mPathView) {
            // Offset is x times 5 times mRatio: x = 2 at ratio 3 gives MIDDLE + 30. Unlike the
            // stick, y is added, not subtracted.
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x*RATIO_BASE*mRatio;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + y*RATIO_BASE*mRatio;
        } else {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE;
        }
    }

    /**
     * The dialog and its views are built once and kept; later calls only show it again.
     */
    private void showPathFlyDialog() {
        if (mPathDialog == null) {
            mPathDialog = new Dialog(this, R.style.AppDialogTheme);
            mPathDialog.setContentView(R.layout.dialog_pathfly);

            mPathView = (CFPathFlyView) mPathDialog.findViewById(R.id.pathview);
            mPathDialog.findViewById(R.id.iv_path_exit).setOnClickListener(this);
            mIvRatio = mPathDialog.findViewById(R.id.iv_path_ratio);

            mPathView.setFlyViewCallback(this);
            mIvRatio.setOnClickListener(this);
        }
        mPathDialog.show();
    }

    /**
     * Sets up the recognizer for the chosen language from model, dictionary and grammar files
     * under the app's pocketsphinx folder, registers the command grammar under
     * App.POCKETSPHINX_COMMAND, and adds this activity as listener.
     */
    private void initSpeechRecognize(boolean isEnglish) {

        SpeechRecognizerSetup recognizerSetup = SpeechRecognizerSetup.defaultSetup();
        try {
            String hmm;
            String dict;
            String gram;
            if (isEnglish) {
                hmm = App.POCKETSPHINX_DIR+"/hmm/en";
                dict = App.POCKETSPHINX_DIR+"/lm/commands_en.dic";
                gram = App.POCKETSPHINX_DIR+"/lm/commands_en.gram";
            } else {
                hmm = App.POCKETSPHINX_DIR+"/hmm/zh";
                dict = App.POCKETSPHINX_DIR+"/lm/commands_zh.dic";
                gram = App.POCKETSPHINX_DIR+"/lm/commands_zh.gram";
            }
            recognizerSetup.setString("-hmm", hmm);
            recognizerSetup.setString("-dict", dict);
            // Float.MIN_VALUE is the smallest positive float, the lowest keyword threshold that
            // can be set.
            recognizerSetup.setKeywordThreshold(Float.MIN_VALUE);
            recognizerSetup.setBoolean("-allphone_ci", true);
            // If getRecognizer throws, the field keeps its old value, null on the first call, and
            // both voice buttons then ignore touches.
            mSpeechRecognizer = recognizerSetup.getRecognizer();
            mSpeechRecognizer.addGrammarSearch(App.POCKETSPHINX_COMMAND, new File(gram));
            mSpeechRecognizer.addListener(this);

        } catch (IOException e) {
            // A failure only prints the stack trace; the screen keeps running without voice
            // control.
            e.printStackTrace();
        }

    }

    /**
     * Builds the speech-fly dialog once with its own press-to-talk button, which works like the
     * main one, and sets up the recognizer again when the dialog is first made.
     */
    private void showSpeechFlyDialog() {
        if (mSpeechDialog == null) {
            mSpeechDialog = new Dialog(this, R.style.AppDialogTheme);
            mSpeechDialog.setContentView(R.layout.dialog_speechfly);

            mIvSpeech = mSpeechDialog.findViewById(R.id.iv_speech_input);
            mSpeechFlyView = (CFVoiceFlyView) mSpeechDialog.findViewById(R.id.speechview);
            mSpeechDialog.findViewById(R.id.iv_speech_exit).setOnClickListener(this);

            mSpeechFlyView.setFlyViewCallback(this);
            mIvSpeech.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mSpeechRecognizer == null) {
                        return true; // no recognizer: its model files could not be read
                    }
                    switch (event.getAction()) {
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

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {

    }

    /**
     * Acts on the last word of the hypothesis, looked up in mCommands. Forward, back, left and
     * right set a channel that stays until something else changes it; up, down and rotate are
     * reset after a delay; takeoff and land pulse a bit.
     */
    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            String text = hypothesis.getHypstr();
            // For "go forward" the last word is "forward", index 0. An empty hypothesis splits to
            // a single empty string, which is not in the list, so indexOf gives -1 and no case
            // runs.
            String[] texts = text.split(" ");
            if (texts != null) {
                String s = texts[texts.length - 1];
                Log.e(TAG, "onResult: " + s);
                int index = mCommands.indexOf(s);
                Log.e("onResult", "onResult: " + index);
                switch (index) {
                    case 0://forward
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        break;
                    case 1://back
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        break;
                    case 2://left
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        break;
                    case 3://right
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        break;
                    case 4://up
                        // Up and down move channel 3 by FLY_MIN for 1000 ms, then it returns to
                        // MIDDLE.
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE + FLY_MIN;
                        onRudderDelayReset(3, 1000);
                        break;
                    case 5://down
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FLY_MIN;
                        onRudderDelayReset(3, 1000);
                        break;
                    case 6://takeoff
                        // No button is passed, so only the bit is pulsed: bit 0 for takeoff, bit 1
                        // for landing, each for 1000 ms.
                        onIvBitDelayReset(null, 0, 1000, 0);
                        break;
                    case 7://land
                        onIvBitDelayReset(null, 0, 1000, 1);
                        break;
                    case 8://rotateleft
                        // Rotation pushes channel 4 by FLY_MIDDLE for 500 ms.
                        mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(4, 500);
                        break;
                    case 9://rotateright
                        mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(4, 500);
                        break;
                }
            }
        }
    }

    /**
     * Puts one channel back to MIDDLE after the delay; it overwrites whatever value the channel
     * holds then, even one set by a stick.
     */
    private void onRudderDelayReset(final int index, int delayMillis) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlyCtrl.rudderData[index] = FlyCtrl.MIDDLE;
            }
        }, delayMillis);
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onTimeout() {

    }

    /**
     * Records press and release for each stick so tilt input knows when one is held.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.rd_left:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouchLeft = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    isTouchLeft = false;
                }
                break;
            case R.id.rd_right:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouchRight = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    isTouchRight = false;
                }
                break;
        }
        // Returning false lets the stick view still handle the touch itself.
        return false;
    }
}

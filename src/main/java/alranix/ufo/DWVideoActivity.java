/*
 * Runs the live-video remote-control screen for a UFOSDK device. It shows the camera stream in a
 * GL view and takes stick, gyroscope, path-drawing, hand-gesture and voice input, folding all of
 * it into one shared FlyCtrl object. A fixed-rate Timer reads that FlyCtrl every CTRL_INTERVAL ms
 * and sends its packet while the control panel is on, so input handlers only write rudderData
 * slots or pulse command bits and never send anything themselves. onResume connects or opens video
 * and starts the timer; onPause closes recording, video, sensor, timer and flight control, then
 * asks the media scanner to index saved files. Timed resets, the recording clock and reconnect
 * retries all go through the static sHandler.
 */
package alranix.ufo;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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
import java.lang.reflect.Method;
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

/**
 * 遥控视频
 */

public class DWVideoActivity extends AppCompatActivity implements View.OnClickListener, UFOSDK.UFOSDKCallback, UFOSDK.UFOSDKTimeAliveCallback,
        UFOSDK.UFOSDKStateEventCallback, CFRudder.CFRudderCallback, CFGravitySensor.GravitySensorCallback, CFFlyView.CFFlyViewCallback, RecognitionListener
        , UPHandView.UPHandSinalCallback, UPHandView.UPHandTrackCallback, View.OnTouchListener {


    private static final String TAG = "DWVideoActivity";

    /**
     * Shared SDK singleton taken in initCam; onResume and every SDK call depend on onCreate having
     * set it first.
     */
    UFOSDK mSDK;
    /**
     * Single source of the control packet: UI-thread handlers write rudderData and bits, and the
     * timer thread reads it through getFlyCtrlData every CTRL_INTERVAL ms.
     */
    FlyCtrl mFlyCtrl;
    /**
     * When true, the timer opens flight control and streams packets; it also decides whether the
     * control widgets are visible, except in dual view, where they are hidden but this flag is
     * left unchanged.
     */
    boolean mIsCtrl = false;
    boolean mIsHeadless;
    /**
     * Starts true to match the lockToCenter call on the left rudder in initViews; the limit button
     * flips it and locks or unlocks that rudder.
     */
    boolean mIsLimit = true;
    /**
     * Read once from settings in initData; it picks which rudder types are used and which slots
     * the gyroscope takes over.
     */
    boolean mIsRightHand;
    /**
     * Alternates the single takeoff button between pulsing bit 0 and pulsing bit 1.
     */
    boolean mIsTakfoff;
    boolean mIsDual;
    /**
     * Cleared by onPause after the sensor is stopped, so the gyroscope is off again after the
     * screen returns.
     */
    boolean mIsSensorOpened;
    /**
     * Video stream index passed to openVideo: 3 when the preview-resolution setting is 0,
     * otherwise 0.
     */
    int stream;
    int frame;
    CFGravitySensor mSensor;

    Timer mTimer;

    /**
     * Seconds shown in the recording clock; reset to 0 by onRecordUI(true) and advanced by one per
     * alive callback while recording.
     */
    int mTimeSec;
    /**
     * Path-fly multiplier, cycled 1 to RATIO_BASE by the ratio button and multiplied with
     * RATIO_BASE in onFlyViewCallback.
     */
    int mRatio = 1;

    ReadyView mReadyView;

    /**
     * Voice command words from the string-array resource; a recognised word's index in this list
     * selects the action in onResult, and the word at index 0 also picks the recognizer language.
     */
    List<String> mCommands;

    /**
     * Set when a hand signal starts the countdown and cleared 2 s after the animation ends, so
     * gestures during the countdown and just after it are ignored; volatile because the SDK hand
     * callbacks set it.
     */
    volatile boolean isCounting;

    boolean isShowSpeechView;
    boolean isTouchLeft;
    boolean isTouchRight;

    /**
     * Milliseconds between control packets, giving 20 packets per second.
     */
    static final int CTRL_INTERVAL = 50;
    /**
     * Stick deflection cap for speed level 2, and the fixed deflection used by voice commands.
     */
    static final int FLY_MIDDLE = 80;
    /**
     * Stick deflection cap for speed level 1.
     */
    static final int FLY_MIN = 40;
    /**
     * Used both as the path-fly offset multiplier and as the highest value mRatio reaches before
     * wrapping to 1.
     */
    static final int RATIO_BASE = 5;
    /**
     * Neutral trim value; portrait trim is stored mirrored as 128 minus the widget value, and 64
     * maps to 64 either way.
     */
    static final int TRIM_MIDDLE = 64;

    /**
     * Created when the class loads and shared by all instances; every delayed bit clear, rudder
     * reset, reconnect retry and record tick is posted here, and these runnables touch views.
     */
    static Handler sHandler = new Handler();

    private MediaPlayer mMpSnapshot;
    private MediaPlayer mMpRecord;
    private MediaPlayer mMpCenter;
    private MediaPlayer mMpSide;

    /**
     * Each run adds one second and shows it formatted, so the clock shows how many alive callbacks
     * have come in since recording started.
     */
    private final Runnable mRecordRunnable = new Runnable() {
        public void run() {
            String strTime = CFViewUtil.secondToTime(++mTimeSec);
            mTvRecord.setText(strTime);
        }
    };
    /**
     * Reconnect retry posted 3 s after a disconnect; it does nothing if the screen was paused
     * meanwhile, because onResume connects again anyway.
     */
    private final Runnable mConnectRunnable = new Runnable() {
        public void run() {
            if (mIsVisiable) {
                mSDK.connect(DWVideoActivity.this);
            }
        }
    };
    boolean mIsVisiable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while the video is live.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_dw);

        // initData must run before initViews, which seeds the trim widgets from mFlyCtrl; initCam
        // runs last and sets mSDK before onResume uses it.
        initData();
        initViews();
        initCam();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsVisiable = true;
        // GL surface resumes before openVideo so frames have a live surface to draw into.
        mGlView.onResume();

        // If the connection is still up, the stream is reopened; otherwise connect, and
        // connectStateChange opens video once the link is up.
        if (mSDK.isConnected()) {
            mSDK.openVideo(stream, mGlView);
        } else {
            mSDK.connect(this);
        }

        if (mIsSensorOpened) mSensor.register(SensorManager.SENSOR_DELAY_NORMAL);

        // A fresh Timer is built on every resume because onPause cancels the previous one, and a
        // cancelled Timer cannot be reused.
        startCtrlTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisiable = false;
        mGlView.onPause();

        // Recording is stopped and its UI reset before closing video, so the recorded file is
        // closed before the next media scan.
        if (mSDK.isRecordOpened()) {
            mSDK.closeRecord();
            onRecordUI(false);
        }
        mSDK.closeVideo();

        // Reverts the rudders to their non-gyroscope types and clears the flag, so the gyroscope
        // is off after resuming.
        if (mIsSensorOpened) {
            onSensorStop();
            mIsSensorOpened = false;
        }

        stopCtrlTimer();
        // Timer is stopped first so no packet is sent after flight control is closed.
        mSDK.closeFlyCtrl();

        // Indexes everything saved under the external-storage UFO folder so snapshots and
        // recordings show up in the gallery.
        refreshToMedia(Environment.getExternalStorageDirectory().getPath() + "/UFO");
    }


    /**
     * Walks the path depth-first, handing each plain file to scanFile2; missing paths and
     * directories whose listing is null or empty are skipped, and a path that is a file is scanned
     * on its own.
     */
    private void refreshToMedia(String path) {
        File f = new File(path);
        if (f.exists()) {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            refreshToMedia(file.getPath());
                        } else {
                            scanFile2(file);
                        }
                    }
                }
            } else {
                scanFile2(f);
            }
        }
    }

    /**
     * 通知媒体库扫描文件
     *
     * @param file
     */
    void scanFile2(File file) {
        // One scanner object per file; the finish listener only logs.
        new SingleMediaScanner(getApplicationContext(), file, new SingleMediaScanner.ScanListener() {
            @Override
            public void onScanFinish() {
                Log.e(TAG, "onScanFinish: ");
            }
        });

    }


    /**
     * 7.0后禁用系统文件Uri暴露异常
     *
     * @param file
     */
    private static Uri forceGetFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // With auto-save on, the three trims go to settings slots 1 to 3, the slots initData reads
        // back; portrait is saved in its mirrored form.
        if (SettingConfig.isParaAutoSave(this)) {
            SettingConfig.setTrimOffset(this, 1, mFlyCtrl.trimLeftLandscape);
            SettingConfig.setTrimOffset(this, 2, mFlyCtrl.trimRightLandscape);
            SettingConfig.setTrimOffset(this, 3, mFlyCtrl.trimRightPortrait);
        }
        // Players are created lazily, so any of them may still be null.
        for (MediaPlayer mp : new MediaPlayer[] {mMpSnapshot, mMpRecord, mMpCenter, mMpSide}) {
            if (mp != null) {
                mp.release();
            }
        }
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.shutdown();
        }
    }

    @Override
    public void onStateEvent(Message msg) {
        // Device-side events: a snapshot plays the shutter sound, and a record event sets the
        // record UI from arg1 (1 means recording) and plays the record sound.
        if (msg.what == DataUtil.C_PHONE_SNAPSHOT) {
            playSnapshotSound();
        } else if (msg.what == DataUtil.C_PHONE_RECOED) {
            onRecordUI(msg.arg1 == 1);
            playRecordSound();
        }
    }


    @Override
    public void onAliveTimeout(int aliveTime) {
        // Recording clock ticks only while recording; the update is posted to sHandler because it
        // changes a TextView.
        if (mSDK.isRecordOpened()) {
            sHandler.post(mRecordRunnable);
        }
    }

    @Override
    public void connectStateChange(boolean connected) {
        if (connected) {
            // Video opens on connect and the GL view is shown again if it was hidden; on
            // disconnect a retry is scheduled 3 s later.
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
    }

    @Override
    public void onHandState(boolean inTrack) {
        Log.e("onHandState: ", " state: " + inTrack);
    }

    @Override
    public void onHandTrack(float x, float y, float w, float h) {
        Log.e("onHandTrack: ", " state: " + x);
    }

    @Override
    public void onHandSignal(float x, float y, float w, float h, float score) {
        Log.e("onHandSignal: ", " state: " + score);
        // Only the first signal starts countdown animation 0; later ones are dropped until
        // isCounting is cleared after the animation.
        if (!isCounting) {
            isCounting = true;
            mReadyView.startAnim(0);
        }
    }

    @Override
    public void onRudderCallback(CFRudder rudder, int offsetX, int offsetY, int maxR) {
        // Offsets scale by getMax()/maxR with integer math, and Y is subtracted so a negative
        // offsetY raises the value; for example maxR 100, offsetX 50 and speed level 1 give MIDDLE
        // + 50*40/100 = MIDDLE + 20. Slot 3 always scales by MIDDLE, so it ignores the speed
        // level.
        if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER) {
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - offsetY * FlyCtrl.MIDDLE / maxR;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + offsetX * getMax() / maxR;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2) {
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - offsetY * getMax() / maxR;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + offsetX * getMax() / maxR;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY) {
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + offsetX * getMax() / maxR;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + offsetX * getMax() / maxR;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - offsetY * getMax() / maxR;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + offsetX * getMax() / maxR;
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * offsetY / maxR;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY) {
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * offsetY / maxR;
        }

        // The roll button stays disabled for 5 s after it is pressed; in that window a deflection
        // of more than 32 from MIDDLE on slot 1 or 2 pulses bit 3 for 500 ms and re-enables the
        // button after that.
        if (!mIvRoll.isEnabled() && (Math.abs(mFlyCtrl.rudderData[1] - FlyCtrl.MIDDLE) > 32 || Math.abs(mFlyCtrl.rudderData[2] - FlyCtrl.MIDDLE) > 32)) {
            onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 500, 3);
        }
    }


    @Override
    public void onSensorCallback(int offsetX, int offsetY, int maxR) {
        // In left-hand mode the right rudder knob is drawn to follow the tilt; the tilt always
        // writes slots 1 and 2 with the same scaling as the sticks.
        if (!mIsRightHand) {
            mRightRudder.drawToPosition(offsetX, offsetY, maxR);
        }
        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + offsetX * getMax() / maxR;
        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - offsetY * getMax() / maxR;
    }

    /**
     * Speed level 1 caps deflection at 40, level 2 at 80, and any other level at MIDDLE, which is
     * the full range.
     */
    private int getMax() {
        if (mFlyCtrl.speedLevel == 1) {
            return FLY_MIN;
        } else if (mFlyCtrl.speedLevel == 2) {
            return FLY_MIDDLE;
        } else {
            return FlyCtrl.MIDDLE;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        doExitActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gl_view:
                // Tapping the video only toggles the menu button in dual view, so that button can
                // bring back the normal layout.
                if (mIsDual) {
                    if (mIvMenu.getVisibility() == View.VISIBLE) {
                        mIvMenu.setVisibility(View.GONE);
                    } else {
                        mIvMenu.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.iv_menu:
                // Leaving dual view restores the control widgets to whatever mIsCtrl holds.
                onDualViewClick(false);
                onCtrlClick(mIsCtrl);
                break;
            case R.id.iv_twoscreen:
                onDualViewClick(true);
                // Dual view hides the controls but leaves mIsCtrl unchanged, so the timer keeps
                // sending packets if control was on.
                onCtrlClick(false);// 双屏不需要显示控制界面
                break;
            case R.id.iv_record:
                onRecordClick();
                break;
            case R.id.iv_snapshot:
                onSnapshot();
                break;
            case R.id.iv_rev:
                onReverseScreen();
                break;
            case R.id.iv_back:
                doExitActivity();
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
            case R.id.iv_speed:
                // Incremented before onSpeedClick, which wraps 4 back to 1, so the cycle from the
                // initial level 2 is 2, 3, 1, 2.
                mFlyCtrl.speedLevel++;
                onSpeedClick();
                break;
            case R.id.iv_gyroscope:
                mIsSensorOpened = !mIsSensorOpened;
                onGyroscopeClick();
                break;
            case R.id.iv_headless:
                // Headless toggles bit 4 persistently instead of pulsing it, and the icon follows
                // the bit's new state.
                mFlyCtrl.reverseBit(4);
                mIsHeadless = mFlyCtrl.isValid(4);
                onIvImageSet(mIvHeadless, mIsHeadless ? R.drawable.btn_headless_sel : R.drawable.btn_headless);
                break;
            case R.id.iv_calibration:
                onIvImageSet(mIvCalibrate, R.drawable.btn_calibration_sel);
                // Calibration pulses bit 7 for 2 s and disables the button during that time.
                onIvBitDelayReset(mIvCalibrate, R.drawable.selector_calibrate, 2000, 7);
                break;
            case R.id.iv_wifi:
                startActivity(new Intent(this, WaveActivity.class));
                break;
            case R.id.iv_roll:
                onIvImageSet(mIvRoll, R.drawable.btn_roll_sel);
                // Roll uses the overload without a bit: it only disables the button for 5 s, which
                // is the window in which onRudderCallback pulses bit 3.
                onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 5000);
                break;
            case R.id.iv_landing:
                onIvImageSet(mIvLanding, R.drawable.btn_landing_sel);
                // Landing, takeoff and emergency pulse bits 1, 0 and 2 for 1 s each while their
                // buttons are disabled.
                onIvBitDelayReset(mIvLanding, R.drawable.btn_landing, 1000, 1);
                break;
            case R.id.iv_take_off:
                onIvImageSet(mIvTakeoff2, R.drawable.btn_takeoff_sel);
                onIvBitDelayReset(mIvTakeoff2, R.drawable.btn_takeoff, 1000, 0);
                break;
            case R.id.iv_emergency:
                onIvImageSet(mIvEmergency, R.drawable.btn_emergency_sel);
                onIvBitDelayReset(mIvEmergency, R.drawable.btn_emergency, 1000, 2);
                break;
            case R.id.iv_takeoff:
                mIsTakfoff = !mIsTakfoff;

                // The icon switches after 1 s to show the opposite action: after a takeoff pulse
                // it shows landing.
                if (mIsTakfoff) {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_landing, 1000, 0);
                } else {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_takeoff, 1000, 1);
                }
                break;
            case R.id.iv_around:
                // Around mode is toggled persistently on bit 5, with the icon read back from the
                // bit.
                mFlyCtrl.reverseBit(5);

                onIvImageSet(mIvAround, mFlyCtrl.isValid(5) ? R.drawable.btn_around_sel : R.drawable.btn_around);
                break;
            case R.id.iv_path:
                showPathFlyDialog();
                break;
            case R.id.iv_voice:
                // Only toggles the guide text and the hold-to-talk button; recognition itself
                // starts in that button's touch listener.
                isShowSpeechView = !isShowSpeechView;

                if (isShowSpeechView) {
                    mTvGuide.setVisibility(View.VISIBLE);
                    mMainIvSpeech.setVisibility(View.VISIBLE);
                } else {
                    mTvGuide.setVisibility(View.GONE);
                    mMainIvSpeech.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_ctrl:
                mIsCtrl = !mIsCtrl;
                onCtrlClick(mIsCtrl);
                break;
            case R.id.iv_speech_exit:
                mSpeechFlyView.stopFly();
                mSpeechDialog.cancel();
                break;
            case R.id.iv_path_ratio:
                // Pre-increment, then wrap: 5 becomes 6, which is above RATIO_BASE, so it wraps to
                // 1; the icon is looked up as drawable ratio1 to ratio5 by name.
                mRatio = ++mRatio > RATIO_BASE ? 1 : mRatio;
                int ratio = getResources().getIdentifier("ratio" + mRatio, "drawable", getPackageName());
                onIvImageSet(mIvRatio, ratio);
                break;
            case R.id.iv_path_exit:
                mPathView.stopFly();
                mPathDialog.cancel();
                break;
            case R.id.iv_left_add:
                // CFTrim returns the new value and FlyCtrl stores it; the center sound plays only
                // when the value lands on TRIM_MIDDLE.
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
                // Portrait trim is mirrored, so a widget value of 70 is stored as 58; initViews
                // applies the same 128 minus step when seeding the widget.
                mFlyCtrl.trimRightPortrait = 128 - mTrimPortrait.add();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            case R.id.iv_portrait_minus:
                mFlyCtrl.trimRightPortrait = 128 - mTrimPortrait.minus();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
        }
    }

    /**
     * Unregisters the sensor and gives the rudders back their normal types; in left-hand mode only
     * the right rudder changes, because the left one stays LEFT_RUDDER throughout.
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

    private void onIvImageSet(ImageView iv, int resId) {
        iv.setImageResource(resId);
    }

    /**
     * Disables the button for the delay, then restores the given image and re-enables it; no
     * FlyCtrl bit is touched.
     */
    private void onIvBitDelayReset(final ImageView iv, final int resId, int delay) {
        if (iv != null) {
            iv.setEnabled(false);
        }
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iv != null) {
                    iv.setImageResource(resId);
                    iv.setEnabled(true);
                }
            }
        }, delay);
    }

    /**
     * Holds the bit set for the delay, then clears it on sHandler; iv may be null so voice
     * commands can pulse bits without a button. When the same bit overlaps, the earliest pending
     * clear ends both pulses.
     */
    private void onIvBitDelayReset(final ImageView iv, final int resId, int delay, final int bit) {
        if (iv != null) {
            iv.setEnabled(false);
        }
        mFlyCtrl.setBit(bit);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iv != null) {
                    iv.setImageResource(resId);
                    iv.setEnabled(true);
                }
                mFlyCtrl.clearBit(bit);
            }
        }, delay);
    }

    /**
     * Shows or hides every flight-control widget together and sets the on/off icon; the caller
     * keeps mIsCtrl, which is what gates sending.
     */
    private void onCtrlClick(boolean isCtrl) {
        int res;
        int visibility;

        if (isCtrl) {
            res = R.drawable.btn_on;
            visibility = View.VISIBLE;
        } else {
            res = R.drawable.btn_off;
            visibility = View.GONE;
        }

        mIvCtrl.setImageResource(res);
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

    private void onDualViewClick(boolean isDual) {
        mIsDual = isDual;

        // Dual view hides the top menu and shows the menu button to get back; the record clock is
        // only touched while recording, so it stays empty otherwise.
        int visibility = mIsDual ? View.GONE : View.VISIBLE;
        mLlTopMenu.setVisibility(visibility);

        if (mSDK.isRecordOpened()) {
            mTvRecord.setVisibility(visibility);
        }

        mGlView.setViewDual(mIsDual);
        mIvMenu.setVisibility(mIsDual ? View.VISIBLE : View.GONE);
    }


    private void onRecordClick() {
        if (mSDK.isRecordOpened()) {
            mSDK.closeRecord();
            onRecordUI(false);
            playRecordSound();
        } else if (mSDK.openRecord()) {
            onRecordUI(true);
            playRecordSound();
        }
    }

    private void onRecordUI(boolean isRecording) {
        if (isRecording) {
            // Starting a recording resets the clock count; stopping it clears the displayed time.
            mTimeSec = 0;
            mIvRecord.setImageResource(R.drawable.btn_record_sel);
        } else {
            mIvRecord.setImageResource(R.drawable.btn_record);
            mTvRecord.setText("");
        }
    }


    private void onSpeedClick() {
        // Any level other than 2 or 3 is forced to 1, which is how the increment in onClick wraps
        // around.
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
        if (mIsSensorOpened) {
            // The sensor is created on first use and registered at game rate; right-hand mode
            // hands slots 1 and 2 to the tilt by switching both rudders to their gravity types.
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
            // The right rudder is locked to center before the sensor stops, so its knob is back at
            // rest when the stick type changes.
            mRightRudder.lockToCenter();
            onSensorStop();
        }
    }

    /**
     * 反转显示
     */
    private void onReverseScreen() {
        if (mSDK.isVideoOpened()) {
            mSDK.videoFlip();
        }
    }

    private void doExitActivity() {
        // Closes flight control and recording before disconnecting, then finishes the screen.
        if (mSDK.isFlyCtrlOpened()) {
            mSDK.closeFlyCtrl();
        }

        if (mSDK.isRecordOpened()) {
            mSDK.closeRecord();
        }
        mSDK.disconnect();
        finish();
    }

    private void initData() {
        mIsRightHand = SettingConfig.isRighHand(this);
        mFlyCtrl = new FlyCtrl();
        mFlyCtrl.init();
        // Builds whose app name contains this marker switch FlyCtrl to its alternate protocol
        // before any packet is built.
        if (getString(R.string.app_name).contains("JIEJIE")) {
            mFlyCtrl.set2GXProtocol();
        }

        mFlyCtrl.speedLevel = 2;
        stream = SettingConfig.getPreviewResolution(this) == 0 ? 3 : 0;
        // Saved trims are used only when slot 1 is non-zero; otherwise all three start at
        // TRIM_MIDDLE.
        if (SettingConfig.getTrimOffset(this, 1) == 0) {
            mFlyCtrl.trimLeftLandscape = mFlyCtrl.trimRightLandscape = mFlyCtrl.trimRightPortrait = TRIM_MIDDLE;
        } else {
            mFlyCtrl.trimLeftLandscape = SettingConfig.getTrimOffset(this, 1);
            mFlyCtrl.trimRightLandscape = SettingConfig.getTrimOffset(this, 2);
            mFlyCtrl.trimRightPortrait = SettingConfig.getTrimOffset(this, 3);
        }
    }


    private void initCam() {
        mSDK = UFOSDK.shareInstance();
        // All three callbacks route to this activity on the shared SDK, which is what drives
        // connectStateChange, onVideoData, onStateEvent and onAliveTimeout.
        mSDK.setSDKCallback(this);
        mSDK.setSDKStateEventCallback(this);
        mSDK.setSDKTimeAliveCallback(this);
        mSDK.setUser("demo_user");
        mSDK.setPwd("PASSWORD_PLACEHOLDER");
        mSDK.setCreateBeauty(getApplicationContext(), true, 0.3f, 10f);

        // Builds whose app name contains this marker turn on SDK scaling.
        if (getString(R.string.app_name).contains("HX")) {
            mSDK.setScale(true, true);
        }
    }


    LinearLayout mLlLeftTrim;
    View mRlCenter;
    LinearLayout mLlRightTrim;
    LinearLayout mLlPortraitTrim;


    GLRGBView mGlView;
    CFRudderGD mLeftRudder;
    CFRudderGD mRightRudder;

    LinearLayout mLlTopMenu;

    ImageView mIvThumb;
    ImageView mIvTwocreen;
    ImageView mIvRecord;
    ImageView mIvSpeed;
    ImageView mIvLimit;
    ImageView mIvHeadless;
    ImageView mIvCalibrate;
    ImageView mIvWifi;
    ImageView mIvGyroscope;
    ImageView mIvRoll;

    ImageView mIvMenu;

    ImageView mIvTrack;
    ImageView mIvTakeoff;
    ImageView mIvEmergency;
    ImageView mIvAround;

    ImageView mIvTakeoff2;
    ImageView mIvLanding;
    ImageView mIvCtrl;


    TextView mTvRecord;


    CFTrim mTrimLeft;
    CFTrim mTrimRight;
    CFTrim mTrimPortrait;

    ImageView mIvRatio;
    ImageView mIvVoice;
    ImageView mMainIvSpeech;

    TextView mTvGuide;

    CFVoiceFlyView mSpeechFlyView;
    CFPathFlyView mPathView;

    Dialog mSpeechDialog;
    Dialog mPathDialog;
    ImageView mIvSpeech;

    SpeechRecognizer mSpeechRecognizer;

    private void initViews() {
        mTvGuide = (TextView) findViewById(R.id.tv_guide);
        mMainIvSpeech = (ImageView) findViewById(R.id.iv_speech_input);

        // Hold to talk: press starts the grammar search registered in initSpeechRecognize, and
        // release stops it, which delivers the final result to onResult.
        mMainIvSpeech.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mSpeechRecognizer == null) {
                    return true; // no recognizer: its model files could not be read
                }
                switch (motionEvent.getAction()) {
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


        mCommands = Arrays.asList(getResources().getStringArray(R.array.commands));
        // Language is picked by whether the first command word is forward: English models if so,
        // Chinese otherwise.
        initSpeechRecognize("forward".equals(mCommands.get(0)));

        mLlTopMenu = (LinearLayout) findViewById(R.id.ll_top_menu);
        mLlLeftTrim = (LinearLayout) findViewById(R.id.ll_left_trim);
        mLlRightTrim = (LinearLayout) findViewById(R.id.ll_right_trim);
        mLlPortraitTrim = (LinearLayout) findViewById(R.id.ll_portrait_trim);
        mRlCenter = (LinearLayout) findViewById(R.id.rl_center);
        mGlView = (GLRGBView) findViewById(R.id.gl_view);

        mLeftRudder = (CFRudderGD) findViewById(R.id.rd_left);
        mLeftRudder.setZOrderOnTop(true);

        // In right-hand mode both rudders use the MODE2 mapping with swapped backgrounds, and the
        // portrait trim is moved to the left edge, centered vertically at the rudder height.
        if (mIsRightHand) {
            mLeftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            mLeftRudder.setBackgroundResource(R.drawable.rocker_right);
        }

        mLeftRudder.setVisibility(View.VISIBLE);
        mLeftRudder.lockToCenter();
        mLeftRudder.setRudderCallback(this);

        mRightRudder = (CFRudderGD) findViewById(R.id.rd_right);

        if (mIsRightHand) {
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
            mRightRudder.setBackgroundResource(R.drawable.rocker_left);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.rudder_size));
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            mLlPortraitTrim.setLayoutParams(params);
        } else {
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }

        mRightRudder.setZOrderOnTop(true);
        mRightRudder.setVisibility(View.VISIBLE);
        mRightRudder.setRudderCallback(this);

        // This listener records whether each rudder is being touched and returns false, so the
        // rudder's own touch handling still runs.
        mLeftRudder.setOnTouchListener(this);
        mRightRudder.setOnTouchListener(this);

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
        mIvTakeoff2 = (ImageView) findViewById(R.id.iv_take_off);
        mIvLanding = (ImageView) findViewById(R.id.iv_landing);
        mTvRecord = (TextView) findViewById(R.id.tv_record_time);
        mTrimLeft = (CFTrim) findViewById(R.id.tm_left);
        mTrimRight = (CFTrim) findViewById(R.id.tm_right);
        mTrimPortrait = (CFTrim) findViewById(R.id.tm_portrait);
        // Trim widgets are seeded from initData's values; portrait is mirrored back with 128
        // minus.
        mTrimLeft.setValue(mFlyCtrl.trimLeftLandscape);
        mTrimRight.setValue(mFlyCtrl.trimRightLandscape);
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

        mReadyView = (ReadyView) findViewById(R.id.readView);
        // Animation 0, started by a hand signal, takes a snapshot; any other index toggles
        // recording. isCounting is cleared 2 s later so one gesture cannot fire again at once.
        mReadyView.setDelegate(new ReadyView.AnimEndDelegate() {
            @Override
            public void animEnd(int animIndex) {
                if (animIndex == 0) {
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

        onCtrlClick(false); // 初始隐藏控制界面
    }

    private void startCtrlTimer() {
        mTimer = new Timer();
        // Runs on the Timer's own thread: while control is on it opens flight control lazily on
        // the first tick and then sends the current FlyCtrl packet each tick.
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

    private void stopCtrlTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    private void onSnapshot() {
        if (mSDK.snapshot()) {
            playSnapshotSound();
        }
    }

    private void onPlaySound(int value) {
        // Center sound when the trim is back at neutral, side sound otherwise.
        if (value == TRIM_MIDDLE) {
            playCenterSound();
        } else {
            playTrimSound();
        }
    }

    /**
     * Each player is created on first use and kept until onDestroy releases it.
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

    @Override
    public void onFlyViewCallback(CFFlyView flyView, int offsetX, int offsetY) {
        // Path offsets scale by RATIO_BASE times mRatio with no clamp here: offsetX 3 at ratio 2
        // gives MIDDLE + 30. Any other fly view sets both slots back to MIDDLE.
        if (flyView == mPathView) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + offsetX * RATIO_BASE * mRatio;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + offsetY * RATIO_BASE * mRatio;
        } else {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE;
        }
    }

    private void showPathFlyDialog() {
        // The dialog and its views are built once and reused on later opens.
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


    /**
     * 初始化语音识别
     *
     * @param isEnglish 是否是英文
     */
    private void initSpeechRecognize(boolean isEnglish) {
        SpeechRecognizerSetup setup = SpeechRecognizerSetup.defaultSetup();
        try {
            String hmmdir, dict, gram;
            if (isEnglish) {
                hmmdir = App.POCKETSPHINX_DIR + "/hmm/en";
                dict = App.POCKETSPHINX_DIR + "/lm/commands_en.dic";
                gram = App.POCKETSPHINX_DIR + "/lm/commands_en.gram";
            } else {
                hmmdir = App.POCKETSPHINX_DIR + "/hmm/zh";
                dict = App.POCKETSPHINX_DIR + "/lm/commands_zh.dic";
                gram = App.POCKETSPHINX_DIR + "/lm/commands_zh.gram";
            }

            // Acoustic model and dictionary come from App.POCKETSPHINX_DIR; the grammar file is
            // attached separately as a named search.
            setup.setString("-hmm", hmmdir);
            setup.setString("-dict", dict);

            // Float.MIN_VALUE makes the keyword threshold as permissive as a float allows.
            setup.setKeywordThreshold(Float.MIN_VALUE);
            setup.setBoolean("-allphone_ci", true);

            // If getRecognizer throws, mSpeechRecognizer stays null, which the touch listeners
            // check for before starting or stopping listening.
            mSpeechRecognizer = setup.getRecognizer();
            // Registered under App.POCKETSPHINX_COMMAND, the same name passed to startListening.
            mSpeechRecognizer.addGrammarSearch(App.POCKETSPHINX_COMMAND, new File(gram));
            mSpeechRecognizer.addListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void showSpeechFlyDialog() {
        // Builds the speech dialog once, wiring its exit button and fly-view callback and a
        // hold-to-talk listener like the main one; the dialog is not shown here.
        if (mSpeechDialog == null) {
            mSpeechDialog = new Dialog(this, R.style.AppDialogTheme);
            mSpeechDialog.setContentView(R.layout.dialog_speechfly);
            mIvSpeech = (ImageView) mSpeechDialog.findViewById(R.id.iv_speech_input);
            mSpeechFlyView = (CFVoiceFlyView) mSpeechDialog.findViewById(R.id.speechview);
            mSpeechDialog.findViewById(R.id.iv_speech_exit).setOnClickListener(this);
            mSpeechFlyView.setFlyViewCallback(this);
            mIvSpeech.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mSpeechRecognizer == null) {
                        return true; // no recognizer: its model files could not be read
                    }
                    switch (motionEvent.getAction()) {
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
        }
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

    @Override
    public void onResult(Hypothesis hypothesis) {

        if (hypothesis != null) {
            // Only the last word of the hypothesis counts; a word not in mCommands gives index -1
            // and matches no case.
            String[] words = hypothesis.getHypstr().split(" ");
            if (words != null) {
                String text = words[words.length - 1];
                Log.e(TAG, "onResult: " + text);
                int cmd = mCommands.indexOf(text);

                Log.e("onResult", "onResult: " + cmd);

                switch (cmd) {
                    case 0:
                        // Indices 0 to 5 push slot 2, 1 or 3 by FLY_MIDDLE in either direction for
                        // 1 s; 6 and 7 pulse bits 0 and 1; 8 and 9 push slot 4 for 500 ms.
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(2, 1000);
                        break;
                    case 1:
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(2, 1000);
                        break;
                    case 2:
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(1, 1000);
                        break;
                    case 3:
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(1, 1000);
                        break;
                    case 4:
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(3, 1000);
                        break;
                    case 5:
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(3, 1000);
                        break;
                    case 6:
                        onIvBitDelayReset(null, 0, 1000, 0);
                        break;
                    case 7:
                        onIvBitDelayReset(null, 0, 1000, 1);
                        break;
                    case 8:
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

    /**
     * Puts one rudder slot back to MIDDLE after the delay, ending a voice-command movement.
     */
    private void onRudderDelayReset(final int index, int delay) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlyCtrl.rudderData[index] = FlyCtrl.MIDDLE;
            }
        }, delay);
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onTimeout() {

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Tracks press and release per rudder; returning false leaves the event to the rudder
        // view's own handling.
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
        return false;
    }



}

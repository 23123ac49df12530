/*
 * Shows the live video stream that UFOSDK delivers and turns on-screen sticks, the tilt sensor, a
 * drawn path, spoken commands and hand gestures into flight-control data. Every input writes into
 * one shared FlyCtrl object: its rudderData slots (1 roll, 2 pitch, 3 throttle, 4 yaw) and its
 * command bits. A 50 ms timer thread reads that object and sends it through the SDK while controls
 * are shown. Bit commands are pulses: a bit is set, then cleared by a delayed runnable on
 * sHandler. onCreate must run initData before initViews, because the views read the trims and hand
 * mode that initData loads. onResume connects or opens video and starts the timer, and onPause
 * undoes both.
 */
package alranix.ufo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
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

public class GZVideoActivity extends AppCompatActivity implements View.OnClickListener, UFOSDK.UFOSDKCallback,
    UFOSDK.UFOSDKTimeAliveCallback, UFOSDK.UFOSDKStateEventCallback, CFRudder.CFRudderCallback,
    CFGravitySensor.GravitySensorCallback, CFFlyView.CFFlyViewCallback, RecognitionListener, UPHandView.UPHandSinalCallback,
    UPHandView.UPHandTrackCallback {

    /**
     * Shared by every delayed action in this class: button re-enables, bit clears, stick
     * re-centering, reconnect retries and record-time updates. It is bound to the looper of the
     * thread that first loads the class.
     */
    static Handler sHandler = new Handler();

    /**
     * Trim value that counts as centered. onPlaySound plays the center sound only when a trim
     * equals it exactly, and initData uses it for all three trims when none are saved.
     */
    static final int TRIM_MIDDLE = 64;
    /**
     * Stick deflection at speed level 1 (see getMax). Spoken up and down commands also use it as
     * their throttle offset.
     */
    static final int FLY_MIN = 40;
    /**
     * Stick deflection at speed level 2. Spoken move and turn commands use it as a fixed offset.
     */
    static final int FLY_MIDDLE = 80;
    /**
     * Used twice: as the step multiplier for path flying and as the largest path ratio before
     * mRatio wraps back to 1.
     */
    static final int RATIO_BASE = 5;
    /**
     * Period in milliseconds between control packets, so about 20 packets a second while controls
     * are on.
     */
    static final int CTRL_INTERVAL = 50;

    UFOSDK mSDK;
    GLRGBView mGlView;
    Timer mTimer;

    ImageView mIvRecord;
    ImageView mIvSpeed;
    ImageView mIvLimit;
    ImageView mIvGyroscope;
    ImageView mIvRoll;
    ImageView mIvHeadless;
    ImageView mIvCalibrate;
    ImageView mIvCtrl;
    ImageView mIvTwocreen;
    ImageView mIvMenu;
    ImageView mIvVoice;
    ImageView mIvTrack;
    ImageView mIvTakeoff;
    ImageView mIvEmergency;
    ImageView mIvAround;
    ImageView mIvRatio;
    ImageView mIvThumb;
    ImageView mIvSpeech;

    TextView mTvRecord;
    TextView mTvWifi;
    LinearLayout mLlLeftTrim;
    LinearLayout mLlRightTrim;
    LinearLayout mLlPortraitTrim;
    LinearLayout mLlTopMenu;
    View mRlCenter;

    CFTrim mTrimLeft;
    CFTrim mTrimRight;
    CFTrim mTrimPortrait;

    CFRudderGD mLeftRudder;
    CFRudderGD mRightRudder;

    /**
     * Shared control state. The UI thread writes it, and the timer thread reads it through
     * getFlyCtrlData.
     */
    FlyCtrl mFlyCtrl;
    /**
     * Seconds shown on the record label. onRecordUI resets it to zero when recording starts, and
     * mRecordRunnable advances it once per alive-timeout callback.
     */
    int mTimeSec;

    boolean mIsDual;
    /**
     * While false, the timer sends nothing and tilt input is ignored. Dual view hides the sticks
     * without changing it.
     */
    boolean mIsCtrl = false;
    boolean mIsTakfoff;
    /**
     * Set only between onResume and onPause. Reconnect retries check it, so they stop once the
     * screen is in the background.
     */
    boolean mIsVisiable;
    /**
     * onPause forces it back to false, so the sensor is always off after the screen returns.
     */
    boolean mIsSensorOpened;
    boolean mIsRightHand;
    boolean mIsHeadless;
    boolean mIsLimit = true;
    /**
     * Path-flying multiplier, cycled 1 to RATIO_BASE by the ratio button.
     */
    int mRatio = 1;

    /**
     * Command words in the same order as the cases in onResult. A word's index in this list is the
     * case that runs.
     */
    List<String> mCommands;

    Dialog mPathDialog;
    CFPathFlyView mPathView;

    CFGravitySensor mSensor;

    Dialog mSpeechDialog;
    CFVoiceFlyView mSpeechFlyView;
    SpeechRecognizer mSpeechRecognizer;

    /**
     * Stream selector passed to openVideo: 3 when the preview resolution setting is 0, otherwise
     * 0.
     */
    int stream;

    private MediaPlayer mMpCenter;
    private MediaPlayer mMpSide;
    private MediaPlayer mMpRecord;
    private MediaPlayer mMpSnapshot;

    UPHandView mTrackView;
    /**
     * Countdown overlay. When its animation ends it takes a snapshot (type 0) or toggles recording
     * (any other type).
     */
    ReadyView mReadyView;

    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_gz);
        // initData runs first because initViews reads the hand mode and trim values it loads.
        initData();
        initViews();
        // Callbacks are registered here, before onResume can trigger connect or openVideo.
        initCam();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsVisiable = true;
        mGlView.onResume();
        // A live connection only needs the video reopened. Otherwise connectStateChange opens the
        // video once connect succeeds.
        if (mSDK.isConnected()) {
            mSDK.openVideo(stream, mGlView);
        } else {
            mSDK.connect(this);
        }

        if (mIsSensorOpened) {
            mSensor.register(SensorManager.SENSOR_DELAY_NORMAL);
        }
        // A new Timer is created on every resume because onPause cancels the old one, and a
        // cancelled Timer cannot be reused.
        startCtrlTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisiable = false;
        mGlView.onPause();
        // Recording is closed before the video, and the record button is reset so its state
        // matches the SDK on return.
        if (mSDK.isRecordOpened()) {
            mSDK.closeRecord();
            onRecordUI(false);
        }
        mSDK.closeVideo();
        if (mIsSensorOpened) {
            onSensorStop();
            mIsSensorOpened = false;
        }
        // The timer is stopped before the control channel is closed, so no later tick reopens the
        // channel with openFlyCtrl.
        stopCtrlTimer();
        mSDK.closeFlyCtrl();
        // Asks the media scanner to scan the UFO folder on external storage, so the system media
        // index can see the files there.
        File file = new File("/mnt/sdcard/UFO");
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        sendBroadcast(intent);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Trims are saved only when auto-save is on. Slots 1 to 3 must match the slots initData
        // reads back.
        if (SettingConfig.isParaAutoSave(this)) {
            SettingConfig.setTrimOffset(this, 1, mFlyCtrl.trimLeftLandscape);
            SettingConfig.setTrimOffset(this, 2, mFlyCtrl.trimRightLandscape);
            SettingConfig.setTrimOffset(this, 3, mFlyCtrl.trimRightPortrait);
        }
        // Frees the native hand detector, which onVideoData may have created.
        mTrackView.nativeHandDestroy();
        // Each player is created lazily on first use, so any of them may still be null.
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
        // snapshot taken, or record state changed
        if (msg.what == DataUtil.C_PHONE_SNAPSHOT) {
            playSnapshotSound();
        } else if (msg.what == DataUtil.C_PHONE_RECOED) {
            onRecordUI(msg.arg1 == 1);
            playRecordSound();
        }
    }

    /**
     * During recording, each alive-timeout callback posts mRecordRunnable, which adds one to
     * mTimeSec and redraws the label.
     */
    @Override
    public void onAliveTimeout(int aliveTime) {
        if (mSDK.isRecordOpened()) {
            // Posting hands the text update to sHandler's thread instead of running it on the
            // SDK's calling thread.
            sHandler.post(mRecordRunnable);
        }
    }

    /**
     * Video is opened only after a successful connection. A disconnect schedules mConnectRunnable,
     * so repeated failures retry every 3 seconds while the screen is visible.
     */
    @Override public void connectStateChange(boolean isConnected) {
        if (isConnected) {
            mSDK.openVideo(stream, mGlView);
            if (mGlView.getVisibility() == View.GONE) {
                mGlView.setVisibility(View.VISIBLE);
            }
        } else {
            sHandler.postDelayed(mConnectRunnable, 3000);
        }
    }

    /**
     * Volatile because the hand callbacks and the countdown end set it, while onVideoData reads it
     * on the thread that delivers frames. While it is true, no frames reach the detector.
     */
    volatile boolean isCounting;
    /**
     * Frame counter used to thin out detector input. It counts 1, 2, 3, 4, then resets to 0 and
     * feeds that frame.
     */
    int frame;
    @Override public void onVideoData(long ptr, byte[] data, int width, int height) {
        mGlView.displayVideo(ptr, width, height);
        // The native detector is created lazily on a visible frame, because it takes this frame's
        // pointer and size. The model files are read from the app assets.
        if (mTrackView.getVisibility() == View.VISIBLE) {
            if (!mTrackView.nativeIsHandEnable()) {
                String[] array = new String[3];
                array[0] = "yolov3_thumb_400_256.dlc";
                array[1] = "yolov3_palm_128.dlc";
                array[2] = "yolov3_palm_256.dlc";
                mTrackView.nativeHandCreate(getAssets(), array, ptr, width, height);
                mTrackView.nativeHandSignalInterval(1);
                mTrackView.nativeHandTrackEnable(true);
                mTrackView.nativeHandSignalEnable(true);
            }

            // feed every fourth frame to the hand detector while no countdown runs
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
     * A false state schedules tracking to be re-enabled after 5 seconds, but only if the track
     * view is still visible then and tracking is still off.
     */
    @Override public void onHandState(boolean inTrack) {
        Log.e("onHandState: ", " state: " + inTrack);
        if (!inTrack) {
            sHandler.postDelayed(new Runnable() {
                @Override public void run() {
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

    /**
     * A tracked hand starts the record countdown (type 1). Tracking is switched off at once so one
     * gesture cannot start it again, and onHandState(false) re-arms it 5 seconds later.
     */
    @Override public void onHandTrack(float x, float y, float w, float h) {
        Log.e("onHandTrack: ", " state: " + x);
        // The guard makes a callback that arrives after tracking was disabled do nothing.
        if (mTrackView.nativeIsHandTrackEnable()) {
            isCounting = true;
            mReadyView.startAnim(1);
            Log.e("onHandTrack: ", " close: ");
            mTrackView.nativeHandTrackEnable(false);
            onHandState(false);
        }
    }

    /**
     * A signal gesture starts the snapshot countdown (type 0), but only when no countdown is
     * already running.
     */
    @Override
    public void onHandSignal(float x, float y, float w, float h, float score) {
        Log.e("onHandSignal: ", " state: " + score);
        if (!isCounting) {
            isCounting = true;
            mReadyView.startAnim(0);
        }
    }

    // rudderData indices: 1 roll, 2 pitch, 3 throttle, 4 yaw
    @Override public void onRudderCallback(CFRudder rudder, int x, int y, int max) {
        if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER) {
            // Throttle is not scaled by speed level: y equal to -max gives twice MIDDLE, and y
            // equal to max gives 0.
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * y / max;
            // Yaw is scaled by getMax. For example, at speed level 2 a stick at half of max gives
            // MIDDLE + 80/2 = MIDDLE + 40. The multiplication happens before the division, so
            // small x values are not truncated to zero early.
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / max;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2) {
            // Mode 2 puts pitch on the left stick, with the same speed scaling as the other axes.
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y * getMax() / max;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / max;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY) {
            // In gravity mode only yaw comes from the left stick, because the tilt sensor supplies
            // pitch.
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / max;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER) {
            // No branch handles RIGHT_RUDDER_GRAVITY, so in left-hand gravity mode the right stick
            // changes no data, and roll and pitch come only from onSensorCallback.
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * getMax() / max;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y * getMax() / max;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * getMax() / max;
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * y / max;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY) {
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FlyCtrl.MIDDLE * y / max;
        }

        // A disabled roll button means a roll is armed: the roll button disables it for 5 seconds.
        // Within that window, moving roll or pitch more than 32 from MIDDLE pulses control bit 3
        // for 500 ms.
        if (!mIvRoll.isEnabled()) {
            if (Math.abs(mFlyCtrl.rudderData[1] - FlyCtrl.MIDDLE) > 32 || Math.abs(
                mFlyCtrl.rudderData[2] - FlyCtrl.MIDDLE) > 32) {
                onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 500, 3);
            }
        }
    }

    /**
     * Called by CFGravitySensor, which onGyroscopeClick creates with this activity as its
     * callback.
     */
    @Override public void onSensorCallback(int x, int y, int range) {
        if (mIsCtrl) {
            if (!mIsRightHand) {
                mRightRudder.drawToPosition(x, y, range);
            }
            // range is the divisor, so it must be non-zero. Roll and pitch follow the tilt only while
            // controls are shown. The rudder is drawn to the tilt only in left-hand mode, since
            // right-hand gravity mode moves the right stick to throttle.
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * getMax() / range;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y * getMax() / range;
        }
    }

    /**
     * Maps speed level 1 to FLY_MIN (40) and level 2 to FLY_MIDDLE (80). Any other level, in
     * practice 3, gives the full FlyCtrl.MIDDLE.
     */
    private int getMax() {
        if (mFlyCtrl.speedLevel == 1) {
            return FLY_MIN;
        } else if (mFlyCtrl.speedLevel == 2) {
            return FLY_MIDDLE;
        }
        return FlyCtrl.MIDDLE;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        doExitActivity();
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_add:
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
                // The portrait trim is stored mirrored around 128. For example, a displayed value
                // of 70 is stored as 58, and initViews applies the same 128 - value when loading
                // it back into the view.
                mFlyCtrl.trimRightPortrait = 128 - mTrimPortrait.add();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            case R.id.iv_portrait_minus:
                mFlyCtrl.trimRightPortrait = 128 - mTrimPortrait.minus();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            case R.id.iv_back:
                doExitActivity();
                break;
            case R.id.iv_headless:
                // Headless and around (bit 5) are lasting toggles of their bits, unlike the pulsed
                // commands that onIvBitDelayReset clears.
                mFlyCtrl.reverseBit(4);
                mIsHeadless = mFlyCtrl.isValid(4);
                onIvImageSet(mIvHeadless, mIsHeadless ? R.drawable.btn_headless_sel : R.drawable.btn_headless);
                break;
            case R.id.iv_calibration:
                onIvImageSet(mIvCalibrate, R.drawable.btn_calibration_sel);
                // Calibration holds bit 7 for 2 seconds. The button stays disabled until the bit
                // is cleared, so it cannot be pulsed again while the bit is set.
                onIvBitDelayReset(mIvCalibrate, R.drawable.selector_calibrate, 2000, 7);
                break;
            case R.id.iv_ctrl:
                // Only toggles the flag the control timer reads. The timer opens the control
                // channel on its next tick after this turns on.
                mIsCtrl = !mIsCtrl;
                onCtrlClick(mIsCtrl);
                break;
            case R.id.iv_speed:
                // onSpeedClick wraps the value, so the levels cycle 1, 2, 3, 1: a value of 4 falls
                // into its else branch and becomes 1.
                mFlyCtrl.speedLevel++;
                onSpeedClick();
                break;
            case R.id.iv_limit:
                // While limited, the left stick springs back to center. Unlocking also releases
                // its bottom lock.
                mIsLimit = !mIsLimit;
                if (mIsLimit) {
                    mLeftRudder.lockToCenter();
                } else {
                    mLeftRudder.unlockToCenter();
                    mLeftRudder.unlockToBottom();
                }
                onIvImageSet(mIvLimit, mIsLimit ? R.drawable.btn_limited_sel : R.drawable.btn_limited);
                break;
            case R.id.iv_emergency:
                onIvImageSet(mIvEmergency, R.drawable.btn_emergency_sel);
                // Emergency pulses bit 2 for one second.
                onIvBitDelayReset(mIvEmergency, R.drawable.btn_emergency, 1000, 2);
                break;
            case R.id.iv_roll:
                onIvImageSet(mIvRoll, R.drawable.btn_roll_sel);
                // This overload sets no bit. It only arms a roll for 5 seconds, and
                // onRudderCallback fires bit 3 if the stick is pushed during that time.
                onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 5000);
                break;
            case R.id.iv_around:
                mFlyCtrl.reverseBit(5);
                onIvImageSet(mIvAround,
                    mFlyCtrl.isValid(5) ? R.drawable.btn_around_sel : R.drawable.btn_around);
                break;
            case R.id.iv_takeoff:
                // Both directions are one-second pulses: bit 0 when the flag becomes true (the
                // button then shows landing) and bit 1 when it becomes false.
                mIsTakfoff = !mIsTakfoff;
                if (mIsTakfoff) {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_landing, 1000, 0);
                } else {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_takeoff, 1000, 1);
                }
                break;
            case R.id.iv_twoscreen:
                // Dual view hides the controls but leaves mIsCtrl as it was, so control packets
                // keep going if they were on. iv_menu restores the visibility that mIsCtrl
                // records.
                onDualViewClick(true);
                onCtrlClick(false);
                break;
            case R.id.iv_menu:
                onDualViewClick(false);
                onCtrlClick(mIsCtrl);
                break;
            case R.id.gl_view:
                // In dual view, tapping the video toggles the only way back to the normal layout,
                // the menu button.
                if (mIsDual) {
                    if (mIvMenu.getVisibility() == View.VISIBLE) {
                        mIvMenu.setVisibility(View.GONE);
                    } else {
                        mIvMenu.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.iv_gyroscope:
                // The flag flips before onGyroscopeClick so that the method sees the new state.
                mIsSensorOpened = !mIsSensorOpened;
                onGyroscopeClick();
                break;
            case R.id.iv_rev:
                onReverseScreen();
                break;
            case R.id.iv_snapshot:
                onSnapshot();
                break;
            case R.id.iv_record:
                onRecordClick();
                break;
            case R.id.iv_path:
                showPathFlyDialog();
                break;
            case R.id.iv_voice:
                showSpeechFlyDialog();
                break;
            case R.id.iv_path_exit:
                mPathView.stopFly();
                mPathDialog.cancel();
                break;
            case R.id.iv_speech_exit:
                mSpeechFlyView.stopFly();
                mSpeechDialog.cancel();
                break;
            case R.id.iv_path_ratio:
                // Cycles 1..5. The drawable is looked up by the name "ratio" followed by the
                // number; getIdentifier returns 0 if no such drawable exists.
                mRatio++;
                if (mRatio > RATIO_BASE) {
                    mRatio = 1;
                }
                int ratio = getResources().getIdentifier("ratio" + mRatio, "drawable", getPackageName());
                onIvImageSet(mIvRatio, ratio);
                break;
            case R.id.iv_thumb:
                // The thumb button is wired only when its setting is on (see initViews), so this
                // branch runs only when mIvThumb was found.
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
            default:
                break;
        }
    }

    /**
     * Re-enables tracking and signal only if the native detector already exists. Otherwise
     * onVideoData creates it on the next visible frame with both already turned on.
     */
    private void openTrack() {
        if (mTrackView.nativeIsHandEnable()) {
            if (!mTrackView.nativeIsHandTrackEnable()) {
                mTrackView.nativeHandTrackEnable(true);
            }

            if (!mTrackView.nativeIsHandSignalEnable()) {
                mTrackView.nativeHandSignalEnable(true);
            }
        }
    }

    /**
     * Each native switch is flipped only when it is on, so calling this with tracking already off
     * is harmless.
     */
    private void closeTrack() {
        if (mTrackView.nativeIsHandTrackEnable()) {
            mTrackView.nativeHandTrackEnable(false);
        }

        if (mTrackView.nativeIsHandSignalEnable()) {
            mTrackView.nativeHandSignalEnable(false);
        }
    }

    /**
     * Restores the non-gravity rudder types that onGyroscopeClick replaced, matching the hand
     * mode.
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
     * Disables the button and restores its image after the delay, without touching any control
     * bit. A null view makes it do nothing visible.
     */
    private void onIvBitDelayReset(final ImageView iv, final int resId, int delay) {
        if (iv != null) {
            iv.setEnabled(false);
        }
        sHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (iv != null) {
                    iv.setImageResource(resId);
                    iv.setEnabled(true);
                }
            }
        }, delay);
    }

    // sets the control bit, then clears it and restores the button after the delay
    private void onIvBitDelayReset(final ImageView iv, final int resId, int delay, final int bit) {
        if (iv != null) {
            iv.setEnabled(false);
        }
        // The bit is set at once, so the next timer tick sends it. The posted runnable clears it
        // after the delay. Voice commands pass a null view to pulse a bit with no button.
        mFlyCtrl.setBit(bit);
        sHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (iv != null) {
                    iv.setImageResource(resId);
                    iv.setEnabled(true);
                }
                mFlyCtrl.clearBit(bit);
            }
        }, delay);
    }

    /**
     * Shows or hides every control widget together. It changes only visibility and the button
     * image, not mIsCtrl.
     */
    private void onCtrlClick(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        int imageRes = isShow ? R.drawable.btn_on : R.drawable.btn_off;
        mIvCtrl.setImageResource(imageRes);
        mLeftRudder.setVisibility(visibility);
        mRightRudder.setVisibility(visibility);
        mLlLeftTrim.setVisibility(visibility);
        mLlRightTrim.setVisibility(visibility);
        mLlPortraitTrim.setVisibility(visibility);
        mRlCenter.setVisibility(visibility);
        mIvTrack.setVisibility(visibility);
        mIvTakeoff.setVisibility(visibility);
    }

    private void onDualViewClick(boolean isDual) {
        mIsDual = isDual;
        int topVisibility = isDual ? View.GONE : View.VISIBLE;
        mLlTopMenu.setVisibility(topVisibility);
        // The record label is touched only while recording, so it stays hidden when no recording
        // runs.
        if (mSDK.isRecordOpened()) {
            mTvRecord.setVisibility(topVisibility);
        }
        mGlView.setViewDual(isDual);
        mIvMenu.setVisibility(isDual ? View.VISIBLE : View.GONE);
    }

    /**
     * The sound plays only when the record state actually changes, and nothing changes if
     * openRecord fails.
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
     * Shows the image for the current level and treats any value other than 2 or 3 as overflow
     * back to 1.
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
     * Gravity mode registers at the faster game rate. In right-hand mode both sticks switch to
     * gravity types: the left keeps yaw, the right keeps throttle.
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
            onSensorStop();
        }
    }

    private void onReverseScreen() {
        if (mSDK.isVideoOpened()) {
            mSDK.videoFlip();
        }
    }

    /**
     * Closes hand tracking, the control channel and any recording before disconnecting and
     * finishing.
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
        finish();
    }

    /**
     * Loads hand mode, protocol, starting speed level 2, stream choice and trims into mFlyCtrl
     * before any view reads them.
     */
    private void initData() {
        mIsRightHand = SettingConfig.isRighHand(this);
        mFlyCtrl = new FlyCtrl();
        mFlyCtrl.init();
        // When the app name string contains this marker, FlyCtrl switches to its alternate
        // protocol.
        if (getString(R.string.app_name).contains("JIEJIE")) {
            mFlyCtrl.set2GXProtocol();
        }
        mFlyCtrl.speedLevel = 2;
        stream = SettingConfig.getPreviewResolution(this) == 0 ? 3 : 0;

        // Slot 1 holding 0 is taken to mean nothing was saved, so all three trims reset to 64. A
        // saved left trim of exactly 0 would also trigger this reset.
        if (0 == SettingConfig.getTrimOffset(this, 1)) {
            mFlyCtrl.trimRightPortrait = TRIM_MIDDLE;
            mFlyCtrl.trimRightLandscape = TRIM_MIDDLE;
            mFlyCtrl.trimLeftLandscape = TRIM_MIDDLE;
        } else {
            mFlyCtrl.trimLeftLandscape = SettingConfig.getTrimOffset(this, 1);
            mFlyCtrl.trimRightLandscape = SettingConfig.getTrimOffset(this, 2);
            mFlyCtrl.trimRightPortrait = SettingConfig.getTrimOffset(this, 3);
        }
    }

    /**
     * Gets the shared SDK instance, registers this activity for data, state and alive callbacks,
     * and sets the login credentials.
     */
    private void initCam() {
        mSDK = UFOSDK.shareInstance();
        mSDK.setSDKCallback(this);
        mSDK.setSDKStateEventCallback(this);
        mSDK.setSDKTimeAliveCallback(this);
        mSDK.setUser("YOUR_USER");
        mSDK.setPwd("YOUR_PASSWORD");
    }

    private void initViews() {
        mLlTopMenu = (LinearLayout) findViewById(R.id.ll_top_menu);
        mLlLeftTrim = (LinearLayout) findViewById(R.id.ll_left_trim);
        mLlRightTrim = (LinearLayout) findViewById(R.id.ll_right_trim);
        mLlPortraitTrim = (LinearLayout) findViewById(R.id.ll_portrait_trim);
        mRlCenter = (LinearLayout) findViewById(R.id.rl_center);
        mGlView = (GLRGBView) findViewById(R.id.gl_view);

        mTrackView = (UPHandView)findViewById(R.id.track_view);
        mTrackView.setTipColor(Color.GRAY);
        mTrackView.setThreshold(0.05f);
        mTrackView.setSignalCallback(this);
        mTrackView.setTrackCallback(this);

        mLeftRudder = (CFRudderGD) findViewById(R.id.rd_left);
        mLeftRudder.setZOrderOnTop(true);
        // Right-hand mode swaps stick roles and backgrounds. It also moves the portrait trim to
        // the left edge, vertically centered.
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
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.rudder_size));
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            mLlPortraitTrim.setLayoutParams(lp);
        } else {
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
        mRightRudder.setZOrderOnTop(true);
        mRightRudder.setVisibility(View.VISIBLE);
        mRightRudder.setRudderCallback(this);
        // The thumb button is shown and wired only when the thumb-snapshot setting is on;
        // otherwise mIvThumb stays null.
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
        mTvWifi = (TextView) findViewById(R.id.tv_wifi);
        mTrimLeft = (CFTrim) findViewById(R.id.tm_left);
        mTrimRight = (CFTrim) findViewById(R.id.tm_right);
        mTrimPortrait = (CFTrim) findViewById(R.id.tm_portrait);

        mTrimLeft.setValue(mFlyCtrl.trimLeftLandscape);
        mTrimRight.setValue(mFlyCtrl.trimRightLandscape);
        // The view shows the un-mirrored value, the inverse of the 128 - value used in onClick.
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
        findViewById(R.id.iv_rev).setOnClickListener(this);
        mIvTrack.setOnClickListener(this);
        mIvVoice.setOnClickListener(this);
        findViewById(R.id.iv_left_add).setOnClickListener(this);
        findViewById(R.id.iv_left_minus).setOnClickListener(this);
        findViewById(R.id.iv_right_add).setOnClickListener(this);
        findViewById(R.id.iv_right_minus).setOnClickListener(this);
        findViewById(R.id.iv_portrait_add).setOnClickListener(this);
        findViewById(R.id.iv_portrait_minus).setOnClickListener(this);

        // When a countdown ends, the delegate runs the action for its type, then waits 2 seconds
        // before letting onVideoData and onHandSignal start another countdown.
        mReadyView = (ReadyView)findViewById(R.id.readView);
        mReadyView.setDelegate(new ReadyView.AnimEndDelegate() {
            @Override public void animEnd(int type) {
                if (type == 0) {
                    onSnapshot();
                }else {
                    onRecordClick();
                }
                sHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        isCounting = false;
                    }
                }, 2000);
            }
        });

        // Controls start hidden, matching mIsCtrl being false.
        onCtrlClick(false);
    }

    /**
     * Runs on the Timer's own thread, not the UI thread. The first tick comes after CTRL_INTERVAL
     * and then repeats at that fixed rate.
     */
    private void startCtrlTimer() {
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                if (mIsCtrl) {
                    // The control channel is opened lazily on the first tick with controls on, and
                    // again after onPause or doExitActivity closed it.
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

    /**
     * The shutter sound plays only when the SDK reports that the snapshot succeeded.
     */
    private void onSnapshot() {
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

    /**
     * Each play method creates its MediaPlayer once and reuses it; onDestroy releases them.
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
     * The dialog and its views are built once and reused on later opens.
     */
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

    /**
     * Path input maps straight to roll and pitch with no speed scaling. For example, x = 2 at
     * ratio 3 gives roll MIDDLE + 5*2*3 = MIDDLE + 30. Callbacks from any other fly view center
     * both axes.
     */
    @Override public void onFlyViewCallback(CFFlyView view, int x, int y) {
        if (view == mPathView) {
            mFlyCtrl.rudderData[1] =
                FlyCtrl.MIDDLE + RATIO_BASE * x * mRatio;
            mFlyCtrl.rudderData[2] =
                FlyCtrl.MIDDLE + RATIO_BASE * y * mRatio;
        } else {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE;
        }
    }

    /**
     * Runs on sHandler. onAliveTimeout posts it once per callback while recording.
     */
    private final Runnable mRecordRunnable = new Runnable() {
        @Override public void run() {
            ++mTimeSec;
            String time = CFViewUtil.secondToTime(mTimeSec);
            mTvRecord.setText(time);
        }
    };

    /**
     * Reconnects only while the screen is visible, so a retry that fires after onPause does
     * nothing.
     */
    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsVisiable) {
                mSDK.connect(GZVideoActivity.this);
            }
        }
    };

    private final Runnable mWIFIRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsVisiable) {
                String text = String.format("WIFI 信号强度: %d", getCurWifiStrength(GZVideoActivity.this));
                mTvWifi.setText(text);
            }
        }
    };

    /**
     * Returns -1 when there is no connection info; otherwise the RSSI mapped to a level from 0 to
     * 99.
     */
    public int getCurWifiStrength(Context context) {
        WifiManager manager =
            (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo == null) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
    }

    /**
     * Chooses the acoustic model and dictionary for the language and registers the command grammar
     * under App.POCKETSPHINX_COMMAND, the search name the touch handler starts.
     */
    private void initSpeechRecognize(boolean isEnglish) {
        String hmm;
        String dict;
        String grm;
        SpeechRecognizerSetup setup = SpeechRecognizerSetup.defaultSetup();
        try {
            if (isEnglish) {
                hmm = App.POCKETSPHINX_DIR + "/hmm/en";
                dict = App.POCKETSPHINX_DIR + "/lm/commands_en.dic";
                grm = App.POCKETSPHINX_DIR + "/lm/commands_en.gram";
            } else {
                hmm = App.POCKETSPHINX_DIR + "/hmm/zh";
                dict = App.POCKETSPHINX_DIR + "/lm/commands_zh.dic";
                grm = App.POCKETSPHINX_DIR + "/lm/commands_zh.gram";
            }

            setup.setString("-hmm", hmm);
            setup.setString("-dict", dict);
            // Float.MIN_VALUE is the smallest positive float, the lowest keyword threshold that
            // can be passed.
            setup.setKeywordThreshold(Float.MIN_VALUE);
            setup.setBoolean("-allphone_ci", true);
            mSpeechRecognizer = setup.getRecognizer();
            mSpeechRecognizer.addGrammarSearch(App.POCKETSPHINX_COMMAND, new File(grm));
            mSpeechRecognizer.addListener(this);

        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override public void onPartialResult(Hypothesis hypothesis) {
    }

    /**
     * Only the last word of the hypothesis is matched. A word missing from mCommands gives -1 and
     * matches no case, so nothing happens.
     */
    @Override public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            String[] commands = hypothesis.getHypstr().split(" ");
            if (commands != null) {
                String command = commands[commands.length - 1];
                int cmd = mCommands.indexOf(command);
                Log.e("GZVac", "onResult: " + cmd);

                switch (cmd) {
                    // Cases 0 to 3 set pitch or roll to MIDDLE plus or minus 80 and animate the
                    // voice view. They do not re-center the axis themselves; a fly-view callback
                    // from a view other than the path view sets roll and pitch back to MIDDLE.
                    case 0:
                        mSpeechFlyView.move(cmd, 2000);
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        break;
                    case 1:
                        mSpeechFlyView.move(cmd, 2000);
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        break;
                    case 2:
                        mSpeechFlyView.move(cmd, 2000);
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        break;
                    case 3:
                        mSpeechFlyView.move(cmd, 2000);
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        break;
                    case 4:
                        // Up and down offset throttle by FLY_MIN for one second, then
                        // onRudderDelayReset centers it again.
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE + FLY_MIN;
                        onRudderDelayReset(3, 1000);
                        break;
                    case 5:
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FLY_MIN;
                        onRudderDelayReset(3, 1000);
                        break;
                    case 6:
                        // Pulses the takeoff (0) or landing (1) bit for one second like the
                        // takeoff button, but leaves mIsTakfoff and the button image unchanged.
                        onIvBitDelayReset(null, 0, 1000, 0);
                        break;
                    case 7:
                        onIvBitDelayReset(null, 0, 1000, 1);
                        break;
                    case 8:
                        // Turns offset yaw by FLY_MIDDLE for half a second.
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
     * Puts one rudder slot back to MIDDLE after the delay, on sHandler.
     */
    private void onRudderDelayReset(final int index, int delay) {
        sHandler.postDelayed(new Runnable() {
            @Override public void run() {
                mFlyCtrl.rudderData[index] = FlyCtrl.MIDDLE;
            }
        }, delay);
    }

    @Override public void onError(Exception e) {

    }

    @Override public void onTimeout() {

    }

    @Override public void onBeginningOfSpeech() {

    }

    @Override public void onEndOfSpeech() {

    }

    /**
     * Builds the voice dialog once. Holding the input button listens and releasing it stops, and
     * stopping is what delivers the final result to onResult.
     */
    private void showSpeechFlyDialog() {
        if (mSpeechDialog == null) {
            mSpeechDialog = new Dialog(this, R.style.AppDialogTheme);
            mSpeechDialog.setContentView(R.layout.dialog_speechfly);

            mIvSpeech = (ImageView) mSpeechDialog.findViewById(R.id.iv_speech_input);
            mSpeechFlyView = (CFVoiceFlyView) mSpeechDialog.findViewById(R.id.speechview);
            mSpeechDialog.findViewById(R.id.iv_speech_exit).setOnClickListener(this);

            mSpeechFlyView.setFlyViewCallback(this);
            mIvSpeech.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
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

            // The resource array both fills mCommands and decides the language, so its order must
            // match the cases in onResult.
            String[] commands = getResources().getStringArray(R.array.commands);
            mCommands = Arrays.asList(commands);
            // English command set when the first command is "forward", else Chinese
            initSpeechRecognize("forward".equals(commands[0]));
        }

        mSpeechDialog.show();
    }
}

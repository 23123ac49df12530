/*
 * Runs the live-flight screen for a camera drone: it shows the video stream, turns two on-screen
 * sticks, a tilt sensor, a path-drawing pad and spoken commands into control channel values, and
 * sends them over the SDK link. Every input source writes into the shared FlyCtrl object
 * (rudderData channels, trim fields, speedLevel and command bits). A Timer started in onResume
 * reads that object every 50 ms and sends a packet while control is switched on. Lifecycle
 * callbacks open and close the connection, video, recording, sensor and timer in matching pairs.
 * Short pulses such as takeoff and stick nudges are set at once and undone later through the
 * shared static Handler.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.utils.DataUtil;
import alranix.ufo.sdk.view.GLRGBView;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;

import java.io.File;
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

public class TestVideoActivity extends AppCompatActivity implements View.OnClickListener, UFOSDK.UFOSDKCallback, UFOSDK.UFOSDKTimeAliveCallback,
        UFOSDK.UFOSDKStateEventCallback
        , CFRudder.CFRudderCallback
        , CFGravitySensor.GravitySensorCallback
        , CFFlyView.CFFlyViewCallback
        , RecognitionListener
        , View.OnTouchListener
{
    private static final String TAG = "TestVideoActivity";
    /**
     * FLY_MIDDLE is the stick amplitude at speed level 2 and the fixed offset used by voice
     * commands. TRIM_MIDDLE is the neutral trim value, so 64 sits in the middle of a 0..128 span.
     * FLY_MIN is the amplitude at speed level 1. CTRL_INTERVAL sets the packet period in
     * milliseconds, which is 20 packets per second.
     */
    static final int FLY_MIDDLE = 80;
    static final int TRIM_MIDDLE = 64;
    static final int FLY_MIN = 40;
    static final int CTRL_INTERVAL = 50;
    /**
     * RATIO_BASE is both the highest path ratio step that mRatio cycles through and the per-step
     * multiplier in onFlyViewCallback.
     */
    static final int RATIO_BASE = 5;

    //region vars-0.basic
    ReadyView mReadyView;
    /**
     * Shared control state: the stick, sensor, path, voice and trim handlers write into it, and
     * the timer thread reads it.
     */
    FlyCtrl mFlyCtrl;
    UFOSDK mSDK;
    Timer mTimer;
    CFGravitySensor mSensor;
    Dialog mPathDialog;
    Dialog mSpeechDialog;
    GLRGBView mGlView;
    LinearLayout mLlTopMenu;
    LinearLayout mLlLeftTrim;
    LinearLayout mLlRightTrim;
    LinearLayout mLlPortraitTrim;
    View mRlCenter;
    ImageView mIvRecord;
    ImageView mIvHeadless;
    ImageView mIvLimit;
    ImageView mIvGyroscope;
    ImageView mIvRoll;
    ImageView mIvCtrl;
    CFRudderGD mLeftRudder;
    CFRudderGD mRightRudder;
    ImageView mIvSpeed;
    TextView mTvRecord;
    ImageView mIvTwocreen;
    ImageView mIvMenu;
    ImageView mIvThumb;
    ImageView mIvCalibrate;
    ImageView mIvTakeoff;
    ImageView mIvEmergency;
    ImageView mIvAround;
    ImageView mIvTakeoff2;
    ImageView mIvLanding;
    CFPathFlyView mPathView;
    //endregion

    //region vars-1.normal
    boolean isShowSpeechView;
    /**
     * Gates sending only. The timer keeps running while this is false and simply skips the packet.
     */
    boolean mIsCtrl = false;
    boolean mIsDual;
    boolean mIsTakfoff;
    boolean mIsRightHand;
    boolean mIsSensorOpened;
    boolean isTouchLeft;
    boolean isTouchRight;
    int mTimeSec;
    int stream;

    /**
     * Cleared 2 s after a ReadyView animation ends. Declared volatile so the value written by a
     * posted Runnable is seen on any thread that reads it.
     */
    volatile boolean isCounting;

    private MediaPlayer mMpRecord;
    private MediaPlayer mMpSnapshot;
    private MediaPlayer mMpSide;
    private MediaPlayer mMpCenter;

    boolean mIsHeadless;
    /**
     * Starts true, which matches the lockToCenter call on the left rudder in initViews.
     */
    boolean mIsLimit = true;
    /**
     * Path-fly multiplier that the ratio button cycles through 1..RATIO_BASE.
     */
    int mRatio = 1;
    //endregion

    //region vars-2.new feature
    CFTrim mTrimLeft;
    CFTrim mTrimRight;
    CFTrim mTrimPortrait;
    ImageView mIvSpeech;
    boolean mIsVisiable;
    //endregion

    //region vars-3.voice
    CFVoiceFlyView mSpeechFlyView;
    TextView mTvGuide;
    ImageView mMainIvSpeech;
    /**
     * Runs on the main thread once per alive callback while recording, so the displayed time
     * advances by one unit for each callback.
     */
    private final Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            //region 录屏代码
            ++mTimeSec;
            String timeString = CFViewUtil.secondToTime(mTimeSec);
            mTvRecord.setText(timeString);
            //endregion
        }
    };

    /**
     * Retry step for a failed connect. It is skipped once the activity is no longer visible, so
     * reconnect attempts stop after onPause.
     */
    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsVisiable)
            {
                mSDK.connect(TestVideoActivity.this);
            }
        }
    };
    //endregion

    static Handler sHandler = new Handler();

    //region 0.生命周期

    int frame;


    //region 1.data

    List<String> mCommands;

    //region 初始化
    private void initData() {
        // Must run before initViews, because the trim widgets and rudder layout read mIsRightHand
        // and the trim values set here.
        mIsRightHand = SettingConfig.isRighHand(this);
        mFlyCtrl = new FlyCtrl();
        mFlyCtrl.init();

        // Build variant switch keyed on the app name string: names containing "JIEJIE" switch
        // FlyCtrl to its alternate protocol.
        if (getString(R.string.app_name).contains("JIEJIE")) {
            mFlyCtrl.set2GXProtocol();
        }

        // Speed starts at the middle level, so getMax returns FLY_MIDDLE until the speed button is
        // pressed.
        mFlyCtrl.speedLevel = 2;

        // A preview resolution setting of 0 selects stream 3. Any other setting selects stream 0.
        stream = SettingConfig.getPreviewResolution(this) == 0 ? 3 : 0;

        //微调值从配置文件读取
        if (SettingConfig.getTrimOffset(this, 1)==0)
        {
            mFlyCtrl.trimRightPortrait = mFlyCtrl.trimRightLandscape = mFlyCtrl.trimLeftLandscape = TRIM_MIDDLE;
        }
        else
        {
            mFlyCtrl.trimLeftLandscape = SettingConfig.getTrimOffset(this, 1);
            mFlyCtrl.trimRightLandscape = SettingConfig.getTrimOffset(this, 2);
            mFlyCtrl.trimRightPortrait =  SettingConfig.getTrimOffset(this, 3);
        }
    }
    //endregion

    //endregion

    //region 2.camera
    private void initCam() {
        // Registers this activity for data, state event and keep-alive callbacks on the shared SDK
        // instance, then configures login details and the beauty filter before any connect in
        // onResume.
        mSDK = UFOSDK.shareInstance();
        mSDK.setSDKCallback(this);
        mSDK.setSDKStateEventCallback(this);
        mSDK.setSDKTimeAliveCallback(this);
        mSDK.setUser("camera_user");
        mSDK.setPwd("CAMERA_PASSWORD");
        mSDK.setCreateBeauty(getApplicationContext(), true, 0.3F, 10.0F);

        // Build variant switch: names containing "HX" turn on both SDK scale flags.
        if (getString(R.string.app_name).contains("HX"))
            mSDK.setScale(true, true);
    }
    //endregion

    //region 3.init views
    private void initViews() {
        mTvGuide = findViewById(R.id.tv_guide);
        mMainIvSpeech = findViewById(R.id.iv_speech_input);
        // Only swaps the pressed and normal icon. Returning true consumes the whole gesture, so
        // the view gets no click events.
        mMainIvSpeech.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        mMainIvSpeech.setImageResource(R.drawable.btn_voice_sel);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        mMainIvSpeech.setImageResource(R.drawable.btn_voice);
                        break;
                    }
                }
                return true;
            }
        });
        // The command list order matters: onResult maps a word's index in this array to a fixed
        // action, so reordering the resource changes which word does what.
        String[] array = getResources().getStringArray(R.array.commands);
        mCommands = Arrays.asList(array);

        mLlTopMenu = findViewById(R.id.ll_top_menu);
        mLlLeftTrim = findViewById(R.id.ll_left_trim);
        mLlRightTrim = findViewById(R.id.ll_right_trim);
        mLlPortraitTrim = findViewById(R.id.ll_portrait_trim);
        mRlCenter = (LinearLayout) findViewById(R.id.rl_center);

        mGlView = findViewById(R.id.gl_view);

        mLeftRudder = findViewById(R.id.rd_left);
        mLeftRudder.setZOrderOnTop(true);
        // In right-hand mode the sticks swap roles: the left rudder takes MODE2, which writes
        // channels 2 and 4 in onRudderCallback, and swaps its background image.
        if (mIsRightHand)
        {
            mLeftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            mLeftRudder.setBackgroundResource(R.drawable.rocker_right);
        }
        mLeftRudder.setVisibility(View.VISIBLE);
        mLeftRudder.lockToCenter();
        mLeftRudder.setRudderCallback(this);

        mRightRudder = findViewById(R.id.rd_right);

        if (mIsRightHand)
        {
            // The right rudder in MODE2 writes channels 1 and 3. The portrait trim block is moved
            // to the left edge, sized to the rudder height, so it stays beside the throttle stick.
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
            mRightRudder.setBackgroundResource(R.drawable.rocker_left);
            RelativeLayout.LayoutParams rudderParams = new
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.rudder_size));
            rudderParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            rudderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            mLlPortraitTrim.setLayoutParams(rudderParams);
        }
        else
        {
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
        mRightRudder.setZOrderOnTop(true);
        mRightRudder.setVisibility(View.VISIBLE);
        mRightRudder.setRudderCallback(this);

        //记录摇杆触摸状态
        mLeftRudder.setOnTouchListener(this);
        mRightRudder.setOnTouchListener(this);

        // The thumbnail view is looked up only when that setting is on, so mIvThumb stays null
        // otherwise.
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

        // mIvVoice and mIvTrack must be found here before onCtrlClick runs at the end of this
        // method, because it changes their visibility.
        mIvVoice = findViewById(R.id.iv_voice);
        mIvTrack = findViewById(R.id.iv_path);
        mIvTakeoff = findViewById(R.id.iv_takeoff);
        mIvEmergency = findViewById(R.id.iv_emergency);
        mIvAround = findViewById(R.id.iv_around);
        mIvTakeoff2 = findViewById(R.id.iv_take_off);
        mIvLanding = findViewById(R.id.iv_landing);


        mTvRecord = findViewById(R.id.tv_record_time);

        //region 微调设置
        mTrimLeft = findViewById(R.id.tm_left);
        mTrimRight = findViewById(R.id.tm_right);
        mTrimPortrait = findViewById(R.id.tm_portrait);
        mTrimLeft.setValue(mFlyCtrl.trimLeftLandscape);
        mTrimRight.setValue(mFlyCtrl.trimRightLandscape);
        // The portrait trim is shown inverted: a stored trimRightPortrait of 60 appears as 68, and
        // 64 stays 64.
        mTrimPortrait.setValue(128 - mFlyCtrl.trimRightPortrait);
        //endregion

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
        //region 二次定制
        findViewById(R.id.iv_rev).setOnClickListener(this);
        // Build variant switch: only names containing "DH" show the wifi button that opens
        // WaveActivity.
        if (getString(R.string.app_name).contains("DH")) {
            findViewById(R.id.iv_wifi).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_wifi).setOnClickListener(this);
        }
        //endregion

        mIvTrack.setOnClickListener(this);
        mIvVoice.setOnClickListener(this);
        //region 微调设置
        findViewById(R.id.iv_left_add).setOnClickListener(this);
        findViewById(R.id.iv_left_minus).setOnClickListener(this);
        findViewById(R.id.iv_right_add).setOnClickListener(this);
        findViewById(R.id.iv_right_minus).setOnClickListener(this);

        findViewById(R.id.iv_portrait_add).setOnClickListener(this);
        findViewById(R.id.iv_portrait_minus).setOnClickListener(this);
        //endregion

        mReadyView = findViewById(R.id.readView);
        // animType 0 ends a countdown by taking a snapshot. Any other value toggles recording.
        mReadyView.setDelegate(new ReadyView.AnimEndDelegate() {
            @Override
            public void animEnd(int animType) {
                if (animType == 0)
                {
                    onSnapshot();
                }
                else
                {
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

        //默认是关闭控制
        onCtrlClick(false);
    }

    //region 开启控制定时器
    private void startCtrlTimer() {
        // A cancelled Timer cannot be scheduled again, so each onResume builds a new one.
        // TimerTask bodies run on the Timer's own thread, not the UI thread.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //aircraft ctrl
                if (mIsCtrl)
                {
                    // The SDK control channel is opened lazily on the first tick that finds
                    // control on, and it is closed again in onPause and doExitActivity.
                    if (!mSDK.isFlyCtrlOpened()) {
                        mSDK.openFlyCtrl();
                    }
                    mSDK.sendFlyCtrlData(mFlyCtrl.getFlyCtrlData());
                }
            }
        }, CTRL_INTERVAL, CTRL_INTERVAL);
    }
    //endregion

    //region 关闭控制定时器
    private void stopCtrlTimer() {
        // Setting the field to null lets a repeated call do nothing.
        if (mTimer != null) mTimer.cancel();
        mTimer = null;
    }
    //endregion

    //endregion

    //region 4.common method
    private void onSnapshot() {
        // The shutter sound plays only when the SDK reports the snapshot succeeded.
        if (mSDK.snapshot()) {
            playSnapshotSound();
        }
    }

    private void onPlaySound(int trim)
    {
        // A trim that lands exactly on 64 plays the "center" sound. Any other value plays the
        // "side" sound, so the pilot can hear when the trim is neutral.
        if (trim == TRIM_MIDDLE)
        {
            playCenterSound();
        }
        else
        {
            playTrimSound();
        }
    }

    private void playSnapshotSound() {
        // Each player is created on first use and kept for reuse. All four are released in
        // onDestroy.
        if (mMpSnapshot == null) {
            mMpSnapshot = MediaPlayer.create(this, R.raw.shutter);
        }
        ActivityUtil.playSound(mMpSnapshot);
    }

    //region 录屏声音
    private void playRecordSound() {
        if (mMpRecord == null) {
            mMpRecord = MediaPlayer.create(this, R.raw.record);
        }
        ActivityUtil.playSound(mMpRecord);
    }
    //endregion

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



    //endregion

    //region activity events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_test);
        // The order is required: initViews reads the trims and hand mode set by initData, and
        // initCam comes after the views exist. The connect itself waits until onResume.
        initData();
        initViews();
        initCam();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsVisiable gates mConnectRunnable, so it is set before connect in case that connect
        // fails and schedules a retry.
        mIsVisiable = true;
        mGlView.onResume();
        Log.e(TAG, "onResume: " + mSDK.isConnected());
        if (mSDK.isConnected()) {
            // When the link is already up only the video is reopened. Otherwise connectStateChange
            // opens the video after a successful connect.
            mSDK.openVideo(stream, mGlView);
        } else {
            mSDK.connect(this);
        }

        // Re-registers at NORMAL rate. onPause clears mIsSensorOpened, so after a pause and resume
        // this branch is skipped and the gyroscope stays off.
        if (mIsSensorOpened)
        {
            mSensor.register(SensorManager.SENSOR_DELAY_NORMAL);
        }

        startCtrlTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisiable = false;
        mGlView.onPause();

        // Recording is stopped and the UI reset before the video closes, so leaving the screen
        // never keeps a recording open.
        if (mSDK.isRecordOpened()) {
            mSDK.closeRecord();
            onRecordUI(false);
        }
        mSDK.closeVideo();

        if (mIsSensorOpened)
        {
            onSensorStop();
            mIsSensorOpened = false;
        }

        // The timer is stopped before the control channel is closed, so no tick can reopen it
        // through isFlyCtrlOpened.
        stopCtrlTimer();
        mSDK.closeFlyCtrl();

        //多媒体文件扫描
        final String path = Environment.getExternalStorageDirectory().getPath() + "/UFO";
        refreshToMedia(path);
    }

    /**
     * 刷新视频到媒体库
     */
    private void refreshToMedia(String filePath) {
        // Walks the folder tree depth-first. A missing path returns at once, and an unreadable
        // folder (listFiles gives null) is skipped.
        File des = new File(filePath);

        if (!des.exists()) return;

        if (des.isDirectory()) {
            File[] files = des.listFiles();
            if (files != null && files.length > 0) {
                for (File item : files) {
                    if (item.isDirectory()) {
                        refreshToMedia(item.getPath());
                    } else {
                        scanFile2(item);
                    }
                }
            }
        } else {
            scanFile2(des);
        }
    }

    void scanFile2(File f) {
        // Each file gets its own SingleMediaScanner instance. The listener only logs when the scan
        // finishes.
        SingleMediaScanner singleMediaScanner = new SingleMediaScanner(getApplicationContext(), f, new SingleMediaScanner.ScanListener() {
            @Override
            public void onScanFinish() {
                Log.e(TAG, "onScanFinish: ");
            }
        });
    }

    private static Uri forceGetFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method method = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        return Uri.parse("file://" + file.getAbsolutePath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Trim slots 1, 2 and 3 match the slots initData reads back, for left, right and portrait.
        if (SettingConfig.isParaAutoSave(this))
        {
            SettingConfig.setTrimOffset(TestVideoActivity.this, 1, mFlyCtrl.trimLeftLandscape);
            SettingConfig.setTrimOffset(TestVideoActivity.this, 2, mFlyCtrl.trimRightLandscape);
            SettingConfig.setTrimOffset(TestVideoActivity.this, 3, mFlyCtrl.trimRightPortrait);
        }
        for (MediaPlayer mp : new MediaPlayer[] {mMpSnapshot, mMpRecord, mMpCenter, mMpSide}) {
            if (mp != null) {
                mp.release();
            }
        }
    }
    //endregion

    //region 5.callback

    //region 0.SDK state
    @Override
    public void onStateEvent(Message msg) {
        // A snapshot event only plays the shutter sound. For a record event, arg1 == 1 shows recording, any other
        // value shows stopped, and the record sound plays either way.
        if (msg.what == DataUtil.C_PHONE_SNAPSHOT) {
            playSnapshotSound();
        } else if (msg.what == DataUtil.C_PHONE_RECOED) {
            onRecordUI(msg.arg1 == 1);
            playRecordSound();
        }
    }
    //endregion

    //region 1.aliveTimeout
    @Override
    public void onAliveTimeout(int aliveTime) {
        // Recording time advances only while the SDK reports an open recording. The tick is posted
        // to the main thread because the view is updated there.
        if (mSDK.isRecordOpened()) {
            sHandler.post(mRecordRunnable);
        }
    }
    //endregion

    //region 2.connectStateChange
    @Override
    public void connectStateChange(boolean isSuccess) {
        Log.e(TAG, "connectStateChange: " + isSuccess);
        // After a successful connect the video opens on the chosen stream and the GL view is shown
        // if it was gone.
        if (isSuccess) {
            mSDK.openVideo(stream, mGlView);

            if (mGlView.getVisibility() == View.GONE) mGlView.setVisibility(View.VISIBLE);
        } else {
            // A failed connect retries after 3 s. Each new failure posts another retry, so the
            // loop continues while the activity stays visible.
            sHandler.postDelayed(mConnectRunnable, 3000);
        }
    }
    //endregion

    //region 3.video data callback
    @Override
    public void onVideoData(long ptr, byte[] data, int width, int height) {
        // The frame is drawn from the native pointer. The byte array is not used here.
        mGlView.displayVideo(ptr, width, height);
        Log.e(TAG, "onVideoData: " );
    }
    //endregion

    //region 4.rudder callback
    @Override
    public void onRudderCallback(CFRudder rudderView, int x, int y, int max) {
        // Each rudder type writes only its own channels. Stick deflection x or y in -max..max is
        // scaled to the speed amplitude, for example x=50 and max=100 at speed level 2 gives
        // MIDDLE+40. Channel 3 always uses the full MIDDLE span whatever the speed. Screen y
        // points down, so it is subtracted.
        if (rudderView.getRudderType() == CFRudder.RudderType.LEFT_RUDDER) {
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - y * FlyCtrl.MIDDLE / max;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / max;
        } else if (rudderView.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2) {
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y * getMax() / max;
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / max;
        }  else if (rudderView.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY)
        {
            mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + x * getMax() / max;
        }
        else if (rudderView.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * getMax() / max;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y * getMax() / max;
        } else if (rudderView.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * getMax() / max;
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - y * FlyCtrl.MIDDLE / max;
        } else if (rudderView.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY)
        {
            mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - y * FlyCtrl.MIDDLE / max;
        }

        // iv_roll being disabled means a roll click is still inside its 5 s window. If channel 1
        // or 2 is then pushed more than 32 from center, bit 3 pulses for 500 ms and the roll icon
        // is reset.
        if (!mIvRoll.isEnabled() && (Math.abs(mFlyCtrl.rudderData[1] - FlyCtrl.MIDDLE) > 32 || Math.abs(mFlyCtrl.rudderData[2] - FlyCtrl.MIDDLE) > 32)) {
            //方向角不生效，取消翻滚
            onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 500, 3);
        }
    }
    //endregion

    //region 5.sensor callback
    @Override
    public void onSensorCallback(int x, int y, int max) {
        // In left-hand mode the right rudder also moves to show the tilt on screen. In right-hand
        // mode only the channels change.
        if (!mIsRightHand)
        {
            mRightRudder.drawToPosition(x, y, max);
        }
        // Tilt feeds channels 1 and 2 with the same speed scaling as the sticks.
        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * getMax() / max;
        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - y * getMax() / max;
    }
    //endregion

    private int getMax() {
        // Speed level 1 gives 40 and level 2 gives 80. Any other level, meaning 3 after
        // onSpeedClick has normalized it, uses the full FlyCtrl.MIDDLE span.
        if (mFlyCtrl.speedLevel == 1)
            return FLY_MIN;
        else if (mFlyCtrl.speedLevel == 2) return FLY_MIDDLE;

        return FlyCtrl.MIDDLE;
    }
    //endregion

    //region 6.back click
    @Override
    public void onBackPressed() {
        // The super call finishes the activity, and doExitActivity then closes control, recording
        // and the connection.
        super.onBackPressed();

        doExitActivity();
    }
    //endregion

    //region 7.on click

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                doExitActivity();
                break;
            }
            case R.id.gl_view:
                // In dual-screen mode a tap on the video toggles the menu button. Outside dual
                // mode a tap does nothing.
                if (mIsDual) {
                    if (mIvMenu.getVisibility() == View.VISIBLE) {
                        mIvMenu.setVisibility(View.GONE);
                        return;
                    } else {
                        mIvMenu.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.iv_ctrl: {
                // Only flips the send flag and the UI. The timer sees the new value on its next
                // tick.
                mIsCtrl = !mIsCtrl;
                onCtrlClick(mIsCtrl);
                break;
            }
            case R.id.iv_headless: {
                // Bit 4 is toggled in FlyCtrl, and the icon follows the bit's actual state rather
                // than a separate flag.
                mFlyCtrl.reverseBit(4);
                mIsHeadless = mFlyCtrl.isValid(4);
                onIvImageSet(mIvHeadless, mIsHeadless ? R.drawable.btn_headless_sel : R.drawable.btn_headless);
                break;
            }
            case R.id.iv_around: {
                mFlyCtrl.reverseBit(5);
                onIvImageSet(mIvAround, mFlyCtrl.isValid(5) ? R.drawable.btn_around_sel : R.drawable.btn_around);
                break;
            }
            case R.id.iv_speed: {
                // Incremented first, then onSpeedClick wraps anything above 3 back to 1, so the
                // order is 2, 3, 1, 2.
                mFlyCtrl.speedLevel += 1;
                onSpeedClick();
                break;
            }
            case R.id.iv_limit: {
                mIsLimit = !mIsLimit;
                // Unlocking frees the throttle stick so it no longer springs back to center or
                // bottom.
                if (mIsLimit)
                    mLeftRudder.lockToCenter();
                else {
                    mLeftRudder.unlockToCenter();
                    mLeftRudder.unlockToBottom();
                }
                onIvImageSet(mIvLimit, mIsLimit ? R.drawable.btn_limited_sel : R.drawable.btn_limited);
                break;
            }
            //region new feature
            case R.id.iv_gyroscope: {
                mIsSensorOpened = !mIsSensorOpened;
                onGyroscopeClick();
                break;
            }
            case R.id.iv_takeoff: {
                // One button alternates: pressing it while landed pulses bit 0 for 1 s and then
                // shows the landing icon, and pressing it again pulses bit 1 and shows the takeoff
                // icon.
                mIsTakfoff = !mIsTakfoff;
                if (mIsTakfoff)
                {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_landing, 1000, 0);
                }
                else
                {
                    onIvBitDelayReset(mIvTakeoff, R.drawable.btn_takeoff, 1000, 1);
                }
                break;
            }
            case R.id.iv_take_off: {
                onIvImageSet(mIvTakeoff2, R.drawable.btn_takeoff_sel);
                onIvBitDelayReset(mIvTakeoff2, R.drawable.btn_takeoff, 1000, 0);
                break;
            }
            case R.id.iv_landing: {
                onIvImageSet(mIvLanding, R.drawable.btn_landing_sel);
                onIvBitDelayReset(mIvLanding, R.drawable.btn_landing, 1000, 1);
                break;
            }
            case R.id.iv_emergency: {
                onIvImageSet(mIvEmergency, R.drawable.btn_emergency_sel);
                onIvBitDelayReset(mIvEmergency, R.drawable.btn_emergency, 1000, 2);
                break;
            }
            case R.id.iv_calibration: {
                onIvImageSet(mIvCalibrate, R.drawable.btn_calibration_sel);
                // Calibration holds bit 7 for 2 s, longer than the 1 s pulses used by the other
                // commands.
                onIvBitDelayReset(mIvCalibrate, R.drawable.selector_calibrate, 2000, 7);
                break;
            }
            case R.id.iv_roll: {
                onIvImageSet(mIvRoll, R.drawable.btn_roll_sel);
                // Roll sets no bit here. It only disables the button for 5 s, and onRudderCallback
                // sends bit 3 if a direction is pushed within that window.
                onIvBitDelayReset(mIvRoll, R.drawable.selector_roll, 5000);
                break;
            }
            case R.id.iv_twoscreen: {
                // Dual view hides the control widgets but leaves mIsCtrl as it is, so packets keep
                // flowing. iv_menu later restores the widgets from mIsCtrl.
                onDualViewClick(true);
                onCtrlClick(false);
                break;
            }
            case R.id.iv_menu: {
                onDualViewClick(false);
                onCtrlClick(mIsCtrl);
                break;
            }
            case R.id.iv_record: {
                onRecordClick();
                break;
            }
            case R.id.iv_snapshot: {
                onSnapshot();
                break;
            }
            case R.id.iv_rev: {
                onReverseScreen();
                break;
            }
            case R.id.iv_path: {
                showPathFlyDialog();
                break;
            }
            case R.id.iv_voice: {
                isShowSpeechView = !isShowSpeechView;
                if (isShowSpeechView)
                {
                    mTvGuide.setVisibility(View.VISIBLE);
                    mMainIvSpeech.setVisibility(View.VISIBLE);
                }
                else
                {
                    mTvGuide.setVisibility(View.GONE);
                    mMainIvSpeech.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.iv_path_exit: {
                mPathView.stopFly();
                mPathDialog.cancel();
                break;
            }
            case R.id.iv_path_ratio: {
                // Cycles 1..5 and looks up a drawable named "ratio" plus the number by name. An
                // unknown name gives id 0.
                mRatio += 1;
                if (mRatio > RATIO_BASE) {
                    mRatio = 1;
                }
                int ratio = getResources().getIdentifier("ratio" +
                                mRatio,
                        "drawable",
                        getPackageName());
                onIvImageSet(mIvRatio, ratio);
                break;
            }
            case R.id.iv_speech_exit: {
                mSpeechFlyView.stopFly();
                mSpeechDialog.cancel();
                break;
            }
            //endregion

            //region trim
            case R.id.iv_left_add: {
                // The trim widget keeps its own value and returns it after each step. That value
                // is copied into FlyCtrl so the next packet carries it.
                mFlyCtrl.trimLeftLandscape = mTrimLeft.add();
                onPlaySound(mFlyCtrl.trimLeftLandscape);
                break;
            }
            case R.id.iv_left_minus: {
                mFlyCtrl.trimLeftLandscape = mTrimLeft.minus();
                onPlaySound(mFlyCtrl.trimLeftLandscape);
                break;
            }
            case R.id.iv_right_add: {
                mFlyCtrl.trimRightLandscape = mTrimRight.add();
                onPlaySound(mFlyCtrl.trimRightLandscape);
                break;
            }
            case R.id.iv_right_minus: {
                mFlyCtrl.trimRightLandscape = mTrimRight.minus();
                onPlaySound(mFlyCtrl.trimRightLandscape);
                break;
            }
            case R.id.iv_portrait_add: {
                // Portrait trim is stored mirrored about 64: if the widget steps to 65, 63 is
                // stored.
                mFlyCtrl.trimRightPortrait = 128 - mTrimPortrait.add();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            }
            case R.id.iv_portrait_minus: {
                mFlyCtrl.trimRightPortrait = 128 - mTrimPortrait.minus();
                onPlaySound(mFlyCtrl.trimRightPortrait);
                break;
            }
            //endregion
            case R.id.iv_wifi: {
                Intent intent = new Intent(this, WaveActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }

    }

    private void onSensorStop() {
        // Restores the rudder types chosen in initViews for the current hand mode, so the sticks
        // drive channels 1 and 2 again.
        mSensor.unregister();
        onIvImageSet(mIvGyroscope, R.drawable.btn_gyroscope);

        if (mIsRightHand)
        {
            mLeftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
        }
        else
        {
            mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
    }

    private void onIvImageSet(ImageView iv, int res) {
        iv.setImageResource(res);
    }

    /**
     * Disables the button for the delay so repeat taps are ignored, then restores its image. A
     * null view is allowed.
     */
    private void onIvBitDelayReset(final ImageView iv, final int res, int delay) {
        if (iv != null) iv.setEnabled(false);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iv != null) {
                    iv.setImageResource(res);
                    iv.setEnabled(true);
                }
            }
        }, delay);
    }

    /**
     * Sets a FlyCtrl command bit so it rides in the packets for the delay, then clears it. Voice
     * commands pass a null view to reuse just the bit pulse.
     */
    private void onIvBitDelayReset(final ImageView iv, final int res, int delay, final int bit) {
        if (iv != null) iv.setEnabled(false);
        mFlyCtrl.setBit(bit);
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iv != null) {
                    iv.setImageResource(res);
                    iv.setEnabled(true);
                }
                mFlyCtrl.clearBit(bit);
            }
        }, delay);
    }

    private void onCtrlClick(boolean isOn) {
        int res;
        int visibility;
        if (isOn) {
            res = R.drawable.btn_on;
            visibility = View.VISIBLE;
        } else {
            res = R.drawable.btn_off;
            visibility = View.GONE;
        }

        // The same visibility applies to every flight widget, so turning control off also hides
        // the takeoff, landing, path and voice buttons.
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

    private void onDualViewClick(boolean isTwoScreen) {
        mIsDual = isTwoScreen;

        // Dual view hides the top menu and shows the lone menu button. The record time is only
        // changed while recording, so it stays hidden otherwise.
        int visibility = isTwoScreen ? View.GONE : View.VISIBLE;

        mLlTopMenu.setVisibility(visibility);

        if (mSDK.isRecordOpened()) {
            mTvRecord.setVisibility(visibility);
        }

        mGlView.setViewDual(isTwoScreen);

        mIvMenu.setVisibility(isTwoScreen ? View.VISIBLE : View.GONE);
    }

    private void onRecordClick() {
        // Stopping always updates the UI and plays the sound. Starting does so only when the SDK
        // reports that the recording opened.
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

    private void onRecordUI(boolean isRecord) {
        if (isRecord) {
            //开始录屏
            mTimeSec = 0;
            mIvRecord.setImageResource(R.drawable.btn_record_sel);
        } else {
            //停止录屏
            mIvRecord.setImageResource(R.drawable.btn_record);
            mTvRecord.setText("");
        }
    }

    private void onSpeedClick() {
        // Any value other than 2 or 3, including the 4 reached by iv_speed, is forced back to 1.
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
     * 陀螺仪启动和关闭
     */
    private void onGyroscopeClick() {
        if (mIsSensorOpened) {
            // The sensor object is created once and reused. Turning it on registers at GAME rate,
            // which is faster than the NORMAL rate used in onResume.
            if (mSensor == null) {
                mSensor = new CFGravitySensor(this, this);
            }
            mSensor.register(SensorManager.SENSOR_DELAY_GAME);
            onIvImageSet(mIvGyroscope, R.drawable.btn_gyroscope_sel);

            if (mIsRightHand)
            {
                // Gravity rudder types hand channels 1 and 2 to the sensor. In left-hand mode,
                // RIGHT_RUDDER_GRAVITY matches no branch in onRudderCallback, so that stick writes
                // nothing.
                mLeftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY);
                mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY);
            }
            else
            {
                mRightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_GRAVITY);
            }
        } else {
            // The right rudder is locked to center before the stick types are restored.
            mRightRudder.lockToCenter();
            onSensorStop();
        }
    }

    private void onReverseScreen() {
        // Flipping is only requested while video is open.
        if (mSDK.isVideoOpened()) {
            mSDK.videoFlip();
        }
    }
    //endregion

    //region 9.exit activity
    private void doExitActivity() {
        // Control and recording are closed before the disconnect, and only if they are open.
        if (mSDK.isFlyCtrlOpened()) mSDK.closeFlyCtrl();
        if (mSDK.isRecordOpened())
            mSDK.closeRecord();
        mSDK.disconnect();
        finish();
    }
    //endregion

    //region 飞行路径
    @Override
    public void onFlyViewCallback(CFFlyView flyView, int x, int y) {
        // Offsets from the path pad are scaled by 5 × ratio, for example x=2 at ratio 3 gives
        // MIDDLE+30. Unlike the sticks, y is added rather than subtracted. A callback from any
        // other fly view centers both channels.
        if (flyView == mPathView) {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + x * RATIO_BASE * mRatio;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + y * RATIO_BASE * mRatio;
        } else {
            mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE;
            mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE;
        }
    }

    ImageView mIvVoice;
    ImageView mIvTrack;
    ImageView mIvRatio;

    private void showPathFlyDialog() {
        // The dialog and its views are built once and then reused by each later show.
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

    //endregion

    //region 语音识别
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
            // Only the last word of the hypothesis is matched. A word not found in mCommands gives
            // -1 and does nothing.
            String[] split = hypothesis.getHypstr().split(" ");

            if (split != null) {
                String text = split[split.length - 1];
                Log.e(TAG, "onResult: " + text);
                int index = mCommands.indexOf(text);
                Log.e("onResult", "onResult: " + index);
                switch (index) {
                    // Indexes 0 to 5 push channel 2, 1 or 3 by ±FLY_MIDDLE for 1 s. Indexes 6 and
                    // 7 pulse bit 0 (takeoff) and bit 1 (landing). Indexes 8 and 9 turn channel 4
                    // for 500 ms.
                    case 0: {
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(2, 1000);
                        break;
                    }
                    case 1: {
                        mFlyCtrl.rudderData[2] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(2, 1000);
                        break;
                    }
                    case 2: {
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(1, 1000);
                        break;
                    }
                    case 3: {
                        mFlyCtrl.rudderData[1] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(1, 1000);
                        break;
                    }
                    case 4: {
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(3, 1000);
                        break;
                    }
                    case 5: {
                        mFlyCtrl.rudderData[3] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(3, 1000);
                        break;
                    }
                    case 6: {
                        onIvBitDelayReset(null, 0, 1000, 0);
                        break;
                    }
                    case 7: {
                        onIvBitDelayReset(null, 0, 1000, 1);
                        break;
                    }
                    case 8: {
                        mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE - FLY_MIDDLE;
                        onRudderDelayReset(4, 500);
                        break;
                    }
                    case 9: {
                        mFlyCtrl.rudderData[4] = FlyCtrl.MIDDLE + FLY_MIDDLE;
                        onRudderDelayReset(4, 500);
                        break;
                    }
                    default:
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

    /**
     * Forces the channel back to MIDDLE after the delay, which also overwrites any stick or sensor
     * value written in the meantime.
     */
    private void onRudderDelayReset(final int index, int delay) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFlyCtrl.rudderData[index] = FlyCtrl.MIDDLE;
            }
        }, delay);
    }
    //endregion

    //region 摇杆
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Records whether each stick is held. Returning false lets the rudder view handle the same
        // touch events itself.
        switch (v.getId()) {
            case R.id.rd_left: {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    isTouchLeft = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    isTouchLeft = false;
                }
                break;
            }
            case R.id.rd_right: {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    isTouchRight = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    isTouchRight = false;
                }
                break;
            }
        }
        return false;
    }
    //endregion

}

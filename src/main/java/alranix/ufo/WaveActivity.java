/*
 * Keeps the screen on while running the radar and wave animations and polling the Wi-Fi signal. A
 * Timer thread polls every two seconds, and only when the level changes does it hand a runnable to
 * the UI thread. That runnable updates the label and recolours and resizes the wave. mSignal is
 * shared between the two threads, and onDestroy stops the radar and cancels the timer.
 */
package alranix.ufo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class WaveActivity extends AppCompatActivity {

    private RadarView mRadarView;
    private WaveView mWaveView;

    TextView mTvWifi;

    Timer mTimer;

    int mSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wave);
        mRadarView = (RadarView) findViewById(R.id.radar);
        mRadarView.start();
        mWaveView = (WaveView) findViewById(R.id.waveView);
        mTvWifi = (TextView) findViewById(R.id.tv_wifi);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mWaveView.setDuration(5000);
        mWaveView.setStyle(Paint.Style.STROKE);
        mWaveView.setColor(Color.WHITE);
        mWaveView.setInitialRadius(100);
        mWaveView.setSpeed(1000);
        mWaveView.setInterpolator(new LinearOutSlowInInterpolator());
        mWaveView.start();

        startTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRadarView.stop();
        // Cancelling stops further polls, so none reach the UI after the activity is gone.
        mTimer.cancel();
    }

    private void startTimer() {
        mTimer = new Timer();
        // The first poll runs after 50 ms, then every 2000 ms on the Timer's own thread, not the
        // UI thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int strength = getCurWifiStrength(WaveActivity.this);
                // mSignal starts at 0, so a first reading of 0 causes no update; any other change
                // triggers one.
                if (strength != mSignal) {
                    mSignal = strength;
                    runOnUiThread(mWIFIRunnable);
                }
            }
        }, 50, 2000);
    }

    private final Runnable mWIFIRunnable = new Runnable() {
        @Override
        public void run() {
            // The doubled percent sign prints a literal percent after the level.
            String wifiSignal = String.format("WIFI 信号强度: %d %%", mSignal);
            mTvWifi.setText(wifiSignal);
            // A stronger signal gives a smaller maximum radius: a level of 85 turns the wave green
            // with initial radius plus 100.
            if (mSignal > 80) {
                mWaveView.setColor(Color.GREEN);
                mWaveView.setMaxRadius(mWaveView.getInitialRadius() + 100);
            } else if (mSignal > 60){
                mWaveView.setColor(Color.BLUE);
                mWaveView.setMaxRadius(mWaveView.getInitialRadius() + 200);
            }else if (mSignal > 40){
                mWaveView.setColor(Color.YELLOW);
                mWaveView.setMaxRadius(mWaveView.getInitialRadius() + 300);
            }else {
                // The -1 returned without a connection lands here and is coloured red, while a
                // level of exactly 0 is white.
                if (mSignal == 0) {
                    mWaveView.setColor(Color.WHITE);
                } else {
                    mWaveView.setColor(Color.RED);
                }
                mWaveView.setMaxRadius();
            }
        }
    };

    public int getCurWifiStrength(Context context) {
        // The application context is used to look up the Wi-Fi service.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            // not connected
            return -1;
        }
        // The RSSI is mapped onto 100 buckets, giving a level from 0 to 99.
        return WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 100);
    }

}

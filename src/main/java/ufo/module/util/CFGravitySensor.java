/*
 * Turns accelerometer readings into tilt values for a callback. The listener scales the Y and X
 * axes by ten, truncates them to int, removes a dead zone and clamps the result, then passes
 * vertical, horizontal and the RANGE bound to the callback. Nothing arrives until register
 * attaches the listener. unregister detaches it and sends one final 0, 0 reading so the receiver
 * can return to neutral. setOnSensorListener can swap the callback at any time.
 */
package ufo.module.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CFGravitySensor {
    public interface GravitySensorCallback {
        void onSensorCallback(int vertical, int horizontal, int range);
    }

    /**
     * Scaled readings within ±10, which is ±1 m/s², count as no tilt.
     */
    private final int DEAD_ZONE = 10;
    private final int RANGE = 64;

    private SensorManager sensorManager;
    private Sensor sensor;
    private GravitySensorCallback callback;
    private SensorEventListener listener = null;

    public CFGravitySensor(Context context, GravitySensorCallback callback) {
        this.callback = callback;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // values[1] is the device Y axis and values[0] the X axis, both in m/s², so a
                    // reading of 3.57 becomes 35 here.
                    int vertical = applyDeadZone((int) (event.values[1] * 10));
                    int horizontal = applyDeadZone((int) (event.values[0] * 10));
                    dispatchGravity(vertical, horizontal);
                }
            }
        };
    }

    /**
     * Moves values outside the dead zone toward zero so the output starts at 0 at its edge, then
     * clamps to ±RANGE. For example, 35 gives 25, -8 gives 0, and 90 gives 80, which is clamped to
     * 64.
     */
    private int applyDeadZone(int value) {
        int result = 0;
        if (value > DEAD_ZONE) {
            result = value - DEAD_ZONE;
        } else if (value < -DEAD_ZONE) {
            result = value + DEAD_ZONE;
        }
        if (result > RANGE) {
            result = RANGE;
        } else if (result < -RANGE) {
            result = -RANGE;
        }

        return result;
    }

    private void dispatchGravity(int vertical, int horizontal) {
        if (callback != null) {
            callback.onSensorCallback(vertical, horizontal, RANGE);
        }
    }

    /**
     * sensitivity is passed to SensorManager as the sampling rate, such as one of its
     * SENSOR_DELAY_ constants.
     */
    public void register(int sensitivity) {
        if (listener != null) {
            sensorManager.registerListener(listener, sensor, sensitivity);
        }
    }

    /**
     * 注册监听回调
     * 
     * @param callback 回调接口
     */
    public void setOnSensorListener(GravitySensorCallback callback) {
        this.callback = callback;
    }

    public void unregister() {
        if (listener != null) {
            sensorManager.unregisterListener(listener);
        }
        dispatchGravity(0, 0);
    }
}

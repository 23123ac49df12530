/*
 * Checks that the wave screen prints the phone's Wi-Fi level, sizes and colours its wave by it,
 * and finishes on its back button. Each step sets the shadowed signal, then runs the main looper
 * until the text shows the matching level, and only then checks the wave.
 */
package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alranix.ufo.sdk.DroneSession;

@RunWith(RobolectricTestRunner.class)
public class WaveActivityTest {
    /** The phone's signal (the host's setting), and the level of 100 that it gives. */
    private static int setSignal(float percent) {
        // Sets the percentage on Robolectric's WifiManager shadow and returns the level
        // WifiManager then computes on a 100-step scale, which is the number the screen is
        // expected to print.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setSignalLevelInPercent(percent);
        return WifiManager.calculateSignalLevel(-60, 100);
    }

    /**
     * The text changes only while the main looper runs, so waitUntil idles the looper until the
     * text holds ": <level> %", and fails after ten seconds.
     */
    private static void awaitLevel(TextView text, float percent) {
        int level = setSignal(percent);
        DroneSession.waitUntil("level " + level, () -> text.getText().toString().contains(": " + level + " %"));
    }

    @Test
    public void showsTheSignalAndSizesAndColoursTheWaveByIt() {
        // The signal is set before the activity opens, so its first reading is already the strong
        // one.
        setSignal(0.9f);
        WaveActivity activity = HomeScreen.open(R.id.btn_wifi, WaveActivity.class).setup().get();
        TextView text = (TextView) activity.findViewById(R.id.tv_wifi);
        WaveView wave = (WaveView) activity.findViewById(R.id.waveView);
        awaitLevel(text, 0.9f);
        assertEquals(Color.GREEN, wave.getColor());
        assertEquals(200f, wave.getMaxRadius(), 0f);

        awaitLevel(text, 0.5f);
        assertEquals(Color.YELLOW, wave.getColor());
        assertEquals(400f, wave.getMaxRadius(), 0f);

        // A weak signal is red, and the wave spreads to the view's edge.
        awaitLevel(text, 0.2f);
        assertEquals(Color.RED, wave.getColor());
        assertEquals(Math.min(wave.getWidth(), wave.getHeight()) / 2f, wave.getMaxRadius(), 0f);

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}

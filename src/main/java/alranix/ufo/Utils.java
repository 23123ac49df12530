/*
 * Reads the current Wi-Fi SSID from WifiManager and strips its quotes, returning an empty string
 * when the manager, the connection info or the SSID is missing.
 */
package alranix.ufo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class Utils {
    /**
     * The name of the Wi-Fi network the phone is on, without quotes; "" when there is none.
     */
    public static String getWIFISSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // replace removes every double quote in the name, not only the outer pair.
        return ssid == null ? "" : ssid.replace("\"", "");
    }
}

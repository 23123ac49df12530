/*
 * Gives every subclass the App instance and the WifiHelper obtained for it, so subclasses must
 * call super.onCreate before touching either field.
 */
package alranix.ufo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jieli.stream.dv.running2.util.WifiHelper;

/**
 * Base of the flight screens: the application and the Wi-Fi helper they share.
 */
public class BaseActivity extends AppCompatActivity {
    protected App mApplication;
    protected WifiHelper mWifiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (App) getApplication();
        mWifiHelper = WifiHelper.getInstance(mApplication);
    }
}

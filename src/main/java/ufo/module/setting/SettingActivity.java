/*
 * Settings screen with four on/off toggles (auto save, right hand, high resolution, thumbnail
 * snapshot) and a reset button. onCreate loads the current values from SettingConfig and the on,
 * off and back image ids from the Intent, then binds the views and draws each toggle's image.
 * Clicks flip only the in-memory flags, which are written back to SettingConfig in onStop; reset
 * writes at once.
 */
package ufo.module.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = "SettingActivity";

    public static final String KEY_BACK_RESID = "back";
    public static final String KEY_ON_RESID = "on";
    public static final String KEY_OFF_RESID = "off";

    private ImageView saveView;
    private ImageView modeView;
    private ImageView resolutionView;
    private ImageView thumbView;

    /**
     * Image ids for the two toggle states, taken from Intent extras; 0 when absent.
     */
    private int onResId;
    private int offResId;

    private boolean autoSave;
    private boolean rightHand;
    private boolean highResolution;
    private boolean thumbSnapshot;

    /**
     * Dispatches by view id; each toggle branch flips its flag, then the shared call redraws that
     * view's image.
     */
    @Override
    public void onClick(View v) {
        ImageView clickedView;
        boolean sateOn;

        int id = v.getId();
        if (id == R.id.iv_save) {
            autoSave = !autoSave;
            clickedView = saveView;
            sateOn = autoSave;
        } else if (id == R.id.iv_mode) {
            rightHand = !rightHand;
            clickedView = modeView;
            sateOn = rightHand;
        } else if (id == R.id.iv_resolution) {
            highResolution = !highResolution;
            clickedView = resolutionView;
            sateOn = highResolution;
        } else if (id == R.id.rl_reset) {
            SettingConfig.resetFlightPara(this);
            Toast.makeText(this, "Reset  parameters success", Toast.LENGTH_SHORT).show();
            return;
        } else if (id == R.id.iv_setting_thumb) {
            thumbSnapshot = !thumbSnapshot;
            clickedView = thumbView;
            sateOn = thumbSnapshot;
        } else {
            finish();
            return;
        }

        updateToggleImage(clickedView, sateOn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        loadSettings();
        bindViews();
        setupBackButton();
    }

    @Override
    protected void onStop() {
        // Saving here covers both the back button and leaving the screen by other means;
        // resolution is stored as 1 for high and 0 otherwise.
        super.onStop();

        SettingConfig.setParaAutoSave(this, autoSave);
        SettingConfig.setRighHand(this, rightHand);
        SettingConfig.setThumbSnapshot(this, thumbSnapshot);
        SettingConfig.setPreviewResolution(this, highResolution ? 1 : 0);
    }

    /**
     * Without both image ids the view keeps its layout image, so toggles still flip but show no
     * state.
     */
    private void updateToggleImage(ImageView imageView, boolean isOn) {
        if (offResId <= 0)
            return;

        if (onResId <= 0)
            return;

        imageView.setImageResource(isOn ? onResId : offResId);
    }

    private void loadSettings() {
        autoSave = SettingConfig.isParaAutoSave(this);
        rightHand = SettingConfig.isRighHand(this);
        // Only a stored 1 counts as high resolution; any other value reads as low.
        highResolution = SettingConfig.getPreviewResolution(this) == 1;
        thumbSnapshot = SettingConfig.isThumbSnapshot(this);

        Intent intent = getIntent();
        onResId = intent.getIntExtra(KEY_ON_RESID, 0);
        offResId = intent.getIntExtra(KEY_OFF_RESID, 0);
    }

    private void bindViews() {
        saveView = (ImageView) findViewById(R.id.iv_save);
        modeView = (ImageView) findViewById(R.id.iv_mode);
        resolutionView = (ImageView) findViewById(R.id.iv_resolution);
        thumbView = (ImageView) findViewById(R.id.iv_setting_thumb);

        saveView.setOnClickListener(this);
        modeView.setOnClickListener(this);
        thumbView.setOnClickListener(this);
        resolutionView.setOnClickListener(this);

        findViewById(R.id.rl_reset).setOnClickListener(this);

        // Images are drawn only after loadSettings, so they match the stored values.
        updateToggleImage(saveView, autoSave);
        updateToggleImage(modeView, rightHand);
        updateToggleImage(resolutionView, highResolution);
        updateToggleImage(thumbView, thumbSnapshot);
    }

    protected void setupBackButton() {
        Intent intent = getIntent();
        int resId = intent.getIntExtra(KEY_BACK_RESID, 0);
        // Without a back image the button gets neither an image nor a click listener.
        if (resId == 0) {
            Log.e(TAG, "Return button image is not set");
            return;
        }

        ImageView backBtn = (ImageView) findViewById(R.id.iv_back);
        backBtn.setImageResource(resId);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Shows the home screen, maps each button click to an Intent for one target screen, and starts it.
 * Settings, help and gallery screens receive drawable resource ids for their back and toggle
 * images through Intent extras. The gallery screens also receive a file list taken from UFOSDK at
 * the moment of the click, so files created afterwards are not in it.
 */
package alranix.ufo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import alranix.ufo.sdk.UFOSDK;

import ufo.module.help.AHelpBaseActivity;
import ufo.module.help.GDHelpActivity;
import ufo.module.help.HelpActivity;
import ufo.module.setting.SettingActivity;
import ufo.module.thumbnail.AThumbnailActivity;
import ufo.module.thumbnail.ThumbnailActivity;
import ufo.module.thumbnail.ThumbnailNewActivity;

/**
 * The home screen: one button per screen, each starting it with the Intent extras it reads.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed to the help screens as their image sequence, in this order.
     */
    private static final int[] HELP_IMAGES = {R.drawable.help_1, R.drawable.help_2, R.drawable.help_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Each registered button needs a matching case in onClick; otherwise its click falls
        // through to the default branch and nothing starts.
        findViewById(R.id.btn_fly).setOnClickListener(this);
        findViewById(R.id.btn_fly_gz).setOnClickListener(this);
        findViewById(R.id.btn_fly_gzz).setOnClickListener(this);
        findViewById(R.id.btn_fly_dw).setOnClickListener(this);
        findViewById(R.id.btn_fly_test).setOnClickListener(this);
        findViewById(R.id.btn_wifi).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_help_gd).setOnClickListener(this);
        findViewById(R.id.btn_photos).setOnClickListener(this);
        findViewById(R.id.btn_videos).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every case that breaks assigns intent; default returns before startActivity, so an
        // unknown id never starts anything.
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_fly:
                intent = new Intent(this, VideoActivity.class);
                break;
            case R.id.btn_fly_gz:
                intent = new Intent(this, GZVideoActivity.class);
                break;
            case R.id.btn_fly_gzz:
                intent = new Intent(this, GZZVideoActivity.class);
                break;
            case R.id.btn_fly_dw:
                intent = new Intent(this, DWVideoActivity.class);
                break;
            case R.id.btn_fly_test:
                intent = new Intent(this, TestVideoActivity.class);
                break;
            case R.id.btn_wifi:
                intent = new Intent(this, WaveActivity.class);
                break;
            case R.id.btn_setting:
                intent = new Intent(this, SettingActivity.class);
                intent.putExtra(SettingActivity.KEY_BACK_RESID, R.drawable.btn_back);
                intent.putExtra(SettingActivity.KEY_ON_RESID, R.drawable.btn_on);
                intent.putExtra(SettingActivity.KEY_OFF_RESID, R.drawable.btn_off);
                break;
            case R.id.btn_help:
                intent = helpIntent(HelpActivity.class);
                break;
            case R.id.btn_help_gd:
                intent = helpIntent(GDHelpActivity.class);
                break;
            // Photos and Share both read getPictureFiles but open different gallery screens;
            // Videos reads getRecordFiles.
            case R.id.btn_photos:
                intent = filesIntent(ThumbnailActivity.class, UFOSDK.shareInstance().getPictureFiles());
                break;
            case R.id.btn_videos:
                intent = filesIntent(ThumbnailActivity.class, UFOSDK.shareInstance().getRecordFiles());
                break;
            case R.id.btn_share:
                intent = filesIntent(ThumbnailNewActivity.class, UFOSDK.shareInstance().getPictureFiles());
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    /** The SDK's lists are serializable; a missing list (no files yet) is left out. */
    private Intent filesIntent(Class<?> activity, List<File> files) {
        Intent intent = new Intent(this, activity);
        if (files != null) {
            intent.putExtra(AThumbnailActivity.KEY_FILES, (Serializable) files);
        }
        intent.putExtra(AThumbnailActivity.KEY_BACK_RESID, R.drawable.btn_back);
        return intent;
    }

    /**
     * Both help screens receive the same three images and back button.
     */
    private Intent helpIntent(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra(AHelpBaseActivity.KEY_IMAGES, HELP_IMAGES);
        intent.putExtra(AHelpBaseActivity.KEY_BACK_RESID, R.drawable.btn_back);
        return intent;
    }
}

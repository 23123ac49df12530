/*
 * Single-image help screen: onCreate sets its layout, reads the extras, shows only the first image
 * id in iv_help, and makes back call finish.
 */
package ufo.module.help;

import android.os.Bundle;
import android.widget.ImageView;

public class GDHelpActivity extends AHelpBaseActivity {
    private void showHelpImage() {
        // A null or empty array leaves the image view as the layout defines it.
        if (imageResIds == null || imageResIds.length <= 0) {
            return;
        }

        ImageView helpView = (ImageView) findViewById(R.id.iv_help);
        helpView.setImageResource(imageResIds[0]);
    }

    @Override
    protected void onBackClicked() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_gd);

        loadImages();
        showHelpImage();

        setupBackButton();
    }

}

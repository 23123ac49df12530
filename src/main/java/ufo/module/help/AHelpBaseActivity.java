/*
 * Base for help screens that take their image resource ids and back-button image id from the
 * launching Intent's extras. Subclasses call loadImages to fill imageResIds, and call
 * setupBackButton after setting a layout that contains R.id.back. Back clicks are routed to
 * onBackClicked.
 */
package ufo.module.help;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public abstract class AHelpBaseActivity extends AppCompatActivity {
    public static final String TAG = "AHelpBaseActivity";

    public static final String KEY_IMAGES = "images";
    public static final String KEY_BACK_RESID = "back";
    int[] imageResIds;

    protected void loadImages() {
        Intent intent = getIntent();

        imageResIds = intent.getIntArrayExtra(KEY_IMAGES);
    }

    protected void setupBackButton() {
        Intent intent = getIntent();
        // A missing extra gives 0, and setBackgroundResource(0) leaves the button with no
        // background.
        int resId = intent.getIntExtra(KEY_BACK_RESID, 0);

        ImageView backBtn = (ImageView)findViewById(R.id.back);
        backBtn.setBackgroundResource(resId);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
    }

    protected abstract void onBackClicked();
}

/*
 * Shows a base activity that reads the launch Intent into fields its subclasses share, and sets up
 * the app-wide Universal Image Loader. Subclasses call initData once, before building their views.
 * It fills mFiles with one FileModel per File passed under KEY_FILES, stores the optional
 * back-button image and the action used to open a tapped file, then configures ImageLoader with
 * memory and disk caching.
 */
package ufo.module.thumbnail;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ufo.module.thumbnail.model.FileModel;

public class AThumbnailActivity extends AppCompatActivity {
    public static final String KEY_FILES = "files";
    public static final String KEY_BACK_RESID = "back_image";
    public static final String KEY_BACKGOUND = "background_image";
    public static final String INTENT_ACTION = "intent_action";

    List<FileModel> mFiles = new ArrayList<>();
    int mBackResId;
    String mIntentAction;

    protected void initData(){
        // Zero is the default when the extra is absent, and the subclasses apply the id only when
        // it is greater than zero.
        mBackResId = getIntent().getIntExtra(KEY_BACK_RESID, 0);
        mIntentAction = getIntent().getStringExtra(INTENT_ACTION);
        if (mIntentAction == null) mIntentAction = Intent.ACTION_VIEW;

        // The extra must hold a serialized List of File; if it is missing, mFiles stays empty.
        // Files are wrapped in order, so list positions match grid positions.
        List<File> files = (List<File>) getIntent().getSerializableExtra(KEY_FILES);
        if (files != null) {
            for (File file : files) {
                mFiles.add(new FileModel(file));
            }
        }

        // Running last in initData means the ImageLoader singleton is configured before either
        // subclass calls initViews and builds its adapter.
        initImageLoader();
    }

    private void initImageLoader(){
        Context context = getApplicationContext();
        File cacheDir = StorageUtils.getCacheDirectory(context);
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        // Cached images are capped at 120 by 160 pixels in memory and on disk, and load first-in,
        // first-out on threads two below normal priority. 2 * 1024 * 1024 is 2 MiB; 50 * 1024 *
        // 1024 is 50 MiB.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(120, 160)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheExtraOptions(120, 160, null)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(defaultOptions)
                .writeDebugLogs().build();
        // ImageLoader is a process-wide singleton, so later getInstance() calls use this
        // configuration.
        ImageLoader.getInstance().init(config);
    }
}

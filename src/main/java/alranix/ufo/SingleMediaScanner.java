/*
 * Starts an asynchronous media store scan of one file from the constructor and calls the listener
 * once the system reports completion; the object keeps no state.
 */
package alranix.ufo;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Scans one file into the media store; the listener hears when the scan is done.
 */
public class SingleMediaScanner {
    public interface ScanListener {
        void onScanFinish();
    }

    public SingleMediaScanner(Context context, File file, final ScanListener listener) {
        MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // A null listener is allowed and just means there is no callback.
                        if (listener != null) {
                            listener.onScanFinish();
                        }
                    }
                });
    }
}

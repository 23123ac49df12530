/*
 * At start-up the application copies four speech recognizer asset files into a pocketsphinx folder
 * under its private files directory. It publishes that folder's absolute path in the static
 * POCKETSPHINX_DIR and sets UFOSDK's file directory. POCKETSPHINX_DIR is null until onCreate has
 * run, so code that reads it must run after the Application is created.
 */
package alranix.ufo;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import alranix.ufo.sdk.UFOSDK;

/**
 * The application: at start it copies the speech recognizer's grammar and dictionary files from
 * the assets to POCKETSPHINX_DIR, where the flight screens' recognizers read them, and points
 * UFOSDK's media folder at <external storage>/UFO.
 */
public class App extends Application {
    private static final String TAG = "App";

    /** The grammar search that the push-to-talk buttons listen on. */
    public static final String POCKETSPHINX_COMMAND = "commands";
    /**
     * Static, and written only in onCreate; it holds the folder path even when some of the copies
     * failed.
     */
    public static String POCKETSPHINX_DIR;

    private static final String[] SPEECH_FILES = {"lm/commands_en.gram", "lm/commands_en.dic",
            "lm/commands_zh.gram", "lm/commands_zh.dic"};

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = new File(getFilesDir(), "pocketsphinx");
        POCKETSPHINX_DIR = dir.getAbsolutePath();
        copySpeechFiles(getAssets(), dir);
        // The flight screens scan and pair their media under <external storage>/UFO.
        UFOSDK.shareInstance().setFileDirectory("/UFO");
    }

    /**
     * Copies each listed asset to the same relative path under dir, creating parent folders such
     * as lm/ first; existing files are truncated and rewritten on every start. A failed copy is
     * only logged and the loop moves on. If assets.open fails, no output file is created; if
     * reading fails part-way, a partly written file is left.
     */
    private static void copySpeechFiles(AssetManager assets, File dir) {
        byte[] buffer = new byte[4096];
        for (String name : SPEECH_FILES) {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.e(TAG, "copy " + name + ": " + e);
            }
        }
    }
}

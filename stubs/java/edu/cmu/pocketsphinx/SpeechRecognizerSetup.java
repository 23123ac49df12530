/*
 * Stand-in for the pocketsphinx Android library's recognizer setup. It keeps the options it is
 * given; getRecognizer needs the dictionary file (-dict) to exist, as the real one does.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizerSetup {
    private final Map<String, Object> mOptions = new HashMap<>();

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setString(String key, String value) {
        mOptions.put(key, value);
        return this;
    }

    public SpeechRecognizerSetup setBoolean(String key, boolean value) {
        mOptions.put(key, value);
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        mOptions.put("-kws_threshold", threshold);
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        // Only -dict is checked; pocketsphinx's getRecognizer also loads the acoustic model and
        // opens the microphone, failing when either cannot.
        Object dict = mOptions.get("-dict");
        if (!(dict instanceof String) || !new File((String) dict).isFile()) {
            throw new IOException("dictionary not found: " + dict);
        }
        return new SpeechRecognizer();
    }
}

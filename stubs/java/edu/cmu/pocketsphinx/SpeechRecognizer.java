/*
 * Stand-in for the pocketsphinx Android recognizer: no microphone or acoustic model can be had
 * here. What was "heard" while listening is the text of the system property
 * pocketsphinx.heard, read when listening stops. The listeners then get onResult, on the main
 * thread, with a Hypothesis of those words when every one of them is a word of the grammar being
 * listened for, and with null otherwise.
 */
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpeechRecognizer {
    public static final String HEARD_PROPERTY = "pocketsphinx.heard";

    private final Map<String, Set<String>> mGrammars = new HashMap<>();
    private final List<RecognitionListener> mListeners = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mSearch;

    /** Reads the words of a JSGF grammar: the alternatives of its public rules. */
    public void addGrammarSearch(String name, File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Set<String> words = new HashSet<>();
        for (String line : text.split(";")) {
            int equals = line.indexOf('=');
            if (line.trim().startsWith("public") && equals > 0) {
                // Each token after '=' becomes a word, rule references included; pocketsphinx
                // compiles the whole grammar into the search instead.
                for (String word : line.substring(equals + 1).split("[|()\\[\\]\\s]+")) {
                    if (!word.isEmpty()) {
                        words.add(word);
                    }
                }
            }
        }
        mGrammars.put(name, words);
    }

    public void addListener(RecognitionListener listener) {
        mListeners.add(listener);
    }

    public boolean startListening(String searchName) {
        mSearch = searchName;
        // Posted at once and without audio; pocketsphinx sends onBeginningOfSpeech only when it
        // detects speech.
        for (final RecognitionListener listener : new ArrayList<>(mListeners)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBeginningOfSpeech();
                }
            });
        }
        return true;
    }

    /** Stops listening and lets go of the listeners; the recognizer is not used again. */
    public void shutdown() {
        mSearch = null;
        mListeners.clear();
    }

    public boolean stop() {
        if (mSearch == null) {
            return false;
        }
        Set<String> grammar = mGrammars.get(mSearch);
        mSearch = null;
        String heard = System.getProperty(HEARD_PROPERTY, "").trim();
        boolean known = grammar != null && !heard.isEmpty() && grammar.containsAll(Arrays.asList(heard.split("\\s+")));
        final Hypothesis hypothesis = known ? new Hypothesis(heard) : null;
        for (final RecognitionListener listener : new ArrayList<>(mListeners)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Pocketsphinx's stop sends only the final onResult, not onEndOfSpeech.
                    listener.onEndOfSpeech();
                    listener.onResult(hypothesis);
                }
            });
        }
        return true;
    }
}

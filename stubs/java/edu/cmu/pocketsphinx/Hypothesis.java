/*
 * Stand-in for the pocketsphinx Android library's recognition result: the words heard.
 */
package edu.cmu.pocketsphinx;

/**
 * Lacks pocketsphinx's getBestScore and getProb.
 */
public class Hypothesis {
    private final String mHypstr;

    public Hypothesis(String hypstr) {
        mHypstr = hypstr;
    }

    public String getHypstr() {
        return mHypstr;
    }
}

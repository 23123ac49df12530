/*
 * Plays 8 kHz mono 16-bit PCM through an AudioTrack in streaming mode. Callers push chunks into a
 * queue, either PCM through audioPCMPlay or ADPCM that audioADPCMPlay decodes first, and run
 * drains that queue into the track. audioOpen must succeed before start(), because run calls play
 * on the track that audioOpen creates. audioClose ends the loop; run then drops any queued audio
 * and stops and releases the track.
 */
package alranix.ufo.sdk.thread;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import alranix.ufo.sdk.codec.AdpcmCodec;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayerThread extends Thread {
    private AudioTrack track;
    private static final int SAMPLERATE = 8000;
    private static final int TIMEOUT = 20;
    private byte[] mPCMBuffer;
    private LinkedBlockingQueue<byte[]> audioData = new LinkedBlockingQueue<>();
    private volatile boolean isPlaying = false;

    public AudioPlayerThread(){
    }

    public boolean audioOpen() {
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(SAMPLERATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            // Set here rather than in run(), so an audioClose() before run() begins still stops it.
            isPlaying = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void audioClose() {
        isPlaying = false;
    }

    public void audioADPCMPlay(byte[] buf) {
        // A fresh array is made for each call, with four output bytes per input byte (100 ADPCM
        // bytes give 400 PCM bytes), so a chunk still in the queue is not overwritten by the next
        // call.
        mPCMBuffer = new byte[buf.length * 4];
        AdpcmCodec.decode(buf, buf.length, mPCMBuffer);
        audioData.offer(mPCMBuffer);
    }

    public void audioPCMPlay(byte[] buf) {
        audioData.offer(buf);
    }

    @Override
    public void run() {
        byte[] buf;
        track.play();
        while(isPlaying) {
            try {
                // The 20 ms timeout lets the loop see audioClose within about 20 ms, even when no
                // audio is arriving.
                buf = audioData.poll(TIMEOUT, TimeUnit.MILLISECONDS);
                if (buf != null) {
                    track.write(buf, 0, buf.length);
                }
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        audioData.clear();
        track.stop();
        track.release();
        track = null;
    }
}

/*
 * Decodes video in software through the static VideoDecRec decoder, paced to about one loop pass
 * every 16 ms. addToDecode screens H.264 frames before queuing them, checking sequence order, a 00
 * 00 00 01 prefix, a first frame whose byte 4 is not 65, and a 30-frame backlog limit; MJPEG
 * frames are queued as they come. run decodes one frame per pass. It delivers the result as a
 * bitmap through VideoDecodeCallback when that is set, and otherwise as YUV420P data through the
 * SDK callback. When decoding stalls it falls back to the last good frame and reports errors.
 */
package alranix.ufo.sdk.thread;

import android.graphics.Bitmap;
import android.util.Log;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.codec.VideoDecRec;

import java.util.concurrent.LinkedBlockingQueue;

public class VideoDecodeThread extends Thread {
    public static final int VIDEO_OUTPUT_YUV420P = 0;
    public static final int VIDEO_OUTPUT_BITMAP = 1;

    private static final int TIMEOUT = 16;
    private static final int P_FRAME_GD = 119;
    private static final int P_FRAME_YTF = 59;
    private static final int ERROR_FRAME = 5;

    private LinkedBlockingQueue<byte[]> videoData = null;
    private boolean isPlaying = false;
    private boolean isFull = false;
    private boolean gotIFrame = false;

    private Bitmap mBitmap;
    private int mCodecId;
    private int mWidth;
    private int mHeight;
    private int mSequence;
    private int mOutType;
    private boolean isMassac = false;

    private VideoDecodeCallback mCallback;
    private UFOSDK.UFOSDKCallback mVideoCallback;

    public VideoDecodeThread(int codecId, int mode, int width, int height){
        mCodecId = codecId;
        mWidth = width;
        mHeight = height;
        mOutType = mode;

        videoData = new LinkedBlockingQueue<>();
        if(mOutType == VIDEO_OUTPUT_BITMAP) {
            // Only the bitmap output mode gets a bitmap; in YUV mode mBitmap stays null.
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        }
    }

    public void setDecodedCallback(VideoDecodeCallback callback){
        mCallback = callback;
    }

    public void setSDKVideoDataCallback(UFOSDK.UFOSDKCallback callback){
        mVideoCallback = callback;
    }

    public void stopDecodeThread(){
        isPlaying = false;
    }

    /**
     * For H.264 the offset is a sequence number. A lower value than the last one reports an error,
     * resets the sequence and drops the frame. Errors go to mCallback when it is set; the YUV path
     * has only the SDK video callback.
     */
    public void addToDecode(int sequence, byte[] data)
    {
        if(isH264()){
            if(sequence < mSequence) {
                if(mCallback != null)
                    mCallback.onDecodeError();
                // Storing the lower number restarts the order check: after 500, a frame numbered 3
                // is dropped, then 4 is accepted.
                mSequence = sequence;
                return;
            }
            mSequence = sequence;
            h264DataHandler(data);
        }else
            mjpegDataHandler(data);
    }

    public void didLostFrame() {
        // Lets addToQueue accept the next frame without waiting for one whose byte 4 is not 65.
        gotIFrame = true;
    }

    private void mjpegDataHandler(byte[] data) {
        videoData.offer(data);
    }

    private void h264DataHandler(byte[] data){
        if(data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
            addToQueue(data);
        }else {
            Log.e("SDK_LOG_TAG: ", " VIDEO ERROR not 0001 start");
        }
    }

    private void addToQueue(byte[] data) {
        if(!isMassac && !gotIFrame) {
            if(data[4] == 65) {
                return;
            }
            gotIFrame = true;
        }

        // When a frame arrives with 31 or more already queued, the whole backlog is dropped and
        // this frame goes through the isFull check below.
        if(videoData.size() > 30)
        {
            isFull = true;
            videoData.clear();
        }

        // after dropping the backlog, resume from the next key frame
        if(isFull)
        {
            if(data[4] == 65) {
                return;
            }else {
                isFull = false;
                videoData.offer(data);
            }
        }
        else
            videoData.offer(data);
    }

    @Override
    public void run() {
        Log.e("SDK_LOG_TAG: ", " start decoding");

        int pFrameNumbers = 0;
        int errorFrames = 0;
        VideoDecRec.openDecoder(mCodecId, mOutType, mWidth, mHeight);
        // Set here in run, so a stop requested before the thread runs gets overwritten.
        isPlaying = true;
        byte[] data;
        byte[] lastData = null;
        long startTime;
        long sleepTime;
        int count = 0;
        while (isPlaying) {
            startTime = System.currentTimeMillis();
            data = videoData.poll();
            if(isH264()){
                if(data != null) {
                    // pFrameNumbers counts consecutive frames whose byte 4 is 65. From the 120th
                    // in a row (above 119), each such frame reports an error and redraws lastData
                    // instead of being decoded, until a different kind of frame resets the count.
                    if(data[4] != 65) {
                        pFrameNumbers = 0;
                    }else {
                        pFrameNumbers ++;
                    }

                    if(pFrameNumbers > P_FRAME_GD) {
                        if(mCallback != null)
                            mCallback.onDecodeError();
                        if(lastData != null)
                            onDecodeToCallback(lastData);
                    } else if(onDecodeToCallback(data)) {
                        // Only a successful bitmap decode returns true, so lastData is only ever
                        // set in bitmap mode.
                        lastData = data;
                        errorFrames = 0;
                    } else if(lastData != null) {
                        // redraw the last good frame
                        onDecodeToCallback(lastData);
                        errorFrames ++;
                        // The sixth consecutive failure that has a fallback frame (above 5)
                        // reports an error and restarts the count.
                        if(errorFrames > ERROR_FRAME) {
                            if(mCallback != null)
                                mCallback.onDecodeError();
                            errorFrames = 0;
                        }
                    }
                    count = 0;
                }else {
                    // Counts empty polls. Every third one in a row, about 48 ms at the 16 ms pace,
                    // redraws lastData when isMassac is set.
                    count++;
                    if(count > 2){
                        if(isMassac && lastData != null) {
                            onDecodeToCallback(lastData);
                        }
                        count = 0;
                    }
                }
            }else {
                if(data != null) {
                    onDecodeToCallback(data);
                }
            }

            // Pads each pass to 16 ms: a pass that takes 6 ms sleeps 10 ms, and one that takes 16
            // ms or more does not sleep.
            sleepTime = TIMEOUT - (System.currentTimeMillis() - startTime);
            if(sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Closed on the same thread that opened it, after the loop ends.
        VideoDecRec.closeDecoder();

        videoData.clear();
        videoData = null;
        Log.e("SDK_LOG_TAG: ", " stop decoding");
    }

    /**
     * Prefers the bitmap callback when both are set. The YUV branch returns false even after
     * delivering a frame, so run's fallback to lastData never engages in YUV mode.
     */
    private boolean onDecodeToCallback(byte[] data){
        if(mCallback != null){
            if(VideoDecRec.decodeToRGB24(data, data.length) > 0) {
                mCallback.onDecoded(mBitmap);
                return true;
            }
        }else if(mVideoCallback != null){
            if(VideoDecRec.decodeToYUV420P(data, data.length) > 0) {
                // The pointer argument is 0 here; the frame travels as a byte array.
                mVideoCallback.onVideoData(0, VideoDecRec.getYUV420P(), mWidth, mHeight);
            }
        }
        return false;
    }

    private boolean isH264(){
        return mCodecId == VideoDecRec.AV_CODEC_ID_H264;
    }

    public interface VideoDecodeCallback {
        void onDecoded(Bitmap bitmap);
        void onDecodeError();
    }
}

/*
 * Acts as a static facade over native decoding, recording, GL drawing and tracking. No instance or
 * handle is passed, so callers cannot tell sessions apart. Decoding goes openDecoder, a decodeTo
 * call per frame, then closeDecoder. Recording goes openRecord or openRecord2, record and
 * recordAudio, then closeRecord. Events come back through postEventFromNative, which forwards them
 * to the Handler given to setHandlerCallback.
 */
package alranix.ufo.sdk.codec;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

public class VideoDecRec {
    public static final int AV_CODEC_ID_MJPEG = 0;
    public static final int AV_CODEC_ID_H264 = 1;
    public static final int AV_CODEC_ID_H265 = 2;

    /**
     * These output values differ from FFDecoder's, where RGB24 is 0 and YUV420P is 1, so constants
     * from the two classes cannot be swapped.
     */
    public static final int AV_OUT_YUV420P = 0;
    public static final int AV_OUT_RGB24 = 1;
    public static final int AV_OUT_BITMAP = 2;


    public static native void glInit(int w, int h);

    public static native void glDraw(int rx, int ry, int rw, int rh);
    public static native void glDeInit();

    public static native byte[] getRGB24();
    public static native byte[] getYUV420P();

    public static native void setGopSize(int ms);
    public static native int saveToPicture(String pictureName);

    public static native int openDecoder(int type, int format, int w, int h);
    public static native int decodeToRGB24(byte[] data, int length);
    public static native int decodeToYUV420P(byte[] data, int length);
    public static native int decodeToBitmap(byte[] data, int length, Bitmap bmp);
    public static native void closeDecoder();

    public static native int openRecord2(String name, int resolution, int longWidth, int shortWidth, boolean audio);
    public static native int openRecord(String name, int resolution, int longWidth, int shortWidth);
    public static native int record(byte[] data, int len);
    public static native int recordAudio(byte[] data, int len);
    public static native void closeRecord();

    public static native void nativeTrackCreate2(AssetManager assetManager,String model_pb,int width, int height);

    public static native void nativeTrackCreate(int width, int height);
    public static native int nativeTrackConnect(String addr);
    public static native void nativeTrackDestroy();
    public static native void nativeStartTrack(int detetType,float rx, float ry, float w, float h);
    public static native void nativeStopTrack();

    public static native void nativeStartDetect(int detectType,float w, float h);

    public static native void nativeStartFollow();
    public static native void nativeStopFollow();

    public static native void nativeUpdateFrame(int type);

    /**
     * Only one receiver exists: each setHandlerCallback replaces the previous handler, and passing
     * null makes later events drop silently.
     */
    private static Handler sHandler;

    public static void setHandlerCallback(Handler handler) {
        sHandler = handler;
    }

    /**
     * Packs an event into a Message: msgType goes in what, the two ints in arg1 and arg2, and the
     * floats in obj as the array w, h, rx, ry. That differs from nativeStartTrack's rx, ry, w, h
     * order. Receivers run on the handler's thread, not on the caller's.
     */
    public static void postEventFromNative(int msgType, int arg1, int arg2, float w, float h, float rx, float ry) {
        if (sHandler != null) {
            Message msg = sHandler.obtainMessage();
            msg.what = msgType;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = new float[]{w, h, rx, ry};

            sHandler.sendMessage(msg);
        }
    }
}

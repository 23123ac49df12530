/*
 * Wraps a native decoder. The private constructor means Java code can only get an instance through
 * getDecoder, which keeps the object only if initDecoder reports success. Callers feed frames to
 * decode, read output through getDecodedData or getDecodedDataPtr, and finish with deinitDecoder.
 */
package alranix.ufo.sdk.codec;

public class FFDecoder {
    private long mContext;

    public static final int AV_CODEC_ID_MJPEG = 0;
    public static final int AV_CODEC_ID_H264 = 1;
    public static final int AV_CODEC_ID_H265 = 2;

    public static final int AV_OUT_RGB24 = 0;
    public static final int AV_OUT_YUV420P = 1;

    private FFDecoder() {
    }

    public native int initDecoder(int type, int format, int width, int height);
    public native int decode(byte[] data, int length);
    public native byte[] getDecodedData();
    public native void deinitDecoder();
    public native int snapshot(String name);
    public native long getDecodedDataPtr();

    public static FFDecoder getDecoder(int type, int format, int width, int height)
    {
        FFDecoder decoder = new FFDecoder();
        // A result of zero or below counts as failure and yields null, so callers must check for
        // null before decoding.
        if (decoder.initDecoder(type, format, width, height) > 0) {
            return decoder;
        }
        return null;
    }
}

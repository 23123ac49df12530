/*
 * Records natively. The constructor calls initContext, initRecorder opens an output, recordVideo
 * and recordAudio push frames (audio only when requested), and deinitRecorder closes it.
 */
package alranix.ufo.sdk.codec;

public class FFRecorder {
    private long mContext;

    public FFRecorder() {
        initContext();
    }

    private native void initContext();
    public native int initRecorder(String name, int codecId, int width, int height, boolean bAudio);
    public native void deinitRecorder();
    public native void recordVideo(byte[] data, int length);
    public native int recordAudio(byte[] data, int length);
    public native boolean isAudioRecord();
    public native void setVideoFrame(int frame);
    public native void setAudioFrame(int frame);
}

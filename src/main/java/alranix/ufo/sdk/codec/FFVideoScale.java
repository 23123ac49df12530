/*
 * The constructor runs initContext so that videoScale can then convert files natively.
 */
package alranix.ufo.sdk.codec;

public class FFVideoScale
{
    private long mContext;

    public FFVideoScale()
    {
        initContext();
    }

    private native void initContext();
    public native int videoScale(String srcFileName, String dstFileName, int width, int height);
}

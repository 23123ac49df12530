/*
 * Holds one static native call that converts a source file into a destination file at a given
 * width and height.
 */
package alranix.ufo.sdk.codec;

public class FFConvert
{
    public static native boolean scaleConvert(String srcFileName, String dstFileName, int width, int height);
}

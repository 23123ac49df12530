/*
 * Exposes static native ADPCM encode and decode over byte arrays. The library loads once, when the
 * class loads, and a load failure is only printed.
 */
package alranix.ufo.sdk.codec;

public class AdpcmCodec {

    public static native int encode(byte[] in, int len, byte[] out);

    public static native int decode(byte[] in, int len, byte[] out);

    static {
        try {
            System.loadLibrary("AdpcmCodec");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary(AdpcmCodec)," + ule.getMessage());
        }
    }

}

/*
 * Collects video constants: size units, a resolution table, file suffixes and fixed byte sequences
 * for 720p and VGA. It also has a check that reports whether the MediaCodecList class can be
 * loaded.
 */
package alranix.ufo.sdk.utils;

public final class VideoUtil {

    //video data
    public static final float SIZE_KB = 1024.0f;
    public static final float SIZE_M = 1024.0f * 1024.0f;
    /**
     * SIZE_KB and SIZE_M give 1024 and 1048576; BIT_TO_BYTE is the 8 bits of a byte.
     */
    public static final float BIT_TO_BYTE = 8.0f;

    public static final int VIDEO_720P_WIDTH = 1280;
    public static final int VIDEO_720P_HEIGHT = 720;

    public static final int VIDEO_VGA_WIDTH = 640;
    public static final int VIDEO_VGA_HEIGHT = 480;

    /**
     * Each row is {width, height}; for example, index 2 is 1280x720. The rows are not sorted by
     * size, so callers rely on the index positions.
     */
    public static final int[][] RESOLUTIONS = {
            {320, 240},
            {640, 480},
            {1280, 720},
            {800, 600},
            {1920, 1080},
            {640, 360}
    };

    /**
     * Each suffix includes the leading dot. FileUtil.getVideoFiles matches the AVI and MP4
     * suffixes with contains, not endsWith.
     */
    public static final String SUFFIX_JPG = ".jpg";
    public static final String SUFFIX_AVI = ".avi";
    public static final String SUFFIX_MP4 = ".mp4";
    public static final String SUFFIX_3GP = ".3gp";
    public static final String SUFFIX_PNG = ".png";

    /**
     * These arrays are public, static and mutable, so every reader shares the same instance.
     */
    public static byte[] VIDEO_720P_SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, (byte) 0xe9, 0x00, (byte) 0xa0, 0x0b, 0x72};
    public static byte[] VIDEO_720P_PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};

    public static byte[] VIDEO_VGA_SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, (byte) 0xe9, 0x01, 0x40, 0x7b, 0x20};
    public static byte[] VIDEO_VGA_PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};


    /**
     * 系统是否支持硬解码h264
     * @return 是否存在MediaCodecList
     */
    public static boolean supportHardwareCodec(){
        boolean support = false;
        try {
            Class.forName("android.media.MediaCodecList");
            support = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return support;
    }

}

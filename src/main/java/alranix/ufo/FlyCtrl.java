/*
 * Holds the stick, trim, speed and flag state that the flight screens change, and turns it into
 * one packet on each getFlyCtrlData call. Callers fill rudderData and the trims, set or clear flag
 * bits, and receive a new byte array each time; nothing is cached between calls.
 */
package alranix.ufo;

/**
 * The fly-control packet sent to the drone over UDP 20 times a second. Channels 1..4 of
 * rudderData are roll, pitch, throttle and yaw (MIDDLE is centred); the trims (0..128, centre
 * TRIM_MIDDLE) offset the channel they sit beside on screen: the left landscape trim yaw, the
 * right landscape trim roll, the right portrait trim pitch. Flag bits: 0 take-off, 1 land,
 * 2 emergency stop, 3 roll, 4 headless, 5 around, 7 calibrate.
 *
 * Layout: 0x66, roll, pitch, throttle, yaw, flags, XOR of bytes 1..5, 0x99. The 2GX layout adds
 * the speed level and a spare byte: 0x66, roll, pitch, throttle, yaw, speed, flags, 0, XOR of
 * bytes 1..7, 0x99.
 */
public class FlyCtrl {
    public static final int MIDDLE = 128;
    public static final int TRIM_MIDDLE = 64;

    static final byte HEAD = 0x66;
    static final byte END = (byte) 0x99;

    /**
     * Index 0 is unused; init centres only indexes 1 to 4.
     */
    public int[] rudderData = new int[5];
    public int trimLeftLandscape = TRIM_MIDDLE;
    public int trimRightLandscape = TRIM_MIDDLE;
    public int trimRightPortrait = TRIM_MIDDLE;
    public int speedLevel = 1;

    private int mFlags;
    private boolean mIs2GX;

    /**
     * Leaves speedLevel and the 2GX choice unchanged, so a screen that switched layout keeps it
     * across re-inits.
     */
    public void init() {
        for (int i = 1; i < rudderData.length; i++) {
            rudderData[i] = MIDDLE;
        }
        trimLeftLandscape = trimRightLandscape = trimRightPortrait = TRIM_MIDDLE;
        mFlags = 0;
    }

    public void set2GXProtocol() {
        mIs2GX = true;
    }

    public void setBit(int index) {
        mFlags |= 1 << index;
    }

    public void clearBit(int index) {
        mFlags &= ~(1 << index);
    }

    public void reverseBit(int index) {
        mFlags ^= 1 << index;
    }

    public boolean isValid(int index) {
        return (mFlags & (1 << index)) != 0;
    }

    /**
     * Adds the trim's offset from centre and clamps the result to a byte: value 128 with trim 70
     * gives 134, 300 with trim 64 gives 255, and 10 with trim 0 gives -54, which is clamped to 0.
     */
    private static int channel(int value, int trim) {
        return Math.max(0, Math.min(255, value + trim - TRIM_MIDDLE));
    }

    public byte[] getFlyCtrlData() {
        // Throttle passes TRIM_MIDDLE, so it gets no trim and is only clamped.
        int[] channels = {
                channel(rudderData[1], trimRightLandscape),
                channel(rudderData[2], trimRightPortrait),
                channel(rudderData[3], TRIM_MIDDLE),
                channel(rudderData[4], trimLeftLandscape)};
        byte[] data = new byte[mIs2GX ? 10 : 8];
        data[0] = HEAD;
        for (int i = 0; i < channels.length; i++) {
            data[i + 1] = (byte) channels[i];
        }
        if (mIs2GX) {
            data[5] = (byte) speedLevel;
            data[6] = (byte) mFlags;
        } else {
            data[5] = (byte) mFlags;
        }
        // The XOR covers every byte between head and checksum, so in the 2GX layout it includes
        // the speed and the zero spare byte. With all four channels at 128 they cancel, and the
        // check equals flags XOR speed.
        int check = 0;
        for (int i = 1; i < data.length - 2; i++) {
            check ^= data[i];
        }
        data[data.length - 2] = (byte) check;
        data[data.length - 1] = END;
        return data;
    }
}

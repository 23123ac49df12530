/*
 * Checks FlyCtrl packets byte by byte: the centred packet and its XOR check, flag bit changes,
 * trim offsets with clamping, and the longer 2GX layout.
 */
package alranix.ufo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fly-control packet's rules. */
public class FlyCtrlTest {
    /**
     * Casts each int to a byte, so values such as 0x99 and 130 can be written unsigned.
     */
    private static byte[] packet(int... bytes) {
        byte[] p = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            p[i] = (byte) bytes[i];
        }
        return p;
    }

    @Test
    public void centredPacketAndItsChecksum() {
        FlyCtrl ctrl = new FlyCtrl();
        ctrl.init();
        assertArrayEquals(packet(0x66, 128, 128, 128, 128, 0, 0, 0x99), ctrl.getFlyCtrlData());
        ctrl.rudderData[1] = 130;
        ctrl.setBit(0);
        // Only roll and flags differ from centre, and the three 128s cancel, so the check is 130 ^
        // 128 ^ 1 = 3.
        assertArrayEquals(packet(0x66, 130, 128, 128, 128, 1, 130 ^ 128 ^ 1, 0x99), ctrl.getFlyCtrlData());
    }

    @Test
    public void bitsAreSetClearedAndToggledOneByOne() {
        FlyCtrl ctrl = new FlyCtrl();
        ctrl.init();
        ctrl.setBit(7);
        ctrl.reverseBit(4);
        assertTrue(ctrl.isValid(7) && ctrl.isValid(4));
        // Bits 7 and 4 set give 0x80 | 0x10 = 0x90 in the flags byte.
        assertEquals((byte) 0x90, ctrl.getFlyCtrlData()[5]);
        ctrl.reverseBit(4);
        ctrl.clearBit(7);
        assertFalse(ctrl.isValid(7) || ctrl.isValid(4));
        assertEquals(0, ctrl.getFlyCtrlData()[5]);
    }

    @Test
    public void trimsOffsetTheirChannelsAndChannelsStayWithinAByte() {
        FlyCtrl ctrl = new FlyCtrl();
        ctrl.init();
        ctrl.trimRightLandscape = 70; // roll
        ctrl.trimRightPortrait = 60;  // pitch
        ctrl.trimLeftLandscape = 0;   // yaw
        ctrl.rudderData[3] = 300;     // throttle past the top
        byte[] p = ctrl.getFlyCtrlData();
        // Roll is 128 + 70 - 64 = 134, pitch 128 + 60 - 64 = 124, throttle 300 is clamped to 255,
        // and yaw is 128 + 0 - 64 = 64.
        assertEquals(134, p[1] & 0xff);
        assertEquals(124, p[2] & 0xff);
        assertEquals(255, p[3] & 0xff);
        assertEquals(64, p[4] & 0xff);
        ctrl.rudderData[4] = 10;      // yaw 10 - 64 is below the bottom
        assertEquals(0, ctrl.getFlyCtrlData()[4]);
    }

    @Test
    public void the2GXLayoutCarriesTheSpeedLevel() {
        FlyCtrl ctrl = new FlyCtrl();
        ctrl.init();
        ctrl.set2GXProtocol();
        ctrl.speedLevel = 3;
        ctrl.setBit(1);
        // The four centred channels cancel in the XOR, leaving speed 3 ^ flags 2 ^ spare 0 = 1.
        assertArrayEquals(packet(0x66, 128, 128, 128, 128, 3, 2, 0, 3 ^ 2, 0x99), ctrl.getFlyCtrlData());
    }
}

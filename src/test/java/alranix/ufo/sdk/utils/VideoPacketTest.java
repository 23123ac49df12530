/*
 * Feeds hand-built video packets to DataHandle and UDPVideoHandle, with this test as their
 * callback; it records every delivered frame and resolution. DataHandle takes a byte stream and
 * must find headers, join slices and drop broken frames. UDPVideoHandle takes single packets and
 * must order them by sequence number.
 */
package alranix.ufo.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How DataHandle and UDPVideoHandle turn the drone's packets into frames. */
@RunWith(RobolectricTestRunner.class)
public class VideoPacketTest implements DataHandle.DataHandleCallback {
    /**
     * Frames are kept as handed over, in delivery order.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Integer> resolutions = new ArrayList<>();

    @Override
    public void onData(int type, int timestamp, byte[] data, int len) {
        frames.add(data);
    }

    @Override
    public void onVideoInfoChange(int type, int resolution) {
        resolutions.add(resolution);
    }

    @Override
    public void didLostVideoData() {
    }

    /** An MJPEG video packet: 22-byte header, then the payload. part: 0x80 start, 0x40 end, 0 middle. */
    static byte[] packet(int seq, boolean sliced, int part, byte... payload) {
        // The sequence number is big-endian in bytes 2 and 3. The payload length is the single
        // byte 20, so payloads stay below 256 bytes. Every packet carries 2 in byte 14.
        byte[] p = new byte[22 + payload.length];
        p[0] = (byte) 0x90;
        p[1] = 0x65;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        p[12] = (byte) (sliced ? 0x1c : 0);
        p[13] = (byte) part;
        p[14] = 2;
        p[20] = (byte) payload.length;
        System.arraycopy(payload, 0, p, 22, payload.length);
        return p;
    }

    private static byte[] join(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, pos, part.length);
            pos += part.length;
        }
        return all;
    }

    @Test
    public void slicedFramesAreJoinedAndALostStartDropsTheFrame() {
        DataHandle handle = new DataHandle(this);
        // Each length is the 22-byte header plus the payload: 24 for two bytes, 23 for one.
        handle.addToParse(packet(1, true, 0x80, (byte) 1, (byte) 2), 24);
        handle.addToParse(packet(2, true, 0, (byte) 3), 23);
        handle.addToParse(packet(3, true, 0x40, (byte) 4), 23);
        assertEquals(1, frames.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, frames.get(0));
        // 2 matches byte 14 of the packets.
        assertEquals(Integer.valueOf(2), resolutions.get(0));

        // A gap in the sequence before the end slice loses that frame; the next whole one arrives.
        handle.addToParse(packet(4, true, 0x80, (byte) 5), 23);
        // Sequence 5 is skipped, so the end slice in 6 cannot complete the frame begun by 4.
        handle.addToParse(packet(6, true, 0x40, (byte) 6), 23);
        handle.addToParse(packet(7, false, 0, (byte) 7), 23);
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[] {7}, frames.get(1));
    }

    @Test
    public void garbageBeforeAHeaderIsSkippedAndSplitPacketsAreJoined() {
        DataHandle handle = new DataHandle(this);
        // The four bytes before the first packet include a lone 0x90, which must not be taken as
        // the start of a header.
        byte[] stream = join(new byte[] {0x11, 0x22, (byte) 0x90, 0x33}, packet(1, false, 0, (byte) 9, (byte) 8),
                packet(2, false, 0, (byte) 7, (byte) 6));
        // The first 30 bytes are the 4 garbage bytes, the whole 24-byte first packet and 2 bytes
        // of the second. The handle must keep those 2 bytes until the rest arrives.
        byte[] first = new byte[30];
        byte[] rest = new byte[stream.length - 30];
        System.arraycopy(stream, 0, first, 0, 30);
        System.arraycopy(stream, 30, rest, 0, rest.length);

        handle.addToParse(first, first.length);
        assertEquals(1, frames.size());
        handle.addToParse(rest, rest.length);
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[] {9, 8}, frames.get(0));
        assertArrayEquals(new byte[] {7, 6}, frames.get(1));
    }

    @Test
    public void udpPacketsAreReorderedAndAGapIsSkippedOnceEightAreWaiting() {
        UDPVideoHandle handle = new UDPVideoHandle(this);
        handle.addToParse(packet(1, false, 0, (byte) 1), 23);
        handle.addToParse(packet(3, false, 0, (byte) 3), 23);
        // Sequence 3 waits until 2 arrives, then both go out in order.
        handle.addToParse(packet(2, false, 0, (byte) 2), 23);
        handle.addToParse(packet(2, false, 0, (byte) 2), 23); // a duplicate is dropped
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new byte[] {(byte) (i + 1)}, frames.get(i));
        }

        // Sequence 4 never comes: 5..12 wait, and the ninth waiting packet resyncs past the gap.
        for (int seq = 5; seq <= 12; seq++) {
            handle.addToParse(packet(seq, false, 0, (byte) seq), 23);
        }
        assertEquals(3, frames.size());
        handle.addToParse(packet(13, false, 0, (byte) 13), 23);
        // Packet 13 makes nine waiting, so the handle skips the missing 4 and delivers 5 through
        // 13: 3 + 9 = 12 frames.
        assertEquals(12, frames.size());
        assertArrayEquals(new byte[] {5}, frames.get(3));
        assertArrayEquals(new byte[] {13}, frames.get(11));
    }
}

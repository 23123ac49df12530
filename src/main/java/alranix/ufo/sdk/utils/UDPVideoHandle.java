/*
 * Puts incoming video packets back in order, using a sequence number read from offset 2 of each
 * packet, before passing them to doParse. mHeadSeq holds the last sequence parsed. Packets that
 * arrive ahead of it are cloned into mMap, and their keys are tracked in mKeys until the gap
 * closes. Packets at or behind the head are dropped, except that sequence 0, or a head of 65535,
 * is treated as wraparound: the buffer is cleared and the packet is parsed. When more than
 * MAX_PACKAGE packets are waiting, the gap is skipped and parsing resumes from the lowest waiting
 * sequence.
 */
package alranix.ufo.sdk.utils;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class UDPVideoHandle extends DataHandle {

    static final String TAG = "UDPVideoHandle";
    static final int MAX_PACKAGE = 8;
    /**
     * Set while packets are buffered. It makes an in-order arrival try to drain the buffer.
     */
    boolean mDisorder;
    private LinkedHashMap<Integer, VideoData> mMap = new LinkedHashMap<>();
    /**
     * Holds the same sequences as mMap's keys. It is sorted before use, so the order is by
     * sequence, not by arrival.
     */
    private LinkedList<Integer> mKeys = new LinkedList<>();
    private LinkedList<Integer> mOldKeys = new LinkedList<>();
    private int mHeadSeq = 0;

    public UDPVideoHandle(DataHandleCallback callback) {
        super(callback);
    }

    @Override
    public void addToParse(byte[] data, int len) {
        // Only this sequence is used to order packets; the rest of the array is passed to doParse
        // unchanged.
        int seq = DataUtil.bytesToShort2(data, 2);
        int diff = seq - mHeadSeq;
        //correct sequence
        if (diff == 1) {
            parseData(data, len, seq);
            if (mDisorder) {
                checkNext();
            }
        } else if (diff > 1) {
            // A head of 0, or -1 after reInit, means no packet has been parsed yet, so the first
            // packet is taken as is.
            if (mHeadSeq <= 0) {
                parseData(data, len, seq);
            } else {
                mMap.put(seq, new VideoData(data, len, seq));
                mKeys.add(seq);
                mDisorder = true;
                Log.e(TAG, "enqueue wait to handle sequence: " + seq + " head: " + mHeadSeq + " size: " + mMap.size());
                // For example, with head 10 and 12 to 20 waiting (9 packets), sortToCheck moves
                // the head to 11 and gives up on sequence 11.
                if (mMap.size() > MAX_PACKAGE) {
                    sortToCheck();
                }
            }
        } else {
            // Reached for duplicates and late packets (diff of 0 or less), and also for
            // wraparound, such as sequence 0 arriving after head 65535 (a diff of -65535).
            Log.e(TAG, "Need to lost: sequence: " + seq + " head: " + mHeadSeq);
            //seq == 0 || 65535 序号回绕,清空缓存重新开始
            if (seq == 0 || mHeadSeq == 65535) {
                if (!mKeys.isEmpty()) {
                    mKeys.clear();
                    mMap.clear();
                }
                parseData(data, len, seq);
            }
        }
    }

    private void parseData(byte[] data, int len, int seq) {
        doParse(data, len);
        // The head moves only after doParse returns, so checkNext compares each waiting key
        // against the latest parsed sequence.
        mHeadSeq = seq;
    }

    private void checkNext() {
        // Keys are collected in mOldKeys rather than removed here, because changing mKeys during
        // the for-each would throw ConcurrentModificationException. The keys are walked in order:
        // stale ones (at or behind the head) are dropped with their packets, a leading run is
        // drained, and the walk stops at the first gap.
        Collections.sort(mKeys);
        for (Integer seq : mKeys) {
            Log.e(TAG, "checkNext: " + seq + " head: " + mHeadSeq);
            if (seq == mHeadSeq + 1) {
                VideoData data = mMap.remove(seq);
                parseData(data.data, data.len, seq);
                mOldKeys.add(seq);
            } else {
                if (seq <= mHeadSeq) {
                    mMap.remove(seq);
                    mOldKeys.add(seq);
                    continue;
                }
                Log.e(TAG, "checkNext break  seq: " + seq + " head:" + mHeadSeq);
                break;
            }
        }
        Log.e(TAG, "checkNext: key size: " + mKeys.size() + " delete key size: " + mOldKeys.size());
        if (mOldKeys.isEmpty()) {
            //do nothing
        } else {
            mKeys.removeAll(mOldKeys);
            mOldKeys.clear();
        }
        // Buffering stays switched on while any packet is still waiting after a gap.
        mDisorder = mMap.isEmpty() ? false : true;
    }

    @Override
    public void reInit() {
        super.reInit();
        mMap.clear();
        mKeys.clear();
        mOldKeys.clear();
        mDisorder = false;
        // -1 lets the first packet through whether its sequence is 0, which gives a diff of 1, or
        // larger.
        mHeadSeq = -1;
    }

    private void sortToCheck() {
        Collections.sort(mKeys);
        // mKeys is not empty here, because this method runs only after a put has pushed the map
        // past MAX_PACKAGE.
        int first = mKeys.getFirst();
        Log.e(TAG, "checkToSort: first" + first + " head: " + mHeadSeq);
        mHeadSeq = first - 1;
        checkNext();
    }

    public static class VideoData {
        byte[] data;
        int sequence;
        int len;

        public VideoData(byte[] data, int len, int seq) {
            // The array is copied, so later writes to the caller's array leave the buffered packet
            // unchanged.
            this.data = data.clone();
            this.sequence = seq;
            this.len = len;
        }

        @Override
        public String toString() {
            return "seq: " + sequence + " len: " + len;
        }
    }

}

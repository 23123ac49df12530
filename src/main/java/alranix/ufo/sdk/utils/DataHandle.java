/*
 * Reassembles packets from a byte stream that may split or join them, and hands complete video
 * frames and other payloads to a DataHandleCallback. Each chunk is appended to mBuffer. doParse
 * then finds a packet head, checks that the full 22-byte header plus payload has arrived, and
 * joins sliced payloads in mFrameBuffer. It shifts any leftover bytes to index 0, so the next call
 * appends after them. videoInfoParse updates the timestamp, resolution and sequence state that
 * each callback uses.
 */
package alranix.ufo.sdk.utils;

import android.util.Log;

import alranix.ufo.sdk.codec.FFDecoder;

public class DataHandle {

	private static final int LEN = 1024 * 512;

	protected int mTimestamp;
	protected byte[] mBuffer;
	protected int mDataLen;
	protected DataHandleCallback mCallback;
	protected int mPosition, mSequence,mResolution = -1;
	protected boolean mLostSequence;
	protected byte[] mFrameBuffer;
	protected int mFrameLen;

	public DataHandle(DataHandleCallback callback) {
		super();
		this.mCallback = callback;
		mBuffer = new byte[LEN];
		mFrameBuffer = new byte[LEN];
	}

	public void addToParse(byte[] data, int len) {
		doParse(data, len);
	}

	protected void doParse(byte[] data, int length) {
		if (length < 0 || length > data.length) {
			return;
		}
		// When the chunk does not fit after the buffered bytes, the buffered bytes are dropped. A
		// chunk larger than the whole 512 KiB buffer is dropped as well.
		if (length > mBuffer.length - mDataLen) {
			Log.e("SDK_LOG_TAG: ", "buffer overflow, drop data mDataLen=" + mDataLen + ", length=" + length);
			mPosition = 0;
			mDataLen = 0;
			if (length > mBuffer.length) {
				return;
			}
		}
		System.arraycopy(data, 0, mBuffer, mDataLen, length);
		mDataLen += length;

		// each packet has a 22-byte header followed by its payload
		do {
			if (mDataLen < 22) {
				return;
			}
			int start = DataUtil.getRtpHeadPos(mBuffer, mPosition, mDataLen);
			if (start < 0) {
				DataUtil.printByte(mBuffer, mPosition, 10);
				Log.e("SDK_LOG_TAG: ", "find head error curPos=" + mPosition + ", mDataLen=" + mDataLen);
				mPosition = 0;
				mDataLen = 0;
				return;
			}

			if (start != mPosition) {
				Log.e("SDK_LOG_TAG: ", "error pos "+ "data lost error start="+start
						+",curPos="+mPosition+"mDataLen= "
						+ mDataLen);
				// Bytes before the found head are skipped. For example, a head at 5 with mPosition
				// 0 and mDataLen 100 leaves 95 bytes starting at 5.
				mDataLen -= start - mPosition;
				mPosition = start;
				if (mDataLen < 22) {
					DataUtil.delData(mBuffer, mPosition, mDataLen);
					mPosition = 0;
					return;
				}
			}

			// Payload length is a little-endian 16-bit value at header offset 20, so it is at most
			// 65535 and always fits the 512 KiB frame buffer.
			int len = DataUtil.bytesToShort(mBuffer, start + 20);
			// For an incomplete packet, its bytes are kept at the front to wait for more. For
			// example, len 1000 with only 600 bytes buffered keeps those 600 bytes and returns.
			if (mDataLen < 22 + len) {
				DataUtil.delData(mBuffer, mPosition, mDataLen);
				mPosition = 0;
				return;
			}

			// type 1: H.264 video, type 0: MJPEG video
			if (mBuffer[start + 1] == (byte) DataUtil.RTP_HEAD_BYTE_TWO_VIDEO) {
				videoInfoParse(start, FFDecoder.AV_CODEC_ID_H264);
			} else if (mBuffer[start + 1] == (byte) DataUtil.RTP_HEAD_BYTE_VIDEO_MJPEG) {
				videoInfoParse(start, FFDecoder.AV_CODEC_ID_MJPEG);
			}
			byte[] frame;
			// Bits 0x1c of byte 12 mark a sliced frame, and the top three bits of byte 13 tell
			// start, end or middle. mLostSequence can be set by a sequence gap or by a frame
			// buffer overflow. While it is set, every slice up to the next start is dropped.
			if ((mBuffer[start + 12] & DataUtil.SLICE) == DataUtil.SLICE) {
				int slice = mBuffer[start + 13] & 0xE0;
				if (slice == DataUtil.SLICE_START) {
					mLostSequence = false;
					System.arraycopy(mBuffer, mPosition + 22, mFrameBuffer, 0, len);
					mFrameLen = len;
				} else if (slice == DataUtil.SLICE_END) {
					if (!mLostSequence) {
						if (len > mFrameBuffer.length - mFrameLen) {
							mLostSequence = true;
						} else {
							System.arraycopy(mBuffer, mPosition + 22, mFrameBuffer, mFrameLen, len);
							mFrameLen += len;
							frame = DataUtil.getData(mFrameBuffer, 0, mFrameLen);
						    callback(mBuffer[start + 1], frame, frame.length);
						}
					}
				} else {
					if (!mLostSequence) {
						if (len > mFrameBuffer.length - mFrameLen) {
							mLostSequence = true;
						} else {
							System.arraycopy(mBuffer, mPosition + 22, mFrameBuffer, mFrameLen, len);
							mFrameLen += len;
						}
					}
				}
			} else {
				// An unsliced packet is a whole payload and is delivered at once.
				mLostSequence = false;
				frame = DataUtil.getData(mBuffer, mPosition + 22, len);
				callback(mBuffer[start + 1], frame, len);
			}
			mDataLen = mDataLen - len - 22;
			mPosition = mPosition + len + 22;
		} while (mDataLen > 22);

		DataUtil.delData(mBuffer, mPosition, mDataLen);
		mPosition = 0;
	}

	public void reInit() {
		mPosition = 0;
		mDataLen = 0;
		mSequence = 0;
		mFrameLen = 0;
		mResolution = 0;
	}

	/**
	 * type is the signed header byte widened to int. mTimestamp is the value from the last video
	 * packet, so other packet types carry it too.
	 */
	protected void callback(int type, byte[] data, int len) {
		if (mCallback != null)
			mCallback.onData(type, mTimestamp, data, len);
	}

	/**
	 * Reads the resolution from header byte 14 and a big-endian timestamp from bytes 4 to 7. Only
	 * H.264 and MJPEG packets reach here.
	 */
	protected void videoInfoParse(int start, int type) {
		byte resolution = mBuffer[start + 14];
		mTimestamp = DataUtil.bytesToInt2(mBuffer, start + 4);
		if (mResolution != resolution) {
			mResolution = resolution;
			mCallback.onVideoInfoChange(type, mResolution);
		}
		// The sequence is big-endian at header bytes 2 and 3. mSequence starts at 0, so the first
		// packet counts as in order only if its number is 1.
		int seq = DataUtil.bytesToShort2(mBuffer, start + 2);
		// The 16-bit sequence wraps from 65535 to 0.
		if (seq != ((mSequence + 1) & 0xFFFF)) {
			mLostSequence = true;
			Log.e("ERROR : ", " Sequence ERROR  last:  " + mSequence + " now : " + seq);
			if (type == FFDecoder.AV_CODEC_ID_H264 && mCallback != null && mFrameBuffer[4] != 65) {
				mCallback.didLostVideoData();
			}
		}
		mSequence = seq;
	}

	public interface DataHandleCallback {
		void onData(int type, int timestamp, byte[] data, int len);

		void onVideoInfoChange(int type, int resolution);

		void didLostVideoData();
	}
}

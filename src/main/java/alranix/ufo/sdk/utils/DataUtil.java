/*
 * Builds command packets for the device protocol and reads and writes integers in byte arrays.
 * Every packet from packageData has the same layout. It holds the head byte, the big-endian
 * command in bytes 1 and 2, a length byte, the payload, a check byte from createCheckCode and the
 * end byte. commHead and commEnd fill the fixed parts. getRtpHeadPos, delData and getData serve
 * the stream parser in DataHandle, and each remaining converter works in a fixed byte order: the
 * ones ending in 2 read big-endian, the others little-endian.
 */
package alranix.ufo.sdk.utils;

import java.util.TimeZone;

public final class DataUtil {

	public static final byte PACKAGE_MIN_LEN = 10;
	public static final byte DATA_MIN_LEN = 4;

	public static final byte C_HEAD = 0x7e;
	public static final byte C_END = 0x0d;
	public static final byte C_CHECK = 0x55;

	/**
	 * Each _RES value is its command with bit 0x8000 set, for example 0xF10 and 0x8F10.
	 */
	public static final short C_SHUTDOWN = (short) 0xF00;
	public static final short C_CONNECT = (short) 0xF10;
	public static final short C_CONNECT_RES = (short) 0x8F10;
	public static final short C_VIDEO = (short) 0xF11;
	public static final short C_VIDEO_RES = (short) 0x8F11;
	public static final short C_AUDIO = (short) 0xF12;
	public static final short C_AUDIO_RES = (short) 0x8F12;
	public static final short C_TALK = (short) 0xF13;
	public static final short C_TALK_RES = (short) 0x8F13;
	public static final short C_DEVICE_RECORD = (short) 0xF14;
	public static final short C_DEVICE_RECORD_RES = (short) 0x8F14;
	public static final short C_TF_SNAPSHOT = (short) 0xF15;
	public static final short C_SEARCH = (short) 0xF16;
	public static final short C_SEARCH_RES = (short) 0x8F16;
	public static final short C_ALIVE = (short) 0xF17;
	public static final short C_ALIVE_RES = (short) 0x8F17;
	public static final short C_AUTH_SET = (short) 0xF18;
	public static final short C_AUTH_SET_RES = (short) 0x8F18;
	public static final short C_WIFI_SET = (short) 0xF19;
	public static final short C_WIFI_SET_RES = (short) 0x8F19;
	public static final short C_VIDEO_TRIGGER = (short) 0xF19;
	public static final short C_VIDEO_TRIGGER_RES = (short) 0x8F19;
	public static final short C_CAR_REVERSE = (short) 0xF20;
	public static final short C_CAR_REVERSE_RES = (short) 0x8F20;
	public static final short C_WIFI_PWD_SET = (short) 0xF26;
	public static final short C_WIFI_PWD_SET_RES = (short) 0x8F26;
	public static final short C_FLIP = (short) 0xF22;
	public static final short C_MIRROR = (short) 0XF23;

	public static final short C_SSID_SET = (short) 0xF30;
	public static final short C_EV_SET = (short) 0xF35;
	public static final short C_EV_SET_RES = (short) 0x8F35;

	public static final short C_TF_PALY = (short) 0xF46;
	public static final short C_TF_PALY_RES = (short) 0x8F46;

	public static final short C_COMM = (short) 0x0F40;
	public static final short C_COMM_JZ = (short) 0x0F71;
	public static final short C_H264_IFRAME_TRIGGER = (short) 0xf41;
	public static final short C_H264_IFRAME_TRIGGER_JZ = (short) 0xf72;

	/** phone recorded file,just for mobile phone */
	public static final short C_PHONE_RECOED = (short) 0x8F52;

	/** phone snapshot file,just for mobile phone */
	public static final short C_PHONE_SNAPSHOT = (short) 0x8F51;

	/**
	 * These are the slice flags in the stream header. Byte 12 masked with SLICE marks a sliced
	 * frame, and byte 13 masked with 0xE0 gives SLICE_START, SLICE_END or a middle slice.
	 */
	public static final int SLICE_START = 0x80;
	public static final int SLICE_END = 0x40;
	public static final int SLICE = 0x1c;

	/**
	 * These give byte 0 of a stream header and the byte 1 values getRtpHeadPos accepts. RTP_SSRC
	 * is the value the header's little-endian int at offset 8 must equal.
	 */
	public static final int RTP_HEAD_BYTE_ONE = 0x90;
	public static final int RTP_HEAD_BYTE_TWO_AUDIO = 0x00;
	public static final int RTP_HEAD_BYTE_TWO_VIDEO = 0x60;
	public static final int RTP_HEAD_BYTE_CMD = 0x64;
	public static final int RTP_HEAD_BYTE_VIDEO_MJPEG = 0x65;
	public static final int RTP_HEAD_BYTE_FILE = 120;
	public static final int RTP_HEAD_BYTE_DOWNLOAD = 121;
	public static final int RTP_SSRC = 0x00;

	/**
	 * The packet is ten bytes, and payload bytes 4 to 7 stay zero, so DATA_MIN_LEN matches the
	 * fixed payload size.
	 */
	public static byte[] packageData(short cmd) {
		byte[] data = new byte[PACKAGE_MIN_LEN];
		commHead(data, cmd);
		data[3] = DATA_MIN_LEN;
		commEnd(data);
		return data;
	}

	public static byte createCheckCode(byte[] data) {
		// Sums the signed bytes from index 1 through length minus 3, leaving out the head, check
		// and end bytes. For packageData(C_CONNECT), the bytes 0x0F, 0x10 and 4 sum to 35, and
		// 0x55 minus 35 gives 0x32. Bytes of 0x80 and above count as negative.
		int sum = 0;
		for (int i = 1; i < data.length - 2; i++) {
			sum += data[i];
		}
		return (byte) (C_CHECK - sum);
	}

	private static void commEnd(byte[] data) {
		// This must run last, once every other byte is in place, since the check covers them.
		data[data.length - 2] = createCheckCode(data);
		data[data.length - 1] = C_END;
	}

	private static void commHead(byte[] data, int cmd) {
		data[0] = C_HEAD;
		data[1] = (byte) ((cmd >> 8) & 0xFF);
		data[2] = (byte) (cmd & 0xFF);
	}

	public static byte[] packageData(short cmd, int value) {
		byte[] data = new byte[PACKAGE_MIN_LEN];
		commHead(data, cmd);
		data[3] = DATA_MIN_LEN;
		data[4] = (byte) value;
		commEnd(data);
		return data;
	}

	public static byte[] packageData(short cmd, int value, int value2) {
		byte[] data = new byte[PACKAGE_MIN_LEN];
		commHead(data, cmd);
		data[3] = DATA_MIN_LEN;
		data[4] = (byte) value;
		data[5] = (byte) value2;
		commEnd(data);
		return data;
	}

	public static byte[] packageData(short cmd, byte[] value) {
		byte[] data = new byte[1 + 2 + 1 + value.length + 2];
		commHead(data, cmd);
		// The length byte keeps only the low 8 bits, so a payload over 255 bytes is sent with a
		// wrapped length.
		data[3] = (byte) value.length;
		System.arraycopy(value, 0, data, 4, value.length);
		commEnd(data);
		return data;
	}

	public static byte[] packageData(short cmd, byte value1, byte[] value) {
		byte[] data = new byte[1 + 2 + 1 + 1 + value.length + 2];
		commHead(data, cmd);
		// The length counts value1 plus the array.
		data[3] = (byte) (value.length + 1);
		data[4] = value1;
		System.arraycopy(value, 0, data, 5, value.length);
		commEnd(data);
		return data;
	}

	/*
	 * 中间字节低字节在前高字节在后
	 */
	public static byte[] toBytes(int number) {
		// For example, 0x1234 gives {0x34, 0x12}, and bits above 16 are dropped.
		byte[] b = new byte[2];
		b[0] = (byte) (number & 0xFF);
		b[1] = (byte) ((number >> 8) & 0xFF);
		return b;
	}

	public static String getString(byte[] data, int offset) {
		// Prints four unsigned bytes as a dotted string, so bytes 1, 2, 3, 4 give 1.2.3.4.
		return (data[offset] & 0xff) + "." + (data[offset + 1] & 0xff) + "." + (data[offset + 2] & 0xff) + "."
				+ (data[offset + 3] & 0xff);
	}

	public static byte[] auther2Byte(String name, String pwd) {
		byte[] data;
		// Lengths count the encoded bytes, not the characters.
		byte[] nameBytes = name.getBytes();
		// Without a password, the last byte stays 0 as a zero password length. Both forms are
		// therefore a length-prefixed name followed by a length-prefixed password. Lengths over
		// 255 bytes wrap.
		if (pwd == null) {
			data = new byte[2 + nameBytes.length];
			data[0] = (byte) nameBytes.length;
			System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
			data[data.length - 1] = 0;
		} else {
			byte[] pwdBytes = pwd.getBytes();
			data = new byte[2 + nameBytes.length + pwdBytes.length];
			data[0] = (byte) nameBytes.length;
			System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
			data[1 + nameBytes.length] = (byte) pwdBytes.length;
			System.arraycopy(pwdBytes, 0, data, 2 + nameBytes.length, pwdBytes.length);
		}

		return data;
	}

	public static byte[] getCurTime() {
		long time = System.currentTimeMillis();
		// Adds the default zone offset, so the result is local wall-clock seconds, written
		// big-endian and cut to the low 32 bits.
		long ofs = TimeZone.getDefault().getOffset(time);
		time = (time + ofs) / 1000;
		byte[] timeB = new byte[4];
		timeB[0] = (byte) (time >> 24 & 0xFF);
		timeB[1] = (byte) (time >> 16 & 0xFF);
		timeB[2] = (byte) (time >> 8 & 0xFF);
		timeB[3] = (byte) (time & 0xFF);
		return timeB;
	}

	public static void memcpy(byte[] dst, int index, int val, int len) {
		byte[] val_b = new byte[4];
		// Writes little-endian, and copying len bytes keeps the low len bytes, so len 2 writes the
		// low 16 bits. len must be at most 4.
		val_b[3] = (byte) ((val & 0xFF000000) >> 24);
		val_b[2] = (byte) ((val & 0x00FF0000) >> 16);
		val_b[1] = (byte) ((val & 0x0000FF00) >> 8);
		val_b[0] = (byte) ((val & 0x000000FF));

		System.arraycopy(val_b, 0, dst, index, len);
	}

	public static void memcpy(byte[] dst, int index, short val, int len) {
		byte[] val_b = new byte[4];
		// Only the two low bytes are set, so len 3 or 4 writes zero padding after them.
		val_b[0] = (byte) ((val & 0x00FF));
		val_b[1] = (byte) ((val & 0xFF00) >> 8);

		System.arraycopy(val_b, 0, dst, index, len);
	}

	public static void memcpy(byte[] dst, int index, byte[] src, int srcIndex, int len) {
		for (int i = 0; i < len; i++) {
			dst[index + i] = src[srcIndex + i];
		}
	}

	public static int bytesToInt(byte[] b, int index) {
		// Reads little-endian, so bytes {1, 0, 0, 0} give 1.
		return (((b[index + 0] & 0xFF) << 0) | ((b[index + 1] << 8) & 0xFF00)
				| ((b[index + 2] << 16) & 0xFF0000) | ((b[index + 3] << 24) & 0xFF000000));
	}

	public static int bytesToInt2(byte[] b, int index) {
		// Reads big-endian, so bytes {0, 0, 0, 1} give 1.
		return (((b[index + 3] & 0xFF) << 0) | ((b[index + 2] << 8) & 0xFF00)
				| ((b[index + 1] << 16) & 0xFF0000) | (b[index] << 24 & 0xFF000000));
	}

	public static int bytesToShort(byte[] b, int index) {
		// Reads an unsigned 16-bit value, little-endian, so {0x34, 0x12} gives 0x1234 (4660).
		// bytesToShort2 reads the same bytes as 0x3412.
		return (b[index + 0] & 0xFF) | (b[index + 1] << 8 & 0xFF00);
	}

	public static int bytesToShort2(byte[] data, int offset) {
		return (data[offset + 1] & 0xFF) | (data[offset] << 8 & 0xFF00);
	}

	public static int bytesToInt(byte[] b, int index, int len) {
		int value = 0;
		if (len == 1) {
			value = b[index + 0] & 0xFF;
		} else if (len == 2) {
			value = (b[index + 0] & 0xFF) | (b[index + 1] << 8 & 0xFF00);
		} else if (len == 4) {
			value = bytesToInt(b, index);
		}

		// Lengths other than 1, 2 or 4 return 0.
		return value;
	}

	public static int getRtpHeadPos(byte[] data, int index, int len) {
		// end limits the scan to the valid data, and index + 12 > data.length stops it before
		// reading past the array, since the SSRC read takes bytes 8 to 11. Returns the first
		// matching index, or -1 when no header starts before end.
		int end = index + len;
		while (true) {
			if (index >= end || index + 12 > data.length) {
				return -1;
			}
			if (data[index] == (byte) RTP_HEAD_BYTE_ONE) {
				if (data[index + 1] == (byte) RTP_HEAD_BYTE_TWO_VIDEO || data[index + 1] == (byte) RTP_HEAD_BYTE_TWO_AUDIO
						|| data[index + 1] == (byte) RTP_HEAD_BYTE_VIDEO_MJPEG
						|| data[index + 1] == (byte) RTP_HEAD_BYTE_CMD || data[index + 1] == (byte) RTP_HEAD_BYTE_FILE
						|| data[index + 1] == (byte) RTP_HEAD_BYTE_DOWNLOAD ) {
					if (bytesToInt(data, index + 8) == RTP_SSRC) {
						break;
					}
				}
			}
			++index;
		}

		return index;
	}

	public static void delData(byte[] src, int index, int len) {
		// Shifts len bytes from index to the front. Overlap is allowed, since arraycopy copies as
		// if through a temporary array.
		System.arraycopy(src, index, src, 0, len);
	}

	public static byte[] getData(byte[] data, int offset, int len) {
		byte[] value = new byte[len];
		System.arraycopy(data, offset, value, 0, len);
		return value;
	}

	public static void printByte(byte[] data, int index, int len) {
		int max_len = index + len;
		for (int i = index; i < max_len; i++) {
			// Negative bytes print sign-extended, so 0x90 prints as ffffff90.
			System.out.print(Integer.toHexString(data[i]) + " ");
		}
		System.out.println();
	}

	public static String bytesToString(byte[] data, int index, int len) {
		StringBuffer sb = new StringBuffer();
		sb.append("BYTE: ");
		int max_len = index + len;
		for (int i = index; i < max_len; i++) {
			// Values print as signed decimal, so 0x90 prints as -112.
			int t = data[i];
			sb.append(t + " ");
		}

		sb.append("\n");

		return sb.toString();
	}

}

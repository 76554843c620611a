// Stands in for the host's byte helpers: big-endian numbers, unsigned big integers.
package org.bradetix.mcore.tools.bytes;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class BytesHelper {
	public static byte[] appendBytes(byte[] a, byte[] b) {
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	public static byte[] bytesAddToBytes(byte[] a, byte[] b) {
		return appendBytes(a, b);
	}

	public static byte[] bigIntegerToBytes(BigInteger v) {
		byte[] bb = v.toByteArray();
		return bb.length > 1 && bb[0] == 0 ? Arrays.copyOfRange(bb, 1, bb.length) : bb;
	}

	public static ByteString bigIntegerToByteString(BigInteger v) {
		return ByteString.copyFrom(bigIntegerToBytes(v));
	}

	/** An empty array is 0. */
	public static BigInteger bytesToBigInteger(byte[] bb) {
		return bb == null || bb.length == 0 ? BigInteger.ZERO : new BigInteger(1, bb);
	}

	public static byte[] longToBytes(long v) {
		return ByteBuffer.allocate(8).putLong(v).array();
	}

	public static byte[] intToBytes(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	/** The first eight bytes, big-endian; a shorter array is read whole. */
	public static long byteArrayToLong(byte[] bb) {
		long ret = 0;
		for (int i = 0; i < Math.min(8, bb.length); i++) {
			ret = (ret << 8) | (bb[i] & 0xff);
		}
		return ret;
	}
}

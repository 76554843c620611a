// Stands in for the host's byte comparisons.
package org.bradetix.mcore.tools.bytes;

import java.util.Arrays;

public class BytesComparisons {
	public static boolean equal(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}

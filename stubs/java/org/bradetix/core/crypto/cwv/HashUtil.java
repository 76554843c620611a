// Stands in for the host's hash helper.
package org.bradetix.core.crypto.cwv;

import org.bradetix.mcore.api.CryptoHandler;

public class HashUtil {
	static CryptoHandler crypto = new CryptoHandler();

	public static byte[] sha256(byte[] content) {
		return crypto.sha256(content);
	}
}

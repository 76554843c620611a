/*
 * Decodes a node's one-byte permission mask and decides whether a caller may access a node. The
 * low three bits of the first byte are the flags: 0x4 readable, 0x2 writable, 0x1 private.
 * canAccess lets public readable nodes through; otherwise it needs a signature over the node UUID
 * bytes, verifies it, recovers the signer's address and matches it against the owner, then the
 * account's authorized addresses.
 */
package org.bradetix.evfs.fsutil;

import com.google.protobuf.ByteString;

import org.bradetix.evfs.account.EVNodeAccountWrapper;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.tools.bytes.BytesComparisons;

public class EVNodePermission {

	/**
	 * 0x04 is readable and public; 0x05 adds the private bit, so such nodes need a signed request.
	 */
	public static ByteString DEFAULT_VALUE = ByteString.copyFrom(new byte[] { 0x04 });
	public static ByteString DEFAULT_PRICE_VALUE = ByteString.copyFrom(new byte[] { 0x05 });

	public static boolean isValid(ByteString perm) {
		// True only when no bit above the low three is set: byte 8 gives 8|7=15, not 7, so it
		// fails; only the first byte is read.
		return (perm.byteAt(0) | 0x7) == 0x7;
	}

	public static boolean isReadable(ByteString perm) {
		return (perm.byteAt(0) & 0x4) == 0x4;
	}

	public static boolean isWritable(ByteString perm) {
		return (perm.byteAt(0) & 0x2) == 0x2;
	}

	public static boolean isPrivate(ByteString perm) {
		return (perm.byteAt(0) & 0x1) == 0x1;
	}

	public static boolean canAccess(EVNodeAccountWrapper evnodeAccount, PocEvfs.EVNode.Builder evnode, byte[] nodeuuidbb,
			byte[] signData, ICryptoHandler crypto) {
		ByteString perm = evnode.getPermissions();
		if (!isPrivate(perm) && isReadable(perm)) {
			return true;
		}
		// A private or non-readable node needs a signature; a null or empty one is denied.
		if (signData == null || signData.length == 0) {
			return false;
		}
		if (!verify(perm, signData, nodeuuidbb, crypto)) {
			return false;
		}
		// The signer's address is recovered from the signature over the node UUID bytes, and
		// anything but 20 bytes is rejected.
		byte[] signAddress = crypto.signatureToAddress(nodeuuidbb, signData);

		if (signAddress == null || signAddress.length != 20) {
			return false;
		}
		if (BytesComparisons.equal(signAddress, evnode.getOwnerAddress().toByteArray())) {
			return true;
		}
		// A non-owner passes only if the signer is among the account's authorized addresses.
		for (byte[] authorizedAddr : evnodeAccount.getAuthorizeAddress()) {
			if (BytesComparisons.equal(signAddress, authorizedAddr)) {
				return true;
			}
		}
		return false;
	}

	private static boolean verify(ByteString perm, byte[] signData, byte[] content, ICryptoHandler crypto) {
		if (!isPrivate(perm) && isReadable(perm)) {
			return true;
		}
		if (signData == null) {
			return false;
		}
		byte[] hexPubKey = crypto.signatureToKey(content, signData);
		return crypto.verify(hexPubKey, content, signData);
	}

	/**
	 * Mask 7 sets all three flags; 8 sets none and is invalid.
	 */
	public static void main(String[] args) {
		System.out.println("00x=4");
		System.out.println("readble=" + EVNodePermission.isReadable(ByteString.copyFrom(new byte[] { 4 })));
		System.out.println("writadble=" + EVNodePermission.isWritable(ByteString.copyFrom(new byte[] { 2 })));
		System.out.println("isPrivate=" + EVNodePermission.isPrivate(ByteString.copyFrom(new byte[] { 1 })));

		System.out.println("readble=" + EVNodePermission.isReadable(ByteString.copyFrom(new byte[] { 7 })));
		System.out.println("writadble=" + EVNodePermission.isWritable(ByteString.copyFrom(new byte[] { 7 })));
		System.out.println("isPrivate=" + EVNodePermission.isPrivate(ByteString.copyFrom(new byte[] { 7 })));

		System.out.println("readble=" + EVNodePermission.isReadable(ByteString.copyFrom(new byte[] { 8 })));
		System.out.println("writadble=" + EVNodePermission.isWritable(ByteString.copyFrom(new byte[] { 8 })));
		System.out.println("isPrivate=" + EVNodePermission.isPrivate(ByteString.copyFrom(new byte[] { 8 })));
		System.out.println("isValid=" + EVNodePermission.isValid(ByteString.copyFrom(new byte[] { 8 })));
	}

}

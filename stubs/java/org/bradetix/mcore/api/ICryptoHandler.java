// Stands in for the host's crypto service.
package org.bradetix.mcore.api;

public interface ICryptoHandler {
	byte[] sha256(byte[] content);

	byte[] sha3(byte[] content);

	byte[] hexStrToBytes(String hex);

	String bytesToHexStr(byte[] bytes);

	/** The signature carries the signer's public key, then r and s. */
	byte[] sign(byte[] privateKey, byte[] content);

	boolean verify(byte[] pubKey, byte[] content, byte[] sign);

	byte[] signatureToKey(byte[] content, byte[] sign);

	byte[] signatureToAddress(byte[] content, byte[] sign);

	byte[] privateKeyToAddress(byte[] privateKey);
}

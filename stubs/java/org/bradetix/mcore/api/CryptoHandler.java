// Stands in for the host's crypto service: secp256k1 ECDSA on BouncyCastle, 20-byte addresses.
package org.bradetix.mcore.api;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;

/**
 * Secp256k1 ECDSA with deterministic k: sign hashes the content with SHA-256 and returns the
 * 33-byte compressed public key followed by 32-byte r and s. So signatureToKey takes the first 33
 * bytes and ignores the content. Addresses are the last 20 bytes of SHA3-256 over the compressed
 * key. verify returns false on any bad input instead of throwing.
 */
public class CryptoHandler implements ICryptoHandler {
	static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
	static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
	static final int KEY_LEN = 33;

	static byte[] digest(String algorithm, byte[] content) {
		try {
			return MessageDigest.getInstance(algorithm).digest(content);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] sha256(byte[] content) {
		return digest("SHA-256", content);
	}

	@Override
	public byte[] sha3(byte[] content) {
		return digest("SHA3-256", content);
	}

	@Override
	public byte[] hexStrToBytes(String hex) {
		try {
			return Hex.decodeHex(hex.startsWith("0x") ? hex.substring(2) : hex);
		} catch (Exception e) {
			throw new IllegalArgumentException("not hex:" + hex, e);
		}
	}

	@Override
	public String bytesToHexStr(byte[] bytes) {
		return bytes == null ? "" : Hex.encodeHexString(bytes);
	}

	public byte[] privateKeyToPublicKey(byte[] privateKey) {
		return DOMAIN.getG().multiply(new BigInteger(1, privateKey)).getEncoded(true);
	}

	public byte[] publicKeyToAddress(byte[] pubKey) {
		return Arrays.copyOfRange(sha3(pubKey), 12, 32);
	}

	@Override
	public byte[] sign(byte[] privateKey, byte[] content) {
		ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
		signer.init(true, new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN));
		BigInteger[] rs = signer.generateSignature(sha256(content));
		byte[] ret = Arrays.copyOf(privateKeyToPublicKey(privateKey), KEY_LEN + 64);
		System.arraycopy(unsigned32(rs[0]), 0, ret, KEY_LEN, 32);
		System.arraycopy(unsigned32(rs[1]), 0, ret, KEY_LEN + 32, 32);
		return ret;
	}

	static byte[] unsigned32(BigInteger v) {
		byte[] bb = v.toByteArray();
		byte[] ret = new byte[32];
		int len = Math.min(32, bb.length);
		System.arraycopy(bb, bb.length - len, ret, 32 - len, len);
		return ret;
	}

	@Override
	public boolean verify(byte[] pubKey, byte[] content, byte[] sign) {
		if (pubKey == null || sign == null || sign.length != KEY_LEN + 64) {
			return false;
		}
		try {
			ECDSASigner signer = new ECDSASigner();
			signer.init(false, new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(pubKey), DOMAIN));
			return signer.verifySignature(sha256(content), new BigInteger(1, Arrays.copyOfRange(sign, KEY_LEN, KEY_LEN + 32)),
					new BigInteger(1, Arrays.copyOfRange(sign, KEY_LEN + 32, KEY_LEN + 64)));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public byte[] signatureToKey(byte[] content, byte[] sign) {
		return Arrays.copyOf(sign, Math.min(KEY_LEN, sign.length));
	}

	@Override
	public byte[] signatureToAddress(byte[] content, byte[] sign) {
		return publicKeyToAddress(signatureToKey(content, sign));
	}

	@Override
	public byte[] privateKeyToAddress(byte[] privateKey) {
		return publicKeyToAddress(privateKeyToPublicKey(privateKey));
	}
}

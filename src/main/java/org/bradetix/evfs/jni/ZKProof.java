/*
 * Splits the bytes returned by Merklezksnark.prove into the hex root, decoded root bytes,
 * verification key and proof, and keeps the whole input as well. Lombok supplies accessors and an
 * all-field constructor.
 */
package org.bradetix.evfs.jni;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bradetix.mcore.api.ICryptoHandler;

@Data
@AllArgsConstructor
public class ZKProof {
	String rootHash;
	byte[] root;
	byte[] vk;
	byte[] proof;
	byte[] piData;

	/**
	 * Expects a '.' in pi; without one, endidx stays -1 and new String throws.
	 */
	public ZKProof(byte[] pi ,ICryptoHandler crypto) {
		int endidx = -1;
		for (int i = 0; i < pi.length; i++) {
			if (pi[i] == '.') {
				endidx = i;
				break;
			}
		}
		String head = new String(pi, 0, endidx);
		int vkLength = Integer.parseInt(head, 16);
		rootHash = new String(pi, endidx + 1, 64);
		int proofLength = pi.length - 64 - vkLength - endidx - 1;
		vk = new byte[vkLength];
		root = crypto.hexStrToBytes(rootHash);
		proof = new byte[proofLength];
		System.arraycopy(pi, 64 + endidx + 1, vk, 0, vkLength);
		System.arraycopy(pi, pi.length - proofLength, proof, 0, proofLength);
		piData = pi;

	}
}

package org.bradetix.evfs.jni;

import java.util.Arrays;

import org.bradetix.mcore.api.ICryptoHandler;

public class ZKProof {
	String rootHash;
	byte[] root;
	byte[] vk;
	byte[] proof;
	byte[] piData;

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

	public ZKProof(String rootHash, byte[] root, byte[] vk, byte[] proof, byte[] piData) {
		super();
		this.rootHash = rootHash;
		this.root = root;
		this.vk = vk;
		this.proof = proof;
		this.piData = piData;
	}

	public String getRootHash() {
		return rootHash;
	}

	public byte[] getRoot() {
		return root;
	}

	public byte[] getVk() {
		return vk;
	}

	public byte[] getProof() {
		return proof;
	}

	public byte[] getPiData() {
		return piData;
	}

	public void setRootHash(String rootHash) {
		this.rootHash = rootHash;
	}

	public void setRoot(byte[] root) {
		this.root = root;
	}

	public void setVk(byte[] vk) {
		this.vk = vk;
	}

	public void setProof(byte[] proof) {
		this.proof = proof;
	}

	public void setPiData(byte[] piData) {
		this.piData = piData;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ZKProof))
			return false;
		final ZKProof other = (ZKProof) o;
		if (!other.canEqual((Object) this))
			return false;
		final Object this$rootHash = this.getRootHash();
		final Object other$rootHash = other.getRootHash();
		if (this$rootHash == null ? (other$rootHash != null) : !this$rootHash.equals(other$rootHash))
			return false;
		if (!java.util.Arrays.equals(this.getRoot(), other.getRoot()))
			return false;
		if (!java.util.Arrays.equals(this.getVk(), other.getVk()))
			return false;
		if (!java.util.Arrays.equals(this.getProof(), other.getProof()))
			return false;
		if (!java.util.Arrays.equals(this.getPiData(), other.getPiData()))
			return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof ZKProof;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $rootHash = this.getRootHash();
		result = result * PRIME + ($rootHash == null ? 43 : $rootHash.hashCode());
		result = result * PRIME + java.util.Arrays.hashCode(this.getRoot());
		result = result * PRIME + java.util.Arrays.hashCode(this.getVk());
		result = result * PRIME + java.util.Arrays.hashCode(this.getProof());
		result = result * PRIME + java.util.Arrays.hashCode(this.getPiData());
		return result;
	}

	@Override
	public String toString() {
		return "ZKProof(rootHash=" + this.getRootHash() + ", root=" + java.util.Arrays.toString(this.getRoot())
				+ ", vk=" + java.util.Arrays.toString(this.getVk()) + ", proof="
				+ java.util.Arrays.toString(this.getProof()) + ", piData=" + java.util.Arrays.toString(this.getPiData())
				+ ")";
	}

}

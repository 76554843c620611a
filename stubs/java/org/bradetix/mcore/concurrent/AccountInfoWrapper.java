// Stands in for the host's account wrapper: balance, nonce, storage and sub-accounts of one account in a transaction.
package org.bradetix.mcore.concurrent;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.mcore.handler.StateTrie;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.tools.bytes.BytesHelper;

public class AccountInfoWrapper {
	protected Account.AccountInfo.Builder info;
	protected TreeMap<ByteString, ByteString> storage;
	protected ConcurrentHashMap<ByteString, Object> subAccounts = new ConcurrentHashMap<>();
	protected boolean dirty = false;

	public AccountInfoWrapper(Account.AccountInfo.Builder info) {
		this.info = info;
	}

	public Account.AccountInfo.Builder getInfo() {
		return info;
	}

	/** Loads the storage once; later calls keep what this transaction changed. */
	public synchronized void loadStorageTrie(StateTrie stateTrie) {
		if (storage == null) {
			storage = stateTrie.load(info.getStorageTrieRoot());
		}
	}

	public synchronized byte[] getStorage(byte[] key) {
		ByteString value = storage.get(ByteString.copyFrom(key));
		return value == null ? null : value.toByteArray();
	}

	public synchronized void putStorage(byte[] key, byte[] value) {
		storage.put(ByteString.copyFrom(key), ByteString.copyFrom(value));
		dirty = true;
	}

	/** Writes the storage into the trie and keeps its root in the account. */
	public synchronized void saveStorage(StateTrie stateTrie) {
		if (storage != null) {
			info.setStorageTrieRoot(stateTrie.store(storage));
		}
	}

	public ConcurrentHashMap<ByteString, Object> getSubAccounts() {
		return subAccounts;
	}

	public void registerSubBuilder(ByteString tokenAddr, Object sub) {
		subAccounts.put(tokenAddr, sub);
	}

	public int getNonce() {
		return info.getNonce();
	}

	public synchronized int increAndGetNonce() {
		info.setNonce(info.getNonce() + 1);
		dirty = true;
		return info.getNonce();
	}

	public BigInteger getBalance() {
		return BytesHelper.bytesToBigInteger(info.getBalance().toByteArray());
	}

	public synchronized BigInteger addAndGet(BigInteger value) {
		BigInteger balance = getBalance().add(value);
		info.setBalance(BytesHelper.bigIntegerToByteString(balance));
		dirty = true;
		return balance;
	}

	/** Subtracts only when the balance stays at or above zero; returns the balance that would be left. */
	public synchronized BigInteger zeroSubCheckAndGet(BigInteger value) {
		BigInteger balance = getBalance().subtract(value);
		if (balance.signum() >= 0) {
			info.setBalance(BytesHelper.bigIntegerToByteString(balance));
			dirty = true;
		}
		return balance;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}

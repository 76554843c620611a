// Stands in for the host's account store: committed accounts by address.
package org.bradetix.mcore.handler;

import com.google.protobuf.ByteString;

import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.model.Account;

public class AccountHandler {
	ConcurrentHashMap<ByteString, Account.AccountInfo> accounts = new ConcurrentHashMap<>();
	StateTrie stateTrie;

	public AccountHandler(StateTrie stateTrie) {
		this.stateTrie = stateTrie;
	}

	/** A copy of the committed account, null when unknown. */
	public Account.AccountInfo.Builder getAccount(ByteString addr) {
		Account.AccountInfo account = accounts.get(addr);
		return account == null ? null : account.toBuilder();
	}

	public Account.AccountInfo.Builder getAccount(byte[] addr) {
		return getAccount(ByteString.copyFrom(addr));
	}

	public Account.AccountInfo.Builder getAccountOrCreate(byte[] addr) {
		Account.AccountInfo.Builder account = getAccount(addr);
		return account != null ? account : Account.AccountInfo.newBuilder().setAddress(ByteString.copyFrom(addr));
	}

	public AccountInfoWrapper getAccountOrCreate(ByteString addr) {
		return new AccountInfoWrapper(getAccountOrCreate(addr.toByteArray()));
	}

	public void saveAccount(AccountInfoWrapper account) {
		account.saveStorage(stateTrie);
		accounts.put(account.getInfo().getAddress(), account.getInfo().build());
	}
}

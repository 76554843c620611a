/*
 * Keeps an in-memory index of miner sub-accounts for one token account, both by address and as a
 * list sorted by unsigned address bytes. loadAccounts reads the miner addresses recorded in the
 * token account's storage, loads each miner's token balance and passes it to addOrUpdateMiner.
 * addOrUpdateMiner keeps each entry's minerIndex equal to its position in the sorted list.
 */
package org.bradetix.evfs.service;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bradetix.mcore.actuators.tokencontracts20.TokensContract20;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class MemoryMinerInfo {
	private static final Logger log = LoggerFactory.getLogger(MemoryMinerInfo.class);
	ConcurrentHashMap<ByteString, ByteAddrAccount> minersByAddr = new ConcurrentHashMap<ByteString, MemoryMinerInfo.ByteAddrAccount>();
	ArrayList<ByteAddrAccount> sortedByAddress = new ArrayList<MemoryMinerInfo.ByteAddrAccount>();

	@AllArgsConstructor
	@Data
	public class ByteAddrAccount {
		byte[] addr;
		TokenEVFSSubAccount account;
		int minerIndex;
	}

	/**
	 * Orders arrays byte by byte as unsigned values, then by length, so a prefix sorts first. For
	 * example, 0x80 against 0x7f gives 128 - 127 > 0 and returns 1. Any exception, such as a null
	 * array, is logged and reported as equal (0).
	 */
	public static int bytesCompares(byte[] formerBytes, byte[] latterBytes) {
		// 开始逐字节比较
		try {
			for (int cc = 0; cc < formerBytes.length && cc < latterBytes.length; cc++) {
				// 如果之间存在的字节不相等
				// 先直接判断是否正负
				int result = (formerBytes[cc] & 0xff) - (latterBytes[cc] & 0xff);
				if (result < 0) {
					return -1;
				} else if (result > 0) {
					return 1;
				}
			}
			return Integer.compare(formerBytes.length, latterBytes.length);
		} catch (Exception e) {
			log.error("error in comparing ", e);
			return 0;
		}
	}

	public void loadAccounts(MCoreServices mcore, RCEVFSAccountWrapper tokenAccount) {
		byte[] tokenaddrbb = tokenAccount.getInfo().getAddress().toByteArray();
		// Miner addresses sit in the token account's storage under keys 1 through minerCount,
		// hence the i + 1.
		for (int i = 0; i < tokenAccount.getMinerCount().get(); i++) {
			try {
				byte[] minerAddr = tokenAccount.getStorage(BytesHelper.intToBytes(i + 1));
				if (minerAddr != null && minerAddr.length > 0) {
					log.info("loadAccount[" + i + "]. minerAddr=" + mcore.getCrypto().bytesToHexStr(minerAddr));
					Account.AccountInfo.Builder account = mcore.getAccountHandler().getAccount(minerAddr);
					// Miners with no account or an empty storage trie are skipped without logging,
					// as are those holding no data under the token address.
					if (account != null && !account.getStorageTrieRoot().isEmpty()) {
						AccountInfoWrapper accountWrapper = new AccountInfoWrapper(account);

						accountWrapper.loadStorageTrie(mcore.getStateTrie());
						byte[] rc20data = accountWrapper.getStorage(tokenaddrbb);
						if (rc20data != null && rc20data.length > 0) {
							TokensContract20.TokenRC20Value.Builder rcinfo = TokensContract20.TokenRC20Value.newBuilder().mergeFrom(rc20data);
							TokenEVFSSubAccount subAccount = new TokenEVFSSubAccount(mcore.getCrypto(), accountWrapper, tokenAccount.getInfo().getAddress(), rcinfo);
							addOrUpdateMiner(mcore.getCrypto(), subAccount);
						}
					}
				} else {
					log.error("loadAccount[" + i + "]. minerAddr is empty=" + minerAddr);
				}
			} catch (Exception e) {
				// Errors are caught per index, so one bad miner entry does not stop the remaining
				// ones from loading.
				log.error("error in load token account-" + i, e);
			}
		}
	}

	public void addOrUpdateMiner(ICryptoHandler crypto, TokenEVFSSubAccount account) {
		boolean newOne = false;
		ByteString addr = account.getAccount().getInfo().getAddress();
		ByteAddrAccount upAccount = new ByteAddrAccount(addr.toByteArray(), account, 0);
		synchronized (minersByAddr) {
			if (!minersByAddr.containsKey(addr)) {
				this.minersByAddr.put(addr, upAccount);
				newOne = true;
			} else {
				// An update keeps the position already assigned, and the list entry is replaced
				// after the lock is released.
				upAccount.minerIndex = minersByAddr.get(addr).minerIndex;
			}
		}
		if (newOne) {
			int cc;
			byte[] addrbb = addr.toByteArray();
			// A new address goes just before the first entry with a larger address, or at the end.
			// For example, with A at 0 and C at 1 and A < B < C, B lands at 1 and C is renumbered
			// to 2.
			for (cc = 0; cc < sortedByAddress.size(); cc++) {
				ByteAddrAccount exist = sortedByAddress.get(cc);
				if (bytesCompares(addrbb, exist.addr) < 0) {
					break;
				}
			}
			upAccount.minerIndex = cc;
			log.debug("newOne,cc=" + cc + ",minerIdx=" + upAccount.minerIndex + ",account.addr=" + crypto.bytesToHexStr(addr.toByteArray()));
			sortedByAddress.add(cc, upAccount);
			cc++;
			// Every entry after the insert point moves up one, so its minerIndex is rewritten to
			// match.
			for (; cc < sortedByAddress.size(); cc++) {
				ByteAddrAccount exist = sortedByAddress.get(cc);
				exist.minerIndex = cc;
			}
		} else {
			minersByAddr.put(addr, upAccount);
			log.debug("override,minerIdx=" + upAccount.minerIndex + ",account.addr=" + crypto.bytesToHexStr(addr.toByteArray()));
			// Swaps the stored entry at its recorded position, which relies on minerIndex still
			// matching the list position.
			sortedByAddress.remove(upAccount.minerIndex);
			sortedByAddress.add(upAccount.minerIndex, upAccount);
		}
	}

	/**
	 * Manual check of the insert-then-replace steps: inserting 2 into [1, 3] stops at cc = 1, and
	 * removing and reinserting there leaves [1, 2, 3].
	 */
	public static void main(String[] args) {
		ArrayList<Integer> sorted = new ArrayList<>();
		sorted.add(1);
		sorted.add(3);

		int cc = 0;
		int insertii = 2;
		for (; cc < sorted.size(); cc++) {
			int exist = sorted.get(cc);
			if (insertii < exist) {
				break;
			}
		}
		sorted.add(cc, insertii);
		System.out.println("cc=" + cc);
		sorted.remove(cc);
		sorted.add(cc, insertii);
		System.out.println(sorted);
		
		try {
			byte[] formerBytes =Hex.decodeHex("8956877ab031eb5d86c4fe2220743b5ac98f6c17");
			byte[] latterBytes =Hex.decodeHex("bd86e41a1b102f2b89e50542cb0f7bdd2beb0fe2");
			System.out.println(bytesCompares(formerBytes,latterBytes));
		} catch (DecoderException e) {
			e.printStackTrace();
		}
	}
}

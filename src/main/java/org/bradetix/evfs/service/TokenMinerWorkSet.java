/*
 * Keeps per-token-address caches of the token account, its blank-space miner and its in-memory
 * miner info, all keyed by the same address ByteString. addTokenListener loads the account through
 * loadTokenAccount and fills all three maps. addOrUpdateMiner registers an unknown token this way
 * before passing the sub-account to its MemoryMinerInfo. getMinerInfo serves cached info or builds
 * an uncached copy from the account.
 */
package org.bradetix.evfs.service;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.bradetix.mcore.model.Account;

@Slf4j
@Data
public class TokenMinerWorkSet {
	ConcurrentHashMap<ByteString, BlankSpaceMiner> blankSpaceMiners = new ConcurrentHashMap<>();
	ConcurrentHashMap<ByteString, MemoryMinerInfo> memoryMiners = new ConcurrentHashMap<>();
	ConcurrentHashMap<ByteString, RCEVFSAccountWrapper> evfsAccounts = new ConcurrentHashMap<>();
	EVFileService fsService;

	public TokenMinerWorkSet(EVFileService fsService) {
		this.fsService = fsService;
	}

	/**
	 * Each call caches the account and replaces the BlankSpaceMiner, but creates the
	 * MemoryMinerInfo only once, so miners already added to it survive. If the account cannot be
	 * loaded it returns null and changes nothing.
	 */
	public synchronized RCEVFSAccountWrapper addTokenListener(ByteString addr) throws InvalidProtocolBufferException {
		RCEVFSAccountWrapper tokenAccount = loadTokenAccount(addr);

		if (tokenAccount != null) {
			evfsAccounts.put(addr, tokenAccount);
			blankSpaceMiners.put(addr, new BlankSpaceMiner(addr, tokenAccount, fsService,
					fsService.allocExecPool, fsService.mcore.getCrypto(), fsService.zkSets));
			if (!memoryMiners.containsKey(addr)) {
				MemoryMinerInfo mmi = new MemoryMinerInfo();
				mmi.loadAccounts(fsService.mcore, tokenAccount);
				memoryMiners.put(addr, mmi);
			}
			return tokenAccount;
		}
		return null;
	}

	public MemoryMinerInfo getMinerInfo(ByteString addr) {
		MemoryMinerInfo mmi = memoryMiners.get(addr);
		// On a miss the info is built from the loaded account but not stored, so later calls
		// rebuild it until addTokenListener caches one. A parse failure or an unknown account
		// gives null.
		if (mmi == null) {
			try {
				RCEVFSAccountWrapper tokenAccount = loadTokenAccount(addr);
				if (tokenAccount != null) {
					mmi = new MemoryMinerInfo();
					mmi.loadAccounts(fsService.mcore, tokenAccount);
				}
			} catch (InvalidProtocolBufferException e) {
				log.error("error in load account", e);
			}
		}
		return mmi;
	}

	/**
	 * Reads the cached wrapper, or else builds one from the account handler and the state trie's
	 * storage. It does not cache the result itself; only addTokenListener stores it.
	 */
	public synchronized RCEVFSAccountWrapper loadTokenAccount(ByteString addr) throws InvalidProtocolBufferException {
		RCEVFSAccountWrapper tokenAccount = evfsAccounts.get(addr);

		if (tokenAccount == null) {
			Account.AccountInfo.Builder tokenAcct = fsService.mcore.getAccountHandler().getAccount(addr);
			if (tokenAcct == null) {
				log.error("cannot load account for addr="+fsService.mcore.getCrypto().bytesToHexStr(addr.toByteArray()));
				return null;
			}
			tokenAccount = new RCEVFSAccountWrapper(tokenAcct);
			tokenAccount.loadStorageTrie(fsService.mcore.getStateTrie());
		}
		return tokenAccount;
	}

	public void addOrUpdateMiner(ByteString addr, TokenEVFSSubAccount account) {
		MemoryMinerInfo mmi = memoryMiners.get(addr);
		log.debug("addOrUpdateMiner:token.addr="+fsService.mcore.getCrypto().bytesToHexStr(addr.toByteArray())+",account.addr="
								+fsService.mcore.getCrypto().bytesToHexStr(account.getAccount().getInfo().getAddress().toByteArray()));
		// An unknown token is registered first. If its account still cannot be loaded, the map
		// stays empty and the sub-account update is dropped after logging.
		if (mmi == null) {
			try {
				addTokenListener(addr);
			} catch (InvalidProtocolBufferException e) {
				log.error("error in add mm", e);
			}
			mmi = memoryMiners.get(addr);
			if (mmi != null) {
				mmi.addOrUpdateMiner(fsService.mcore.getCrypto(), account);
			}
		} else {
			mmi.addOrUpdateMiner(fsService.mcore.getCrypto(), account);
		}
	}
	
	

}

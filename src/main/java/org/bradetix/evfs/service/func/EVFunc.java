/*
 * Base for EVFS contract functions: a subclass first preloads the accounts a transaction touches
 * into a shared map, then executes against them. The static loader fetches or creates each account
 * once per address. It then attaches a token sub-account built from that account's storage under
 * the token address, so later calls find it already registered.
 */
package org.bradetix.evfs.service.func;

import com.google.protobuf.ByteString;

import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

import org.bradetix.evfs.service.EVFileService;
import org.bradetix.evfs.service.TokenEVFSSubAccount;
import org.bradetix.mcore.actuator.exception.TransactionParameterInvalidException;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.tokencontracts20.TokensContract20;
import org.bradetix.mcore.actuators.tokens.impl20.Token20Impl;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public abstract class EVFunc {
	private static final Logger log = LoggerFactory.getLogger(EVFunc.class);

	protected MCoreServices mcore;
	protected EVFileService fileService;
	protected Token20Impl token20Impl;

	public TokenEVFSSubAccount loadEVFSAccounts(TransactionInfoWrapper txw, ByteString address,
			ByteString tokenAddr, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts) {
		// Delegates with this instance's mcore so the static form can be used without an instance.
		return sloadEVFSAccounts(mcore, txw, address, tokenAddr, accounts);

	}

	public static TokenEVFSSubAccount sloadEVFSAccounts(MCoreServices mcore, TransactionInfoWrapper txw, ByteString address,
			ByteString tokenAddr, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts) {
		AccountInfoWrapper actinfo = accounts.get(address);
		TokenEVFSSubAccount subAccount = null;
		try {
			if (actinfo == null) {
				// Double-checked so that concurrent loaders of one address end up sharing a single
				// wrapper.
				synchronized (accounts) {
					actinfo = accounts.get(address);
					if (actinfo == null) {
						actinfo = mcore.getAccountHandler().getAccountOrCreate(address);
						accounts.put(address, actinfo);
					}
				}
			}
			synchronized (accounts) {
				// A sub-account is built only once per token, so an existing one is never reloaded
				// or replaced.
				if (actinfo.getSubAccounts() == null || !actinfo.getSubAccounts().containsKey(tokenAddr)) {
					actinfo.loadStorageTrie(mcore.getStateTrie());// 加载merkle树的storage

					byte[] tokenaddrbb = tokenAddr.toByteArray();
					byte[] rc20data = actinfo.getStorage(tokenaddrbb);
					// Empty or absent storage yields a sub-account over a fresh, empty value
					// builder.
					if (rc20data != null && rc20data.length > 0) {
						TokensContract20.TokenRC20Value.Builder rcinfo = TokensContract20.TokenRC20Value.newBuilder().mergeFrom(rc20data);
						subAccount = new TokenEVFSSubAccount(mcore.getCrypto(), actinfo, tokenAddr, rcinfo);
					} else {
						subAccount = new TokenEVFSSubAccount(mcore.getCrypto(), actinfo, tokenAddr,
								TokensContract20.TokenRC20Value.newBuilder());
					}
					// The miner key is recovered from the transaction signature only when a
					// transaction is given and no key is stored yet.
					if (txw != null && subAccount.getEvfsValue().getMinerPubKey().isEmpty()) {
						byte[] pubkey = mcore.getCrypto().signatureToKey(null, txw.getTxinfo().getSignature().toByteArray());
						log.debug("set subAccount pubkey:" + mcore.getCrypto().bytesToHexStr(pubkey));
						subAccount.setMinerPubKey(pubkey);
					}
					actinfo.registerSubBuilder(tokenAddr, subAccount);
				}
			}
		} catch (Exception e) {
			log.error("error in loadEVFSAccounts accounts", e);
		}
		// Null also comes back when the sub-account was already registered, since only a newly
		// built one is returned.
		return subAccount;
	}

	// 预加载合约执行需要接触的账户
	public abstract void preloadAccounts(TransactionInfoWrapper txw, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts,
			PocEvfs.ContractEVFS contract, Transaction.TransactionBody body);

	public abstract ByteString exec(PocEvfs.ContractEVFS contract, AccountInfoWrapper sender, TransactionInfoWrapper txinfo,
			ApplyBlockContext context) throws TransactionParameterInvalidException;

	public EVFunc(MCoreServices mcore, EVFileService fileService, Token20Impl token20Impl) {
		this.mcore = mcore;
		this.fileService = fileService;
		this.token20Impl = token20Impl;
	}
}

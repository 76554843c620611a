/*
 * Executes the file-storage contract transactions of chain type 6 by dispatching on the function
 * code carried in each transaction's code data. preloadAccounts parses that code data once, stores
 * the parsed message on the transaction wrapper and lets the matching handler load accounts.
 * execute later reads the stored message back and runs the same handler. A transaction whose code
 * data fails to parse or names no registered function is marked invalid during preloading.
 */
package org.bradetix.evfs.service;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import onight.tfw.outils.conf.PropHelper;

import org.apache.commons.lang3.StringUtils;
import org.bradetix.evfs.service.func.EVF_CreateContract;
import org.bradetix.evfs.service.func.EVF_EVNodePut;
import org.bradetix.evfs.service.func.EVF_SealedSector;
import org.bradetix.evfs.service.func.EVF_SealedSegment;
import org.bradetix.evfs.service.func.EVFunc;
import org.bradetix.mcore.actuator.IActuator;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.tokens.impl20.Token20Impl;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@lombok.Data
public class EVFSActuactor implements IActuator {
	private static final Logger log = LoggerFactory.getLogger(EVFSActuactor.class);
	static PropHelper prop = new PropHelper(null);
	/**
	 * Signing is required when org.bradetix.evfs.checksign is "true", "on" or "1", ignoring case.
	 * Each test has its own off-value default, so a missing property leaves signing off. The value
	 * is read once, at class load.
	 */
	public static boolean tx_need_sign = StringUtils.equalsAnyIgnoreCase("true", //
			prop.get("org.bradetix.evfs.checksign", "false")) //
			|| StringUtils.equalsAnyIgnoreCase("on", //
					prop.get("org.bradetix.evfs.checksign", "off")) //
			|| StringUtils.equalsAnyIgnoreCase("1", //
					prop.get("org.bradetix.evfs.checksign", "0"));

	MCoreServices mcore;
	EVFileService fileService;
	Token20Impl token20Impl;
	/**
	 * Maps each ContractEVFS function value to its handler. It is filled only in the constructor,
	 * so the four functions registered there are the only ones accepted.
	 */
	HashMap<Integer, EVFunc> functions = new HashMap<Integer, EVFunc>();

	public EVFSActuactor(MCoreServices mcore, EVFileService fileService, Token20Impl token20Impl) {
		super();
		this.mcore = mcore;
		this.fileService = fileService;
		this.token20Impl = token20Impl;
		functions.put(PocEvfs.ContractEVFS.Function.CONSTRUCT_TOKEN_VALUE, new EVF_CreateContract(mcore, fileService, token20Impl));
		functions.put(PocEvfs.ContractEVFS.Function.SECTOR_SEALED_VALUE, new EVF_SealedSector(mcore, fileService, token20Impl));
		functions.put(PocEvfs.ContractEVFS.Function.EVNODE_PUT_VALUE, new EVF_EVNodePut(mcore, fileService, token20Impl));
		functions.put(PocEvfs.ContractEVFS.Function.EVSEGMENT_SEALED_VALUE, new EVF_SealedSegment(mcore, fileService, token20Impl));
	}

	@Override
	public int getType() {
		return 6;
	}

	@Override
	public boolean needSignature() {
		return tx_need_sign;
	}

	@Override
	public void onVerifySignature(TransactionInfoWrapper txinfo) throws Exception {
		// Verification is delegated to the shared actuator handler, and any exception it throws
		// propagates to the caller.
		mcore.getActuactorHandler().verifySignature(txinfo.getTxinfo());
	}

	@Override
	public void preloadAccounts(TransactionInfoWrapper txw, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts) {
		Transaction.TransactionBody body = txw.getTxinfo().getBody();
		try {
			PocEvfs.ContractEVFS contract = PocEvfs.ContractEVFS.parseFrom(body.getCodeData());
			// Stored here so execute can cast the wrapper's code message without parsing the body
			// again.
			txw.setCodeMessage(contract);
			EVFunc func = functions.get(contract.getFunctionValue());
			if (func != null) {
				func.preloadAccounts(txw, accounts, contract, body);
			} else {
				txw.setTxInvalid("Function is empty");
			}
		} catch (Throwable t) {// parse error;
			log.error("error in running preloadaccount");
			txw.setTxInvalid("error in running preloadaccount");
		}
	}

	@Override
	public void prepareExecute(AccountInfoWrapper act, TransactionInfoWrapper txinfo) throws Exception {
	}

	@Override
	public ByteString execute(AccountInfoWrapper sender, TransactionInfoWrapper txinfo, ApplyBlockContext context) throws Exception {
		// Assumes preloadAccounts already ran for this transaction and set a ContractEVFS as its
		// code message; otherwise the cast or the lookup throws.
		PocEvfs.ContractEVFS contract = (PocEvfs.ContractEVFS) txinfo.getCodeMessage();
		EVFunc func = functions.get(contract.getFunctionValue());
		if (func != null) {
			return func.exec(contract, sender, txinfo, context);
		}
		// An unregistered function yields an empty result here rather than an error.
		return ByteString.EMPTY;
	}
}

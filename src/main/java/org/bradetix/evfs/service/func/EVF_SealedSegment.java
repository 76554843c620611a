/*
 * Validates and applies a transaction in which a miner claims a sealed storage segment belonging
 * to a file owner under one token. preloadAccounts runs first: it checks that the contract carries
 * a segment and exactly one token address, then puts the token account and the sender's and
 * owner's EVFS sub-accounts into the shared map, and forces serial execution. exec reads those
 * entries back. It checks the proof root, the owner's signature, the zk proof and the node's
 * allocation, and only then credits the miner and adjusts the token's space counters.
 */
package org.bradetix.evfs.service.func;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.jni.Merklezksnark;
import org.bradetix.evfs.jni.ZKProof;
import org.bradetix.evfs.service.EVFileService;
import org.bradetix.evfs.service.RCEVFSAccountWrapper;
import org.bradetix.evfs.service.TokenEVFSSubAccount;
import org.bradetix.mcore.actuator.exception.TransactionParameterInvalidException;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.tokens.impl20.Token20Impl;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.model.Transaction;
import org.bradetix.mcore.tools.bytes.BytesComparisons;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVF_SealedSegment extends EVFunc {

	private static final Logger log = LoggerFactory.getLogger(EVF_SealedSegment.class);

	public EVF_SealedSegment(MCoreServices mcore, EVFileService fileService, Token20Impl token20Impl) {
		super(mcore, fileService, token20Impl);
	}

	@Override
	public void preloadAccounts(TransactionInfoWrapper txw, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts,
			PocEvfs.ContractEVFS contract, Transaction.TransactionBody body) {
		// A failed check only marks txw invalid and loads no accounts, so exec must not run for
		// such a transaction.
		if (!contract.hasEvSegment()) {
			txw.setTxInvalid("segment info not set ");
		} else if (contract.getTosCount() != 1) {
			txw.setTxInvalid("token address not set correct[" + contract.getTosCount() + "].");
		} else {
			// 来自于token内部的token账户
			Account.AccountInfo.Builder tokenAcct = mcore.getAccountHandler().getAccount(contract.getTos(0));
			RCEVFSAccountWrapper tokenActinfo = new RCEVFSAccountWrapper(tokenAcct);
			tokenActinfo.loadStorageTrie(mcore.getStateTrie());// 加载merkle树的storage
			accounts.put(contract.getTos(0), tokenActinfo);

			// 加载交易发送者(矿工)的账户
			this.loadEVFSAccounts(txw, body.getAddress(), contract.getTos(0), accounts);

			// 加载文件所有者的账户
			this.loadEVFSAccounts(null, contract.getEvSegment().getOwnerAddress(), contract.getTos(0), accounts);
			// Serial execution is required because exec mutates the shared token account,
			// including its nonce.
			txw.setParrallelExec(false);
		}
	}

	/**
	 * The owner signs the concatenation of its address and the segment root hash. The signer's
	 * address is recovered from that signature and must equal the owner address.
	 */
	public void verifySegment(AccountInfoWrapper user, PocEvfs.EVSegment segment) {
		byte[] content = segment.getRootHash().toByteArray();
		content = BytesHelper.appendBytes(segment.getOwnerAddress().toByteArray(), content);
		// user must be the account stored under the segment's owner address, as exec passes it.
		if (!user.getInfo().getAddress().equals(segment.getOwnerAddress())) {
			throw new TransactionParameterInvalidException(
					"owner address not equal:" + mcore.getCrypto().bytesToHexStr(user.getInfo().getAddress().toByteArray())
							+ "=>" + mcore.getCrypto().bytesToHexStr(segment.getOwnerAddress().toByteArray()));
		}

		byte[] signData = segment.getSign().toByteArray();
		byte[] hexPubKey = mcore.getCrypto().signatureToKey(content, signData);
		byte[] address = mcore.getCrypto().signatureToAddress(content, signData);
		// check the valid of signature
		try {
			if (!mcore.getCrypto().verify(hexPubKey, content, signData)) {
				throw new TransactionParameterInvalidException("signature verify fail with pubkey");
			}
			if (!BytesComparisons.equal(address, segment.getOwnerAddress().toByteArray())) {
				throw new TransactionParameterInvalidException("invalid transaction sender");
			}
		} catch (Exception e) {
			throw new TransactionParameterInvalidException("verify exception tx="+mcore.getCrypto().bytesToHexStr(content)+" sign="+mcore.getCrypto().bytesToHexStr(signData)
					+" pub="+mcore.getCrypto().bytesToHexStr(hexPubKey)
					);
		}

	}

	@Override
	public ByteString exec(PocEvfs.ContractEVFS contract, AccountInfoWrapper sender, TransactionInfoWrapper txinfo,
			ApplyBlockContext context) throws TransactionParameterInvalidException {

		// The casts and lookups rely on preloadAccounts having registered these wrappers and
		// sub-accounts under the token address.
		ByteString tokenAddress = contract.getTos(0);
		byte[] miner_address = sender.getInfo().getAddress().toByteArray();
		RCEVFSAccountWrapper tokenAccount = (RCEVFSAccountWrapper) context.getAccounts().get(tokenAddress);
		TokenEVFSSubAccount mineAccount = (TokenEVFSSubAccount) sender.getSubAccounts().get(tokenAddress);
		AccountInfoWrapper user = context.getAccounts().get(contract.getEvSegment().getOwnerAddress());
		TokenEVFSSubAccount userAccount = (TokenEVFSSubAccount) user.getSubAccounts().get(tokenAddress);

		ZKProof proof = new ZKProof(contract.getProofs().toByteArray(), mcore.getCrypto());
		log.info("try to verify proof tx="+mcore.getCrypto().bytesToHexStr(txinfo.getTxinfo().getHash().toByteArray()));
		PocEvfs.EVSegment segment = contract.getEvSegment();
		// check value
		if (!Arrays.equals(mcore.getCrypto().hexStrToBytes(proof.getRootHash()), segment.getRootHash().toByteArray())) {
			throw new TransactionParameterInvalidException("proof root verify error");
		}
		verifySegment(user, segment);

		// The cheap root and signature checks run before the zk verification.
		if (!Merklezksnark.verify(proof)) { throw new TransactionParameterInvalidException("proof verify error"); }

		BigInteger mineByte = BigInteger.valueOf(segment.getAllocSize());

		log.info("sealedSegment, bytes=" + mineByte.toString(10) + ",miner="+mcore.getCrypto().bytesToHexStr(  miner_address));
		// The node record is read from the owner's storage under the token address bytes followed
		// by the node UUID.
		byte[] req_node_addrs = BytesHelper.appendBytes(tokenAddress.toByteArray(), segment.getNodeUuid().toByteArray());
		PocEvfs.EVNode evnode = null;
		try {
			// A missing or unparseable record rejects the transaction.
			evnode = PocEvfs.EVNode.parseFrom(userAccount.getAccount().getStorage(req_node_addrs));
		} catch (Exception e) {
			log.error("error in load evnode", e);
			throw new TransactionParameterInvalidException("error in load evnode");
		}
		// the owner signs the root only: the allocation must be the one its node reserved for each segment
		if (segment.getAllocSize() * (long) Math.max(1, evnode.getSlices()) != evnode.getAllocSize()) {
			throw new TransactionParameterInvalidException("segment alloc size not of the node:" + segment.getAllocSize());
		}
		BigInteger bytePerCost = BytesHelper.bytesToBigInteger(evnode.getExtraFeePerByte().toByteArray());
		// For example, 4096 bytes at a fee of 2 per byte gives an extra bonus of 8192.
		BigInteger extraBonus = mineByte.multiply(bytePerCost);

		PocEvfs.MineCoinLog.Builder mlog = PocEvfs.MineCoinLog.newBuilder();
		mlog.setSectorCount(segment.getAllocSize() / EVConfig.SECTOR_BYTE_SIZE);
		mlog.setStartBlock(context.getBlockInfo().getHeader().getHeight());
		// For example, at height 1000 with a released period of 500, the record is released at
		// block 1500.
		mlog.setReleaseBlock(tokenAccount.getEvfsToken().getReleasedPeriod() + context.getBlockInfo().getHeader().getHeight());
		mlog.setRealReleasedBlock(-1);

		// A negative result rejects the transaction before any balance or counter changes.
		if (tokenAccount.zeroSubCheckAndGet(extraBonus).signum() < 0) {
			throw new TransactionParameterInvalidException("bonus token error");
		}
		// 挖矿人获得对应token的代币
		// 矿工按字节获得额外的bonus
		sender.addAndGet(extraBonus);

		// 挖矿人获得对应的证据
		mineAccount.addLogger(mlog);
		mineAccount.addAndGet(mineByte);
		mineAccount.addVolUsed(mineByte);

		// 全局的token需要修改动态的可用空间
		tokenAccount.setDirty(true);
		tokenAccount.addAndGetVolUsed(mineByte);
		
		// The mined bytes leave the token's locked space and are added back to its free space.
		tokenAccount.addAndGetLockedSpace(mineByte.negate());
		tokenAccount.addAndGetFreeSpace(mineByte);

		sender.setDirty(true);
		tokenAccount.increAndGetNonce();
		if(sender.getInfo().getAddress().equals(fileService.getMiner_address())){
			log.info(" get local sealed tx success!");
		}
		// The log id is read after addLogger, so the value returned is the one the record holds
		// once stored.
		return ByteString.copyFrom(BytesHelper.longToBytes(mlog.getLogid()));
	}

}

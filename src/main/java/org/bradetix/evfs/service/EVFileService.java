/*
 * Runs the EVFS plug-in on the node. start runs StartupTask on its own thread, loadEVKeys reads or
 * creates the zk keys in the dao, and init loads the file-system index, builds the miner work set
 * and registers the EVFS actuator. On each new block, pending token addresses become token
 * listeners, and then every blank-space miner is asked to mine free space for that block. Sector
 * allocation advances one shared index under the object lock; restoreFxIdx can undo the latest
 * allocation and sealedSector stores the index. createTxByContractData signs contract data as a
 * transaction from miner_address.
 */
package org.bradetix.evfs.service;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import lombok.Getter;
import lombok.Setter;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.ntrans.api.annotation.ActorRequire;

import org.apache.commons.lang3.StringUtils;
import org.bradetix.evfs.fsutil.EVConfig;
import org.bradetix.evfs.fsutil.ZKHandlerSet;
import org.bradetix.evfs.jni.Merklezksnark;
import org.bradetix.evfs.jni.ZKProof;
import org.bradetix.evfs.rfs.desc.EVFile;
import org.bradetix.mcore.actuators.evfs.gens.PocEvfs;
import org.bradetix.mcore.actuators.tokens.impl20.Token20Impl;
import org.bradetix.mcore.bean.TransactionMessage;
import org.bradetix.mcore.handler.BlockSubscriber;
import org.bradetix.mcore.handler.MCoreServices;
import org.bradetix.mcore.model.Account;
import org.bradetix.mcore.model.Block.BlockInfo;
import org.bradetix.mcore.model.Transaction.TransactionBody;
import org.bradetix.mcore.model.Transaction.TransactionInfo;
import org.bradetix.mcore.tools.bytes.BytesHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EVFS file service: starts the plug-in, keeps the local block-file index and the zk keys, mines blank space
 * for the tokens of EVConfig.MINE_TOKENS on each new block, and signs the seal transactions of this node's miner.
 */
@Getter
@Setter
@NActorProvider
public class EVFileService implements BlockSubscriber.BlockObserver {
	static final Logger log = LoggerFactory.getLogger(EVFileService.class);

	@ActorRequire(name = "MCoreServices", scope = "global")
	MCoreServices mcore;

	@ActorRequire(name = "evfs_dao", scope = "global")
	EVFSDao dao;

	@ActorRequire(name = "bc_subscriber", scope = "global")
	BlockSubscriber subscriber;

	Token20Impl token20Impl;
	ExecutorService allocExecPool;
	ZKHandlerSet zkSets;
	SegmentSealWorker segmentWorker;
	ByteString miner_address;
	PocEvfs.FSIndex.Builder fsIdx;
	PocEvfs.FSIndex lastFsIdx;
	TokenMinerWorkSet minersSet;
	EVFSActuactor avActuactor;
	/**
	 * Read through the getter; the node tests wait for it to turn true before they send any job.
	 */
	boolean ready = false;
	// tokens to mine, from their creation or the start, until their account can be loaded
	Set<ByteString> pendingTokens = ConcurrentHashMap.newKeySet();

	public void start() {
		// start returns at once, so keys and index may not be loaded yet when it comes back.
		new Thread(new StartupTask(this), "evfs-startup").start();
	}

	public void loadEVKeys() {
		byte[] keys = dao.get(EVConfig.ODB_EV_RAND_KEYS);
		// Keys are made from SecureRandom only when none are stored, and are saved at once, so
		// every later start reuses the same keys.
		if (keys != null) {
			zkSets = ZKHandlerSet.initFromArrays(keys);
		} else {
			zkSets = ZKHandlerSet.initFromRand(new SecureRandom());
			dao.put(EVConfig.ODB_EV_RAND_KEYS, zkSets.serializeKeys());
		}
	}

	public void init() {
		fsIdx = PocEvfs.FSIndex.newBuilder();
		byte[] idx = dao.get(EVConfig.ODB_EVTREE_INDEX);
		if (idx != null) {
			try {
				// On a parse error the error is only logged, and startup goes on with the builder
				// as it stands.
				fsIdx.mergeFrom(idx);
			} catch (InvalidProtocolBufferException e) {
				log.error("error in load fs index", e);
			}
		}
		minersSet = new TokenMinerWorkSet(this);
		avActuactor = new EVFSActuactor(mcore, this, token20Impl);
		mcore.getActuactorHandler().registerActuator(avActuactor);
		// Each configured symbol maps through symbol2Addr to a name-token account whose ext data
		// is taken as the token address. That address is queued so onNewBlock can start mining it.
		for (String symbol : StringUtils.split(EVConfig.MINE_TOKENS, ',')) {
			Account.AccountInfo.Builder nameToken = mcore.getAccountHandler().getAccount(symbol2Addr(symbol.trim()));
			if (nameToken != null && !nameToken.getExtData().isEmpty()) {
				pendingTokens.add(nameToken.getExtData());
			}
		}
	}

	@Override
	public void onNewBlock(BlockInfo block) {
		// The concurrent key set allows removal inside this loop and additions from
		// appendNameToken without ConcurrentModificationException. A token stays pending until
		// addTokenListener returns non-null, so it is retried on every block.
		for (ByteString tokenAddr : pendingTokens) {
			try {
				if (minersSet.addTokenListener(tokenAddr) != null) {
					pendingTokens.remove(tokenAddr);
				}
			} catch (InvalidProtocolBufferException e) {
				log.error("error in listen token", e);
			}
		}
		for (BlankSpaceMiner miner : minersSet.getBlankSpaceMiners().values()) {
			// Each miner gets a new ContractCompleteHandler for each block.
			miner.mineFreeSpace(block, new ContractCompleteHandler(this));
		}
	}

	public byte[] symbol2Addr(String symbol) {
		// The name-token address is the first 20 bytes of the SHA-3 of the prefix plus the symbol
		// in UTF-8, so one symbol always gives one address.
		return Arrays.copyOf(mcore.getCrypto().sha3((EVConfig.EVFS_TOKEN_NAME_PREFIX + symbol).getBytes(StandardCharsets.UTF_8)), 20);
	}

	/**
	 * Places the sectors at the index's next free byte: the block file id and the offset in it.
	 */
	public synchronized EVFile allocBlankSectors(String tokenPath, int sectorCount) {
		BigInteger start = BytesHelper.bytesToBigInteger(fsIdx.getTotalAlloc().toByteArray());
		int size = sectorCount * EVConfig.SECTOR_BYTE_SIZE;
		// The quotient is the block file id and the remainder is the offset. For example, with
		// 20000-byte blocks and 45000 bytes already allocated, the sectors start in file 2 at
		// offset 5000.
		BigInteger[] fileAndOffset = start.divideAndRemainder(BigInteger.valueOf(EVConfig.BYTE_SIZE_PRE_BLOCK));
		// The snapshot is taken before advancing, so restoreFxIdx rolls back exactly this
		// allocation; only the latest snapshot is kept.
		lastFsIdx = fsIdx.build();
		fsIdx.setTotalAlloc(BytesHelper.bigIntegerToByteString(start.add(BigInteger.valueOf(size))));
		// Only the place is described here. Nothing is written, and the index is not stored until
		// sealedSector.
		return new EVFile(tokenPath, fileAndOffset[0], size, fileAndOffset[1].intValue(), sectorCount, (byte) 0);
	}

	public synchronized void restoreFxIdx() {
		if (lastFsIdx != null) {
			// clear comes first so that fields missing from the snapshot do not survive the merge.
			fsIdx.clear().mergeFrom(lastFsIdx);
		}
	}

	public synchronized void sealedSector() {
		// The whole current index is written, so every allocation made since the last save becomes
		// durable together.
		dao.put(EVConfig.ODB_EVTREE_INDEX, fsIdx.build().toByteArray());
	}

	/**
	 * The root hash of sectorCount blank sectors filled from the block hash, with the depth, zip layer and leaves of
	 * BlankSpaceMiner; null when it would make no proof of them or no handler can be had.
	 */
	public String blankSectorsRootHash(byte[] hash, int sectorCount) {
		int mrkDeep = 0;
		// Depth is the number of leading MaxSectorRange entries that are no greater than
		// sectorCount, plus the minimum tree depth.
		for (; mrkDeep < EVConfig.MaxSectorRange.size() && EVConfig.MaxSectorRange.get(mrkDeep) <= sectorCount; mrkDeep++) {
		}
		mrkDeep += EVConfig.ZK_MERKLE_MIN_TREE_DEPTH;
		int zip_layer = 0;
		// At the maximum depth the tree stops growing, and further sectors are folded into leaves
		// by zip layers, counted the same way from LayerRange.
		if (mrkDeep >= EVConfig.ZK_MERKLE_MAX_TREE_DEPTH) {
			mrkDeep = EVConfig.ZK_MERKLE_MAX_TREE_DEPTH;
			for (; zip_layer < EVConfig.LayerRange.size() && EVConfig.LayerRange.get(zip_layer) <= sectorCount; zip_layer++) {
			}
		}
		// No handler is asked for when sectorCount is 0 or when the count passes every LayerRange
		// entry; both cases return null.
		long mzkHandler = zip_layer < EVConfig.LayerRange.size() && sectorCount > 0 ? zkSets.ensureHandler(mrkDeep, 60000) : 0;
		if (mzkHandler == 0) {
			return null;
		}
		try {
			// the leaves of EVFileUtils.calcLeaveHash: pages read into one buffer, chained until the leaf is full
			long fileSize = 1L * sectorCount * EVConfig.SECTOR_BYTE_SIZE;
			// Each leaf covers 2^zip_layer sectors; zip_layer 1 gives two sectors per leaf.
			int pageByteCount = (1 << zip_layer) * EVConfig.SECTOR_BYTE_SIZE;
			byte[] blockdata = new byte[EVConfig.Page_Byte_Size];
			for (long position = 0; position < fileSize;) {
				byte[] zip_code = new byte[32];
				for (long blocksize = 0; blocksize < pageByteCount && position < fileSize;) {
					int rsize = (int) Math.min(blockdata.length, fileSize - position);
					for (int i = 0; i < rsize; i++) {
						// Blank data repeats the block hash, restarting at each sector boundary.
						// For a 32-byte hash, byte 40 of every sector is hash[8].
						blockdata[i] = hash[(int) ((position + i) % EVConfig.SECTOR_BYTE_SIZE % hash.length)];
					}
					position += rsize;
					blocksize += rsize;
					// Pages are chained: each sha256 covers the page buffer followed by the
					// previous digest, starting from 32 zero bytes. The last digest becomes the
					// leaf.
					zip_code = mcore.getCrypto().sha256(BytesHelper.appendBytes(blockdata, zip_code));
				}
				Merklezksnark.getInstance().pushNode(mzkHandler, zip_code);
			}
			// The proof is built only to read its root hash.
			return new ZKProof(Merklezksnark.getInstance().prove(mzkHandler, 0, false), mcore.getCrypto()).getRootHash();
		} finally {
			// The handler goes back to its pool on every path, including when pushing or proving
			// throws.
			zkSets.retMZK(mrkDeep, mzkHandler);
		}
	}

	public TransactionMessage createTxByContractData(byte[] contractData) {
		TransactionBody.Builder body = TransactionBody.newBuilder();
		body.setAddress(miner_address);
		// The nonce is the miner account's current nonce, and the signature covers the whole body.
		body.setNonce(mcore.getAccountHandler().getAccountOrCreate(miner_address).getNonce());
		body.setTimestamp(System.currentTimeMillis());
		body.setInnerCodetype(avActuactor.getType());
		body.setCodeData(ByteString.copyFrom(contractData));
		byte[] signdata = mcore.getCrypto().sign(mcore.getChainConfig().getMiner_account_private_key(), body.build().toByteArray());
		try {
			TransactionMessage tm = mcore.getTransactionHandler()
					.createTransaction(TransactionInfo.newBuilder().setBody(body).setSignature(ByteString.copyFrom(signdata)));
			log.info("create sector sealed tx:" + mcore.getCrypto().bytesToHexStr(tm.getKey()));
			return tm;
		} catch (Exception e) {
			// Failures are logged and come back as null, so callers must check the result.
			log.error("error in create tx", e);
			return null;
		}
	}

	/**
	 * Keeps the token in the list under ODB_TOKEN_LIST ("symbol,name,address" lines) and mines it when its symbol is
	 * one of MINE_TOKENS.
	 */
	public synchronized void appendNameToken(String symbol, String name, ByteString tokenAddress) {
		byte[] list = dao.get(EVConfig.ODB_TOKEN_LIST);
		String line = symbol + "," + name + "," + mcore.getCrypto().bytesToHexStr(tokenAddress.toByteArray()) + "\n";
		// This read-modify-write runs under the object lock. Each call appends one line and does
		// not check for repeats.
		dao.put(EVConfig.ODB_TOKEN_LIST, BytesHelper.appendBytes(list == null ? new byte[0] : list, line.getBytes(StandardCharsets.UTF_8)));
		for (String mineSymbol : StringUtils.split(EVConfig.MINE_TOKENS, ',')) {
			// Each configured symbol is trimmed and must equal the given symbol exactly before the
			// token is queued for mining.
			if (mineSymbol.trim().equals(symbol)) {
				pendingTokens.add(tokenAddress);
			}
		}
	}
}

// Stands in for the host's chain: makes a block every few seconds and applies the pending transactions in order.
package org.bradetix.mcore.handler;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.bradetix.mcore.actuator.IActuator;
import org.bradetix.mcore.actuator.exception.TransactionParameterInvalidException;
import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.model.Block;
import org.bradetix.mcore.model.Transaction;
import org.bradetix.mcore.tools.bytes.BytesHelper;

@Slf4j
public class ChainHandler {
	MCoreServices mcore;
	LinkedBlockingQueue<Transaction.TransactionInfo> pending = new LinkedBlockingQueue<>();
	ConcurrentHashMap<ByteString, Block.BlockInfo> blocksByHash = new ConcurrentHashMap<>();
	ConcurrentHashMap<ByteString, String> txResults = new ConcurrentHashMap<>();
	volatile Block.BlockInfo last = Block.BlockInfo.newBuilder().setHeader(Block.BlockHeader.newBuilder()).build();
	ScheduledExecutorService timer;

	public ChainHandler(MCoreServices mcore) {
		this.mcore = mcore;
	}

	public long getLastConnectHeight() {
		return last.getHeader().getHeight();
	}

	public Block.BlockInfo getBlockByHash(byte[] hash) {
		return blocksByHash.get(ByteString.copyFrom(hash));
	}

	/** "ok <result hex>" or "failed: <message>" once the transaction is in a block, else null. */
	public String getTxResult(byte[] hash) {
		return txResults.get(ByteString.copyFrom(hash));
	}

	public void addPending(Transaction.TransactionInfo tx) {
		pending.offer(tx);
	}

	public void start(long blockIntervalMs) {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "chain");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::makeBlock, blockIntervalMs, blockIntervalMs, TimeUnit.MILLISECONDS);
	}

	public synchronized Block.BlockInfo makeBlock() {
		List<Transaction.TransactionInfo> txs = new ArrayList<>();
		pending.drainTo(txs);
		Block.BlockHeader.Builder header = Block.BlockHeader.newBuilder().setHeight(getLastConnectHeight() + 1)
				.setParentHash(last.getHeader().getHash());
		Block.BlockInfo.Builder block = Block.BlockInfo.newBuilder();
		byte[] content = BytesHelper.appendBytes(header.build().toByteArray(), BytesHelper.longToBytes(System.nanoTime()));
		for (Transaction.TransactionInfo tx : txs) {
			content = BytesHelper.appendBytes(content, tx.getHash().toByteArray());
		}
		header.setHash(ByteString.copyFrom(mcore.getCrypto().sha256(content)));
		Block.BlockInfo blockInfo = block.setHeader(header).build();
		for (Transaction.TransactionInfo tx : txs) {
			apply(tx, blockInfo);
		}
		blocksByHash.put(header.getHash(), blockInfo);
		last = blockInfo;
		mcore.getSubscriber().publish(blockInfo);
		return blockInfo;
	}

	/** On success every dirty or touched account is written back; on failure nothing is. */
	void apply(Transaction.TransactionInfo tx, Block.BlockInfo block) {
		String hash = mcore.getCrypto().bytesToHexStr(tx.getHash().toByteArray());
		try {
			IActuator actuator = mcore.getActuactorHandler().getActuator(tx.getBody().getInnerCodetype());
			if (actuator == null) {
				throw new TransactionParameterInvalidException("no actuator of type " + tx.getBody().getInnerCodetype());
			}
			TransactionInfoWrapper txw = new TransactionInfoWrapper(tx);
			if (actuator.needSignature()) {
				actuator.onVerifySignature(txw);
			}
			ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts = new ConcurrentHashMap<>();
			actuator.preloadAccounts(txw, accounts);
			if (txw.getInvalidMessage() != null) {
				throw new TransactionParameterInvalidException(txw.getInvalidMessage());
			}
			AccountInfoWrapper sender = accounts.computeIfAbsent(tx.getBody().getAddress(),
					addr -> mcore.getAccountHandler().getAccountOrCreate(addr));
			actuator.prepareExecute(sender, txw);
			ByteString result = actuator.execute(sender, txw, new ApplyBlockContext(block, accounts));
			sender.increAndGetNonce();
			for (AccountInfoWrapper account : accounts.values()) {
				if (account.isDirty()) {
					mcore.getAccountHandler().saveAccount(account);
				}
			}
			for (AccountInfoWrapper account : txw.getTouchAccounts().values()) {
				mcore.getAccountHandler().saveAccount(account);
			}
			txResults.put(tx.getHash(), "ok " + mcore.getCrypto().bytesToHexStr(result.toByteArray()));
		} catch (Throwable t) {
			txResults.put(tx.getHash(), "failed: " + t.getMessage());
		}
		log.info("tx " + hash + " " + txResults.get(tx.getHash()));
	}
}

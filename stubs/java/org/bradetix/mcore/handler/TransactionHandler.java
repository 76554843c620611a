// Stands in for the host's transaction pool: a signed transaction gets its hash and waits for the next block.
package org.bradetix.mcore.handler;

import com.google.protobuf.ByteString;

import org.bradetix.mcore.bean.TransactionMessage;
import org.bradetix.mcore.model.Transaction;
import org.bradetix.mcore.tools.bytes.BytesHelper;

public class TransactionHandler {
	MCoreServices mcore;

	public TransactionHandler(MCoreServices mcore) {
		this.mcore = mcore;
	}

	public TransactionMessage createTransaction(Transaction.TransactionInfo.Builder tx) {
		byte[] hash = mcore.getCrypto().sha256(BytesHelper.appendBytes(tx.getBody().toByteArray(), tx.getSignature().toByteArray()));
		tx.setHash(ByteString.copyFrom(hash));
		Transaction.TransactionInfo info = tx.build();
		mcore.getChainHandler().addPending(info);
		return new TransactionMessage(hash, info);
	}
}

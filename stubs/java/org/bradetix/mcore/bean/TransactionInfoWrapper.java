// Stands in for the host's transaction wrapper used while a block applies it.
package org.bradetix.mcore.bean;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

import org.bradetix.mcore.concurrent.AccountInfoWrapper;
import org.bradetix.mcore.model.Transaction;

@Data
public class TransactionInfoWrapper {
	final Transaction.TransactionInfo txinfo;
	Message codeMessage;
	String invalidMessage;
	boolean parrallelExec;
	ConcurrentHashMap<ByteString, AccountInfoWrapper> touchAccounts = new ConcurrentHashMap<>();

	public void setTxInvalid(String message) {
		invalidMessage = message;
	}
}

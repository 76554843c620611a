// Stands in for the host's contract actuator interface.
package org.bradetix.mcore.actuator;

import com.google.protobuf.ByteString;

import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.mcore.bean.ApplyBlockContext;
import org.bradetix.mcore.bean.TransactionInfoWrapper;
import org.bradetix.mcore.concurrent.AccountInfoWrapper;

/**
 * Hooks for one transaction type: signature check, account preloading, preparation and execution.
 */
public interface IActuator {
	int getType();

	boolean needSignature();

	void onVerifySignature(TransactionInfoWrapper txinfo) throws Exception;

	void preloadAccounts(TransactionInfoWrapper txw, ConcurrentHashMap<ByteString, AccountInfoWrapper> accounts);

	void prepareExecute(AccountInfoWrapper sender, TransactionInfoWrapper txinfo) throws Exception;

	ByteString execute(AccountInfoWrapper sender, TransactionInfoWrapper txinfo, ApplyBlockContext context) throws Exception;
}

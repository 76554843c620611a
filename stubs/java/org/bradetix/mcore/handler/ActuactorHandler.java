// Stands in for the host's actuator registry and signature check.
package org.bradetix.mcore.handler;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.bradetix.mcore.actuator.IActuator;
import org.bradetix.mcore.actuator.exception.TransactionParameterInvalidException;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.model.Transaction;

public class ActuactorHandler {
	ConcurrentHashMap<Integer, IActuator> actuators = new ConcurrentHashMap<>();
	ICryptoHandler crypto;

	public ActuactorHandler(ICryptoHandler crypto) {
		this.crypto = crypto;
	}

	public IActuator getActuator(int type) {
		return actuators.get(type);
	}

	public void registerActuator(IActuator actuator) {
		actuators.put(actuator.getType(), actuator);
	}

	/** The body must be signed by the key of its sender address. */
	public void verifySignature(Transaction.TransactionInfo tx) {
		byte[] body = tx.getBody().toByteArray();
		byte[] sign = tx.getSignature().toByteArray();
		if (!crypto.verify(crypto.signatureToKey(body, sign), body, sign)) {
			throw new TransactionParameterInvalidException("signature verify failed");
		}
		if (!Arrays.equals(crypto.signatureToAddress(body, sign), tx.getBody().getAddress().toByteArray())) {
			throw new TransactionParameterInvalidException("sender is not the signer");
		}
	}
}

// Stands in for the host's transaction error.
package org.bradetix.mcore.actuator.exception;

public class TransactionParameterInvalidException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransactionParameterInvalidException(String message) {
		super(message);
	}
}

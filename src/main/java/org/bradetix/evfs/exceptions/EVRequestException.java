/*
 * Unchecked exception for request failures, so callers can throw it without declaring it; each
 * constructor only forwards its arguments to the matching RuntimeException constructor.
 */
package org.bradetix.evfs.exceptions;

public class EVRequestException extends RuntimeException {
	private static final long serialVersionUID = -3727997419179161724L;

	public EVRequestException() {
		super();
	}

	public EVRequestException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public EVRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public EVRequestException(String message) {
		super(message);
	}

	public EVRequestException(Throwable cause) {
		super(cause);
	}

}

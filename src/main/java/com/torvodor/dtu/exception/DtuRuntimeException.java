/*
 * Unchecked counterpart of DtuException, with the same four constructors, for failures that
 * callers need not declare or catch.
 */
package com.torvodor.dtu.exception;

public class DtuRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DtuRuntimeException() {
		super();
	}

	public DtuRuntimeException(String message) {
		super(message);
	}

	public DtuRuntimeException(Exception exception) {
		super(exception);
	}

	public DtuRuntimeException(String message, Exception exception) {
		super(message, exception);
	}
}

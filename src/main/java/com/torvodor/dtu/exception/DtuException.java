/*
 * Checked exception for server failures. DtuServerLauncher logs its message and rethrows it.
 */
package com.torvodor.dtu.exception;

public class DtuException extends Exception {

	private static final long serialVersionUID = 1L;

	public DtuException() {
		super();
	}

	public DtuException(String message) {
		super(message);
	}

	public DtuException(Exception exception) {
		super(exception);
	}

	public DtuException(String message, Exception exception) {
		super(message, exception);
	}
}

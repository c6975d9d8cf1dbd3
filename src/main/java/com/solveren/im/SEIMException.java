/*
 * A checked exception with no fields or constructors of its own.
 */
package com.solveren.im;

/**
 * A failure of an SDK operation.
 */
public class SEIMException extends Exception {

	private static final long serialVersionUID = 1L;
}

/*
 * Unchecked, so buffer readers can throw it without declaring it; the message carries the
 * available and expected byte counts.
 */
package com.torvodor.dtu.exception;

/**
 * 缓冲区中剩余的字节数不够读取时抛出
 */
public class NotEnoughDataInByteBufferException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotEnoughDataInByteBufferException(int available, int expected) {
		super("Not enough data in byte buffer: " + available + " available, " + expected + " expected");
	}
}

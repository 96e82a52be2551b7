/*
 * Subclass of BusinessException; both constructors pass only the message upward.
 */
package com.ralnodor.hdketang.exception;

public class ResultException extends BusinessException {
	private static final long VERSION_UID = 1;

	public ResultException(int status, String message) {
		super(message);
	}

	public ResultException(String message) {
		super(message);
	}

}

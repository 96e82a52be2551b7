/*
 * Checked exception for business failures that carries a message string.
 */
package com.ralnodor.hdketang.exception;

public class BusinessException extends Exception {
	private static final long VERSION_UID = 1;

	/**
	 * status is accepted but not stored; only message reaches the exception.
	 */
	public BusinessException(int status, String message) {
		super(message);
	}

	public BusinessException(String message) {
		super(message);
	}

}

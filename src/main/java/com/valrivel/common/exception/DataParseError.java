package com.valrivel.common.exception;

import com.android.volley.VolleyError;

/**
 * A server answer that could not be read; handed to a request's error listener.
 */
public class DataParseError extends VolleyError {

	public DataParseError(String message) {
		super(message);
	}

	public DataParseError(Exception cause) {
		super(cause);
	}
}

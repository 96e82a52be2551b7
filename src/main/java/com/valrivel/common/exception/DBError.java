package com.valrivel.common.exception;

import com.android.volley.VolleyError;

/**
 * A local database read or write that failed, or found nothing; handed to an error listener.
 */
public class DBError extends VolleyError {

	public DBError(String message) {
		super(message);
	}

	public DBError(Exception cause) {
		super(cause);
	}
}

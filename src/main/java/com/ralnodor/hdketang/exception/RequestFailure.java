/*
 * Volley error that wraps a cause and has a public handled flag starting false.
 */
package com.ralnodor.hdketang.exception;

import com.android.volley.VolleyError;

public class RequestFailure extends VolleyError {


	public boolean handled;

	public RequestFailure(Throwable th) {
		super(th);
	}

}

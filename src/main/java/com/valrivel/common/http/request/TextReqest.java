package com.valrivel.common.http.request;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.valrivel.common.http.VcomApi;

/**
 * Hands the body to the listener as it is, as text.
 */
public class TextReqest extends BaseRequest<String> {

	public TextReqest(Context ctx, VcomApi api, Listener<String> listener, ErrorListener errorListener) {
		super(ctx, api, listener, errorListener);
	}

	@Override
	protected String parseNetData(String result) {
		return result;
	}
}

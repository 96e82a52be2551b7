package com.valrivel.common.http.request;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.VcomApi;

/**
 * Reads the body with Gson into T. T is taken from the anonymous subclass the caller creates:
 * new GsonRequest<UxinVersion>(...) {}.
 */
public abstract class GsonRequest<T> extends BaseRequest<T> {

	public GsonRequest(Context ctx, VcomApi api, Listener<T> listener, ErrorListener errorListener) {
		super(ctx, api, listener, errorListener);
	}

	@Override
	protected T parseNetData(String result) throws DataParseError {
		return parseWithGson(result);
	}
}

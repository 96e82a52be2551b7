package com.valrivel.common.http.request;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;

/**
 * The app's usual request: the body is read by the given Parser. Without a parser the body is
 * read with Gson into the type argument of an anonymous subclass (new VCRequest<Foo>(...) {}).
 */
public class VCRequest<T> extends BaseRequest<T> {

	private final Parser<T> parser;

	public VCRequest(Context ctx, VcomApi api, Listener<T> listener, ErrorListener errorListener,
			Parser<T> parser) {
		super(ctx, api, listener, errorListener);
		this.parser = parser;
	}

	@Override
	protected T parseNetData(String result) throws DataParseError {
		if (parser != null) {
			return parser.parse(result);
		}
		return parseWithGson(result);
	}
}

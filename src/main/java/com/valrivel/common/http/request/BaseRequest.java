package com.valrivel.common.http.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.valrivel.common.BaseApp;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Volley request for a VcomApi. GET puts the api's parameters in the query string, POST sends
 * them form-encoded. On the worker thread the body is checked with hasError, turned into T with
 * parseNetData and stored with the local processor, if one is set; then T goes to the listener on
 * the main thread. A body that hasError accepts becomes a ParseError carrying the response, a
 * body that cannot be read a DataParseError, a failed store a DBError.
 */
public abstract class BaseRequest<T> extends Request<T> {

	protected static final String DEFAULT_CHARSET = "UTF-8";

	protected Context ctx;
	protected VcomApi api;
	private final Listener<T> listener;
	private LocalProcessor<T> localProcessor;

	public BaseRequest(Context ctx, VcomApi api, Listener<T> listener, ErrorListener errorListener) {
		super(api.getMethod() == VcomApi.HttpMethod.GET ? Method.GET : Method.POST, buildUrl(api), errorListener);
		this.ctx = ctx != null ? ctx : BaseApp.getContext();
		this.api = api;
		this.listener = listener;
		if (api.getMethod() == VcomApi.HttpMethod.POST) {
			// A POST answer depends on its form, which Volley's cache key (the url) does not see.
			setShouldCache(false);
		}
	}

	/**
	 * The api's url; for GET with the parameters appended to its query string.
	 */
	private static String buildUrl(VcomApi api) {
		String url = api.getUrl();
		if (api.getMethod() != VcomApi.HttpMethod.GET || url == null) {
			return url;
		}
		Map<String, String> params = toStringParams(api.getParams());
		if (params.isEmpty()) {
			return url;
		}
		Uri.Builder builder = Uri.parse(url).buildUpon();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build().toString();
	}

	/**
	 * The parameters as text, in the order added; null values are left out.
	 */
	protected static Map<String, String> toStringParams(Map<String, Object> params) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					result.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		return result;
	}

	public void setLocalProccessor(LocalProcessor<T> localProcessor) {
		this.localProcessor = localProcessor;
	}

	/**
	 * The form of a POST request; a GET request has its parameters in the url already.
	 */
	@Override
	protected Map<String, String> getParams() {
		if (getMethod() != Method.POST) {
			return null;
		}
		return toStringParams(api.getParams());
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		// Applied when the request is queued, so a time_out set after construction still counts.
		// A POST is not sent twice: it may already have changed data on the server.
		int retries = getMethod() == Method.POST ? 0 : DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
		int timeout = api.time_out > 0 ? api.time_out : DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
		setRetryPolicy(new DefaultRetryPolicy(timeout, retries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		return super.setRequestQueue(requestQueue);
	}

	/**
	 * Whether the body is an error answer of the server rather than data. None by default.
	 */
	protected boolean hasError(String result) {
		return false;
	}

	/**
	 * Turns the body into the result handed to the listener.
	 */
	protected abstract T parseNetData(String result) throws DataParseError;

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		String body = bodyOf(response);
		if (hasError(body)) {
			return Response.error(new ParseError(response));
		}
		T data;
		try {
			data = parseNetData(body);
		} catch (DataParseError e) {
			return Response.error(e);
		} catch (RuntimeException e) {
			return Response.error(new DataParseError(e));
		}
		if (data == null) {
			return Response.error(new DataParseError("no data in: " + body));
		}
		if (localProcessor != null) {
			try {
				localProcessor.save2Local(ctx, data);
			} catch (DBError e) {
				return Response.error(e);
			} catch (RuntimeException e) {
				return Response.error(new DBError(e));
			}
		}
		return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * The body as text, in the charset of the answer (UTF-8 when it names none).
	 */
	protected static String bodyOf(NetworkResponse response) {
		if (response.data == null) {
			return "";
		}
		try {
			return new String(response.data, HttpHeaderParser.parseCharset(response.headers, DEFAULT_CHARSET));
		} catch (UnsupportedEncodingException e) {
			try {
				return new String(response.data, DEFAULT_CHARSET);
			} catch (UnsupportedEncodingException impossible) {
				return new String(response.data);
			}
		}
	}

	/**
	 * Reads the body with Gson into the type argument that an anonymous subclass gave its request
	 * class, e.g. new GsonRequest<UxinVersion>(...) {}.
	 */
	protected T parseWithGson(String body) throws DataParseError {
		Type type = responseType();
		if (type == null) {
			throw new DataParseError("no parser and no type argument to read the answer into");
		}
		try {
			return new Gson().fromJson(body, type);
		} catch (RuntimeException e) {
			throw new DataParseError(e);
		}
	}

	private Type responseType() {
		Class<?> c = getClass();
		while (c != null && c != BaseRequest.class) {
			Type superType = c.getGenericSuperclass();
			if (superType instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
				if (!(arg instanceof TypeVariable)) {
					return arg;
				}
			}
			c = c.getSuperclass();
		}
		return null;
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}

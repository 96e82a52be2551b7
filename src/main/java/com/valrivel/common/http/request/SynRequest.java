package com.valrivel.common.http.request;

import android.content.Context;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A request whose answer the calling thread waits for: getResult queues it and returns the
 * parsed answer, or throws the VolleyError the request ended with. It must not be called on the
 * main thread, where Volley delivers. The body is read by the parser if one is set, otherwise
 * with Gson into the type argument of an anonymous subclass (new SynRequest<Foo>(...) {}).
 */
public abstract class SynRequest<T> extends BaseRequest<T> {

	/**
	 * Extra wait beyond the request's own timeout, for queueing and delivery.
	 */
	private static final int DELIVERY_MARGIN_MS = 5 * 1000;

	private final RequestFuture<T> future;
	private Parser<T> parser;

	public SynRequest(Context ctx, VcomApi api, RequestFuture<T> future) {
		this(ctx, api, future, null);
	}

	public SynRequest(Context ctx, VcomApi api, RequestFuture<T> future, Parser<T> parser) {
		super(ctx, api, future, future);
		this.future = future;
		this.parser = parser;
		future.setRequest(this);
	}

	/**
	 * A request for api read by parser, with a future of its own. The result type follows from the
	 * caller: SynRequest<List<Message>> r = SynRequest.instance(ctx, api, new MessageListParser());
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static <T> SynRequest<T> instance(Context ctx, VcomApi api, Parser parser) {
		RequestFuture<T> future = RequestFuture.newFuture();
		return new SynRequest<T>(ctx, api, future, parser) {
		};
	}

	public void setParser(Parser<T> parser) {
		this.parser = parser;
	}

	@Override
	protected T parseNetData(String result) throws DataParseError {
		if (parser != null) {
			return parser.parse(result);
		}
		return parseWithGson(result);
	}

	/**
	 * Sends the request and waits for its answer. The result is typed as the caller receives it,
	 * since the parsers are untyped.
	 */
	@SuppressWarnings("unchecked")
	public <R extends T> R getResult() throws VolleyError {
		RequestManager.doRequest(this, ctx);
		int wait = (api.time_out > 0 ? api.time_out : 0) + DELIVERY_MARGIN_MS;
		try {
			return (R) future.get(wait, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			cancel();
			Thread.currentThread().interrupt();
			throw new VolleyError(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof VolleyError) {
				throw (VolleyError) cause;
			}
			throw new VolleyError(cause);
		} catch (TimeoutException e) {
			cancel();
			throw new TimeoutError();
		}
	}
}

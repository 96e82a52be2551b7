/*
 * Runs VCRequest and SynRequest against a local JDK HttpServer. The server records the method, raw
 * query, Content-Type and body of the last request and answers with whatever answer holds. Volley
 * delivers results and errors on the main looper, so the tests idle that looper until a listener
 * fires. The tests cover GET query building, POST form bodies, a LocalProcessor that runs before
 * delivery, parse failures reaching the error listener, and Gson reading an answer into an
 * anonymous SynRequest's type argument.
 */
package com.valrivel.common.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.listener.Parser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.valrivel.common.BaseApp;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class) // the library alone, without the app's start-up work
public class VCRequestTest {

	/** What the server saw of the last request. */
	private volatile String method, query, body, contentType;
	/** What the server answers. */
	private volatile String answer = "ok";

	private HttpServer server;
	private String base;
	private Context context;

	/**
	 * The listeners below fill these lists on the main looper, which in Robolectric is the test
	 * thread itself.
	 */
	private final List<Object> delivered = new ArrayList<Object>();
	private final List<VolleyError> errors = new ArrayList<VolleyError>();

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// The handler runs on the server's own thread, which is why these fields are
				// volatile. Each request overwrites them.
				method = exchange.getRequestMethod();
				query = exchange.getRequestURI().getRawQuery();
				contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				body = new String(readAll(exchange.getRequestBody()), "UTF-8");
				byte[] out = answer.getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(200, out.length);
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		// The /api path is served by the root context, because the server matches contexts by path
		// prefix.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private final Response.Listener<Object> listener = new Response.Listener<Object>() {
		public void onResponse(Object response) {
			delivered.add(response);
		}
	};
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			errors.add(error);
		}
	};

	/** Volley delivers on the main looper: run it until an answer or an error arrived. */
	private void awaitDelivery() throws InterruptedException {
		// Stops after ten seconds, so a request that never answers leaves the lists empty and the
		// assertions fail instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (delivered.isEmpty() && errors.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Upper-casing makes any delivered value show that the parser ran on the server's text: hello
	 * arrives as HELLO.
	 */
	private static final Parser<Object> UPPER = new Parser<Object>() {
		public Object parse(String response) {
			return response.toUpperCase();
		}
	};

	@Test
	public void getSendsParamsInQueryAndHandsParsedAnswerToListener() throws Exception {
		answer = "hello";
		VcomApi api = new VcomApi(VcomApi.HttpMethod.GET, base);
		api.addParams("user_id", 7);
		api.addParams("name", "张 三");
		// A null value is left out of the query entirely.
		api.addParams("class_id", null);
		RequestManager.doRequest(new VCRequest<Object>(context, api, listener, errorListener, UPPER), context);
		awaitDelivery();

		assertEquals("GET", method);
		// Pairs keep the order in which they were added. The space is encoded as %20 rather than
		// +, and the Chinese name as its UTF-8 bytes.
		assertEquals("user_id=7&name=%E5%BC%A0%20%E4%B8%89", query);
		assertEquals("[HELLO]", delivered.toString());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void postSendsFormAndStoresLocallyBeforeListener() throws Exception {
		answer = "saved";
		final AtomicReference<Object> stored = new AtomicReference<Object>();
		// The constructor that takes only a URL makes a POST, so the parameters travel in the body
		// and the URL carries no query.
		VcomApi api = new VcomApi(base);
		api.addParams("message_id", "m1");
		api.addParams("type", 3);
		VCRequest<Object> request = new VCRequest<Object>(context, api, listener, errorListener, UPPER);
		request.setLocalProccessor(new LocalProcessor<Object>() {
			public void save2Local(Context ctx, Object data) {
				// This check holds only if the local processor runs before the listener delivers.
				assertTrue("stored before delivery", delivered.isEmpty());
				stored.set(data);
			}
		});
		RequestManager.doRequest(request, context);
		awaitDelivery();

		assertEquals("POST", method);
		assertNull(query);
		assertTrue(contentType, contentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("message_id=m1&type=3&", body); // Volley ends each pair with &
		assertEquals("SAVED", stored.get());
		assertEquals("[SAVED]", delivered.toString());
	}

	@Test
	public void unreadableAnswerGoesToErrorListener() throws Exception {
		answer = "<html>";
		Parser<Object> failing = new Parser<Object>() {
			public Object parse(String response) throws DataParseError {
				throw new DataParseError("not json: " + response);
			}
		};
		// A DataParseError thrown by the parser reaches the error listener as that same type, and
		// the listener is never called.
		RequestManager.doRequest(new VCRequest<Object>(context, new VcomApi(base), listener, errorListener, failing), context);
		awaitDelivery();

		assertTrue(delivered.isEmpty());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof DataParseError);
	}

	/** The answer type of a parser-less request comes from the anonymous subclass (ThemeApi and friends). */
	public static class Entity {
		/**
		 * Public fields named after the JSON keys let Gson fill them.
		 */
		public String status;
		public int count;
	}

	@Test
	public void synRequestWithoutParserReadsAnswerWithGsonIntoItsTypeArgument() throws Exception {
		answer = "{\"status\":\"done\",\"count\":2}";
		VcomApi api = new VcomApi(base);
		api.addParams("theme_id", "t9");
		RequestFuture<Entity> future = RequestFuture.newFuture();
		// The empty braces create an anonymous subclass whose generic superclass keeps Entity at
		// run time. Without them the type argument would be erased and Gson would have no target
		// type.
		final SynRequest<Entity> request = new SynRequest<Entity>(context, api, future) {
		};
		final AtomicReference<Object> result = new AtomicReference<Object>();
		// getResult waits on the future, which Volley completes through the main looper. So it
		// runs on another thread while this thread idles the looper; calling it here would block
		// the looper that must deliver the result.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					Entity e = request.getResult();
					result.set(e);
				} catch (VolleyError e) {
					result.set(e);
				}
			}
		});
		worker.start();
		long end = System.currentTimeMillis() + 10000;
		while (worker.isAlive() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		// result holds either the Entity or the VolleyError, and the assertion message prints
		// whichever it is when the check fails.
		assertTrue(String.valueOf(result.get()), result.get() instanceof Entity);
		assertEquals("done", ((Entity) result.get()).status);
		assertEquals(2, ((Entity) result.get()).count);
		// The trailing & shows the parameters went as a form body, as in the POST case.
		assertEquals("theme_id=t9&", body);
	}
}

/*
 * Checks HttpRequester's POST against a local HTTP server that records the raw request body and
 * answers with a fixed JSON array. The test then compares the recorded form and the returned
 * ServerResponse.
 */
package com.valrivel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequesterTest {

	/**
	 * The server's handler thread writes this field and the test thread reads it, which is why it
	 * is volatile.
	 */
	private volatile String form;
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the URL below is built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
				form = bytes.toString("UTF-8");
				byte[] out = "[{\"schoolId\":\"s1\"}]".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, out.length);
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/schoolno";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postSendsFormAndAnswersCodeOneWithTheBody() throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("userId", "a+b/c");
		params.put("page", 2);
		params.put("key", null);
		// The form keeps the map's order and percent-encodes + and / (a+b/c becomes a%2Bb%2Fc). It
		// writes 2 as text and leaves out the key whose value is null. A 200 answer comes back as
		// code 1 with the body unchanged.
		ServerResponse response = HttpRequester.getInstance().post(null, url, params, 5000);

		assertEquals("userId=a%2Bb%2Fc&page=2", form);
		assertEquals(1, response.getCode());
		assertTrue(response.isSuccess());
		assertEquals("[{\"schoolId\":\"s1\"}]", response.getBody());
	}
}

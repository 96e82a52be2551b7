package com.valrivel.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls for code that runs off the main thread: a form POST answered with a
 * ServerResponse, and a plain GET answered with the body text. I/O failures are thrown.
 */
public class HttpRequester {

	private static final String CHARSET = "UTF-8";
	private static final HttpRequester INSTANCE = new HttpRequester();

	public static HttpRequester getInstance() {
		return INSTANCE;
	}

	/**
	 * Installs a process-wide cookie store unless one is set, so that a session cookie a server
	 * sets (e.g. after single sign-on) goes with the following calls.
	 */
	public static synchronized void init() {
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
		}
	}

	/**
	 * GETs url and returns the body text. An answer other than HTTP 2xx is thrown as IOException.
	 */
	public static String request(String url, int timeout) throws IOException {
		HttpURLConnection connection = open(url, timeout);
		try {
			connection.setRequestMethod("GET");
			int status = connection.getResponseCode();
			String body = readBody(connection, status);
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " from " + url + ": " + body);
			}
			return body;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * POSTs params form-encoded (null values left out) and returns the server's answer.
	 */
	public ServerResponse post(Context context, String url, Map<String, ?> params, int timeout) throws IOException {
		HttpURLConnection connection = open(url, timeout);
		try {
			byte[] form = encodeForm(params).getBytes(CHARSET);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			connection.setFixedLengthStreamingMode(form.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(form);
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			return new ServerResponse(status, readBody(connection, status));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Same as post.
	 */
	public ServerResponse request(Context context, String url, Map<String, ?> params, int timeout) throws IOException {
		return post(context, url, params, timeout);
	}

	private static HttpURLConnection open(String url, int timeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setUseCaches(false);
		return connection;
	}

	private static String encodeForm(Map<String, ?> params) throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
			}
		}
		return form.toString();
	}

	private static String readBody(HttpURLConnection connection, int status) throws IOException {
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString(charsetOf(connection.getContentType()));
		} finally {
			in.close();
		}
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String p = part.trim();
				if (p.toLowerCase().startsWith("charset=")) {
					return p.substring("charset=".length()).replace("\"", "").trim();
				}
			}
		}
		return CHARSET;
	}
}

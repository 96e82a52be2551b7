package com.valrivel.common.http;

import com.valrivel.common.http.config.RequestConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One server call: its address, its HTTP method and its parameters. A GET request puts the
 * parameters in the query string; a POST request (the default) sends them form-encoded.
 * Parameters keep the order in which they were added; a null value is kept in the map but not
 * sent.
 */
public class VcomApi {

	public enum HttpMethod {
		GET, POST
	}

	/**
	 * Time allowed for the request, in milliseconds.
	 */
	public int time_out = RequestConfig.DEFAULT_TIME_OUT;

	private final String url;
	private final HttpMethod method;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public VcomApi(String url) {
		this(HttpMethod.POST, url);
	}

	public VcomApi(HttpMethod method, String url) {
		this.method = method == null ? HttpMethod.POST : method;
		this.url = url;
	}

	/**
	 * Adds a parameter, or replaces the value of one added before under the same name.
	 */
	public void addParams(String name, Object value) {
		params.put(name, value);
	}

	/**
	 * The parameters themselves (not a copy), so callers may add or remove entries.
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	public String getUrl() {
		return url;
	}

	public HttpMethod getMethod() {
		return method;
	}
}

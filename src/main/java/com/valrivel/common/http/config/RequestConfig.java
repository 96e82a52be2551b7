package com.valrivel.common.http.config;

/**
 * Shared settings of the request library.
 */
public class RequestConfig {

	/**
	 * Time allowed for one request, in milliseconds, unless the VcomApi sets its own time_out.
	 */
	public static final int DEFAULT_TIME_OUT = 20 * 1000;
}

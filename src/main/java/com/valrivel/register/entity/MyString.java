/*
 * Passes the server's reply through unchanged. Only a null reply becomes a DataParseError; any
 * other text is returned as it is.
 */
package com.valrivel.register.entity;

import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

/**
 * 不做解析：把服务端回答的原文交给监听者（由调用方自己读 JSON）。
 */
public class MyString implements Parser<String> {

	@Override
	public String parse(String response) throws DataParseError {
		if (response == null) {
			throw new DataParseError("empty response");
		}
		return response;
	}
}

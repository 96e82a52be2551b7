package com.valrivel.common.http.listener;

import com.valrivel.common.exception.DataParseError;

/**
 * Turns the body of a server answer into the object a request hands to its listener.
 */
public interface Parser<T> {

	T parse(String response) throws DataParseError;
}

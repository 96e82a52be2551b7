/*
 * Passes the response string through unchanged, for callers that want the raw body.
 */
package com.ralnodor.hdketang.parser;

import com.valrivel.common.http.listener.Parser;

public class StringParser implements Parser {
    @Override
    public Object parse(String param) {
        return parseString(param);
    }

    public String parseString(String param) {
        return param;
    }
}

/*
 * Passes the raw response through unchanged as the news id string, after logging it through
 * LogUtil.
 */
package com.ralnodor.hdketang.parser;

import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.LogUtil;

public class ParentFriendNewsIdParser implements Parser {

    @Override
    public Object parse(String param) {
        return parseNewsId(param);
    }

    public String parseNewsId(String param) {
        LogUtil.i("ParentFriendNewsIdParser: " + param);
        return param;
    }
}

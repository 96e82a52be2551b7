/*
 * Template for parsers of responses shaped as a JSON object with a required "data" member and an
 * optional "map" member. The final parse method reads the object and calls parseMap first when
 * "map" is present, then parseData. It returns only parseData's result, so a subclass that needs
 * values from "map" must keep them in fields for parseData to read.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

/**
 * 解析返回的data数据，有map数据时另行解析map的解析器
 * 
 *
 */
public abstract class BaseDataParser<T> implements Parser<T>{
	/**
	 * Builds the result from the "data" element; it runs after parseMap, so any state set there is
	 * already visible.
	 */
	public abstract T parseData(JsonElement element) throws DataParseError;
	/**
	 * Its return value is discarded by parse; only its side effects count.
	 */
	public abstract T parseMap(JsonElement element);
	
	@Override
	public final T parse(String response) throws DataParseError {
		T t = null;
		JsonParser parser = new JsonParser();
		// Errors from JsonParser, such as malformed text or a root that is not an object, are not
		// caught here and reach the caller as they are.
		JsonObject obj = parser.parse(response).getAsJsonObject();
		if (obj.has("data"))
		{
			if (obj.has("map"))
			{
				parseMap(obj.get("map"));//有map返回时单独解析
			}
			t = parseData(obj.get("data"));
		}
		else
		{
			// A response without "data" is rejected even when "map" is present.
			throw new DataParseError("数据格式有误");
		}
		return t;
	}
}

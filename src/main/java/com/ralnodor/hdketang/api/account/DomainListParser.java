/*
 * Parses the server-area list response into `Domain` objects with Gson. The response may be a bare
 * JSON array or an object that holds the array under one of several keys. Anything that yields no
 * array, and any Gson runtime failure, is reported as `DataParseError`.
 */
package com.ralnodor.hdketang.api.account;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.Domain;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.List;

/**
 * 服务区列表: 顶层数组, 或对象中 "rtns" / "domains" / "data" / "list" 下的数组。
 */
public class DomainListParser implements Parser<List<Domain>> {

	/**
	 * Searched in this order; the first key whose value is an array is used.
	 */
	private static final String[] ARRAY_KEYS = { "rtns", "domains", "data", "list" };

	@Override
	public List<Domain> parse(String response) throws DataParseError {
		try {
			// The root may be an array, an object, or something else such as a scalar; only the
			// first two can supply a list.
			JsonElement root = new JsonParser().parse(response);
			JsonArray array = null;
			if (root.isJsonArray()) {
				array = root.getAsJsonArray();
			} else if (root.isJsonObject()) {
				JsonObject obj = root.getAsJsonObject();
				for (String key : ARRAY_KEYS) {
					// A key that is present but holds a non-array value is skipped and the search
					// moves on, so `{"data":5,"list":[…]}` uses "list".
					if (obj.has(key) && obj.get(key).isJsonArray()) {
						array = obj.getAsJsonArray(key);
						break;
					}
				}
			}
			// Reached for a scalar root or an object without any array under the known keys; the
			// raw response is included in the error text.
			if (array == null) {
				throw new DataParseError("no domain list in: " + response);
			}
			return new Gson().fromJson(array, new TypeToken<List<Domain>>() {
			}.getType());
		} catch (RuntimeException e) {
			// Gson's runtime exceptions (bad syntax, wrong element shape) are turned into the
			// declared `DataParseError`.
			throw new DataParseError(e);
		}
	}
}

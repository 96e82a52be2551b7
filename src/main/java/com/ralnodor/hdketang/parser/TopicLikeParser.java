/*
 * Fills a TopicLike from the "data" element of a BaseDataParser response through Gson's reflection
 * mapping. The "map" element is ignored, since parseMapLike returns null and keeps no state.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.ralnodor.hdketang.entity.TopicLike;
import com.valrivel.common.exception.DataParseError;

public class TopicLikeParser extends BaseDataParser{
	@Override
	public Object parseData(JsonElement element) throws DataParseError {
		return parseLike(element);
	}

	@Override
	public Object parseMap(JsonElement element) {
		return parseMapLike(element);
	}
	
	public TopicLike parseLike(JsonElement element) throws DataParseError
	{
		TopicLike info = null;
		try {
			// Gson maps JSON members to fields by name; unknown members are skipped, and fields
			// with no matching member keep their defaults.
			info = new Gson().fromJson(element, TopicLike.class);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return info;
	}
	
	public TopicLike parseMapLike(JsonElement element)
	{
		return null;
	}
}

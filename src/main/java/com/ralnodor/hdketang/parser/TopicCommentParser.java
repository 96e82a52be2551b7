/*
 * Fills a TopicComment from the "data" element of a BaseDataParser response through Gson's
 * reflection mapping. The "map" element is ignored: parseMapComment returns null and keeps no
 * state.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.ralnodor.hdketang.entity.TopicComment;
import com.valrivel.common.exception.DataParseError;

public class TopicCommentParser extends BaseDataParser{
	@Override
	public Object parseData(JsonElement element) throws DataParseError {
		return parseComment(element);
	}

	@Override
	public Object parseMap(JsonElement element) {
		return parseMapComment(element);
	}
	
	public TopicComment parseComment(JsonElement element) throws DataParseError
	{
		TopicComment info = null;
		try {
			// Gson maps JSON members to fields by name; unknown members are skipped, and fields
			// with no matching member keep their defaults.
			info = new Gson().fromJson(element, TopicComment.class);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return info;
	}
	
	public TopicComment parseMapComment(JsonElement element)
	{
		return null;
	}
}

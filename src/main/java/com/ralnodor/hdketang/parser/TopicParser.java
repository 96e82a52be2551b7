/*
 * Maps the "data" element of a BaseDataParser response to a single Topic through GsonUtil. The
 * "map" element is ignored because parseMapTopic returns null.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.Topic;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.lang.reflect.Type;

public class TopicParser extends BaseDataParser{
	@Override
	public Object parseData(JsonElement element) throws DataParseError {
		return parseTopic(element);
	}

	@Override
	public Object parseMap(JsonElement element) {
		return parseMapTopic(element);
	}
	
	public Topic parseTopic(JsonElement element) throws DataParseError
	{
		Topic info = null;
		// The Type from the token is passed so GsonUtil knows the target class, and the result is
		// cast back to Topic.
		Type type = new TypeToken<Topic>(){}.getType();
		// There is no try block here, so errors from GsonUtil are not wrapped in DataParseError
		// and reach the caller unchanged.
		info = (Topic) GsonUtil.fromJson(element, type);
		return info;
	}
	
	public Topic parseMapTopic(JsonElement element)
	{
		return null;
	}
}

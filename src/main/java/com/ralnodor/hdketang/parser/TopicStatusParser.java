/*
 * Converts the "data" element of a BaseDataParser response into a list of TopicStatus through
 * GsonUtil and wraps any failure in DataParseError; the "map" element is not used.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.TopicStatus;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

public class TopicStatusParser extends BaseDataParser{
	private boolean flag;
	@Override
	public Object parseData(JsonElement element) throws DataParseError {
		return parseStatuses(element);
	}

	@Override
	public Object parseMap(JsonElement element) {
		return parseMapStatuses(element);
	}
	
	public List<TopicStatus> parseStatuses(JsonElement element) throws DataParseError
	{
		List<TopicStatus> info = null;
		try {
			// The anonymous TypeToken subclass keeps the generic element type, so each entry
			// becomes a TopicStatus rather than a generic map, in the order of the JSON array.
			info = GsonUtil.fromJson(element, new TypeToken<List<TopicStatus>>(){});
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return info;
	}
	
	public List<TopicStatus> parseMapStatuses(JsonElement element)
	{
		return null;
	}
}

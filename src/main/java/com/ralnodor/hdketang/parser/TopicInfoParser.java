/*
 * Parses a topic page in two steps. parseMap runs first and stores the "more" flag of the "map"
 * object in a field. Then parseData converts "data" into a TopicInfo, prepares each topic and
 * copies that flag into has_more. Because the flag lives on the instance, one parser should handle
 * one response at a time.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.Topic;
import com.ralnodor.hdketang.entity.TopicAttach;
import com.ralnodor.hdketang.entity.TopicInfo;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

/**
 * 话题
 *
 */
public class TopicInfoParser extends BaseDataParser
{
	/**
	 * Carries the "more" value from parseMore to parseInfo. It is never reset, so a response
	 * without "map" or without "more" reuses the value left by an earlier parse on the same
	 * instance.
	 */
	private boolean more;
	@Override
	public Object parseData(JsonElement element) throws DataParseError {
		return parseInfo(element);
	}

	@Override
	public Object parseMap(JsonElement element) {
		return parseMore(element);
	}
	
	public TopicInfo parseInfo(JsonElement element) throws DataParseError
	{
		TopicInfo info = null;
		try {
			info = GsonUtil.fromJson(element, new TypeToken<TopicInfo>(){});
			if (info != null)
			{
				if (info.hasContent())//如果有内容
				{
					for (Topic item : info.items)
					{
						// Each topic gets its comment total built. When it has attachments, it
						// also gets a JSON text copy of cattList in attachListJson.
						item.buildTotalComment();
						if (item.cattList != null)
						{
							TypeToken<List<TopicAttach>> typeToken = new TypeToken<List<TopicAttach>>(){};
							item.attachListJson = GsonUtil.toJson(item.cattList, typeToken.getType());
						}
					}
				}
			}
			if (info != null) info.has_more = more;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return info;
	}
	
	public TopicInfo parseMore(JsonElement element)
	{
		try {
			if (element.getAsJsonObject().has("more"))
			{
				// Errors here, such as "map" not being an object, are printed and swallowed, which
				// leaves the previous flag in place.
				more = element.getAsJsonObject().get("more").getAsBoolean();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}

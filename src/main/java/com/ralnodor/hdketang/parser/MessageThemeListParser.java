/*
 * Builds a list of MessageTheme from the "hw_msgs" array of a JSON response. Each array element is
 * turned back into text and passed to ThemeMarkParser.parseMarkTheme. Elements for which that
 * parser returns null are dropped, and the list is null when "hw_msgs" is absent.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.MessageTheme;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息主题列表解析器
 *
 */
public class MessageThemeListParser implements Parser{

	@Override
	public Object parse(String response) throws DataParseError {
		return parseThemes(response);
	}

	/**
	 * 解析消息主题列表  
	 */
	public List<MessageTheme> parseThemes(String response)throws DataParseError
	{
		List<MessageTheme> list = null;
		try {
			JSONObject jsonobject=new JSONObject(response);
			if(jsonobject.has("hw_msgs"))
			{
				JSONArray array = jsonobject.getJSONArray("hw_msgs");
				list = new ArrayList<MessageTheme>();
				for (int i = 0; i < array.length(); ++i)
				{
					JSONObject object = array.getJSONObject(i);
					// Only JSONException is caught below, so a DataParseError thrown by
					// parseMarkTheme passes straight through and discards the partly built list.
					MessageTheme theme = new ThemeMarkParser().parseMarkTheme(object.toString());
					if (theme != null)
					{
						list.add(theme);
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return list;
	}
}

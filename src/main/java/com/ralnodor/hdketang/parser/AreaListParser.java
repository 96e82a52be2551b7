/*
 * Turns a JSON response into a list of Area objects by reading the text under the "rtns" key and
 * handing it to GsonUtil with a list type token; parse only delegates to parseAreas.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.reflect.TypeToken;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.register.entity.Area;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 区域列表解析器
 *
 */
public class AreaListParser implements Parser{

	@Override
	public Object parse(String response) throws DataParseError {
		return parseAreas(response);
	}

	public List<Area> parseAreas(String response)throws DataParseError
	{
		// Stays null when the response has no "rtns" key, so callers must handle a null result as
		// well as an empty list.
		List<Area> list = null;
		try {
			JSONObject jsonobject=new JSONObject(response);
			if(jsonobject.has("rtns"))
			{
				list = new ArrayList<Area>();
				TypeToken<List<Area>> typeToken = new TypeToken<List<Area>>(){};
				list=GsonUtil.fromJson(jsonobject.getString("rtns"), typeToken);
			}
		}
		catch (Exception e) {
			// Any failure, whether malformed JSON or content Gson cannot map, is printed and then
			// rethrown wrapped in DataParseError.
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return list;
	}
}

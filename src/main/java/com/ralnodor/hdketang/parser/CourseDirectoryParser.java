/*
 * Reads a JSON object and, when it has a "classes" key, passes that value's text to GsonUtil to
 * get a list of CourseDirectoryEntity; without the key it returns null. Any failure, including
 * malformed JSON, is printed and rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.CourseDirectoryEntity;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

import org.json.JSONObject;

public class CourseDirectoryParser implements Parser {
	@Override
	public List<CourseDirectoryEntity> parse(String jsonString)throws DataParseError {
		List<CourseDirectoryEntity> resList=null;
		try {
			JSONObject jObject=new JSONObject(jsonString);
			if (jObject.has("classes")) {
				// The anonymous subclass keeps the full List<CourseDirectoryEntity> type at
				// runtime, which erasure would otherwise drop.
				TypeToken<List<CourseDirectoryEntity>> type=new TypeToken<List<CourseDirectoryEntity>>(){};
				String string = jObject.getString("classes");
				resList=GsonUtil.fromJson(string, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return resList;
	}

}

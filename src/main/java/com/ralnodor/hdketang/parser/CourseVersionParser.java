/*
 * Parses a course-version list response into a CourseVersionResult and marks which entry is
 * currently selected. Line breaks are removed from the raw text and its first and last characters
 * are dropped before JSON parsing. Then error, result and seted are copied, and rtnArray is mapped
 * to CourseVersionEntity items. Finally the item whose bookId equals seted is flagged as checked
 * and its index is stored as curIndex.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.CourseVersionEntity;
import com.ralnodor.hdketang.entity.CourseVersionResult;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.StringUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseVersionParser implements Parser{
	@Override
	public Object parse(String response) throws DataParseError {
		return parseCourseVersion(response);
	}

	public CourseVersionResult parseCourseVersion(String response)throws DataParseError
	{
	    try {
	        response = response.replaceAll("\r|\n", "");
	        // Drops the first and last characters, so a body wrapped in one extra pair, such as
	        // [{"result":1}], becomes {"result":1}. A body of two characters or fewer is left as
	        // it is.
	        if (response != null && response.length() > 2)
	        {
	            response = response.substring(1, response.length() - 1);
	        }
	        JSONObject jsonobject=new JSONObject(response);
	        CourseVersionResult result = new CourseVersionResult();
	        if (jsonobject.has("error"))
	        {
	        	result.setError(jsonobject.getString("error"));;
	        }
	        if (jsonobject.has("result"))
	        {
	        	result.setResult(jsonobject.getInt("result"));;
	        }
	        if (jsonobject.has("seted"))
	        {
	        	result.setSeted(jsonobject.getString("seted"));;
	        }
	        if (jsonobject.has("rtnArray"))
            {
                JSONArray array = jsonobject.getJSONArray("rtnArray");
                // Computed once before the loop. When StringUtil reports seted as empty, no item
                // is marked and curIndex keeps whatever default the result has.
                boolean notSeted = StringUtil.isEmpty(result.getSeted());
                
                // An empty rtnArray leaves items unset rather than setting an empty list.
                if (array != null && array.length() > 0)
                {
                	TypeToken<List<CourseVersionEntity>> typeToken = new TypeToken<List<CourseVersionEntity>>(){};
					result.setItems((GsonUtil.fromJson(jsonobject.getString("rtnArray"), typeToken)));
					// Stops at the first match, so only the earliest of several equal bookIds is
					// marked. For example, seted "b" with bookIds a, b, b gives curIndex 1.
					for (int i = 0; i < result.getItems().size(); i++) {
						String id = result.getItems().get(i).bookId;
						if (notSeted)
						{
							break;
						}
						if (result.getSeted().equals(id)) {
							result.setCurIndex(i);
							result.getItems().get(i).isChecked = true;
							break;
						}
					}
                }
            }
	        return result;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
	}
}

/*
 * Parses a response into a CourseChapterContent whose ValueBean carries the lesson id, lesson name
 * and subject code taken from the value object; parse delegates to it.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.CourseChapterContent;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程解析类
 */
public class CourseChapterContentParser implements Parser {

    public CourseChapterContent parseCourseChapterContent(String response) throws DataParseError {
        try {
            JSONObject rootObj = new JSONObject(response);
            CourseChapterContent courseChapterContent = null;
            // A response without value returns null instead of an empty object.
            if (rootObj.has("value")) {
                courseChapterContent = new CourseChapterContent();
                CourseChapterContent.ValueBean valueBean = new CourseChapterContent.ValueBean();
                JSONObject statusObj = rootObj.getJSONObject("value");
                // Each field is copied only when its key exists, so missing keys leave the bean's
                // defaults.
                if (statusObj.has("lessionId"))
                    valueBean.setLessionId(statusObj.getString("lessionId"));
                if (statusObj.has("lessionName"))
                    valueBean.setLessionName(statusObj.getString("lessionName"));
                if (statusObj.has("subjectCode"))
                    valueBean.setSubjectCode(statusObj.getString("subjectCode"));
                courseChapterContent.setValue(valueBean);
            }
            return courseChapterContent;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }


    @Override
    public Object parse(String response) throws DataParseError {
        return parseCourseChapterContent(response);
    }
}

/*
 * Builds a list of ClassItem from the "teacher_class_relations" array of a JSON response, copying
 * the school, grade and class ids of each entry. parse delegates to parseClassItems, and failures
 * surface as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.ClassItem;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级列表解析
 */
public class ClassItemListParser implements Parser {

    public ClassItemListParser() {
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseClassItems(response);
    }

    public List<ClassItem> parseClassItems(String response) throws DataParseError {
        // Stays null when the response has no "teacher_class_relations" key, so callers must tell
        // that case apart from the empty list returned for an empty array.
        List<ClassItem> items = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("teacher_class_relations")) {
                items = new ArrayList<ClassItem>();
                JSONArray jsonArray = jsonObject.getJSONArray("teacher_class_relations");
                // One item is added per array entry, in array order. An entry that lacks an id key
                // leaves that id unset instead of being skipped, and an entry that is not a JSON
                // object aborts the whole parse with DataParseError.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject classObject = jsonArray.getJSONObject(i);
                    ClassItem classItem = new ClassItem();
                    if (classObject.has("school_id")) {
                        classItem.setSchoolId(classObject.getString("school_id"));
                    }
                    if (classObject.has("grade_id")) {
                        classItem.setGradeId(classObject.getString("grade_id"));
                    }
                    if (classObject.has("class_id")) {
                        classItem.setClassId(classObject.getString("class_id"));
                    }
                    if (classItem != null) {
                        items.add(classItem);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return items;
    }

}

/*
 * Reads a homework preview summary: the "count" key decides whether any HWPreviewContent is built,
 * and only then are "finishCount" and the nested "item" name copied in. Integer values pass
 * through DateUtil2.valueOf before being stored, and only JSONException is converted to
 * DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.HWPreviewContent;
import com.ralnodor.hdketang.util.DateUtil2;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkPreviewParser implements Parser {

    @Override
    public Object parse(String object) throws DataParseError {
        return parseHomeworkPreview(object);
    }

    public HWPreviewContent parseHomeworkPreview(String jsonString) throws DataParseError {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            HWPreviewContent homeworkPreview = null;
            // Without "count" the method returns null even when finishCount or item is present,
            // because the later checks require a non-null result.
            if (jsonObject.has("count")) {
                homeworkPreview = new HWPreviewContent();
                homeworkPreview.setCount(DateUtil2.valueOf(jsonObject.getInt("count")));
            }
            if (homeworkPreview != null && jsonObject.has("finishCount")) {
                homeworkPreview.setFinishCount(DateUtil2.valueOf(jsonObject.getInt("finishCount")));
            }
            // The ItemBean is attached before its fields are filled, so an item object without
            // "name" still yields a non-null item with no name set.
            if (homeworkPreview != null && jsonObject.has("item")) {
                HWPreviewContent.ItemBean itemBean = new HWPreviewContent.ItemBean();
                homeworkPreview.setItem(itemBean);
                JSONObject itemObj = jsonObject.getJSONObject("item");
                if (itemObj.has("name")) {
                    itemBean.setName(itemObj.getString("name"));
                }
            }

            return homeworkPreview;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}

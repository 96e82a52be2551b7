/*
 * Parses a homework, notice, course or feedback text response into an HWContent that is always
 * created with is_read 0 and is_come 1. It copies content into text and class_info as a string,
 * moves endTime into an extension map, and then decodes the url array into AttachDescription
 * objects with Gson.
 */
package com.ralnodor.hdketang.parser;

import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.AttachDescription;
import com.ralnodor.hdketang.entity.HWContent;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 作业／通知／课程／反馈 文本解析类
 */
public class HWContentParser implements Parser {


    public HWContent parseHWContent(String response) throws DataParseError {

        try {
            JSONObject rootObj = new JSONObject(response);
            HWContent mHwContent = new HWContent();
            mHwContent.is_read = 0;
            mHwContent.is_come = 1;

            String content_json = "";
            if (rootObj.has("content")) {
                content_json = rootObj.getString("content");
                mHwContent.text = content_json;
            }
            // endTime is read through toString, so numeric and string values both work. The
            // extension list is set only when the map is non-empty, so a response without endTime
            // leaves it untouched.
            Map<String, String> extensionMaps = new ArrayMap<>();
            if (rootObj.has("endTime")) {
                extensionMaps.put("endTime", rootObj.get("endTime").toString());
            }
            if (extensionMaps.size() > 0) {
                mHwContent.setExtensionList(extensionMaps);
            }
            if (rootObj.has("class_info")) {
                mHwContent.class_info = rootObj.getString("class_info");
            }

            if (rootObj.has("url")) {

                try {
                    JsonParser parser = new JsonParser();
                    //Json的解析类对象
                    JsonObject jsonObject = (JsonObject) parser.parse(rootObj.toString());

                    ArrayList<AttachDescription> attach_list = new ArrayList<>();
                    JsonArray array = jsonObject.get("url").getAsJsonArray();
                    Type listType = new TypeToken<List<AttachDescription>>() {
                    }.getType();
                    Gson gson = new Gson();
                    attach_list = gson.fromJson(array, listType);
                    mHwContent.setAttach_list(attach_list);

                } catch (Exception e) {
                    // Attachment errors are swallowed here, for example when url is not an array.
                    // The content is still returned, just without an attachment list.
                    e.printStackTrace();
                }


            }

            return mHwContent;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }

    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseHWContent(response);
    }
}

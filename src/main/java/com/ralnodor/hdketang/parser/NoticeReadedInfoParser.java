/*
 * Extracts per-receiver read flags from a statistics response into NoticeReadedInfo, and parse
 * delegates to parseReadedInfo. It declares no DataParseError: JSON errors are only printed, and
 * whatever info exists at that point is returned.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;

import com.ralnodor.hdketang.entity.NoticeReadedInfo;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 里面包含一些基本的信息
 */
public class NoticeReadedInfoParser implements Parser {

    public NoticeReadedInfo parseReadedInfo(String content) {
        NoticeReadedInfo info = null;
        try {
            // This is a plain substring test: content that lacks the text statistical_infos
            // returns null without being parsed.
            if (!TextUtils.isEmpty(content) && content.contains("statistical_infos")) {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject != null) {
                    // info exists before the array is read. A missing or non-array
                    // statistical_infos, or a bad element, therefore still returns an info whose
                    // list was never assigned.
                    info = new NoticeReadedInfo();
                    JSONArray jsonArray = jsonObject.getJSONArray("statistical_infos");
                    // An empty statistical_infos leaves readedInfoEntityList unassigned rather
                    // than empty.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        List<NoticeReadedInfo.ReadedInfoEntity> readedInfoEntityList = new ArrayList();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element of statistical_infos is itself an array, and only its
                            // first object is read. For [[{a},{b}],[]] the list gets one entry
                            // from a, and the empty inner array is skipped.
                            JSONArray readedJsonArray = jsonArray.getJSONArray(i);
                            if (readedJsonArray != null && readedJsonArray.length() > 0) {
                                JSONObject readedObject = readedJsonArray.getJSONObject(0);
                                if (readedObject != null) {
                                    NoticeReadedInfo.ReadedInfoEntity readedInfoEntity = new NoticeReadedInfo.ReadedInfoEntity();
                                    readedInfoEntity.message_id = readedObject.optString("message_id");
                                    readedInfoEntity.receiver_id = readedObject.optString("receiver_id");
                                    // optInt gives 0 when is_read is missing or not numeric.
                                    readedInfoEntity.is_read = readedObject.optInt("is_read");
                                    readedInfoEntityList.add(readedInfoEntity);
                                }
                            }
                        }
                        info.readedInfoEntityList = readedInfoEntityList;
                    }
                    return info;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    @Override
    public Object parse(String content) {
        return parseReadedInfo(content);
    }

}

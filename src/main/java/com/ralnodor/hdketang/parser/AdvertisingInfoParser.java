/*
 * Turns an advertising JSON response into an AdvertisingInfo: parse hands the raw string to
 * parseAdvertisingInfo, which reads either an error-style "status" object or the version,
 * timestamp, type and item list fields, never both. The "message_content" value is a JSON array
 * packed inside a string, so it is parsed a second time and each element becomes an
 * AdertisingItem. Any failure, including a missing item key or malformed nested text, is rethrown
 * as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.AdertisingItem;
import com.ralnodor.hdketang.entity.AdvertisingInfo;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisingInfoParser implements Parser {

    @Override
    public Object parse(String object) throws DataParseError {
        return parseAdvertisingInfo(object);
    }

    /**
     * 解析广告信息
     */
    public AdvertisingInfo parseAdvertisingInfo(String jsonString) throws DataParseError {
        try {

            // Encodes the text to UTF-8 bytes and decodes them with the platform default charset;
            // where that default is UTF-8, as on Android, the string comes back unchanged.
            jsonString = new String(jsonString.getBytes("UTF-8"));

            JSONObject jsonObject = new JSONObject(jsonString);

            AdvertisingInfo info = new AdvertisingInfo();

            // A present "status" object marks the reply as a status answer, so the content fields
            // in the else branch are skipped; e.g. {"status":{"code":1}} yields an info with only
            // the status code set.
            if (jsonObject.has("status")) {
                JSONObject statusObj = jsonObject.getJSONObject("status");
                if (statusObj.has("message"))
                    info.setStatusMessage(statusObj.getString("message"));
                if (statusObj.has("code"))
                    info.setStatusCode(statusObj.getInt("code"));
            } else {
                if (jsonObject.has("version_no")) {
                    info.setAdsNo(jsonObject.getString("version_no"));
                }
                if (jsonObject.has("created_at")) {
                    info.setCreateAt(jsonObject.getString("created_at"));
                }
                if (jsonObject.has("message_type")) {
                    info.setMessageType(jsonObject.getString("message_type"));
                }
                // The value is read as a string and then parsed again with new JSONArray, because
                // the array arrives encoded as text rather than embedded.
                if (jsonObject.has("message_content")) {
                    String decodeContent = jsonObject.getString("message_content");
                    LogUtil.i("decodeContent: " + decodeContent);
                    JSONArray jsonArray = new JSONArray(decodeContent);

                    // An empty array leaves messageContent unset rather than setting an empty
                    // list, so callers see whatever default AdvertisingInfo holds.
                    if (jsonArray.length() > 0) {
                        List<AdertisingItem> adertisingItems = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            
                            AdertisingItem item = new AdertisingItem();
                            // getString throws when any of these six keys is missing, so one
                            // incomplete item fails the whole parse instead of being skipped.
                            item.setTitle(object.getString("title"));
                            item.setBatchId(object.getString("batchId"));
                            item.setContentUrl(object.getString("content_url"));
                            item.setItemId(object.getString("item_id"));
                            item.setItemType(object.getString("item_type"));
                            item.setImageUrl(object.getString("image_url"));

                            adertisingItems.add(item);
                        }
                        info.setMessageContent(adertisingItems);
                    }
                }
            }

            return info;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}

/*
 * Turns the JSON for a web page's title bar into a WebTitleParamsEntity using Gson. Bad input is
 * logged and returns null.
 */
package com.ralnodor.hdketang.parser2;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralnodor.hdketang.entity.WebTitleParamsEntity;
import com.ralnodor.hdketang.util.Logger;

/**
 * 网页标题栏参数解析：{"title":..,"url":..,"isNeedReloadThisPage":..,"rightItem":{"ItemTitle":..,
 * "ItemUrl":..,"ImageUrl":..}}
 */
public class WebTitleParser {

    /**
     * Null when the text is empty or not such a JSON object.
     */
    public WebTitleParamsEntity parse(String json) {
        // Text that contains only whitespace counts as empty and never reaches Gson.
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            // Gson also returns null when the text is the JSON literal null.
            return new Gson().fromJson(json, WebTitleParamsEntity.class);
        } catch (JsonParseException e) {
            Logger.logError("web title params: " + e.getMessage());
            return null;
        } catch (IllegalStateException e) {
            Logger.logError("web title params: " + e.getMessage());
            return null;
        }
    }
}

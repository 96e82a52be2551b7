/*
 * Turns a JSON response into an AppHintsEntity holding two hint strings read from its "tips"
 * object. parse delegates to parseAppHints, and any failure during parsing is rethrown as
 * DataParseError.
 */
package com.ralnodor.hdketang.parser;

import android.text.TextUtils;

import com.ralnodor.hdketang.entity.AppHintsEntity;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class AppHintsParser implements Parser {

    @Override
    public Object parse(String s) throws DataParseError {
        return parseAppHints(s);
    }

    public AppHintsEntity parseAppHints(String response)
            throws DataParseError {

        JSONObject tipsJsonObject = null;
        AppHintsEntity appHintsEntity = null;

        try {
            // The substring check works as a cheap prefilter: a null or empty response, or one
            // without the text "tips" anywhere, skips parsing and returns null instead of an
            // entity.
            if (!TextUtils.isEmpty(response) && response.contains("tips")) {
                JSONObject joStatus = new JSONObject(new String(response
                        .getBytes("UTF-8")));

                if (joStatus != null) {
                    if (joStatus.has("tips")) {
                        tipsJsonObject = joStatus.optJSONObject("tips");
                    }
                }

                // The entity is built even when "tips" is absent or is not an object, so such a
                // response yields an entity whose two fields keep their defaults.
                appHintsEntity = new AppHintsEntity();

                if (tipsJsonObject != null) {
                    appHintsEntity.zxzbtip = tipsJsonObject.optString("zxzbtip");
                    appHintsEntity.change_card_mobile_tip = tipsJsonObject.optString("change_card_mobile_tip");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return appHintsEntity;
    }

}

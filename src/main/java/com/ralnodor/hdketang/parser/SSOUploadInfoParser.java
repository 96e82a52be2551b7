/*
 * Reads the upload token from a JSON response into an SSOUploadInfo, storing the "u_upload_token"
 * value as both ut and cookie. A missing key gives empty strings, and invalid JSON is rethrown as
 * DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.SSOUploadInfo;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

/**
 * 解析上传凭证
 */
public class SSOUploadInfoParser implements Parser {
    public SSOUploadInfoParser() {
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseSSOUploadInfo(response);
    }

    public SSOUploadInfo parseSSOUploadInfo(String response) throws DataParseError {
        SSOUploadInfo authInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject != null) {
                authInfo = new SSOUploadInfo();
                authInfo.setUt(jsonObject.optString("u_upload_token"));
                authInfo.setCookie(jsonObject.optString("u_upload_token"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
        return authInfo;
    }
}

/*
 * Turns a response into a CodeMessage by reading the code and message strings under its status
 * object; parse simply delegates to parseCodeMessage. A response without status yields null rather
 * than an error. Malformed JSON, or a status lacking either field, is wrapped in DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.CodeMessage;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class CodeMessageParser2 implements Parser {


    public CodeMessage parseCodeMessage(String response) throws DataParseError {
        try {
            JSONObject obj = new JSONObject(response);
            CodeMessage codeMessage = null;
            if (obj.has("status")) {
                JSONObject statusObj = obj.getJSONObject("status");
                codeMessage = new CodeMessage();
                // getString throws when the key is absent, so both code and message are required
                // once status exists.
                codeMessage.setCode(statusObj.getString("code"));
                codeMessage.setMessage(statusObj.getString("message"));
            }
            return codeMessage;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }

    @Override
    public Object parse(String response) throws DataParseError {
        return parseCodeMessage(response);
    }

}

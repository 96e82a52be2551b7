/*
 * Turns a JSON response string into an entity. A top-level "error" object becomes an exception,
 * chosen by its code. Otherwise the supplied JsonParser2 builds the result from the whole object.
 * JSON errors are rethrown as BusinessException carrying the parser's message.
 */
package com.ralnodor.hdketang.util;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.exception.BusinessException;
import com.ralnodor.hdketang.exception.ResultException;
import com.ralnodor.hdketang.parser2.JsonParser2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 应答结果解析器，包含异常处理机制
 */
public class ResponseParser {

    private final static boolean verbose = false;

    /**
     * 传一个参数解析器给我，我来解析
     *
     * @param parser
     * @param input
     * @return
     * @throws BusinessException
     */
    public static ApplicationEntity parseResponse(JsonParser2<? extends ApplicationEntity> parser, String input) throws BusinessException {
        try {
            JSONObject jsonObject = new JSONObject(input);
            // The presence of "error" alone decides failure, whatever else the response contains.
            if (jsonObject.has("error")) {
                CodeMessage codeMessage = new CodeMessage();
                JSONObject errorObject = jsonObject.getJSONObject("error");
                if (errorObject.has("code")) {
                    codeMessage.setCode(errorObject.getString("code"));
                }

                if (errorObject.has("message")) {
                    codeMessage.setMessage(errorObject.getString("message"));
                }

                // optString yields "" for a missing code, so only an explicit "1011" selects
                // ResultException. Every other case, a missing code included, throws
                // BusinessException with the message copied above.
                if (DateUtil2.checkString(errorObject.optString("code")).equals("1011")) {
                    throw new ResultException(codeMessage.getMessage());
                } else {
                    throw new BusinessException(codeMessage.getMessage());
                }

            }

            // The parser receives the top-level object itself, not a nested field.
            return parser.parse(jsonObject);
        }catch (JSONException e) {
            // Covers input that is not JSON, an "error" value that is not an object, and
            // JSONException thrown from the parser.
            throw new BusinessException("Error parsing JSON response: " + e.getMessage());
        }
    }
    public static Group<Group<ApplicationEntity>> parseGroupList(String raw) {

        return null;
    }
}

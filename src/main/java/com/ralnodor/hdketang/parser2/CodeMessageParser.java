/*
 * Reads the status object of a response into a CodeMessage that holds its code and message
 * strings.
 */
package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.entity.CodeMessage;

import org.json.JSONObject;

/**
 * 查询结果状态解析
 */
public class CodeMessageParser extends BaseJsonParser {

	/**
	 * This field keeps its value between calls. If a later response has no status key, the
	 * CodeMessage from this parser's previous call is returned, or null if there was none.
	 */
	private CodeMessage codeMessage;

	@Override
	public ApplicationEntity parse(JSONObject responseBody) {
		return parseCodeMessage(responseBody);
	}

	public CodeMessage parseCodeMessage(JSONObject response) {
		try {
			if (response.has("status")) {
				codeMessage = new CodeMessage();
				JSONObject statusJson = response.getJSONObject("status");
				if (statusJson.has("code")) {
					codeMessage.setCode(statusJson.getString("code"));
				}
				if (statusJson.has("message")) {
					codeMessage.setMessage(statusJson.getString("message"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return codeMessage;
	}
}

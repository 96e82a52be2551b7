/*
 * Extracts a code and message pair from the nested "status" object of a JSON response into a
 * CodeMessage.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.CodeMessage;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

/**
 * 状态码解析器
 *
 */
public class CodeMessageParser implements Parser{

	@Override
	public Object parse(String response) throws DataParseError {
		return parseCodeMessage(response);
	}

	public CodeMessage parseCodeMessage(String response)throws DataParseError
	{
		// Returned as null when there is no "status" key. A "status" object that lacks "code" or
		// "message" throws instead, and that surfaces as DataParseError.
		CodeMessage codeMessage = null;
		try {
			JSONObject jsonobject=new JSONObject(response);	
			if(jsonobject.has("status"))
			{
				JSONObject json=jsonobject.getJSONObject("status");
				codeMessage = new CodeMessage();
				codeMessage.setCode(json.getString("code"));
				codeMessage.setMessage(json.getString("message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		
		return codeMessage;
	}
}

/*
 * Logs the response and, when it has a "Success" object, copies its "type" and "msg" strings into
 * a CommonResponseResult. Without that key the method returns null. Failures are printed and
 * rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.CommonResponseResult;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.LogUtil;

import org.json.JSONObject;

/**
 * 服务器 网络收藏删除解析
 *
 */
public class FavoriteDeleteResultParser implements Parser {
	@Override
	public CommonResponseResult parse(String jsonString) throws DataParseError {
		LogUtil.i("fav delete result: "+jsonString);
		CommonResponseResult commonResponseResult=null;
		try {
			// Encodes the text as UTF-8 bytes and decodes it back with the platform default
			// charset before parsing.
			jsonString=new String(jsonString.getBytes("UTF-8"));
			JSONObject jObject=new JSONObject(jsonString);
			if (jObject.has("Success")) {
				commonResponseResult=new CommonResponseResult();
				JSONObject successObject=jObject.getJSONObject("Success");
				commonResponseResult.setSuccess(successObject.getString("type"));
				commonResponseResult.setMsg(successObject.getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return commonResponseResult;
	}

}

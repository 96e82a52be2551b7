/*
 * Logs the raw response and builds a FamilyCodeResult: an "error" object marks failure with its
 * code and message, otherwise a "data" array becomes FamilyNumEntity items. Failures are printed
 * and rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.FamilyCodeResult;
import com.ralnodor.hdketang.entity.FamilyNumEntity;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家长校园通中的家长号码数据解析
 *
 */
public class FamilyCodeParser implements Parser {

	@Override
	public FamilyCodeResult parse(String jsonString) throws DataParseError {
		Logger.logInfo((Object) ("FamilyCodeResult: " + jsonString));
		FamilyCodeResult result = new FamilyCodeResult();
		try {
			JSONObject jObject=new JSONObject(jsonString);
			if (jObject.has("error")) {
				JSONObject errorJSONObject=jObject.getJSONObject("error");
				result.setSuccess(false);
				result.setStatus(errorJSONObject.getString("code"));
				result.setMessage(errorJSONObject.getString("message"));
			} else if (jObject.has("data")) {
				result.setSuccess(true);
				JSONArray dataJSONArray = jObject.getJSONArray("data");
				// Items are built only for a non-empty array; an empty one gives success true with
				// no data set.
				if (dataJSONArray != null && dataJSONArray.length() > 0) {
					List<FamilyNumEntity> resList=new ArrayList<FamilyNumEntity>();
					for (int i = 0; i < dataJSONArray.length(); i++) {
						JSONObject objectJSONObject=dataJSONArray.getJSONObject(i);
						FamilyNumEntity entity=new FamilyNumEntity();
						// The id comes from the integer "order" field stored as text, so order 2
						// becomes "2"; a missing value, or one that cannot be read as an int, ends
						// in DataParseError.
						entity.setId(String.valueOf(objectJSONObject.getInt("order")));
						entity.setMobile(objectJSONObject.getString("parent_mobile"));
						entity.setRemark(objectJSONObject.getString("remark"));
						resList.add(entity);
					}
					result.setData(resList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return result;
	}

}

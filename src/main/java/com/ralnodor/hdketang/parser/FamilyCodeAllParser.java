/*
 * Logs the raw response, then fills a FamilyCodeAllResult from either an "error" object or a
 * "data" array of number records. An "error" key wins over "data"; with neither key, the result
 * keeps only its defaults. Any parse failure is printed and rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.FamilyCodeAllResult;
import com.ralnodor.hdketang.entity.FamilyNumAllEntity;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家长校园通中获取号码列表(编号,昵称,时间)
 *
 */
public class FamilyCodeAllParser implements Parser {

	@Override
	public FamilyCodeAllResult parse(String jsonString) throws DataParseError {
		Logger.logInfo((Object) ("FamilyCodeAllResult: " + jsonString));
		FamilyCodeAllResult result = new FamilyCodeAllResult();
		try {
			JSONObject jObject=new JSONObject(jsonString);
			// In the error branch the code and message strings go into status and message, and
			// success is set false.
			if (jObject.has("error")) {
				JSONObject errorJSONObject=jObject.getJSONObject("error");
				result.setSuccess(false);
				result.setStatus(errorJSONObject.getString("code"));
				result.setMessage(errorJSONObject.getString("message"));
			} else if (jObject.has("data")) {
				result.setSuccess(true);
				JSONArray dataJSONArray = jObject.getJSONArray("data");
				// An empty array leaves success true but never calls setData.
				if (dataJSONArray != null && dataJSONArray.length() > 0) {
					List<FamilyNumAllEntity> resList=new ArrayList<FamilyNumAllEntity>();
					for (int i = 0; i < dataJSONArray.length(); i++) {
						JSONObject objectJSONObject=dataJSONArray.getJSONObject(i);
						FamilyNumAllEntity entity=new FamilyNumAllEntity();
						entity.setId(objectJSONObject.getString("sfnId"));
						entity.setRemark(objectJSONObject.getString("numberNickName"));
						entity.setParent_mobile(objectJSONObject.getString("familyNumber"));
						entity.setStudent_number(objectJSONObject.getString("studentNumber"));
						// displayOrder arrives as a string and is converted here, so "3" gives 3,
						// while a non-numeric value such as "x" throws NumberFormatException,
						// which the catch turns into DataParseError.
						entity.setOrder(Integer.valueOf(objectJSONObject.getString("displayOrder")));
						entity.setTime(objectJSONObject.getString("cuTime"));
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

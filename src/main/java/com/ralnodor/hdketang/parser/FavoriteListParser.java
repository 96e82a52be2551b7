/*
 * Turns the "ShouCangList" array of a JSON response into FavoriteOnline objects, one per element,
 * in array order. Returns null when the key is absent and an empty list when the array is empty.
 * Any failure is printed and rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.FavoriteOnline;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取服务器网络收藏列表
 *
 */
public class FavoriteListParser implements Parser {
	@Override
	public List<FavoriteOnline> parse(String jsonString) throws DataParseError {
		List<FavoriteOnline> resList=null;
		try {
			// Does the same UTF-8 byte round trip before parsing.
			jsonString=new String(jsonString.getBytes("UTF-8"));
			JSONObject jObject=new JSONObject(jsonString);
			if (jObject.has("ShouCangList")) {
				resList=new ArrayList<FavoriteOnline>();
				JSONArray shoucangListJsonArray=jObject.getJSONArray("ShouCangList");
				for (int i = 0; i < shoucangListJsonArray.length(); i++) {
					FavoriteOnline favoriteOnline=new FavoriteOnline();
					// All six fields are required: a missing key on any element makes getString
					// throw, which fails the whole list.
					favoriteOnline.setId(shoucangListJsonArray.getJSONObject(i).getString("id"));
					favoriteOnline.setDesc(shoucangListJsonArray.getJSONObject(i).getString("desc"));
					favoriteOnline.setMenuCode(shoucangListJsonArray.getJSONObject(i).getString("menuCode"));
					// The source key is spelled "resFormt" while the setter is setResForm, so
					// renaming either side must keep this pairing.
					favoriteOnline.setResForm(shoucangListJsonArray.getJSONObject(i).getString("resFormt"));
					favoriteOnline.setResId(shoucangListJsonArray.getJSONObject(i).getString("resId"));
					favoriteOnline.setResTitle(shoucangListJsonArray.getJSONObject(i).getString("resTitle"));
					resList.add(favoriteOnline);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return resList;
	}

}

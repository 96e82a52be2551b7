/*
 * Builds a User from the "profile" object of a JSON response. Each known profile key is copied to
 * its setter only when the key is present, so absent keys leave the User's defaults. Several keys
 * are renamed on the way: id to userId, user_type to type, name to registerName, sex to gender,
 * and verify_when_follow to verifyState. The result is null when "profile" is missing.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.User;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.LogUtil;

import org.json.JSONObject;

public class UserParser implements Parser{
	@Override
	public Object parse(String response) throws DataParseError {
		return parseUser(response);
	}

	public User parseUser(String response)throws DataParseError
	{
		User user = null;
		try {
				JSONObject jsonobject=new JSONObject(response);
				 // The log call runs before the "profile" check, so the raw body is logged even
				 // for responses that yield null.
				 LogUtil.i("user data: "+response);
				if(jsonobject.has("profile"))
				{
					user=new User();
					// The cast requires "profile" to be a JSON object; any other type throws
					// ClassCastException, which is reported as DataParseError.
					JSONObject json=(JSONObject)jsonobject.get("profile");
					if(json.has("id")) user.setUserId(json.getString("id"));
					if(json.has("school_id"))user.setSchool_id(json.getString("school_id"));
					if(json.has("relation_account"))user.setRelation_account(json.getString("relation_account"));
					if(json.has("user_type")) user.setType(json.getString("user_type"));
					if(json.has("name")) user.setRegisterName(json.getString("name"));
					if(json.has("real_name")) user.setRealName(json.getString("real_name"));
					if(json.has("nick_name")) user.setNickName(json.getString("nick_name"));
					if(json.has("sex")) user.setGender(json.getString("sex"));
					if(json.has("header_image_url")) user.setHeader_image_url(json.getString("header_image_url"));
					if(json.has("mobile")) user.setMobile(json.getString("mobile"));
					if(json.has("sign")) user.setSign(json.getString("sign"));
					if(json.has("verify_when_follow")) user.setVerifyState(json.getString("verify_when_follow"));
					if(json.has("permission_level")) user.setPermissionLevel(json.getString("permission_level"));
					if(json.has("area_id")) user.setArea_id(json.getString("area_id"));
					if(json.has("subject")) user.setSubject(json.getString("subject"));
					if(json.has("flag_of_updating")) user.setFlag_of_updating(json.getString("flag_of_updating"));
				}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return user;
	}
}

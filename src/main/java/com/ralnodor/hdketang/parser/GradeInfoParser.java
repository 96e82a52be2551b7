/*
 * Turns the "rtns" array of a response into GradeInfo objects. Each gets its code, its name and a
 * class list read from the nested schoolClasses.classes text through GsonUtil. Returns null when
 * "rtns" is absent; any failure is printed and rethrown as DataParseError.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.reflect.TypeToken;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.register.entity.GradeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取班级信息列表解析
 *
 */
public class GradeInfoParser implements Parser{

	@Override
	public List<GradeInfo> parse(String jsonString) throws DataParseError {
		List<GradeInfo> gradeInfos=null;
		try {
			JSONObject jsonObject=new JSONObject(jsonString);
			if (jsonObject.has("rtns")) {
				gradeInfos=new ArrayList<GradeInfo>();
				JSONArray rtnsJsonArray=jsonObject.getJSONArray("rtns");
				for (int i = 0; i < rtnsJsonArray.length(); i++) {
					GradeInfo gradeInfo=new GradeInfo();
					// The cast requires each element to be an object; a plain value throws
					// ClassCastException, which the catch also converts.
					JSONObject gradeInfoJsonObject=(JSONObject)rtnsJsonArray.get(i);
					gradeInfo.gradeCode=gradeInfoJsonObject.getString("gradeCode");
					gradeInfo.gradeName=gradeInfoJsonObject.getString("gradeName");
					TypeToken<List<GradeInfo.ClassInfo>> classInfoTypeToken=new TypeToken<List<GradeInfo.ClassInfo>>(){};
					// Both "schoolClasses" and its "classes" key are required for every grade.
					gradeInfo.shoolClasses=GsonUtil.fromJson(gradeInfoJsonObject.getJSONObject("schoolClasses").getString("classes"), classInfoTypeToken);
					gradeInfos.add(gradeInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
		return gradeInfos;
	}

}

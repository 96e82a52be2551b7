/*
 * Eager singleton with two school-number helpers: setAttention sends the isAttention flag for a
 * school together with the current user's encrypted id, and parseSchools turns a JSON array into
 * SnSchool objects.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.config.AppConstants;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DateUtils2;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.http.HttpRequester;
import com.valrivel.http.ServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolManager {
	private static SchoolManager instance = new SchoolManager();

	public static SchoolManager getInstance() {
		return instance;
	}

	public ServerResponse setAttention(Context context, String schoolId,
			int isAttention) {
		// Stays null when building the parameters or the request throws, so callers must check the
		// result for null.
		ServerResponse response = null;
		try {
			HashMap<String, Object> paramsMaps = new HashMap<String, Object>();
			paramsMaps.put("userId", AppConfig.getInstance()
					.encryptString(UserDbUtil.getCurrentUser(context).getUserId()));
			paramsMaps.put("schoolId", schoolId);
			paramsMaps.put("isAttention", isAttention);
			new BaseApi();
			String url = BaseApi.getUrl(context,
					R.string.url_schoolno_setAttentionSchoolNo);
			response = HttpRequester.getInstance().request(context, url,
					paramsMaps, AppConstants.defaultTimeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public List<SnSchool> parseSchools(JSONArray array) {
		List<SnSchool> schools = new ArrayList<SnSchool>();
		try {
			// The first malformed element ends the loop, but schools added before it are kept, so
			// a partial list is returned instead of an exception.
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = (JSONObject) array.get(i);
				SnSchool school = new SnSchool();
				school.setId(json.getInt("id"));
				// createTime is parsed to a date and formatted back with the same yyyy-MM-dd
				// HH:mm:ss pattern.
				school.setCreateTime(DateUtil2.formatDate(DateUtils2.parseDate(
						json.getString("createTime"), "yyyy-MM-dd HH:mm:ss"),
						"yyyy-MM-dd HH:mm:ss"));
				school.setSchoolDes(json.getString("schoolDes"));
				school.setSchoolId(json.getString("schoolId"));
				school.setSchoolLogo(json.getString("schoolLogo"));
				school.setSchoolName(json.getString("schoolName"));
				school.setSchoolPic(json.getString("schoolPic"));
				school.setIsAttention(json.getInt("isAttention"));
				school.setIsRecommend(json.getInt("isRecommend"));
				schools.add(school);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schools;
	}
}

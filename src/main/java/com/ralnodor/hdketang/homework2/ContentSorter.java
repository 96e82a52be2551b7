/*
 * Turns a set of online-homework job ids into refreshed HWContent rows. The ids come from the
 * caller or from a local page, and one request fetches their status. Each returned item is merged
 * into the stored row for that job id, or a new one, and written back before the list is sorted
 * newest first. The class keeps no state between calls, and sortContents only calls loadContents
 * and drops the list it returns.
 */
package com.ralnodor.hdketang.homework2;

import android.content.Intent;
import android.text.TextUtils;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.database.StudentInfoDao;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.util.ApiClient;
import com.ralnodor.hdketang.util.UrlBuilder;
import com.ralnodor.hdketang.util.UrlParaLogger;
import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.common.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在线作业（类型 18）的提交与批改状态：按作业 id 向 studentHomeWorkInfo 接口查询，
 * 写回 hw_content，并按创建时间由新到旧排序。与离线作业的 HomeworkListLoader 相对应。
 */
public class ContentSorter {
	public static final int MESSAGE_TYPE_ONLINE = 18;

	/**
	 * @param offset       本地分页偏移（batchIds 为空时用来取本地作业 id）
	 * @param batchIds     逗号分隔的作业 id；空串表示取本地该类型的作业
	 * @param needCallback 为 true 时保存后发出 homework.reloadBroadcast
	 * @return 更新后的作业；没有可查询的 id 或请求失败时为 null
	 */
	public List<HWContent> loadContents(int offset, String batchIds, boolean needCallback) {
		List<HWContent> list = null;
		try {
			String ids = batchIds == null ? "" : batchIds;
			// Null and empty batchIds both reach this branch. For local rows with batch ids "101",
			// empty and "103", the joined string is "101,103", because empty ids are skipped and
			// no stray comma is added.
			if (ids.length() == 0) {
				List<HWContent> local = new HwContentRepository().listByType(offset, MESSAGE_TYPE_ONLINE);
				StringBuilder sb = new StringBuilder();
				if (local != null) {
					for (HWContent content : local) {
						if (!TextUtils.isEmpty(content.batch_id)) {
							if (sb.length() > 0) {
								sb.append(',');
							}
							sb.append(content.batch_id);
						}
					}
				}
				ids = sb.toString();
			}
			// Still empty when no local row of this type has a batch id, in which case no request
			// is sent.
			if (ids.length() == 0) {
				UrlParaLogger.writeParaLog(" batchIds:" + ids + " 无效数据，直接返回");
				return null;
			}
			String studentAccount = StudentInfoDao.getInstance().loadStudentInfo(UxinApplication.getContext()).studentAccount;
			Map<String, String> request = new HashMap<String, String>();
			request.put("ids", ids);
			// ut is null when no token is cached, and that value goes into the map as it is.
			request.put("ut", getUserToken());
			request.put("classid", new GroupDao().getYjtGroupIds(UxinApplication.getContext()));
			request.put("username", studentAccount);
			String url = UrlBuilder.buildUrl(UxinApplication.getContext(), UrlBuilder.RequestTypes.studentHomeworkInfo, null);
			String responseString = ApiClient.requestSync(UxinApplication.getContext(), url, request);
			JSONObject jsonObject = new JSONObject(responseString);
			JSONArray items = new JSONArray(jsonObject.getString("items"));
			list = new ArrayList<HWContent>();
			HwContentRepository repository = new HwContentRepository();
			boolean saved = false;
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				String jobId = item.getString("jobid");
				HWContent content = repository.getByBatchId(jobId);
				// Rows are matched by batch id, so a job id seen for the first time gets a fresh
				// type-18 row instead of being dropped.
				if (content == null) {
					content = new HWContent();
					content.batch_id = jobId;
					content.message_type = MESSAGE_TYPE_ONLINE;
				}
				// ret 0 means corrected and submitted (is_correct 2, is_submit 1). ret 1 sets
				// is_correct 1 and takes is_submit from flag, which optInt reads as 0 when it is
				// absent. Any other ret leaves both fields as they were.
				int ret = StringUtil.parseInt(item.optString("ret"));
				if (ret == 0) {
					content.is_correct = 2;
					content.is_submit = 1;
				} else if (ret == 1) {
					content.is_correct = 1;
					content.is_submit = item.optInt("flag");
				}
				content.submit_num = StringUtil.parseInt(item.optString("finishCount"));
				content.total_num = StringUtil.parseInt(item.optString("count"));
				if (item.has("activeTime")) {
					content.send_info_json = item.getString("activeTime");
				}
				// saved becomes true once any single write reports a positive count, and only then
				// can the reload broadcast below be sent.
				if (AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(HWContent.class, content) > 0) {
					saved = true;
				}
				list.add(content);
			}
			if (saved && needCallback) {
				UxinApplication.getContext().sendBroadcast(new Intent("homework.reloadBroadcast"));
			}
			sortByTime(list);
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * 刷新本地在线作业的状态（结果只写入数据库）。
	 */
	public void sortContents(int offset, String batchIds, boolean needCallback) {
		loadContents(offset, batchIds, needCallback);
	}

	private static void sortByTime(List<HWContent> list) {
		Collections.sort(list, new Comparator<HWContent>() {
			@Override
			public int compare(HWContent a, HWContent b) {
				// Rows without create_at compare as empty strings and so end up last. The
				// comparison is on strings, so it follows time order only when all timestamps
				// share one fixed format.
				String ta = a.create_at == null ? "" : a.create_at;
				String tb = b.create_at == null ? "" : b.create_at;
				return tb.compareTo(ta);
			}
		});
	}

	private String getUserToken() {
		SSOAuthInfo info = UserCache.loadAuthInfo();
		if (info != null && !TextUtils.isEmpty(info.getUt())) {
			return info.getUt();
		}
		return null;
	}
}

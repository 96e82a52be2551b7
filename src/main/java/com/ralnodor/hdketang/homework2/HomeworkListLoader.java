/*
 * Fetches homework submit and correction status for a set of batch ids and merges it into the
 * local HWContent table. When no ids are given, it collects them from stored records. It then
 * posts them with the user token, class ids and student account. Each returned item is saved and
 * collected, and the list is returned sorted newest-first by create_at. The method returns null
 * when there are no ids or when any step throws.
 */
package com.ralnodor.hdketang.homework2;

import android.content.Intent;
import android.text.TextUtils;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.database.AppDatabase;
import com.ralnodor.hdketang.database.GroupDao;
import com.ralnodor.hdketang.database.HwContentRepository;
import com.ralnodor.hdketang.database.MessageDispatcher;
import com.ralnodor.hdketang.database.StudentInfoDao;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.util.ApiClient;
import com.ralnodor.hdketang.util.UrlBuilder;
import com.ralnodor.hdketang.util.UrlParaLogger;
import com.ralnodor.hdketang.util.UserCache;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkListLoader {

	// 根据作业id，获得作业状态
	public List<HWContent> loadHomeworks(int messageType, String batchIds, boolean needCallback) {
		List<HWContent> list = null;
		try {

			String strStudentID = StudentInfoDao.getInstance().loadStudentInfo(UxinApplication.getContext()).studentAccount;
			// An empty string means "use stored records of this message type". A null batchIds
			// throws here, and the outer catch turns that into a null result.
			if (batchIds.equals("")) {
				HwContentRepository hwContentRepository = new HwContentRepository();
				List<HWContent> contentList = hwContentRepository
						.listByType(messageType, 16);
				if (contentList != null) {
					for (HWContent content : contentList) {
						// Joins ids with commas, then drops the trailing one: batches 7 and 9 give
						// "7,9".
						batchIds += content.batch_id + ",";
					}
				}
				if (batchIds.length() > 0) {
					batchIds = batchIds.substring(0, batchIds.length() - 1);
				}
			}
			// Still empty (no stored records) means the request is skipped after logging, and null
			// is returned.
			if (StringUtil.getNotNullStr(batchIds).length() == 0) {
				UrlParaLogger.writeParaLog(" batchIds:" + batchIds + " 无效数据，直接返回");
				return list;
			}
			GroupDao dao = new GroupDao();
			String groupList = dao.getYjtGroupIds(UxinApplication.getContext());

			Map<String, String> request = new HashMap<String, String>();
			request.put("ids", batchIds);
			// getUserToken may return null, and that null is put into the request map as is.
			request.put("ut", getUserToken());
			request.put("classid", groupList);
			request.put("username", strStudentID);
			String jObject = UrlBuilder.buildUrl(UxinApplication.getContext(), 8, null);
			String responseString = ApiClient.requestSync(UxinApplication.getContext(), jObject, request);
			JSONObject jsonObject = new JSONObject(responseString);
			list = new ArrayList<HWContent>();
			// The items field is read as a string and parsed again as a JSON array.
			JSONArray itemArray = new JSONArray(jsonObject.getString("items"));
			for (int i = 0; i < itemArray.length(); i++) {
				JSONObject item = (JSONObject) itemArray.get(i);
				HwContentRepository hwContentRepository = new HwContentRepository();
				// 本地获取，该作业是否已经保存
				HWContent content = hwContentRepository.getByBatchId(item.getString("jobid"));// 作业id
				if (content == null) {
					content = new HWContent();
					content.batch_id = item.getString("jobid");
				}

				// An unparsable ret stays 0 and takes the first branch. Values other than 0 and 1
				// leave both status fields as they were loaded.
				int ret = 0;
				try {
					ret = Integer.parseInt(item.getString("ret"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				if (ret == 0) {
					content.is_correct = 2;
					content.is_submit = 1;
				} else if (ret == 1)
				{
					content.is_correct = 1;
					// optInt gives 0 when flag is absent, so is_submit becomes 0.
					int flag = item.optInt("flag");
					content.is_submit = flag;
				}

				// getString throws if a key is missing. That aborts the rest of the loop, and the
				// catch returns null.
				content.submit_num = StringUtil.parseInt(item.getString("finishCount"));
				content.total_num = StringUtil.parseInt(item.getString("count"));
				content.send_info_json = item.getString("activeTime");
				if (content != null) {
					long insertResult = AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(HWContent.class, content);
					// Only a successful save of the last item sends the chat tab tip and, when
					// needCallback is set, the reload broadcast. Earlier items never send them,
					// and a failed last save sends neither.
					if (insertResult > 0 && i == itemArray.length() - 1) {
						MessageDispatcher dispatcher = new MessageDispatcher();
						dispatcher.sendChatTabTip(16, 1);

						if (needCallback) {
							Intent reloadData = new Intent("homework.reloadBroadcast");
							UxinApplication.getContext().sendBroadcast(reloadData);
						}
					}
				}
				list.add(content);
			}
			// If create_at is null on an element, the sort can throw. The catch then returns null.
			Collections.sort(list, new HWContentComparator());
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Returns the batchid field of the message's JSON content. Returns an empty string when the
	 * field is missing or the content does not parse.
	 */
	private String getBatchId(Message subMsg) {
		String batchId = "";
		try {
			JSONObject json = new JSONObject(subMsg.getContent());
			if (json.has("batchid"))
				batchId = json.getString("batchid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return batchId;
	}

	/**
	 * Sorts by create_at in descending order, so newer items come first.
	 */
	class HWContentComparator implements Comparator {

		@Override
		public int compare(Object o, Object o2) {
			return compareCreateAt((HWContent) o, (HWContent) o2);
		}

		public int compareCreateAt(HWContent a1, HWContent a2) {
			// A null element compares as equal to anything.
			if (a2 == null || a1 == null)
				return 0;
			return a2.create_at.compareTo(a1.create_at);
		}

	}

	/**
	 * Returns the cached ut value, or null when there is no auth info or its ut is empty.
	 */
	private String getUserToken() {
		String userToken = null;
		SSOAuthInfo sp = UserCache.loadAuthInfo();
		if (sp != null && !TextUtils.isEmpty(sp.getUt()))
			userToken = sp.getUt();
		return userToken;
	}

}

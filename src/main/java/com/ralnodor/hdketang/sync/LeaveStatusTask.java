/*
 * Synchronises leave statuses for the theme ids taken from params. themeIds is captured once in
 * the constructor, and load returns false without querying if it is null. Otherwise load fetches
 * the statuses from MessageQueryService. save first resets the read flag of those themes that
 * exist locally, then writes each status onto its theme by message id.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.messagequery.MessageQueryService;
import com.ralnodor.hdketang.database.MessageThemeDao;
import com.ralnodor.hdketang.entity.LeaveStatus;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 请假状态同步
 * 
 */
public class LeaveStatusTask extends BaseTask {

	public LeaveStatusTask(Context context, JSONObject params) {
		super(context, params);
		themeIds = getIdList(params);
	}

	/**
	 * Only ids that findThemeById resolves are passed on, and the stored theme's own id is used
	 * for them. If none resolve, no read-status update is issued at all.
	 */
	private void clearLocalThemes() {
		MessageThemeDao themeDao = new MessageThemeDao();
		List<String> themeIdList = new ArrayList<>();
		for (int i = 0; i < themeIds.size(); i++) {
			final MessageTheme theme = themeDao.findThemeById(themeIds.get(i));
			if (theme != null) {
				themeIdList.add(theme.id);
			}
		}
		if (ListUtils.isNotEmpty(themeIdList)) {
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			messageThemeDao.updateReadStatus(themeIdList.toArray(new String[0]),
					0);
		}
	}

	private final MessageThemeDao themeStore = new MessageThemeDao();
	private final List<String> themeIds;

	private List<LeaveStatus> leaveStatuses;

	@Override
	public boolean load() throws VolleyError {

		boolean result = false;
		if (themeIds != null) {
			leaveStatuses = MessageQueryService.getLeaveStatuses(context, getIdParam(params));
			if (leaveStatuses != null) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean save() {
		// The value returned is fixed at true, whatever the updates report. The non-short-circuit
		// & keeps every updateLeaveStatus call running even after one returns false.
		final boolean r = true;
		if (leaveStatuses != null) {
			clearLocalThemes();
			boolean result = true;
			for (int i = 0; i < leaveStatuses.size(); i++) {
				final LeaveStatus status = leaveStatuses.get(i);
				result = result
						& themeStore.updateLeaveStatus(status.message_id, status.status);
			}
		}
		return r;
	}
}

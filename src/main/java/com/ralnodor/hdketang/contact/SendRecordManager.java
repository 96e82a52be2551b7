/*
 * Eager singleton that turns a JSON array of send-log records into SnSendmessagelog objects,
 * keeping only id, createTime and content.
 */
package com.ralnodor.hdketang.contact;

import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.DateUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRecordManager {
	private static SendRecordManager instance = new SendRecordManager();

	public static SendRecordManager getInstance() {
		return instance;
	}

	public List<SnSendmessagelog> parseSendRecords(JSONArray array) {
		List<SnSendmessagelog> sendRecords = new ArrayList<SnSendmessagelog>();
		try {
			// The first malformed entry ends the loop, but records read before it are returned;
			// createTime is parsed and reformatted with the same yyyy-MM-dd HH:mm:ss pattern.
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = (JSONObject) array.get(i);
				SnSendmessagelog sendRecord = new SnSendmessagelog();
				sendRecord.setId(json.getInt("id"));
				sendRecord.setCreateTime(DateUtil2.formatDate(DateUtils2.parseDate(
						json.getString("createTime"), "yyyy-MM-dd HH:mm:ss"),
						"yyyy-MM-dd HH:mm:ss"));
				sendRecord.setContent(json.getString("content"));
				sendRecords.add(sendRecord);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendRecords;
	}
}

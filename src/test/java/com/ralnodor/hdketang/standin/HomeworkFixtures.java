package com.ralnodor.hdketang.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * For the homework tests: what another user's app has done before the test's user acts (a teacher sent
 * homework, a parent submitted it), posted to the stand-in as that app posts it; and the state the stand-in
 * keeps of a submission.
 */
public final class HomeworkFixtures {

	private HomeworkFixtures() {
	}

	/** A teacher's app sends homework (url_send_homework); returns the server's message id. */
	public static String sendHomework(SchoolServer s, String teacherId, String receiverIds, String content)
			throws Exception {
		String text = "{\"content\":\"" + content + "\",\"url\":[],\"endTime\":\""
				+ (System.currentTimeMillis() + 86400000L) + "\",\"lessionId\":\"101\"}";
		JsonObject h = post(s, s.urlOf("url_send_homework"), "sender_id=" + teacherId + "&school_id=5801"
				+ "&receiver_user_ids=" + receiverIds + "&receiver_type=1&message_type=9&subject=1&text="
				+ URLEncoder.encode(text, "UTF-8"));
		return h.get("message_id").getAsString();
	}

	/** A parent's app submits the homework for its child; returns the submission's id. */
	public static String submit(SchoolServer s, String messageId, String parentId, String studentId)
			throws Exception {
		JsonObject t = post(s, "http://127.0.0.1:" + s.getPort() + HomeworkAnswers.SUBMIT_WITH_PARENT,
				"message_id=" + messageId + "&parent_id=" + parentId + "&submitter_id=" + studentId
						+ "&cost_time=30&content=" + URLEncoder.encode("{\"content\":\"已完成\",\"url\":[]}", "UTF-8"));
		return t.get("id").getAsString();
	}

	/** The kept submission by id (is_marking, is_appraised …), or null. */
	public static JsonObject submission(String id) {
		for (JsonObject t : HomeworkAnswers.submissions()) {
			if (SchoolServer.s(t, "id").equals(id)) {
				return t;
			}
		}
		return null;
	}


	private static JsonObject post(SchoolServer s, String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		return JsonParser.parseString(new String(buf.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

}

package com.ralnodor.hdketang.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in of the school's servers (see SchoolServer), which no registry serves: the push channel and
 * the push sync interfaces.
 * <p>
 * The push channel is a WebSocket server (Java-WebSocket) on its own port of 127.0.0.1; the Domain record's
 * lp_url points at it. It speaks what the app's ListenterClient speaks: the app sends
 * {"type":"login","value":{user_name, device_identifier, device_type, version}} and gets {"type":"un","value":name};
 * a login of an unknown user gets the error code 1001, and a login of the same user from another device sends
 * the older connection the error code 1000 (logged in elsewhere); {"type":"ping"} is answered with a ping.
 * SchoolServer.push(userName, json) sends a message to the user's connections.
 * <p>
 * The sync interfaces answer from what the other parts keep: url_push_publish_msg the published messages
 * (notices, leaves … sent through url_send_for_unxin, NoticeAnswers) to the user after its cursor,
 * url_get_sendrecord what the user sent and what the school accounts it follows sent, url_push_queryReplyStatus
 * the status of leaves (approved once a receiving teacher liked the leave, the leave screen's accept button),
 * url_push_queryHomework the homework submissions (HomeworkAnswers), url_push_queryComment / url_push_queryReply
 * the likes and comments the app posted on a message (read from the server's request log). Chat messages
 * (ChatAnswers) make the server push their receivers a notify of their type ("1" + the type in two digits, which
 * the app folds back); messages, replies and school-account logs (NoticeAnswers) are announced by announce and
 * keep, whose pushes wait for a user without a connection until it logs in.
 */
final class PushAnswers {

	private PushAnswers() {
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ------------------------------------------------------------------ the push channel

	/** Starts the push channel on a free port of 127.0.0.1 and returns it once it listens. */
	static Channel startChannel(SchoolServer s) throws IOException {
		final Channel c = new Channel(s);
		current = c;
		c.start();
		try {
			if (!c.started.await(10, TimeUnit.SECONDS)) {
				throw new IOException("push channel did not start");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		s.onReset(new Runnable() {
			public void run() {
				c.forgetAll();
			}
		});
		return c;
	}

	private static Channel current;

	/** The WebSocket end of the push channel. */
	static final class Channel extends WebSocketServer {
		private final SchoolServer s;
		final CountDownLatch started = new CountDownLatch(1);
		/** the user name and device of each logged-in connection */
		private final Map<WebSocket, String[]> logins = Collections.synchronizedMap(new HashMap<WebSocket, String[]>());
		/** user name → the pushes kept for it while it had no connection (sendOrKeep), sent at its next login */
		private final Map<String, List<String>> kept = new HashMap<String, List<String>>();

		Channel(SchoolServer s) {
			super(new InetSocketAddress("127.0.0.1", 0));
			this.s = s;
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			SchoolServer.log("push: connection " + handshake.getResourceDescriptor());
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			logins.remove(conn);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			SchoolServer.log("push: error " + ex);
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			JsonObject m;
			try {
				m = JsonParser.parseString(message).getAsJsonObject();
			} catch (RuntimeException e) {
				SchoolServer.log("push: unreadable " + message);
				return;
			}
			String type = SchoolServer.s(m, "type");
			if ("login".equals(type)) {
				JsonObject v = m.has("value") && m.get("value").isJsonObject() ? m.getAsJsonObject("value")
						: new JsonObject();
				String name = SchoolServer.s(v, "user_name");
				String device = SchoolServer.s(v, "device_identifier");
				SchoolServer.log("push: login " + name + " from " + device);
				if (s.userByName(name) == null) {
					conn.send(error("1001", "用户不存在或不可用"));
					return;
				}
				List<WebSocket> elsewhere = new ArrayList<WebSocket>();
				synchronized (logins) {
					for (Map.Entry<WebSocket, String[]> e : logins.entrySet()) {
						if (e.getKey() != conn && e.getValue()[0].equals(name) && !e.getValue()[1].equals(device)) {
							elsewhere.add(e.getKey());
						}
					}
					for (WebSocket w : elsewhere) {
						logins.remove(w);
					}
					logins.put(conn, new String[] { name, device });
				}
				for (WebSocket w : elsewhere) {
					w.send(error("1000", "当前账号已在别处登录"));
				}
				conn.send(text("un", name));
				List<String> waiting;
				synchronized (kept) {
					waiting = kept.remove(name);
				}
				for (String json : waiting == null ? Collections.<String>emptyList() : waiting) {
					conn.send(json);
				}
			} else if ("ping".equals(type)) {
				conn.send(text("ping", ""));
			} else {
				SchoolServer.log("push: " + message);
			}
		}

		/** Sends json to the user's logged-in connections; returns how many got it. */
		int send(String userName, String json) {
			List<WebSocket> to = new ArrayList<WebSocket>();
			synchronized (logins) {
				for (Map.Entry<WebSocket, String[]> e : logins.entrySet()) {
					if (e.getValue()[0].equals(userName) && e.getKey().isOpen()) {
						to.add(e.getKey());
					}
				}
			}
			for (WebSocket w : to) {
				w.send(json);
			}
			SchoolServer.log("push to " + userName + " (" + to.size() + "): " + json);
			return to.size();
		}

		/** Sends json to the user's connections, or keeps it (once) for the user's next login when it has none. */
		int sendOrKeep(String userName, String json) {
			int n = send(userName, json);
			if (n == 0) {
				synchronized (kept) {
					List<String> list = kept.get(userName);
					if (list == null) {
						list = new ArrayList<String>();
						kept.put(userName, list);
					}
					if (!list.contains(json)) {
						list.add(json);
					}
				}
			}
			return n;
		}

		/** Drops every connection and kept push (a reset: the next app logs in anew). */
		void forgetAll() {
			synchronized (kept) {
				kept.clear();
			}
			List<WebSocket> all;
			synchronized (logins) {
				all = new ArrayList<WebSocket>(logins.keySet());
				logins.clear();
			}
			for (WebSocket w : all) {
				w.close(1000, "reset");
			}
		}

		void close() {
			try {
				stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		private static String text(String type, String value) {
			JsonObject o = new JsonObject();
			o.addProperty("type", type);
			o.addProperty("value", value);
			return o.toString();
		}

		/** {"type":"error","value":"[{\"code\":…,\"message\":…}]"} as PushMessageHandler.handleResultCodes reads it */
		private static String error(String code, String message) {
			JsonObject e = new JsonObject();
			e.addProperty("code", code);
			e.addProperty("message", message);
			JsonArray a = new JsonArray();
			a.add(e);
			return text("error", a.toString());
		}
	}

	/** A notify push of one notification code, as ListenterClient / NotificationHandler read it. */
	static String notifyMessage(String code, JsonArray value) {
		JsonObject n = new JsonObject();
		n.addProperty("type", code);
		n.addProperty("count", 1);
		if (value != null) {
			n.add("value", value);
		}
		JsonObject item = new JsonObject();
		item.add("notification", n);
		JsonArray items = new JsonArray();
		items.add(item);
		JsonObject o = new JsonObject();
		o.addProperty("type", "notify");
		o.addProperty("value", items.toString());
		return o.toString();
	}

	// ------------------------------------------------------------------ the sync interfaces

	static void register(final SchoolServer s) {
		// chat messages (ChatAnswers): the receivers are told to pull them (MessageTask → url_push_single_chat)
		ChatAnswers.listener = new ChatAnswers.Listener() {
			public void onChatMessage(String messageType, List<String> receiverIds, JsonObject message) {
				for (String id : receiverIds) {
					JsonObject u = s.userById(id);
					if (u != null) {
						s.push(SchoolServer.s(u, "name"), notifyMessage(code(messageType), null));
					}
				}
			}
		};

		// MessageQueryService.getLeaveStatuses → LeaveStatusListParser: {"hw_msgs":[{message_id,status}]}
		s.answer("url_push_queryReplyStatus", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonArray result = new JsonArray();
				for (String id : idList(p.get("message_ids"))) {
					JsonObject m = find(s, id);
					if (m != null && "8".equals(SchoolServer.s(m, "message_type"))) {
						JsonObject st = new JsonObject();
						st.addProperty("message_id", id);
						st.addProperty("status", leaveStatus(s, m));
						result.add(st);
					}
				}
				JsonObject body = new JsonObject();
				body.add("hw_msgs", result);
				return SchoolServer.ok(body);
			}
		});

		// getHomeworkThemes (message_ids → {"hw_msgs":[…]}) / getHomeworkTheme (message_id → one record):
		// ThemeMarkParser records of the homework submissions (HomeworkAnswers) by their ids, or of the
		// submissions to one homework message
		s.answer("url_push_queryHomework", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				if (p.containsKey("message_ids")) {
					List<String> ids = idList(p.get("message_ids"));
					JsonArray result = new JsonArray();
					for (JsonObject t : HomeworkAnswers.submissions()) {
						if (ids.contains(SchoolServer.s(t, "id"))) {
							result.add(t);
						}
					}
					JsonObject body = new JsonObject();
					body.add("hw_msgs", result);
					return SchoolServer.ok(body);
				}
				String id = SchoolServer.first(p, "message_id");
				for (JsonObject t : HomeworkAnswers.submissions()) {
					if (SchoolServer.s(t, "id").equals(id) || SchoolServer.s(t, "message_id").equals(id)) {
						return SchoolServer.ok(t);
					}
				}
				return SchoolServer.refused(200, "1003", "作业不存在");
			}
		});

		// getHomeWorkDetail (type given: HomeworkDetailParser reads "hw_msgs" with likes and comments by type) and
		// getCommentsByMessageId (ThemeCommentParser2 reads "msgs")
		s.answer("url_push_queryComment", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String id = SchoolServer.first(p, "message_id");
				JsonArray detail = new JsonArray();
				JsonArray msgs = new JsonArray();
				for (JsonObject r : reactions(s, id)) {
					detail.add(r);
					if (!"1".equals(SchoolServer.s(r, "type"))) {
						JsonObject c = new JsonObject();
						c.addProperty("content", SchoolServer.s(r, "content"));
						c.addProperty("create_at", SchoolServer.s(r, "create_at"));
						c.addProperty("parent_id", id);
						c.addProperty("relation_id", SchoolServer.s(r, "relation_id"));
						c.addProperty("relation_user_id", SchoolServer.s(r, "relation_user_id"));
						msgs.add(c);
					}
				}
				JsonObject body = new JsonObject();
				body.add("hw_msgs", detail);
				body.add("msgs", msgs);
				return SchoolServer.ok(body);
			}
		});

		// getThemeComments → CommentListParser / ThemeCommentParser: the comments on a message
		s.answer("url_push_queryReply", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonArray result = new JsonArray();
				for (JsonObject r : reactions(s, SchoolServer.first(p, "message_id"))) {
					if (!"1".equals(SchoolServer.s(r, "type"))) {
						JsonObject c = r.deepCopy();
						c.addProperty("id", SchoolServer.s(r, "parise_id"));
						result.add(c);
					}
				}
				JsonObject body = new JsonObject();
				body.add("hw_msgs", result);
				return SchoolServer.ok(body);
			}
		});

		// getPublishMessageInfo (MessageDetailSyncTask) → MessageGroupInfoParser: the published messages (notices,
		// leaves, daily picks … sent through url_send_for_unxin, NoticeAnswers) to the user after the cursor, less
		// the evaluations, which their push carries (announce); the app's MessageTask stores them
		// (MessageDispatcher: leave and notice themes)
		s.answer("url_push_publish_msg", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String since = p.containsKey("public_message_sync_at") ? p.get("public_message_sync_at") : "";
				String userId = SchoolServer.first(p, "user_id");
				JsonArray result = new JsonArray();
				String cursor = since == null ? "" : since;
				List<JsonObject> list = userId == null ? new ArrayList<JsonObject>()
						: NoticeAnswers.messagesOf(userId, false);
				Collections.reverse(list);
				for (JsonObject m : list) {
					if (newer(m, since) && !"20".equals(SchoolServer.s(m, "message_type"))) {
						result.add(m);
						if (SchoolServer.s(m, "created_at").compareTo(cursor) > 0) {
							cursor = SchoolServer.s(m, "created_at");
						}
					}
				}
				JsonObject body = new JsonObject();
				body.addProperty("public_message_sync_at", cursor);
				body.add("public_messages", result);
				return SchoolServer.ok(body);
			}
		});

		// getSendRecords (MessageGroupInfoParser reads "group_messages" when send_record_sync_at is there) and
		// ApiClient.fetchSentMessageLogs (under "logs" what the followed school accounts sent after
		// school_no_msg_sync_at, NoticeAnswers; the cursor under school_no_msg_sync_at)
		s.answer("url_get_sendrecord", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String since = p.containsKey("send_record_sync_at") ? p.get("send_record_sync_at") : "";
				String userId = SchoolServer.first(p, "user_id");
				JsonArray sent = new JsonArray();
				String cursor = since == null ? "" : since;
				List<JsonObject> list = userId == null ? new ArrayList<JsonObject>()
						: NoticeAnswers.messagesOf(userId, true);
				Collections.reverse(list);
				for (JsonObject m : list) {
					if (SchoolServer.s(m, "sender_id").equals(userId) && newer(m, since)) {
						sent.add(m);
						if (SchoolServer.s(m, "created_at").compareTo(cursor) > 0) {
							cursor = SchoolServer.s(m, "created_at");
						}
					}
				}
				JsonObject body = new JsonObject();
				body.addProperty("send_record_sync_at", cursor);
				body.add("group_messages", sent);
				String schoolSince = p.get("school_no_msg_sync_at");
				JsonArray logs = userId == null ? new JsonArray() : NoticeAnswers.schoolLogsOf(userId, schoolSince);
				String schoolCursor = schoolSince == null ? "" : schoolSince;
				for (int i = 0; i < logs.size(); i++) {
					String at = SchoolServer.s(logs.get(i).getAsJsonObject(), "sentAt");
					schoolCursor = at.compareTo(schoolCursor) > 0 ? at : schoolCursor;
				}
				body.addProperty("school_no_msg_sync_at", schoolCursor);
				body.add("logs", logs);
				return SchoolServer.ok(body);
			}
		});
	}

	/**
	 * Tells the receivers of a message sent through NoticeAnswers (wire form) to take it in, as the app's sync
	 * tasks expect: an evaluation (type 20) comes in the push itself (notify 120, EvaluationListTask reads its
	 * value), a notice (type 10) is announced by notify 110 (MessageNotifyTask's notification and new flag),
	 * anything else is pulled after notify 105 (MessageDetailSyncTask → url_push_publish_msg). A receiver
	 * without a connection gets it at its next login.
	 */
	static void announce(SchoolServer s, JsonObject m, List<String> receiverIds) {
		JsonArray value = null;
		String code = "10".equals(SchoolServer.s(m, "message_type")) ? code("10") : "105";
		if ("20".equals(SchoolServer.s(m, "message_type"))) {
			code = "120";
			JsonObject v = new JsonObject();
			v.addProperty("id", SchoolServer.s(m, "message_id"));
			v.addProperty("message_text", SchoolServer.s(m, "text"));
			v.addProperty("created_at", SchoolServer.s(m, "created_at"));
			v.addProperty("sender_id", SchoolServer.s(m, "sender_id"));
			value = new JsonArray();
			value.add(v);
		}
		for (String id : receiverIds) {
			keep(s, id, notifyMessage(code, value));
		}
	}

	/** Sends a push to a user by id, kept for its next login when it has no connection. */
	static void keep(SchoolServer s, String userId, String json) {
		JsonObject u = s.userById(userId);
		Channel c = current;
		if (u != null && c != null) {
			c.sendOrKeep(SchoolServer.s(u, "name"), json);
		}
	}

	/** The notification code of a message type: "1" and the type in two digits (the app folds it back). */
	static String code(String messageType) {
		int type;
		try {
			type = Integer.parseInt(messageType.trim());
		} catch (RuntimeException e) {
			type = 0;
		}
		return String.valueOf(100 + type);
	}

	/** A message sent through url_send_for_unxin (NoticeAnswers) by its id, or null. */
	private static JsonObject find(SchoolServer s, String id) {
		for (JsonObject u : s.users()) {
			for (JsonObject m : NoticeAnswers.messagesOf(SchoolServer.s(u, "id"), true)) {
				if (SchoolServer.s(m, "message_id").equals(id)) {
					return m;
				}
			}
		}
		return null;
	}

	private static List<String> idList(String ids) {
		List<String> result = new ArrayList<String>();
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!id.trim().isEmpty()) {
					result.add(id.trim());
				}
			}
		}
		return result;
	}

	/** Whether a message (NoticeAnswers' wire form: recivers = the receivers' ids) went to the user. */
	private static boolean to(JsonObject m, String userId) {
		return userId != null && Arrays.asList(SchoolServer.s(m, "recivers").split(",")).contains(userId);
	}

	private static boolean newer(JsonObject m, String since) {
		return since == null || since.isEmpty() || SchoolServer.s(m, "created_at").compareTo(since) > 0;
	}

	/**
	 * The likes (type 1) and comments (types 2 and 3, with content) that the app posted on a message to any path of
	 * this server (message_id, type, user_id …), in the shape of ThemeLikeParser / ThemeCommentParser3.
	 */
	private static List<JsonObject> reactions(SchoolServer s, String messageId) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		if (messageId == null) {
			return result;
		}
		List<SchoolServer.Posted> all = s.posted();
		for (int i = 0; i < all.size(); i++) {
			SchoolServer.Posted p = all.get(i);
			Map<String, String> q = p.params;
			String type = q.get("type");
			if (p.name.startsWith("url_push_") || p.name.startsWith("url_get_") || !messageId.equals(q.get("message_id"))
					|| q.get("user_id") == null || !Arrays.asList("1", "2", "3").contains(type)
					|| (!"1".equals(type) && (q.get("content") == null || q.get("content").isEmpty()))) {
				continue;
			}
			JsonObject r = new JsonObject();
			r.addProperty("parise_id", "r" + (i + 1));
			r.addProperty("type", type);
			r.addProperty("message_id", messageId);
			r.addProperty("user_id", q.get("user_id"));
			JsonObject u = s.userById(q.get("user_id"));
			r.addProperty("true_name", SchoolServer.s(u, "real_name"));
			r.addProperty("create_at", now());
			if (!"1".equals(type)) {
				r.addProperty("content", q.get("content"));
				r.addProperty("relation_id", q.containsKey("relation_id") ? q.get("relation_id") : "");
				r.addProperty("relation_user_id", q.containsKey("relation_user_id") ? q.get("relation_user_id") : "");
			} else if (q.containsKey("status")) {
				r.addProperty("status", q.get("status"));
			}
			result.add(r);
		}
		return result;
	}

	/**
	 * A leave's status (entity LeaveStatus): 1 approved once a receiving teacher has liked it (the leave screen's
	 * accept button), 2 refused when that like carries status 2 (its refuse button), else 0 pending.
	 */
	private static int leaveStatus(SchoolServer s, JsonObject leave) {
		for (JsonObject r : reactions(s, SchoolServer.s(leave, "message_id"))) {
			if ("1".equals(SchoolServer.s(r, "type")) && to(leave, SchoolServer.s(r, "user_id"))) {
				return "2".equals(SchoolServer.s(r, "status")) ? 2 : 1;
			}
		}
		return 0;
	}
}

package com.ralnodor.hdketang.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnodor.hdketang.net.api.TopicApi;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the school's servers (see SchoolServer), which no registry serves: notices and
 * messages sent by teachers (url_send_for_unxin), the notice list (url_get_hw_nt_list), read and sign receipts
 * (url_post_static), read statistics (/message/getStatisticalNums, /message/getStatisticalInfos), who has not
 * read and reminders to them (/message/getUnreadInfos, /message/sendRemind), notice
 * comments (/homework/comment, /homework/deleteComment), message templates (url_get_message_tpl_by_id), the
 * class circle (TopicApi's /bjq/* paths) and school accounts (url_schoolno_*, less getAllAttentionSchoolNo,
 * which SchoolServer answers).
 * <p>
 * What the app posts is kept here (messages, receipts, comments, topics, follows) and answered from, with the
 * seed's users and classes: a class group id is its class's id (as SchoolServer.classGroup gives the groups).
 * A leave (type 8) pushes its receivers the notify 105 that makes their apps pull it, and a like (the approval) or a
 * comment on it pushes its sender and receivers the 506 that makes their apps sync its status; another's comment
 * on it also pushes its sender the 501 that makes the app pull its comments.
 * Each class has one circle topic to start with (its first teacher opening the circle), and
 * the school and its area each have a school account; both are derived from the seed in code.
 * <p>
 * The /message and /homework paths are those of the app's constant.ApiUrls (its fields carry the host of the
 * first signed-in domain, read when that class loads, so they are written out here).
 */
final class NoticeAnswers {

	static final String SEND = "url_send_for_unxin";
	static final String LIST = "url_get_hw_nt_list";
	static final String RECEIPT = "url_post_static";
	static final String TEMPLATES = "url_get_message_tpl_by_id";
	static final String STAT_NUMS = "/message/getStatisticalNums";
	static final String STAT_INFOS = "/message/getStatisticalInfos";
	static final String COMMENT = "/homework/comment";
	static final String DELETE_COMMENT = "/homework/deleteComment";
	static final String UNREAD_INFOS = "/message/getUnreadInfos";
	static final String SEND_REMIND = "/message/sendRemind";
	static final String SN_RECOMMEND = "url_schoolno_getRecommendSchoolNo";
	static final String SN_SEARCH = "url_schoolno_searchSchoolNo";
	static final String SN_ATTENTION = "url_schoolno_setAttentionSchoolNo";
	static final String SN_HISTORY = "url_schoolno_showSchoolNoHistoryInfo";
	static final String SN_DETAIL = "url_schoolno_detail";
	/** the school's own back office: a school account sends a message to its followers */
	static final String SN_SEND = "/schoolno/send";
	// TopicApi's paths (compile-time constants: naming them does not load TopicApi)
	static final String BJQ_QUERY = TopicApi.PATH_QUERY_TOPICS;
	static final String BJQ_STATUS = TopicApi.PATH_QUERY_STATUS;
	static final String BJQ_SEND = TopicApi.PATH_SEND_TOPIC;
	static final String BJQ_DELETE = TopicApi.PATH_DELETE_TOPIC;
	static final String BJQ_LIKE = TopicApi.PATH_LIKE_TOPIC;
	static final String BJQ_COMMENT = TopicApi.PATH_SEND_COMMENT;
	static final String BJQ_DELETE_COMMENT = TopicApi.PATH_DELETE_COMMENT;

	/** BJQCodeMsg / ResponseCodes */
	private static final int BJQ_OK = 200;
	private static final int BJQ_REFUSED = 500;

	private static final String TIME = "yyyy-MM-dd HH:mm:ss";
	/** the class circle's times (TopicAdapter reads createtime so) */
	private static final String BJQ_TIME = "yyyyMMddHHmmss";
	/** the key AppConfig.encryptString encrypts with */
	private static final String APP_CONFIG_KEY = "REPLACE_WITH_24_CHAR_KEY";

	private static NoticeAnswers current;

	private final SchoolServer s;
	/** sent messages, oldest first: message_id, message_type, sender_id, text, created_at, receivers (ids) */
	private final List<JsonObject> messages = new ArrayList<JsonObject>();
	/** message id → ids of the users who read it / signed it */
	private final Map<String, Set<String>> readers = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> signers = new HashMap<String, Set<String>>();
	/** comments on notices and homework, oldest first */
	private final List<JsonObject> comments = new ArrayList<JsonObject>();
	/** user id → followed school account ids */
	private final Map<String, Set<String>> follows = new HashMap<String, Set<String>>();
	/** what the school accounts sent, oldest first (SnSendmessagelog's fields, and sentAt for the sync cursor) */
	private final List<JsonObject> schoolLogs = new ArrayList<JsonObject>();
	/** class circle topics, oldest first (with their commList / plList) */
	private final List<JsonObject> topics = new ArrayList<JsonObject>();
	private long lastTime;
	private int nextId;

	private NoticeAnswers(SchoolServer s) {
		this.s = s;
		clear();
	}

	static void register(final SchoolServer s) {
		final NoticeAnswers part = new NoticeAnswers(s);
		current = part;
		s.onReset(new Runnable() {
			public void run() {
				part.clear();
			}
		});
		part.registerMessages();
		part.registerReminders();
		part.registerTemplates();
		part.registerSchoolAccounts();
		part.registerCircle();
	}

	private synchronized void clear() {
		messages.clear();
		readers.clear();
		signers.clear();
		comments.clear();
		follows.clear();
		schoolLogs.clear();
		topics.clear();
		lastTime = 0;
		nextId = 50001;
		seedTopics();
	}

	// ------------------------------------------------------------------ shared helpers

	/** A new id (message, comment, topic …). */
	private synchronized String newId() {
		return String.valueOf(nextId++);
	}

	/** Now as the app writes times, strictly later than every time given before (the lists page by time). */
	private String newTime() {
		return newTime(TIME);
	}

	private synchronized String newTime(String pattern) {
		long now = Math.max(System.currentTimeMillis() / 1000 * 1000, lastTime + 1000);
		lastTime = now;
		return new SimpleDateFormat(pattern).format(new Date(now));
	}

	private static List<String> split(String ids) {
		List<String> result = new ArrayList<String>();
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!id.trim().isEmpty() && !result.contains(id.trim())) {
					result.add(id.trim());
				}
			}
		}
		return result;
	}

	private static String join(Iterable<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			sb.append(sb.length() > 0 ? "," : "").append(id);
		}
		return sb.toString();
	}

	/**
	 * The receivers of a class group (its id the class id, as SchoolServer.classGroup gives it): its parents and
	 * students, the "家长组" and "学生组" the app's tree makes of it (its teachers are the senders' colleagues).
	 */
	private List<JsonObject> groupMembers(String groupId) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		JsonObject clazz = groupId == null ? null : s.classById(groupId);
		if (clazz != null) {
			for (JsonElement m : s.classGroup(clazz).getAsJsonArray("members")) {
				JsonObject u = s.userById(SchoolServer.s(m.getAsJsonObject(), "id"));
				if (u != null && !SchoolServer.TEACHER.equals(SchoolServer.s(u, "user_type"))) {
					result.add(u);
				}
			}
		}
		return result;
	}

	private JsonObject user(Map<String, String> p, String... idKeys) {
		String id = SchoolServer.first(p, idKeys);
		JsonObject u = id == null ? null : s.userById(id);
		if (u == null && id != null) {
			u = s.userByName(id);
		}
		return u;
	}

	private synchronized JsonObject messageById(String id) {
		for (JsonObject m : messages) {
			if (SchoolServer.s(m, "message_id").equals(id)) {
				return m;
			}
		}
		return null;
	}

	private static Set<String> setOf(Map<String, Set<String>> map, String key) {
		Set<String> set = map.get(key);
		if (set == null) {
			set = new LinkedHashSet<String>();
			map.put(key, set);
		}
		return set;
	}

	/** The messages (newest first) a user received or, when sent is true, also sent. For other parts (push sync). */
	static List<JsonObject> messagesOf(String userId, boolean sent) {
		NoticeAnswers part = current;
		return part == null ? new ArrayList<JsonObject>() : part.messages(userId, sent);
	}

	/**
	 * Keeps a message that another part received (homework, HomeworkAnswers) under that part's id, so that the
	 * lists and pulls of its receivers and sender (url_get_hw_nt_list, url_push_publish_msg) give it; returns its
	 * time.
	 */
	static String addMessage(String messageId, String type, String senderId, String text, Iterable<String> receivers) {
		NoticeAnswers part = current;
		JsonObject m = new JsonObject();
		synchronized (part) {
			m.addProperty("message_id", messageId);
			m.addProperty("message_type", type);
			m.addProperty("sender_id", senderId);
			m.addProperty("receiver_type", "1");
			m.addProperty("text", text);
			m.addProperty("created_at", part.newTime());
			JsonArray r = new JsonArray();
			for (String id : receivers) {
				r.add(id);
			}
			m.add("receivers", r);
			part.messages.add(m);
		}
		return SchoolServer.s(m, "created_at");
	}

	private synchronized List<JsonObject> messages(String userId, boolean sent) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonObject m : messages) {
			boolean received = SchoolServer.list(m, "receivers").contains(userId);
			if (received || sent && SchoolServer.s(m, "sender_id").equals(userId)) {
				result.add(0, wire(m, userId));
			}
		}
		return result;
	}

	/** A stored message as MessageJsonMapper / SimpleMessageParser read it. */
	private JsonObject wire(JsonObject m, String receiverId) {
		JsonObject w = new JsonObject();
		w.addProperty("message_id", SchoolServer.s(m, "message_id"));
		w.addProperty("message_type", SchoolServer.s(m, "message_type"));
		w.addProperty("sender_id", SchoolServer.s(m, "sender_id"));
		w.addProperty("sender_type", SchoolServer.s(s.userById(SchoolServer.s(m, "sender_id")), "user_type"));
		w.addProperty("receiver_id", receiverId);
		w.addProperty("receiver_type", SchoolServer.s(m, "receiver_type"));
		w.addProperty("created_at", SchoolServer.s(m, "created_at"));
		w.addProperty("text", SchoolServer.s(m, "text"));
		w.addProperty("recivers", join(SchoolServer.list(m, "receivers")));
		return w;
	}

	// ------------------------------------------------------------------ messages, receipts, statistics, comments

	private void registerMessages() {
		// MessageSender.sendMessage, MessageApi.sendMessage, FlowerMessageSender: one message to the named users
		// and the members of the named groups; the answer is the stored message (SimpleMessageParser)
		s.answer(SEND, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject sender = user(p, "sender_id");
				if (sender == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				String text = p.get("text");
				String type = p.get("message_type");
				if (text == null || text.trim().isEmpty() || type == null || type.isEmpty()) {
					return SchoolServer.refused(200, "1002", "内容不能为空");
				}
				Set<String> receivers = new LinkedHashSet<String>();
				for (String id : split(p.get("receiver_user_ids"))) {
					if (s.userById(id) != null) {
						receivers.add(id);
						// a pupil's messages reach the pupil's parents too
						for (String parent : SchoolServer.list(s.userById(id), "parents")) {
							receivers.add(SchoolServer.s(s.userByName(parent), "id"));
						}
					}
				}
				for (String g : split(p.get("receiver_group_ids"))) {
					for (JsonObject u : groupMembers(g)) {
						receivers.add(SchoolServer.s(u, "id"));
					}
				}
				receivers.remove(SchoolServer.s(sender, "id"));
				if (receivers.isEmpty()) {
					return SchoolServer.refused(200, "1003", "请选择联系人");
				}
				JsonObject m = new JsonObject();
				synchronized (NoticeAnswers.this) {
					m.addProperty("message_id", newId());
					m.addProperty("message_type", type);
					m.addProperty("sender_id", SchoolServer.s(sender, "id"));
					m.addProperty("receiver_type", p.get("receiver_type") == null ? "1" : p.get("receiver_type"));
					m.addProperty("text", text);
					m.addProperty("created_at", newTime());
					JsonArray r = new JsonArray();
					for (String id : receivers) {
						r.add(id);
					}
					m.add("receivers", r);
					messages.add(m);
				}
				SchoolServer.log("message " + SchoolServer.s(m, "message_id") + " type " + type + " to " + receivers);
				PushAnswers.announce(s, wire(m, join(receivers)), new ArrayList<String>(receivers));
				return SchoolServer.ok(wire(m, join(receivers)));
			}
		});

		// MessageQueryService.getHwNtList: a page of one type, newest first. is_send > 0 (a teacher) also
		// lists what the user sent. Without start_time the newest page; with it, type 1 gives the newer
		// messages and type 0 the older ones.
		s.answer(LIST, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = user(p, "user_id");
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				String type = p.get("message_type");
				String start = p.get("start_time");
				boolean newer = "1".equals(p.get("type"));
				boolean sent = p.get("is_send") != null && !"0".equals(p.get("is_send"));
				int size = parseInt(p.get("page_size"), 10);
				List<JsonObject> page = new ArrayList<JsonObject>();
				for (JsonObject m : messages(SchoolServer.s(u, "id"), sent)) {
					if (type != null && !type.equals(SchoolServer.s(m, "message_type"))) {
						continue;
					}
					String at = SchoolServer.s(m, "created_at");
					if (start != null && !start.isEmpty() && (newer ? at.compareTo(start) <= 0 : at.compareTo(start) >= 0)) {
						continue;
					}
					page.add(m);
				}
				if (newer && start != null && page.size() > size) {
					page = page.subList(page.size() - size, page.size());
				} else if (page.size() > size) {
					page = page.subList(0, size);
				}
				JsonArray list = new JsonArray();
				for (JsonObject m : page) {
					list.add(m);
				}
				JsonObject body = new JsonObject();
				body.add("group_messages", list);
				return SchoolServer.ok(body);
			}
		});

		// MessageSender.submitReadStatus / submitSignStatus, MessageApi.markMessageRead
		s.answer(RECEIPT, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = user(p, "reciver_id", "receiver_id", "user_id");
				String id = p.get("message_id");
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				if (id == null || id.isEmpty()) {
					return SchoolServer.refused(200, "1004", "消息不存在");
				}
				synchronized (NoticeAnswers.this) {
					if ("1".equals(p.get("is_read")) || "1".equals(p.get("is_receive"))) {
						setOf(readers, id).add(SchoolServer.s(u, "id"));
					}
					if ("1".equals(p.get("is_sign"))) {
						setOf(signers, id).add(SchoolServer.s(u, "id"));
					}
				}
				return SchoolServer.ok(SchoolServer.status("1", "成功"));
			}
		});

		// MessageApi.getContentStatus (NoticeStaticInfo): how many receivers read each message
		s.answerPath(STAT_NUMS, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonArray nums = new JsonArray();
				synchronized (NoticeAnswers.this) {
					for (String id : split(p.get("message_ids"))) {
						JsonObject n = new JsonObject();
						n.addProperty("message_id", id);
						n.addProperty("read_num", readers.containsKey(id) ? readers.get(id).size() : 0);
						nums.add(n);
					}
				}
				// HomeworkApi.getHomeworkStatus reads the same path as HWContentStatus: the homework's submit state
				JsonArray hw = new JsonArray();
				for (String id : split(p.get("message_ids"))) {
					JsonObject status = HomeworkAnswers.homeworkStatus(id, p.get("user_id"));
					if (status != null) {
						hw.add(status);
					}
				}
				JsonObject body = new JsonObject();
				body.add("statistical_nums", nums);
				body.add("hw_msgs", hw);
				return SchoolServer.ok(body);
			}
		});

		// MessageApi.getReadedInfo (NoticeReadedInfoParser): per message, the receivers and whether each read
		// it; the asking user's own entry first (the app reads the first as "marked by me")
		s.answerPath(STAT_INFOS, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String asker = p.get("user_id");
				JsonArray infos = new JsonArray();
				synchronized (NoticeAnswers.this) {
					for (String id : split(p.get("message_ids"))) {
						List<String> people = new ArrayList<String>();
						if (asker != null && !asker.isEmpty()) {
							people.add(asker);
						}
						JsonObject m = messageById(id);
						for (String r : m == null ? Collections.<String>emptyList() : SchoolServer.list(m, "receivers")) {
							if (!people.contains(r)) {
								people.add(r);
							}
						}
						JsonArray one = new JsonArray();
						for (String r : people) {
							JsonObject e = new JsonObject();
							e.addProperty("message_id", id);
							e.addProperty("receiver_id", r);
							e.addProperty("is_read", readers.containsKey(id) && readers.get(id).contains(r) ? 1 : 0);
							one.add(e);
						}
						infos.add(one);
					}
				}
				JsonObject body = new JsonObject();
				body.add("statistical_infos", infos);
				return SchoolServer.ok(body);
			}
		});

		// MessageApi.sendComment (ThemeCommentParser3): a comment (or a reply, with relation_id) on a message
		s.answerPath(COMMENT, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = user(p, "user_id");
				String messageId = p.get("message_id");
				String content = p.get("content");
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				boolean like = "1".equals(p.get("type"));
				if (messageId == null || messageId.isEmpty() || !like && (content == null || content.isEmpty())) {
					return SchoolServer.refused(200, "1002", "评论内容不能为空");
				}
				JsonObject c = new JsonObject();
				c.addProperty("parise_id", newId());
				c.addProperty("create_at", newTime());
				c.addProperty("user_id", SchoolServer.s(u, "id"));
				c.addProperty("message_id", messageId);
				c.addProperty("type", p.get("type"));
				if (content != null) {
					c.addProperty("content", content);
				}
				String relation = p.get("relation_id");
				if (relation != null && !relation.isEmpty()) {
					c.addProperty("relation_id", relation);
				}
				String relationUser = p.get("relation_user_id");
				if (relationUser != null && !relationUser.isEmpty()) {
					c.addProperty("relation_user_id", relationUser);
				}
				JsonObject m;
				synchronized (NoticeAnswers.this) {
					comments.add(c);
					m = messageById(messageId);
				}
				// a reply to a notice, or a comment on a leave or on a homework submission (HomeworkAnswers, sent by
				// the submitter's parent): its sender's phone is told to pull the comments (notify 501 → url_push_queryReply)
				String sender = m != null && ("10".equals(SchoolServer.s(m, "message_type"))
						|| "8".equals(SchoolServer.s(m, "message_type")) && !like) ? SchoolServer.s(m, "sender_id") : null;
				for (JsonObject t : HomeworkAnswers.submissions()) {
					if (!like && SchoolServer.s(t, "id").equals(messageId)) {
						sender = SchoolServer.s(t, "parent_id");
					}
				}
				if (sender != null && !sender.equals(SchoolServer.s(u, "id"))) {
					JsonObject id = new JsonObject();
					id.addProperty("id", messageId);
					JsonArray value = new JsonArray();
					value.add(id);
					PushAnswers.keep(s, sender, PushAnswers.notifyMessage("501", value));
				}
				JsonObject leave = messageById(messageId);
				if (leave != null && "8".equals(SchoolServer.s(leave, "message_type"))) {
					pushLeaveStatus(leave);
				}
				return SchoolServer.ok(c);
			}
		});

		// MessageApi.deleteComment: only the author deletes; the replies to it go with it
		s.answerPath(DELETE_COMMENT, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String id = p.get("comment_id");
				String userId = p.get("user_id");
				synchronized (NoticeAnswers.this) {
					JsonObject found = null;
					for (JsonObject c : comments) {
						if (SchoolServer.s(c, "parise_id").equals(id)) {
							found = c;
						}
					}
					if (found == null) {
						return SchoolServer.refused(200, "1004", "评论不存在");
					}
					if (!SchoolServer.s(found, "user_id").equals(userId)) {
						return SchoolServer.refused(200, "1005", "只能删除自己的评论");
					}
					List<JsonObject> gone = new ArrayList<JsonObject>();
					for (JsonObject c : comments) {
						if (c == found || SchoolServer.s(c, "relation_id").equals(id)) {
							gone.add(c);
						}
					}
					comments.removeAll(gone);
				}
				return SchoolServer.ok(SchoolServer.status("1", "删除成功"));
			}
		});
	}


	/**
	 * A leave decided (a like, the approval) or commented on: its sender and its receivers get push 506 with its
	 * id, on which the app's LeaveStatusTask syncs its status (url_push_queryReplyStatus, PushAnswers) and marks
	 * it unread.
	 */
	private void pushLeaveStatus(JsonObject leave) {
		JsonObject id = new JsonObject();
		id.addProperty("id", SchoolServer.s(leave, "message_id"));
		JsonArray value = new JsonArray();
		value.add(id);
		List<String> to = new ArrayList<String>(SchoolServer.list(leave, "receivers"));
		to.add(0, SchoolServer.s(leave, "sender_id"));
		for (String userId : to) {
			PushAnswers.keep(s, userId, PushAnswers.notifyMessage("506", value));
		}
	}

	/**
	 * The receivers of a message who have not read it, in the order it was sent to them; for a homework
	 * (HomeworkAnswers) those who have not submitted it. Null when the id is neither.
	 */
	private synchronized List<String> unread(String messageId) {
		List<String> result = new ArrayList<String>();
		JsonObject m = messageById(messageId);
		JsonObject homework = HomeworkAnswers.homeworkStatus(messageId, null);
		if (homework != null) {
			List<String> done = split(SchoolServer.s(homework, "submitter_ids"));
			done.addAll(split(SchoolServer.s(homework, "parent_ids")));
			for (String r : split(SchoolServer.s(homework, "reciver_ids"))) {
				if (!done.contains(r)) {
					result.add(r);
				}
			}
			return result;
		}
		if (m == null) {
			return null;
		}
		Set<String> read = readers.containsKey(messageId) ? readers.get(messageId) : Collections.<String>emptySet();
		for (String r : SchoolServer.list(m, "receivers")) {
			if (!read.contains(r)) {
				result.add(r);
			}
		}
		return result;
	}

	private void registerReminders() {
		// HomeworkApi.loadUnReadInfo (UnReadInfo): a page of the ids of who has not read the message yet
		s.answerPath(UNREAD_INFOS, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				List<String> all = unread(p.get("message_id"));
				if (all == null) {
					return SchoolServer.refused(200, "1004", "消息不存在");
				}
				int start = Math.max(0, parseInt(p.get("start"), 0));
				int size = parseInt(p.get("page_size"), 20);
				JsonObject body = new JsonObject();
				body.addProperty("unreads", join(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + size))));
				return SchoolServer.ok(body);
			}
		});
		// HomeworkApi's reminder (/message/sendRemind, Message by Gson): a system message (type 6) with the
		// given text to each receiver who has not read the notice (or not submitted the homework)
		s.answerPath(SEND_REMIND, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject original = messageById(p.get("message_id"));
				JsonObject sender = user(p, "sender_id");
				List<String> targets = unread(p.get("message_id"));
				if (targets == null || sender == null) {
					return SchoolServer.refused(200, "1004", "消息不存在");
				}
				if (original != null && !SchoolServer.s(original, "sender_id").equals(SchoolServer.s(sender, "id"))) {
					return SchoolServer.refused(200, "1005", "只能提醒自己发的消息");
				}
				if (targets.isEmpty()) {
					return SchoolServer.refused(200, "1006", "全部已读，无需提醒");
				}
				JsonObject m = new JsonObject();
				synchronized (NoticeAnswers.this) {
					m.addProperty("message_id", newId());
					m.addProperty("message_type", "6");
					m.addProperty("sender_id", SchoolServer.s(sender, "id"));
					m.addProperty("receiver_type", "1");
					m.addProperty("text", p.get("text") == null ? "" : p.get("text"));
					m.addProperty("created_at", newTime());
					JsonArray r = new JsonArray();
					for (String id : targets) {
						r.add(id);
					}
					m.add("receivers", r);
					messages.add(m);
				}
				PushAnswers.announce(s, wire(m, join(targets)), targets);
				JsonObject body = wire(m, join(targets));
				body.addProperty("content", SchoolServer.s(m, "text"));
				return SchoolServer.ok(body);
			}
		});
	}

	private static int parseInt(String v, int fallback) {
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	// ------------------------------------------------------------------ templates

	/** Template texts by template type (group) id: 1 praise, 2 encouragement, others notices. */
	private static final String[][] TEMPLATE_TEXTS = {
			{ "1", "今天表现很棒，上课积极发言，继续加油！", "作业认真完成，字迹工整，值得表扬！" },
			{ "2", "今天上课有些走神，相信你明天会更专注。", "作业还需要更细心，下次一定会更好！" },
	};
	private static final String[] NOTICE_TEXTS = { "各位家长：明天上午学校举行升旗仪式，请孩子穿校服按时到校。",
			"各位家长：本周五下午召开家长会，请准时参加。" };

	private void registerTemplates() {
		// ThemeApi.getTemplateContents (TemplateContentListParser): {"msg_tpls":[TemplateContent…]}
		s.answer(TEMPLATES, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String type = p.get("type_id") == null ? "" : p.get("type_id");
				String[] texts = NOTICE_TEXTS;
				for (String[] t : TEMPLATE_TEXTS) {
					if (t[0].equals(type)) {
						texts = java.util.Arrays.copyOfRange(t, 1, t.length);
					}
				}
				JsonArray list = new JsonArray();
				for (int i = 0; i < texts.length; i++) {
					JsonObject t = new JsonObject();
					t.addProperty("content", texts[i]);
					t.addProperty("create_time", "2024-09-01 08:00:00");
					t.addProperty("order_num", i + 1);
					t.addProperty("type_id", type);
					list.add(t);
				}
				JsonObject body = new JsonObject();
				body.add("msg_tpls", list);
				return SchoolServer.ok(body);
			}
		});
	}

	// ------------------------------------------------------------------ school accounts

	/** The school accounts: the seed's school and its area's education bureau. */
	private List<JsonObject> schoolAccounts() {
		List<JsonObject> result = new ArrayList<JsonObject>();
		JsonObject school = s.seed.getAsJsonObject("school");
		JsonObject area = s.seed.getAsJsonObject("area");
		result.add(account(1, SchoolServer.s(school, "id"), SchoolServer.s(school, "name"),
				SchoolServer.s(school, "name") + "的官方学校号：校园新闻、通知与活动。"));
		result.add(account(2, SchoolServer.s(area, "areaId"), SchoolServer.s(area, "areaName") + "教育局",
				SchoolServer.s(area, "areaName") + "教育局的学校号：政策与教育资讯。"));
		return result;
	}

	private static JsonObject account(int id, String schoolId, String name, String des) {
		JsonObject a = new JsonObject();
		a.addProperty("id", id);
		a.addProperty("schoolId", schoolId);
		a.addProperty("schoolName", name);
		a.addProperty("schoolDes", des);
		a.addProperty("schoolLogo", "");
		a.addProperty("schoolPic", "");
		a.addProperty("createTime", "2024-09-01 08:00:00");
		a.addProperty("isRecommend", 1);
		return a;
	}

	/**
	 * The user a school-account request names: userId, encrypted by AppConfig.encryptString (3DES as
	 * util.DesCipher, under the key written in that method, not des_key).
	 */
	static String schoolNoUserId(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] key = java.util.Arrays.copyOf(APP_CONFIG_KEY.getBytes(StandardCharsets.UTF_8), 24);
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return value;
		}
	}

	private JsonObject schoolNoUser(Map<String, String> p) {
		String id = schoolNoUserId(p.get("userId"));
		return id == null ? null : s.userById(id);
	}

	/** SchoolManager.parseSchools: the accounts with isAttention for this user. */
	private JsonArray schoolList(String userId, String key) {
		JsonArray list = new JsonArray();
		Set<String> followed = follows.containsKey(userId) ? follows.get(userId) : Collections.<String>emptySet();
		for (JsonObject a : schoolAccounts()) {
			if (key != null && !SchoolServer.s(a, "schoolName").contains(key)) {
				continue;
			}
			a.addProperty("isAttention", followed.contains(SchoolServer.s(a, "schoolId")) ? 1 : 0);
			list.add(a);
		}
		return list;
	}

	/** The school accounts a user follows (SchoolManager.parseSchools), for the getAllAttentionSchoolNo answer. */
	static JsonArray followedBy(String userId) {
		NoticeAnswers part = current;
		JsonArray result = new JsonArray();
		if (part != null) {
			synchronized (part) {
				for (JsonElement e : part.schoolList(userId, null)) {
					if (e.getAsJsonObject().get("isAttention").getAsInt() == 1) {
						result.add(e);
					}
				}
			}
		}
		return result;
	}

	/** The logs of the accounts the user follows sent after since ("yyyy-MM-dd HH:mm:ss"), for url_get_sendrecord. */
	static JsonArray schoolLogsOf(String userId, String since) {
		NoticeAnswers part = current;
		JsonArray result = new JsonArray();
		if (part != null) {
			synchronized (part) {
				Set<String> followed = part.follows.containsKey(userId) ? part.follows.get(userId)
						: Collections.<String>emptySet();
				for (JsonObject l : part.schoolLogs) {
					if (followed.contains(SchoolServer.s(l, "schoolId"))
							&& (since == null || SchoolServer.s(l, "sentAt").compareTo(since) > 0)) {
						result.add(l.deepCopy());
					}
				}
			}
		}
		return result;
	}

	private void registerSchoolAccounts() {
		// the school's back office: an account (schoolId) sends content; its followers are told (notify 117,
		// SchoolMessageTask pulls url_get_sendrecord)
		s.answerPath(SN_SEND, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String schoolId = p.get("schoolId");
				String content = p.get("content");
				boolean known = false;
				for (JsonObject a : schoolAccounts()) {
					known |= SchoolServer.s(a, "schoolId").equals(schoolId);
				}
				if (!known || content == null || content.trim().isEmpty()) {
					return SchoolServer.refused(200, "1002", known ? "内容不能为空" : "学校号不存在");
				}
				JsonObject l = new JsonObject();
				List<String> followers = new ArrayList<String>();
				synchronized (NoticeAnswers.this) {
					String at = newTime();
					String id = newId();
					l.addProperty("id", Integer.parseInt(id));
					l.addProperty("messageId", Integer.parseInt(id));
					l.addProperty("schoolId", schoolId);
					l.addProperty("senderId", schoolId);
					l.addProperty("content", content);
					l.addProperty("isRead", 0);
					try {
						l.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
								.format(new SimpleDateFormat(TIME).parse(at)));
					} catch (java.text.ParseException e) {
						throw new IllegalStateException(e);
					}
					l.addProperty("sentAt", at);
					schoolLogs.add(l);
					for (Map.Entry<String, Set<String>> f : follows.entrySet()) {
						if (f.getValue().contains(schoolId)) {
							followers.add(f.getKey());
						}
					}
				}
				for (String id : followers) {
					PushAnswers.keep(s, id, PushAnswers.notifyMessage("117", null));
				}
				return SchoolServer.ok(l);
			}
		});
		// SchoolNoSearchActivity, empty keyword: {"list":[…]} of the accounts the user does not follow yet
		s.answer(SN_RECOMMEND, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = schoolNoUser(p);
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				JsonArray list = new JsonArray();
				synchronized (NoticeAnswers.this) {
					for (JsonElement e : schoolList(SchoolServer.s(u, "id"), null)) {
						if (e.getAsJsonObject().get("isAttention").getAsInt() == 0) {
							list.add(e);
						}
					}
				}
				JsonObject body = new JsonObject();
				body.add("list", list);
				return SchoolServer.ok(body);
			}
		});
		// SchoolNoSearchActivity, keyword: the accounts whose name holds it, pages of 10
		s.answer(SN_SEARCH, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = schoolNoUser(p);
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				int page = Math.max(1, parseInt(p.get("page"), 1));
				JsonArray all;
				synchronized (NoticeAnswers.this) {
					all = schoolList(SchoolServer.s(u, "id"), p.get("key") == null ? "" : p.get("key"));
				}
				JsonArray list = new JsonArray();
				for (int i = (page - 1) * 10; i < Math.min(all.size(), page * 10); i++) {
					list.add(all.get(i));
				}
				JsonObject body = new JsonObject();
				body.add("list", list);
				body.addProperty("isLastPage", all.size() <= page * 10 ? 1 : 0);
				return SchoolServer.ok(body);
			}
		});
		// SchoolManager.setAttention: isAttention 1 follows, 0 unfollows; {"state","message"}
		s.answer(SN_ATTENTION, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = schoolNoUser(p);
				String schoolId = p.get("schoolId");
				JsonObject body = new JsonObject();
				boolean known = false;
				for (JsonObject a : schoolAccounts()) {
					known |= SchoolServer.s(a, "schoolId").equals(schoolId);
				}
				if (u == null || !known) {
					body.addProperty("state", 0);
					body.addProperty("message", u == null ? "用户不存在" : "学校号不存在");
					return SchoolServer.ok(body);
				}
				boolean follow = "1".equals(p.get("isAttention"));
				synchronized (NoticeAnswers.this) {
					if (follow) {
						setOf(follows, SchoolServer.s(u, "id")).add(schoolId);
					} else {
						setOf(follows, SchoolServer.s(u, "id")).remove(schoolId);
					}
				}
				body.addProperty("state", 1);
				body.addProperty("message", follow ? "关注成功" : "已取消关注");
				return SchoolServer.ok(body);
			}
		});
		// the web pages of an account (CommonWebActivity): its introduction, and its history
		SchoolServer.Answer page = new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String schoolId = SchoolServer.first(p, "schoolId", "id");
				for (JsonObject a : schoolAccounts()) {
					if (SchoolServer.s(a, "schoolId").equals(schoolId)) {
						return new Object[] { 200, "<html><body><h3>" + SchoolServer.s(a, "schoolName") + "</h3><p>"
								+ SchoolServer.s(a, "schoolDes") + "</p></body></html>" };
					}
				}
				return new Object[] { 404, "<html><body>学校号不存在</body></html>" };
			}
		};
		s.answer(SN_DETAIL, page);
		s.answer(SN_HISTORY, page);
	}

	// ------------------------------------------------------------------ class circle (TopicApi)

	/** Each class's circle opens with a topic of its first teacher. */
	private void seedTopics() {
		if (s.seed == null) {
			return;
		}
		for (JsonObject c : s.classes()) {
			List<JsonObject> teachers = s.teachersOf(c);
			if (teachers.isEmpty()) {
				continue;
			}
			JsonObject t = topic(teachers.get(0), c, SchoolServer.s(c, "name") + "的班级圈开通啦，欢迎家长们分享孩子的成长点滴。",
					"20240901080000");
			topics.add(t);
		}
	}

	private JsonObject topic(JsonObject author, JsonObject clazz, String content, String time) {
		JsonObject t = new JsonObject();
		t.addProperty("id", newId());
		t.addProperty("classid", SchoolServer.s(clazz, "id"));
		t.addProperty("classname", SchoolServer.s(clazz, "name"));
		t.addProperty("content", content);
		t.addProperty("createtime", time);
		t.addProperty("updatetime", time);
		t.addProperty("username", SchoolServer.s(author, "name"));
		t.addProperty("truename", SchoolServer.s(author, "real_name"));
		t.addProperty("photourl", "");
		t.addProperty("schoolid", SchoolServer.s(s.seed.getAsJsonObject("school"), "id"));
		t.addProperty("schoolname", SchoolServer.s(s.seed.getAsJsonObject("school"), "name"));
		t.addProperty("likenum", 0);
		t.addProperty("replynum", 0);
		t.addProperty("readnum", 0);
		t.add("cattList", new JsonArray());
		t.add("commList", new JsonArray());
		t.add("plList", new JsonArray());
		return t;
	}

	private JsonObject topicById(String id) {
		for (JsonObject t : topics) {
			if (SchoolServer.s(t, "id").equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** Whether the user is in the class (its teacher, a student, a student's parent). */
	private boolean inClass(JsonObject u, String classId) {
		for (JsonObject c : s.classesOf(u)) {
			if (SchoolServer.s(c, "id").equals(classId)) {
				return true;
			}
		}
		return false;
	}

	private static Object[] bjqCode(int status, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("status", status);
		body.addProperty("message", message);
		body.addProperty("success", status == BJQ_OK);
		return SchoolServer.ok(body);
	}

	private static Object[] bjqData(JsonElement data, JsonObject map) {
		JsonObject body = new JsonObject();
		body.add("data", data);
		if (map != null) {
			body.add("map", map);
		}
		body.addProperty("status", BJQ_OK);
		body.addProperty("success", true);
		return SchoolServer.ok(body);
	}

	/** Posts the user's topic to each of the classes that the user is in; returns how many were posted. */
	private synchronized int post(JsonObject u, List<String> classIds, String content, String imgUrls) {
		int posted = 0;
		String time = newTime(BJQ_TIME);
		for (String classId : classIds) {
			if (!inClass(u, classId)) {
				continue;
			}
			JsonObject t = topic(u, s.classById(classId), content, time);
			JsonArray pics = new JsonArray();
			for (JsonObject a : attachments(imgUrls)) {
				a.addProperty("id", newId());
				pics.add(a);
				serveOriginal(a);
			}
			t.add("cattList", pics);
			topics.add(t);
			posted++;
		}
		return posted;
	}

	/**
	 * The attachments of imgUrls as the app sends them, in the filetype the circle's adapters read (AttachTypeUtil):
	 * a comma list of pictures (TopicApi.sendTopic), or the attachments as a JSON array (ThemeApi.shareToBjq), each
	 * with its source_url and type, a picture (1001) with its thumb_url, a voice (1002) or a document (1003) as its
	 * file's extension (amr, mp3, doc…).
	 */
	private static List<JsonObject> attachments(String imgUrls) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (imgUrls == null || !imgUrls.trim().startsWith("[")) {
			for (String url : split(imgUrls)) {
				list.add(attachment("thumb", url, url));
			}
			return list;
		}
		for (JsonElement e : JsonParser.parseString(imgUrls).getAsJsonArray()) {
			JsonObject d = e.getAsJsonObject();
			String url = SchoolServer.s(d, "source_url");
			if ("1001".equals(SchoolServer.s(d, "type"))) {
				list.add(attachment("thumb", url, SchoolServer.s(d, "thumb_url")));
			} else {
				String file = url.substring(url.lastIndexOf('/') + 1);
				list.add(attachment(file.substring(file.lastIndexOf('.') + 1).toLowerCase(), url, null));
			}
		}
		return list;
	}

	/** A topic's attachment: "thumb" for a picture, as AttachTypeUtil.isImageAttach takes it. */
	private static JsonObject attachment(String filetype, String url, String thumb) {
		JsonObject a = new JsonObject();
		a.addProperty("filetype", filetype);
		a.addProperty("fileurl", url);
		a.addProperty("thumb", thumb);
		return a;
	}

	/**
	 * Serves an attachment's kept file (its fileurl's name, as ChatAnswers keeps uploads) also at /&lt;id&gt;.original,
	 * where TopicAdapter plays a voice from (TopicAttach.getSource on the hdxx host).
	 */
	private void serveOriginal(JsonObject a) {
		String url = SchoolServer.s(a, "fileurl");
		final Map<String, String> file = Collections.singletonMap("name", url.substring(url.indexOf("name=") + 5));
		s.answerPath("/" + SchoolServer.s(a, "id") + ".original", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) throws Exception {
				return s.answerOf(ChatAnswers.FILE_PATH).answer(file);
			}
		});
	}

	/** A share of another part (a homework submission, HomeworkAnswers' url_bjq_share) as a topic of each class. */
	static int share(JsonObject u, String classIds, String content, String imgUrls) {
		return current.post(u, split(classIds), content, imgUrls);
	}

	private void registerCircle() {
		// TopicApi.queryTopics (TopicInfoParser): newest first; bDate → newer ones, aDate → older ones
		s.answerPath(BJQ_QUERY, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.userByName(p.get("username"));
				String classId = p.get("classid");
				if (u == null || classId == null || !inClass(u, classId)) {
					return bjqCode(BJQ_REFUSED, "没有这个班级的权限");
				}
				String bDate = p.get("bDate");
				String aDate = p.get("aDate");
				boolean self = "1".equals(p.get("isSelf"));
				int limit = parseInt(p.get("limit"), 30);
				List<JsonObject> page = new ArrayList<JsonObject>();
				String maxUpdate = "";
				synchronized (NoticeAnswers.this) {
					for (int i = topics.size() - 1; i >= 0; i--) {
						JsonObject t = topics.get(i);
						String at = SchoolServer.s(t, "createtime");
						if (!classId.equals(SchoolServer.s(t, "classid"))
								|| self && !SchoolServer.s(t, "username").equals(SchoolServer.s(u, "name"))
								|| bDate != null && !bDate.isEmpty() && at.compareTo(bDate) <= 0
								|| aDate != null && !aDate.isEmpty() && at.compareTo(aDate) >= 0) {
							continue;
						}
						page.add(t.deepCopy());
					}
				}
				boolean more = page.size() > limit;
				if (more) {
					page = page.subList(0, limit);
				}
				JsonArray items = new JsonArray();
				for (JsonObject t : page) {
					items.add(t);
					if (SchoolServer.s(t, "updatetime").compareTo(maxUpdate) > 0) {
						maxUpdate = SchoolServer.s(t, "updatetime");
					}
				}
				JsonObject info = new JsonObject();
				info.addProperty("classId", classId);
				info.add("items", items);
				info.addProperty("limit", limit);
				info.addProperty("total", items.size());
				info.addProperty("maxUpdateTime", maxUpdate);
				JsonObject map = new JsonObject();
				map.addProperty("more", more);
				return bjqData(info, map);
			}
		});

		// TopicApi.queryTopicStatus (TopicStatusParser): the full comments and likes of the shown topics that
		// changed after maxUpdateTime
		s.answerPath(BJQ_STATUS, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String since = p.get("maxUpdateTime");
				JsonArray list = new JsonArray();
				synchronized (NoticeAnswers.this) {
					for (String id : split(p.get("ids"))) {
						JsonObject t = topicById(id);
						if (t == null || since != null && !since.isEmpty()
								&& SchoolServer.s(t, "updatetime").compareTo(since) <= 0) {
							continue;
						}
						JsonObject st = new JsonObject();
						st.addProperty("id", id);
						st.add("commList", t.get("commList").deepCopy());
						st.add("plList", t.get("plList").deepCopy());
						list.add(st);
					}
				}
				return bjqData(list, null);
			}
		});

		// TopicApi.sendTopic (multipart): says.content to each class of classidList, as pictures imgUrls (already
		// on a server) and each file part imgs (a photo on the phone), kept as the other uploads are
		s.answerPath(BJQ_SEND, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.userByName(p.get("username"));
				String content = p.get("says.content");
				List<String> classIds = split(p.get("classidList"));
				if (u == null) {
					return bjqCode(BJQ_REFUSED, "用户不存在");
				}
				String imgUrls = p.get("imgUrls");
				for (SchoolServer.Part part : s.fileParts()) {
					if ("imgs".equals(part.field)) {
						String kept = ChatAnswers.current.keep(part);
						imgUrls = imgUrls == null ? kept : imgUrls + "," + kept;
					}
				}
				if ((content == null || content.trim().isEmpty()) && imgUrls == null) {
					return bjqCode(BJQ_REFUSED, "内容不能为空");
				}
				int posted = post(u, classIds, content == null ? "" : content, imgUrls);
				return posted == 0 ? bjqCode(BJQ_REFUSED, "请选择班级") : bjqCode(BJQ_OK, "发表成功");
			}
		});

		s.answerPath(BJQ_DELETE, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (NoticeAnswers.this) {
					JsonObject t = topicById(p.get("id"));
					if (t == null) {
						return bjqCode(BJQ_REFUSED, "话题不存在");
					}
					if (!SchoolServer.s(t, "username").equals(p.get("username"))) {
						return bjqCode(BJQ_REFUSED, "只能删除自己的话题");
					}
					topics.remove(t);
				}
				return bjqCode(BJQ_OK, "删除成功");
			}
		});

		// TopicApi.likeTopic (TopicLikeParser): one like per user and topic
		s.answerPath(BJQ_LIKE, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.userByName(p.get("username"));
				synchronized (NoticeAnswers.this) {
					JsonObject t = topicById(p.get("resourceid"));
					if (u == null || t == null) {
						return bjqCode(BJQ_REFUSED, "话题不存在");
					}
					for (JsonElement e : t.getAsJsonArray("plList")) {
						if (SchoolServer.s(e.getAsJsonObject(), "username").equals(SchoolServer.s(u, "name"))) {
							return bjqData(e, null);
						}
					}
					JsonObject like = new JsonObject();
					like.addProperty("id", newId());
					like.addProperty("resourceid", SchoolServer.s(t, "id"));
					like.addProperty("username", SchoolServer.s(u, "name"));
					like.addProperty("truename", SchoolServer.s(u, "real_name"));
					like.addProperty("photourl", "");
					like.addProperty("createtime", newTime(BJQ_TIME));
					t.getAsJsonArray("plList").add(like);
					t.addProperty("likenum", t.getAsJsonArray("plList").size());
					t.addProperty("updatetime", SchoolServer.s(like, "createtime"));
					return bjqData(like, null);
				}
			}
		});

		// TopicApi.sendComment (TopicCommentParser): a comment, or a reply to comment pid
		s.answerPath(BJQ_COMMENT, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.userByName(p.get("username"));
				String content = p.get("content");
				synchronized (NoticeAnswers.this) {
					JsonObject t = topicById(p.get("resourceid"));
					if (u == null || t == null) {
						return bjqCode(BJQ_REFUSED, "话题不存在");
					}
					if (content == null || content.trim().isEmpty()) {
						return bjqCode(BJQ_REFUSED, "评论内容不能为空");
					}
					JsonObject c = new JsonObject();
					c.addProperty("id", newId());
					c.addProperty("resourceid", SchoolServer.s(t, "id"));
					c.addProperty("content", content);
					c.addProperty("pid", p.get("pid") == null ? "" : p.get("pid"));
					c.addProperty("reusername", p.get("reusername") == null ? "" : p.get("reusername"));
					c.addProperty("retruename", p.get("retruename") == null ? "" : p.get("retruename"));
					c.addProperty("username", SchoolServer.s(u, "name"));
					c.addProperty("truename", SchoolServer.s(u, "real_name"));
					c.addProperty("photourl", "");
					c.addProperty("classid", SchoolServer.s(t, "classid"));
					c.addProperty("createtime", newTime(BJQ_TIME));
					c.addProperty("comseq", t.getAsJsonArray("commList").size() + 1);
					t.getAsJsonArray("commList").add(c);
					t.addProperty("replynum", t.getAsJsonArray("commList").size());
					t.addProperty("updatetime", SchoolServer.s(c, "createtime"));
					return bjqData(c, null);
				}
			}
		});

		s.answerPath(BJQ_DELETE_COMMENT, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (NoticeAnswers.this) {
					JsonObject t = topicById(p.get("resourceid"));
					if (t == null) {
						return bjqCode(BJQ_REFUSED, "话题不存在");
					}
					JsonArray kept = new JsonArray();
					boolean found = false;
					for (JsonElement e : t.getAsJsonArray("commList")) {
						JsonObject c = e.getAsJsonObject();
						if (SchoolServer.s(c, "id").equals(p.get("id"))) {
							if (!SchoolServer.s(c, "username").equals(p.get("username"))) {
								return bjqCode(BJQ_REFUSED, "只能删除自己的评论");
							}
							found = true;
						} else if (!SchoolServer.s(c, "pid").equals(p.get("id"))) {
							kept.add(c);
						}
					}
					if (!found) {
						return bjqCode(BJQ_REFUSED, "评论不存在");
					}
					t.add("commList", kept);
					t.addProperty("replynum", kept.size());
					t.addProperty("updatetime", newTime(BJQ_TIME));
				}
				return bjqCode(BJQ_OK, "删除成功");
			}
		});
	}
}

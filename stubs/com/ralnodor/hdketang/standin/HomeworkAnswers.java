package com.ralnodor.hdketang.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnodor.hdketang.account.ApiPaths;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in of the school's servers (see SchoolServer), which no registry serves: homework. The
 * teacher's dashboard (extension resources url_get_tzts, online homework url_get_online_hw, preview homework
 * url_get_preview_hw), the course of the offline homework (url_get_corse_info), sending homework
 * (url_send_homework), the preview-homework feedback of a student (pls_url ApiPaths.COURSE_JOB_FK_PATH),
 * submitting and editing a submission (/homework/submitHomeworkWithParent, /homework/submitHomework,
 * /homework/updateHomework), the teacher's review of submissions in the homework circle (/homework/getThemeCount,
 * getThemeByType, getThemeStatus, getCommentDetail), the template library version
 * (url_get_tpl_version) and sharing a submission to the class circle (url_bjq_share); the reminder of unread
 * notices (/message/sendRemind) is NoticeAnswers'.
 * <p>
 * What the app posts is kept here (homework sent, submissions) and answered from; sent homework is also handed
 * to NoticeAnswers' lists for its receivers and their parents, who are pushed its notify, a submission is pushed
 * to the homework's teacher, and a share becomes a class-circle topic of each class named (NoticeAnswers). The
 * preview/online homework and extension resources, which teachers publish on the web platforms rather than in
 * the app, are derived from the seed (one per teacher and class, named after the teacher's subject).
 */
final class HomeworkAnswers {

	// Paths of com.ralnodor.hdketang.constant.ApiUrls (api_url). They are written out here: ApiUrls builds its
	// addresses once, when the class loads, from the signed-in user's domain, so touching it before the app
	// signs in (this part is registered when the server starts) would leave it without a host for good.
	static final String SUBMIT = "/homework/submitHomework";
	static final String SUBMIT_WITH_PARENT = "/homework/submitHomeworkWithParent";
	static final String UPDATE = "/homework/updateHomework";
	static final String THEME_COUNT = "/homework/getThemeCount";
	static final String THEME_BY_TYPE = "/homework/getThemeByType";
	static final String THEME_STATUS = "/homework/getThemeStatus";
	static final String COMMENT_DETAIL = "/homework/getCommentDetail";

	/** Version of the template library; the app sends the version it holds (message_tpl_no). */
	static final int TEMPLATE_VERSION = 3;

	/** homework sent by teachers (url_send_homework), oldest first */
	private static final List<JsonObject> homework = Collections.synchronizedList(new ArrayList<JsonObject>());
	/** submissions (themes) by id */
	private static final Map<String, JsonObject> submissions = Collections
			.synchronizedMap(new LinkedHashMap<String, JsonObject>());
	/** comments deleted and likes cancelled through /homework/getCommentDetail */
	private static final List<String> withdrawn = Collections.synchronizedList(new ArrayList<String>());
	/** ids are numbers, as the app reads them (a negative id is a draft of the app) */
	private static long nextId = System.currentTimeMillis();

	private HomeworkAnswers() {
	}

	/** The homework sent so far (for other parts, e.g. the lists of sent/received messages). */
	static List<JsonObject> sentHomework() {
		synchronized (homework) {
			return new ArrayList<JsonObject>(homework);
		}
	}

	/** The submissions so far (for other parts, e.g. the push of submitted homework). */
	static List<JsonObject> submissions() {
		synchronized (submissions) {
			return new ArrayList<JsonObject>(submissions.values());
		}
	}

	/**
	 * The submit state of a homework as HomeworkApi.getHomeworkStatus reads it (HWContentStatus.HwMsgsEntity,
	 * an entry of "hw_msgs" in the answer of /message/getStatisticalNums, which NoticeAnswers serves); null when
	 * the id is not a homework sent here. userIds (a parent's or student's ids) narrow it to their submissions.
	 */
	static JsonObject homeworkStatus(String messageId, String userIds) {
		JsonObject h = null;
		for (JsonObject x : sentHomework()) {
			if (SchoolServer.s(x, "message_id").equals(messageId)) {
				h = x;
			}
		}
		if (h == null) {
			return null;
		}
		List<String> only = new ArrayList<String>();
		for (String id : userIds == null ? new String[0] : userIds.split(",")) {
			if (!id.trim().isEmpty()) {
				only.add(id.trim());
			}
		}
		List<String> ids = new ArrayList<String>();
		List<String> parents = new ArrayList<String>();
		List<String> submitters = new ArrayList<String>();
		int total = 0;
		int marked = 0;
		for (JsonObject t : submissions()) {
			if (!SchoolServer.s(t, "message_id").equals(messageId) || !only.isEmpty()
					&& !only.contains(SchoolServer.s(t, "parent_id")) && !only.contains(SchoolServer.s(t, "submitter_id"))) {
				continue;
			}
			ids.add(SchoolServer.s(t, "id"));
			parents.add(SchoolServer.s(t, "parent_id"));
			submitters.add(SchoolServer.s(t, "submitter_id"));
			total += toInt(SchoolServer.s(t, "cost_time"), 0);
			marked += "1".equals(SchoolServer.s(t, "is_marking")) ? 1 : 0;
		}
		JsonObject e = new JsonObject();
		e.addProperty("message_id", messageId);
		e.addProperty("hw_ids", join(ids));
		e.addProperty("parent_ids", join(parents));
		e.addProperty("submitter_ids", join(submitters));
		e.addProperty("reciver_ids", SchoolServer.s(h, "recivers"));
		e.addProperty("avg_time", String.valueOf(ids.isEmpty() ? 0 : total / ids.size()));
		e.addProperty("is_marking", !ids.isEmpty() && marked == ids.size() ? "1" : "0");
		e.addProperty("is_submit", ids.isEmpty() ? 0 : 1);
		e.addProperty("read_num", ids.size());
		return e;
	}

	private static synchronized String newId() {
		return String.valueOf(nextId++);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static void register(final SchoolServer s) {
		s.onReset(new Runnable() {
			public void run() {
				homework.clear();
				submissions.clear();
				withdrawn.clear();
			}
		});

		// ---------------------------------------------------------------- the teacher's dashboard

		// ResourcesFromPCParser: {"messages":[{"content"}]}, newest first; content is a link to the resource
		s.answer("url_get_tzts", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				int size = toInt(p.get("page_size"), 10);
				JsonArray messages = new JsonArray();
				List<JsonObject> all = extensionResources(s, u);
				for (int i = all.size() - 1; i >= 0 && messages.size() < size; i--) {
					messages.add(all.get(i));
				}
				JsonObject body = new JsonObject();
				body.add("messages", messages);
				return SchoolServer.ok(body);
			}
		});

		// OnlineHomeworkParser: the teacher's latest online homework and how many of its students submitted
		s.answer("url_get_online_hw", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				if (u == null || !SchoolServer.TEACHER.equals(SchoolServer.s(u, "user_type"))) {
					return SchoolServer.ok(new JsonObject());
				}
				int students = 0;
				for (JsonObject c : s.classesOf(u)) {
					students += s.studentsOf(c).size();
				}
				JsonObject body = new JsonObject();
				body.addProperty("homeworkName", subjectOf(u) + "网上作业：" + lessons(u).get(0)[1]);
				body.addProperty("tnumpublished", students);
				body.addProperty("numsubmitted", 0);
				body.addProperty("avgDurationSec", 0);
				return SchoolServer.ok(body);
			}
		});

		// HomeworkPreviewParser: {"count","finishCount","item":{"name"}} of the teacher named by the sso ut
		s.answer("url_get_preview_hw", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = userByToken(s, p.get("ut"));
				if (u == null) {
					return SchoolServer.refused(401, "401", "ut 无效");
				}
				int count = 0;
				for (JsonObject c : s.classesOf(u)) {
					count += s.studentsOf(c).size();
				}
				JsonObject body = new JsonObject();
				body.addProperty("count", count);
				body.addProperty("finishCount", 0);
				JsonObject item = new JsonObject();
				item.addProperty("name", previewName(u));
				body.add("item", item);
				return SchoolServer.ok(body);
			}
		});

		// ---------------------------------------------------------------- preview-homework feedback

		// {"items":[{jobid, ret, flag, finishCount, count, activeTime}]} for the ids that are preview jobs
		s.answerPath(ApiPaths.COURSE_JOB_FK_PATH, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				// the student's account, or its student number (what StudentInfoDao holds as studentAccount)
				JsonObject student = s.userByName(p.get("username"));
				for (JsonObject u : s.users()) {
					if (student == null && SchoolServer.s(u, "student_number").equals(p.get("username"))) {
						student = u;
					}
				}
				JsonArray items = new JsonArray();
				String ids = p.get("ids");
				for (String id : ids == null ? new String[0] : ids.split(",")) {
					JsonObject job = previewJob(s, id.trim());
					if (job == null) {
						continue;
					}
					JsonObject c = s.classById(SchoolServer.s(job, "class_id"));
					JsonObject item = new JsonObject();
					item.addProperty("jobid", id.trim());
					item.addProperty("ret", "1");
					// nothing of a preview job is done in the app; no student has finished it yet
					item.addProperty("flag", 0);
					item.addProperty("finishCount", "0");
					item.addProperty("count", String.valueOf(s.studentsOf(c).size()));
					item.addProperty("activeTime", SchoolServer.s(job, "activeTime"));
					if (student == null || SchoolServer.s(student, "class").equals(SchoolServer.s(c, "id"))) {
						items.add(item);
					}
				}
				JsonObject body = new JsonObject();
				body.add("items", items);
				return SchoolServer.ok(body);
			}
		});

		// ---------------------------------------------------------------- sending homework

		// CourseChapterContentParser: the lesson the teacher is at (that of the last homework sent, else the first)
		s.answer("url_get_corse_info", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				String[] lesson = lessons(u).get(0);
				for (JsonObject h : sentHomework()) {
					String at = lessonOf(h);
					if (SchoolServer.s(h, "sender_id").equals(SchoolServer.s(u, "id")) && at != null) {
						for (String[] l : lessons(u)) {
							if (l[0].equals(at)) {
								lesson = l;
							}
						}
					}
				}
				JsonObject value = new JsonObject();
				value.addProperty("lessionId", lesson[0]);
				value.addProperty("lessionName", lesson[1]);
				value.addProperty("subjectCode", String.valueOf(subjectCode(u)));
				JsonObject body = new JsonObject();
				body.add("value", value);
				return SchoolServer.ok(body);
			}
		});

		// TeacherMessageParser: the homework as kept, with the server's message id
		s.answer("url_send_homework", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject sender = s.userById(p.get("sender_id"));
				if (sender == null || !SchoolServer.TEACHER.equals(SchoolServer.s(sender, "user_type"))) {
					return SchoolServer.refused(200, "1003", "只有老师可以布置作业");
				}
				List<String> receivers = new ArrayList<String>();
				String ids = p.get("receiver_user_ids");
				for (String id : ids == null ? new String[0] : ids.split(",")) {
					if (s.userById(id.trim()) != null && !receivers.contains(id.trim())) {
						receivers.add(id.trim());
					}
				}
				if (receivers.isEmpty()) {
					return SchoolServer.refused(200, "1004", "没有有效的接收人");
				}
				String text = p.get("text");
				try {
					JsonParser.parseString(text == null ? "" : text).getAsJsonObject();
				} catch (RuntimeException e) {
					return SchoolServer.refused(200, "1005", "作业内容无效");
				}
				JsonObject h = new JsonObject();
				h.addProperty("message_id", newId());
				h.addProperty("sender_id", SchoolServer.s(sender, "id"));
				h.addProperty("sender_type", SchoolServer.TEACHER);
				h.addProperty("receiver_type", p.get("receiver_type"));
				h.addProperty("receiver_id", join(receivers));
				h.addProperty("recivers", join(receivers));
				h.addProperty("message_type", p.get("message_type"));
				h.addProperty("subject", p.get("subject"));
				h.addProperty("school_id", p.get("school_id"));
				h.addProperty("is_individuation", p.get("is_individuation"));
				h.addProperty("text", text);
				// the receivers' lists (NoticeAnswers) give it to each receiver and a pupil's parents, who are
				// pushed the notify of its type (109 for offline homework) that makes their app pull it
				List<String> addressed = new ArrayList<String>(receivers);
				for (String id : receivers) {
					for (String parent : SchoolServer.list(s.userById(id), "parents")) {
						String parentId = SchoolServer.s(s.userByName(parent), "id");
						if (!parentId.isEmpty() && !addressed.contains(parentId)) {
							addressed.add(parentId);
						}
					}
				}
				h.addProperty("created_at", NoticeAnswers.addMessage(SchoolServer.s(h, "message_id"), p.get("message_type"),
						SchoolServer.s(sender, "id"), text, addressed));
				homework.add(h);
				for (String id : addressed) {
					PushAnswers.keep(s, id, PushAnswers.notifyMessage(PushAnswers.code(p.get("message_type")), null));
				}
				return SchoolServer.ok(h);
			}
		});

		// ---------------------------------------------------------------- submitting homework

		// ThemeMarkParser: the submission as kept
		s.answerPath(SUBMIT_WITH_PARENT, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return submit(s, p, false);
			}
		});
		s.answerPath(UPDATE, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				return submit(s, p, true);
			}
		});
		// editing a submission: message_id is the submission's id; the answer is read as a MessageTheme
		s.answerPath(SUBMIT, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject t = submissions.get(p.get("message_id"));
				if (t == null) {
					return SchoolServer.refused(200, "1006", "作业不存在");
				}
				if (!"0".equals(SchoolServer.s(t, "is_marking"))) {
					return SchoolServer.refused(200, "1007", "作业已批改，不能修改");
				}
				t.addProperty("content", p.get("content"));
				t.addProperty("cost_time", p.get("cost_time"));
				t.addProperty("updated_at", now());
				return SchoolServer.ok(asTheme(t));
			}
		});

		// ---------------------------------------------------------------- the homework circle

		// publishing (correcting) the chosen submissions: message_id = their ids, comma separated
		s.answerPath(THEME_COUNT, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				List<JsonObject> themes = themes(p.get("message_id"));
				if (themes == null) {
					return SchoolServer.ok(SchoolServer.status("0", "作业不存在"));
				}
				for (JsonObject t : themes) {
					t.addProperty("is_marking", "1");
				}
				return SchoolServer.ok(SchoolServer.status("1", "成功"));
			}
		});
		// taking back the "excellent" mark of a submission (type 2)
		s.answerPath(THEME_BY_TYPE, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				List<JsonObject> themes = themes(p.get("message_id"));
				if (themes == null) {
					return SchoolServer.ok(SchoolServer.status("0", "作业不存在"));
				}
				for (JsonObject t : themes) {
					t.addProperty("is_appraised", "0");
				}
				return SchoolServer.ok(SchoolServer.status("1", "成功"));
			}
		});
		// "correct all" of the homework circle: message_id is the homework; every submission of it is corrected
		s.answerPath(THEME_STATUS, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String id = p.get("message_id");
				boolean known = false;
				for (JsonObject h : sentHomework()) {
					known |= SchoolServer.s(h, "message_id").equals(id);
				}
				if (!known) {
					return SchoolServer.ok(SchoolServer.status("0", "作业不存在"));
				}
				for (JsonObject t : submissions()) {
					if (SchoolServer.s(t, "message_id").equals(id)) {
						t.addProperty("is_marking", "1");
					}
				}
				return SchoolServer.ok(SchoolServer.status("1", "成功"));
			}
		});
		// withdrawing a comment or a like of the signed-in user
		s.answerPath(COMMENT_DETAIL, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String id = p.get("comment_id");
				if (id == null || id.isEmpty() || s.userById(p.get("user_id")) == null) {
					return SchoolServer.ok(SchoolServer.status("0", "参数错误"));
				}
				withdrawn.add(id);
				return SchoolServer.ok(SchoolServer.status("1", "成功"));
			}
		});

		// the templates themselves (url_get_message_tpl_by_id, type 100 here) are served by NoticeAnswers
		// TemplateVerionInfo: success when the app holds the current version, else the current version_no
		s.answer("url_get_tpl_version", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				boolean current = String.valueOf(TEMPLATE_VERSION).equals(p.get("message_tpl_no"));
				JsonObject body = current ? SchoolServer.status("1", "已是最新")
						: SchoolServer.status("0", "模板有更新");
				body.addProperty("version_no", TEMPLATE_VERSION);
				return SchoolServer.ok(body);
			}
		});

		// ---------------------------------------------------------------- sharing to the class circle

		// BJQCodeMsg: {"status":200,"success":true,"message"}
		s.answer("url_bjq_share", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.userByName(p.get("username"));
				JsonObject body = new JsonObject();
				String classes = p.get("classidList");
				String content = p.get("says.content");
				if (u == null || classes == null || classes.isEmpty() || content == null || content.isEmpty()) {
					body.addProperty("status", 400);
					body.addProperty("success", false);
					body.addProperty("message", "分享内容或班级为空");
					return SchoolServer.ok(body);
				}
				for (String classId : classes.split(",")) {
					JsonObject c = s.classById(classId.trim());
					if (c == null || !s.classesOf(u).contains(c)) {
						body.addProperty("status", 403);
						body.addProperty("success", false);
						body.addProperty("message", "不是本班成员");
						return SchoolServer.ok(body);
					}
				}
				NoticeAnswers.share(u, classes, content, p.get("imgUrls"));
				body.addProperty("status", 200);
				body.addProperty("success", true);
				body.addProperty("message", "分享成功");
				return SchoolServer.ok(body);
			}
		});
	}

	// ------------------------------------------------------------------ submissions

	private static Object[] submit(SchoolServer s, Map<String, String> p, boolean late) {
		JsonObject h = null;
		for (JsonObject x : sentHomework()) {
			if (SchoolServer.s(x, "message_id").equals(p.get("message_id"))) {
				h = x;
			}
		}
		JsonObject parent = s.userById(p.get("parent_id"));
		if (h == null) {
			return SchoolServer.refused(200, "1006", "作业不存在");
		}
		if (parent == null) {
			return SchoolServer.refused(200, "1001", "用户不存在");
		}
		String endTime = endTimeOf(h);
		if (!late && endTime != null && System.currentTimeMillis() > Long.parseLong(endTime)) {
			return SchoolServer.refused(200, "1008", "已过提交截止时间");
		}
		String submitter = p.get("submitter_id");
		JsonObject t = null;
		synchronized (submissions) {
			for (JsonObject x : submissions.values()) {
				if (SchoolServer.s(x, "message_id").equals(SchoolServer.s(h, "message_id"))
						&& SchoolServer.s(x, "submitter_id").equals(submitter)) {
					t = x;
				}
			}
			if (t == null) {
				t = new JsonObject();
				t.addProperty("id", newId());
				t.addProperty("message_id", SchoolServer.s(h, "message_id"));
				t.addProperty("submitter_id", submitter);
				t.addProperty("parent_id", SchoolServer.s(parent, "id"));
				t.addProperty("is_marking", "0");
				t.addProperty("red_flower", "0");
				t.addProperty("is_appraised", "0");
				t.addProperty("recivers", SchoolServer.s(h, "sender_id"));
				t.addProperty("created_at", now());
				submissions.put(SchoolServer.s(t, "id"), t);
			}
		}
		t.addProperty("cost_time", p.get("cost_time"));
		t.addProperty("content", p.get("content"));
		t.addProperty("late", late ? "1" : "0");
		// the teacher's phone is told to pull the submission (notify 502 → ThemeSyncTask → url_push_queryHomework)
		JsonObject id = new JsonObject();
		id.addProperty("id", SchoolServer.s(t, "id"));
		JsonArray value = new JsonArray();
		value.add(id);
		PushAnswers.keep(s, SchoolServer.s(h, "sender_id"), PushAnswers.notifyMessage("502", value));
		return SchoolServer.ok(t);
	}

	/** The kept submissions of comma-separated ids; null when one of them is unknown. */
	private static List<JsonObject> themes(String ids) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			JsonObject t = submissions.get(id.trim());
			if (t == null) {
				return null;
			}
			result.add(t);
		}
		return result.isEmpty() ? null : result;
	}

	/** A submission in the field names of the app's MessageTheme (Gson). */
	private static JsonObject asTheme(JsonObject t) {
		JsonObject m = new JsonObject();
		m.addProperty("id", SchoolServer.s(t, "id"));
		m.addProperty("message_id", SchoolServer.s(t, "message_id"));
		m.addProperty("submitter_id", SchoolServer.s(t, "submitter_id"));
		m.addProperty("sender_id", SchoolServer.s(t, "parent_id"));
		m.addProperty("parent_id", SchoolServer.s(t, "parent_id"));
		m.addProperty("receivers", SchoolServer.s(t, "recivers"));
		m.addProperty("create_at", SchoolServer.s(t, "created_at"));
		m.addProperty("message_type", 9);
		m.addProperty("is_marking", toInt(SchoolServer.s(t, "is_marking"), 0));
		m.addProperty("cost_time", toInt(SchoolServer.s(t, "cost_time"), 0));
		m.addProperty("is_submit", 1);
		return m;
	}

	// ------------------------------------------------------------------ what teachers publish on the web

	/** The subject of a teacher (the seed's), 语文 when none. */
	private static String subjectOf(JsonObject u) {
		String subject = SchoolServer.s(u, "subject");
		return subject.isEmpty() ? "语文" : subject;
	}

	/** The app's subject code (util.CourseSubjects): 1 语文, 2 数学, 3 英语. */
	private static int subjectCode(JsonObject u) {
		String subject = subjectOf(u);
		return "数学".equals(subject) ? 2 : "英语".equals(subject) ? 3 : 1;
	}

	/** The lessons of the teacher's subject, {lessionId, lessionName}, in course order. */
	private static List<String[]> lessons(JsonObject u) {
		List<String[]> list = new ArrayList<String[]>();
		String subject = subjectOf(u);
		int code = subjectCode(u);
		for (int i = 1; i <= 3; i++) {
			list.add(new String[] { String.format("%d%02d", code, i), "一年级" + subject + "上册 第" + i + "课" });
		}
		return list;
	}

	private static String previewName(JsonObject teacher) {
		return subjectOf(teacher) + "预习：" + lessons(teacher).get(0)[1];
	}

	/** The preview job of one of the teacher's classes: id "yx" + class id + lesson id. */
	static JsonObject previewJob(SchoolServer s, String jobId) {
		for (JsonObject c : s.classes()) {
			for (JsonObject t : s.teachersOf(c)) {
				String[] lesson = lessons(t).get(0);
				if (("yx" + SchoolServer.s(c, "id") + lesson[0]).equals(jobId)) {
					JsonObject job = new JsonObject();
					job.addProperty("jobid", jobId);
					job.addProperty("class_id", SchoolServer.s(c, "id"));
					job.addProperty("teacher", SchoolServer.s(t, "name"));
					job.addProperty("name", previewName(t));
					job.addProperty("activeTime", "2024-09-02 08:00:00");
					return job;
				}
			}
		}
		return null;
	}

	/** The extension resources the teacher pushed from the PC (one per lesson of the subject). */
	private static List<JsonObject> extensionResources(SchoolServer s, JsonObject u) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (!SchoolServer.TEACHER.equals(SchoolServer.s(u, "user_type"))) {
			return list;
		}
		for (String[] lesson : lessons(u)) {
			JsonObject m = new JsonObject();
			m.addProperty("message_type", 4);
			m.addProperty("sender_id", SchoolServer.s(u, "id"));
			m.addProperty("content", "<a href=\"/static/html/teach_send.html?lession=" + lesson[0] + "\">"
					+ lesson[1] + " 拓展阅读</a>");
			list.add(m);
		}
		return list;
	}

	// ------------------------------------------------------------------ helpers

	private static JsonObject userByToken(SchoolServer s, String ut) {
		if (ut == null || ut.isEmpty()) {
			return null;
		}
		synchronized (s.sessions) {
			for (Map.Entry<String, String> e : s.sessions.entrySet()) {
				if (ut.equals(e.getValue())) {
					return s.userByName(e.getKey());
				}
			}
		}
		return null;
	}

	/** A field of the homework's text JSON (content, url, endTime, lessionId …), or null. */
	private static String textField(JsonObject h, String key) {
		try {
			JsonObject text = JsonParser.parseString(SchoolServer.s(h, "text")).getAsJsonObject();
			JsonElement e = text.get(key);
			return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String lessonOf(JsonObject h) {
		return textField(h, "lessionId");
	}

	private static String endTimeOf(JsonObject h) {
		String end = textField(h, "endTime");
		return end != null && end.matches("\\d+") ? end : null;
	}

	private static String join(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(id);
		}
		return sb.toString();
	}

	private static int toInt(String v, int fallback) {
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}

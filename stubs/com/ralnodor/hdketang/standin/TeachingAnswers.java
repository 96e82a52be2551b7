package com.ralnodor.hdketang.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnodor.hdketang.api.request.AdvertisingApi;
import com.ralnodor.hdketang.api.request.ParentFriendApi;
import com.ralnodor.hdketang.net.request.AppHintsRequester;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in of the school's servers (see SchoolServer), which no registry serves: the teaching-app
 * tab and the teaching files. It answers the per-app grant config (url_homework_pdGrant: the paid modules are
 * refused while the user's purchase is unpaid, the default; a test may mark a user paid), the app badges
 * (url_homework_getRedDot: the teaching-disk app is new while the user has cloud resources not fetched yet), the
 * tab's ads, the newest "parent-child world" news id and the app hints (paths the app holds as constants), and
 * the cloud course resources: textbook versions of the teacher's subject and classes, their chapters, the
 * resources of each chapter (paged), their download addresses, and the files themselves.
 */
final class TeachingAnswers {

	/** Where the resource files are served (the address given by the fileUrl answers), plus "." and the format. */
	static final String FILE_PATH = "/api/cloud/resource/file";
	/** ResourceOpener's paths: a resource's description by its code (recommendations) or id (online favorites) */
	static final String RESOURCE_BY_RCODE = "/resource/getResourceByRcode";
	static final String RESOURCE_BY_ID = "/resource/getResourceById";
	/** the school's own back office: recommends a cloud resource to a class (a message of type 5 or 11) */
	static final String RECOMMEND = "/recommend/send";

	/** The part serving this server (for the other parts: online favorites are the user's cloud resources). */
	static TeachingAnswers current;

	/** The modules sold to teachers and to parents (app titles as the tab shows them → app number). */
	static final Map<String, String> PAID_TEACHER_APPS = new LinkedHashMap<String, String>();
	static final Map<String, String> PAID_PARENT_APPS = new LinkedHashMap<String, String>();
	static {
		PAID_TEACHER_APPS.put("课堂教学", "T02");
		PAID_TEACHER_APPS.put("随堂训练", "T03");
		PAID_TEACHER_APPS.put("教学分析", "T05");
		PAID_PARENT_APPS.put("同步学习", "P01");
		PAID_PARENT_APPS.put("有效提分", "P03");
		PAID_PARENT_APPS.put("名师微课", "P04");
	}

	/** The tip shown for a refused module. */
	static final String NO_GRANT_TIP = "该应用需要开通后使用，请联系学校或订购服务";

	/** The app type of the teaching disk (ActionCode.CLOUD_DISK) whose badge follows the cloud resources. */
	static final int CLOUD_DISK_TYPE = 0x100D;

	static final String[] TERMS = { "上册" };
	static final String[] CHAPTERS = { "第一单元", "第二单元", "第三单元" };
	/** kinds of resources of each chapter: title suffix, format */
	static final String[][] KINDS = { { "教案", "txt" }, { "课件说明", "html" }, { "课堂练习", "txt" } };

	/** user name → the book the user chose last (the "seted" of the versions answer) */
	private final Map<String, String> chosenBook = Collections.synchronizedMap(new HashMap<String, String>());
	/** user name → rcodes whose file address the user asked for (to sync them) */
	private final Map<String, Set<String>> fetched = Collections.synchronizedMap(new HashMap<String, Set<String>>());
	/** the news of the parent-child world, newest last: id → title */
	private final Map<Integer, String> news = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());

	private final SchoolServer s;

	private TeachingAnswers(SchoolServer s) {
		this.s = s;
		seedNews();
	}

	private void seedNews() {
		news.clear();
		news.put(101, "开学第一课：亲子共读");
		news.put(102, s.seed.getAsJsonObject("school").get("name").getAsString() + "亲子运动会报名开始");
	}

	static void register(final SchoolServer s) {
		final TeachingAnswers t = new TeachingAnswers(s);
		current = t;
		s.onReset(new Runnable() {
			public void run() {
				t.chosenBook.clear();
				t.fetched.clear();
				t.seedNews();
			}
		});

		// AppStateRepository.parseGrantConfig: {"body":{"tip","appIdNumberMap","appIdNameMap","appNumbersNoGrant"}}
		s.answer("url_homework_pdGrant", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				return SchoolServer.ok(t.grantConfig(u));
			}
		});

		// TeachingApplistActivity.MessageStateSyncTask: {"hw_msgs":[{"type","code"}]}, code 1 = nothing new
		s.answer("url_homework_getRedDot", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				JsonArray states = new JsonArray();
				if (SchoolServer.TEACHER.equals(SchoolServer.s(u, "user_type"))) {
					Set<String> seen = t.fetchedBy(SchoolServer.s(u, "name"));
					boolean unseen = false;
					for (JsonObject r : t.resourcesOf(u)) {
						if (!seen.contains(SchoolServer.s(r, "rcode"))) {
							unseen = true;
							break;
						}
					}
					JsonObject st = new JsonObject();
					st.addProperty("type", CLOUD_DISK_TYPE);
					st.addProperty("code", unseen ? 2 : 1);
					states.add(st);
				}
				JsonObject body = new JsonObject();
				body.add("hw_msgs", states);
				return SchoolServer.ok(body);
			}
		});

		// AdvertisingInfoParser: {"status":{...}} when the app has the newest ads, else the ads
		s.answerPath(AdvertisingApi.PATH_ADVERTISING, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonArray items = t.ads(p.get("user_type"));
				String version = String.valueOf(Math.abs(items.toString().hashCode()));
				if (version.equals(p.get("ads_no"))) {
					return SchoolServer.ok(SchoolServer.status("1", "没有新的广告"));
				}
				JsonObject body = new JsonObject();
				body.addProperty("version_no", version);
				body.addProperty("created_at", "2024-09-01 08:00:00");
				body.addProperty("message_type", "ads");
				body.addProperty("message_content", items.toString());
				return SchoolServer.ok(body);
			}
		});

		// ParentFriendNewsIdParser: the plain id of the newest news
		s.answerPath(ParentFriendApi.PATH_NEWEST_NEWS_ID, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				int newest = 0;
				synchronized (t.news) {
					for (Integer id : t.news.keySet()) {
						newest = Math.max(newest, id);
					}
				}
				return new Object[] { 200, String.valueOf(newest) };
			}
		});

		// AppHintsParser: {"tips":{"zxzbtip","change_card_mobile_tip"}}
		s.answerPath(AppHintsRequester.PATH_APP_HINTS, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String school = SchoolServer.s(s.seed.getAsJsonObject("school"), "name");
				JsonObject tips = new JsonObject();
				tips.addProperty("zxzbtip", "转班或转校请先联系" + school + "的班主任，由学校在平台上办理。");
				tips.addProperty("change_card_mobile_tip", "更换学生卡号码后，请在“学生信息”里同步新号码。");
				JsonObject body = new JsonObject();
				body.add("tips", tips);
				return SchoolServer.ok(body);
			}
		});

		// CourseVersionParser: [{"result":n,"seted":bookId,"rtnArray":[versions]}]
		s.answer("url_cloud_course_versions", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				JsonArray books = u == null ? new JsonArray() : t.booksOf(u);
				JsonObject body = new JsonObject();
				body.addProperty("result", books.size());
				String seted = u == null ? null : t.chosenBook.get(SchoolServer.s(u, "name"));
				if (seted == null && books.size() > 0) {
					seted = SchoolServer.s(books.get(0).getAsJsonObject(), "bookId");
				}
				body.addProperty("seted", seted == null ? "" : seted);
				body.add("rtnArray", books);
				JsonArray wrapped = new JsonArray();
				wrapped.add(body);
				return SchoolServer.ok(wrapped);
			}
		});

		// CourseDirectoryParser: {"classes":[the book itself, then its chapters]}
		s.answer("url_cloud_course_directory", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				String bookId = p.get("bookId");
				JsonObject book = u == null ? null : t.book(u, bookId);
				if (book == null) {
					return SchoolServer.refused(200, "404", "没有这本教材");
				}
				t.chosenBook.put(SchoolServer.s(u, "name"), bookId);
				JsonArray classes = new JsonArray();
				classes.add(t.directory(bookId, "0", SchoolServer.s(book, "version") + SchoolServer.s(book, "subject"),
						"0"));
				for (int i = 0; i < CHAPTERS.length; i++) {
					classes.add(t.directory(bookId + "-" + (i + 1), bookId, CHAPTERS[i], "1"));
				}
				JsonObject body = new JsonObject();
				body.add("classes", classes);
				return SchoolServer.ok(body);
			}
		});

		// CloudResourceParser: {"total","page","totalPage","data":[resources]}
		s.answer("url_cloud_course_resources", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				String code = p.get("code");
				List<JsonObject> all = new ArrayList<JsonObject>();
				if (u != null && code != null) {
					for (JsonObject r : t.resourcesOf(u)) {
						if (code.equals(SchoolServer.s(r, "fcode"))) {
							all.add(r);
						}
					}
				}
				int page = Math.max(1, intOf(p.get("page"), 1));
				int size = Math.max(1, intOf(p.get("pageSize"), 20));
				int totalPage = Math.max(1, (all.size() + size - 1) / size);
				JsonArray data = new JsonArray();
				for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
					data.add(all.get(i));
				}
				JsonObject body = new JsonObject();
				body.addProperty("message", "");
				body.addProperty("total", all.size());
				body.addProperty("page", page);
				body.addProperty("totalPage", totalPage);
				body.add("data", data);
				return SchoolServer.ok(body);
			}
		});

		SchoolServer.Answer fileUrl = new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				JsonObject r = u == null ? null : t.resource(u, p.get("rcode"));
				if (r == null) {
					return SchoolServer.refused(200, "404", "资源不存在");
				}
				t.fetchedBy(SchoolServer.s(u, "name")).add(SchoolServer.s(r, "rcode"));
				JsonObject body = new JsonObject();
				body.addProperty("url", t.fileAddress(r));
				return SchoolServer.ok(body);
			}
		};
		s.answer("url_cloud_resource_fileUrl", fileUrl);
		s.answer("url_cloud_upload_fileUrl", fileUrl);

		// the file of a resource (text content, so that it passes the server's text answers unchanged); the path
		// ends in the file's format, as the app names a downloaded file by the extension of the address's path
		SchoolServer.Answer file = new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject r = t.resourceByCode(p.get("rcode"));
				if (r == null) {
					return new Object[] { 404, "no such resource" };
				}
				return new Object[] { 200, t.content(r) };
			}
		};
		for (String[] kind : KINDS) {
			s.answerPath(FILE_PATH + "." + kind[1], file);
		}

		// ResourceOpener.requestResource (rs_type, rcode, user_name = the recommender) and loadDescription (res_id =
		// an online favorite's resId, user_name): ResDescriptionXmlParser reads the resource's VCOM description,
		// whose first file address the app opens; an unknown resource gets no VCOM (the app's failure tip)
		s.answerPath(RESOURCE_BY_RCODE, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				boolean known = s.userByName(p.get("user_name")) != null;
				return t.description(known ? t.resourceByCode(p.get("rcode")) : null);
			}
		});
		s.answerPath(RESOURCE_BY_ID, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.userByName(p.get("user_name"));
				return t.description(u == null ? null : t.resource(u, p.get("res_id")));
			}
		});

		// the school's back office: a class's teacher (the first, as the recommender) recommends one of the
		// teacher's cloud resources (by its title) to the class's other teachers and its parents, sent as the app's
		// messages are (url_send_for_unxin: kept for the receivers' pull of the published messages)
		s.answerPath(RECOMMEND, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) throws Exception {
				JsonObject clazz = s.classById(p.get("class_id"));
				List<JsonObject> teachers = clazz == null ? new ArrayList<JsonObject>() : s.teachersOf(clazz);
				JsonObject r = null;
				for (JsonObject c : teachers.isEmpty() ? new ArrayList<JsonObject>() : t.resourcesOf(teachers.get(0))) {
					if (SchoolServer.s(c, "filename").equals(p.get("title"))) {
						r = c;
					}
				}
				if (r == null) {
					return SchoolServer.refused(200, "404", "资源不存在");
				}
				List<String> to = new ArrayList<String>();
				for (JsonObject u : teachers.subList(1, teachers.size())) {
					to.add(SchoolServer.s(u, "id"));
				}
				for (JsonObject u : s.parentsOf(clazz)) {
					to.add(SchoolServer.s(u, "id"));
				}
				JsonObject item = new JsonObject();
				item.addProperty("title", SchoolServer.s(r, "filename"));
				item.addProperty("content_url", t.fileAddress(r));
				item.addProperty("item_type", "1");
				item.addProperty("image_url", "");
				item.addProperty("rcode", SchoolServer.s(r, "rcode"));
				item.addProperty("format", SchoolServer.s(r, "rformat"));
				item.addProperty("studentId", SchoolServer.s(teachers.get(0), "name"));
				JsonArray content = new JsonArray();
				content.add(item);
				Map<String, String> message = new LinkedHashMap<String, String>();
				message.put("sender_id", SchoolServer.s(teachers.get(0), "id"));
				message.put("receiver_user_ids", String.join(",", to));
				message.put("message_type", p.containsKey("message_type") ? p.get("message_type") : "5");
				message.put("text", content.toString());
				return s.answerOf("url_send_for_unxin").answer(message);
			}
		});
	}

	/** The address where a resource's file is served. */
	String fileAddress(JsonObject r) {
		return "http://127.0.0.1:" + s.getPort() + FILE_PATH + "." + SchoolServer.s(r, "rformat") + "?rcode="
				+ enc(SchoolServer.s(r, "rcode")) + "&title=" + enc(SchoolServer.s(r, "filenamewithtype"));
	}

	/** A resource's description as ResDescriptionXmlParser reads it (no VCOM for none). */
	Object[] description(JsonObject r) {
		if (r == null) {
			return new Object[] { 200, "<result><errorCode>404</errorCode><errorMessage>资源不存在</errorMessage></result>" };
		}
		String name = SchoolServer.s(r, "filenamewithtype");
		String xml = "<VCOM><RCode>" + SchoolServer.s(r, "rcode") + "</RCode><RTitle>" + SchoolServer.s(r, "filename")
				+ "</RTitle><RAuthor>" + SchoolServer.s(r, "uploaderName") + "</RAuthor><RFormatMark>"
				+ SchoolServer.s(r, "rformat") + "</RFormatMark><bodLists><bodList><file_id>" + SchoolServer.s(r, "rcode")
				+ "</file_id><file_name>" + name + "</file_name><file_type>" + SchoolServer.s(r, "rformat")
				+ "</file_type><path>" + fileAddress(r).replace("&", "&amp;") + "</path></bodList></bodLists></VCOM>";
		return new Object[] { 200, xml };
	}

	// ------------------------------------------------------------------ grants

	JsonObject grantConfig(JsonObject u) {
		boolean teacher = SchoolServer.TEACHER.equals(SchoolServer.s(u, "user_type"));
		Map<String, String> paid = teacher ? PAID_TEACHER_APPS : PAID_PARENT_APPS;
		JsonObject idNumber = new JsonObject();
		JsonObject idName = new JsonObject();
		JsonArray noGrant = new JsonArray();
		boolean hasPaid = paid(SchoolServer.s(u, "name"));
		int i = 1;
		for (Map.Entry<String, String> e : paid.entrySet()) {
			String appId = "app" + (i++);
			idName.addProperty(appId, e.getKey());
			idNumber.addProperty(appId, e.getValue());
			if (!hasPaid) {
				noGrant.add(e.getValue());
			}
		}
		JsonObject body = new JsonObject();
		body.addProperty("tip", NO_GRANT_TIP);
		body.add("appIdNumberMap", idNumber);
		body.add("appIdNameMap", idName);
		body.add("appNumbersNoGrant", noGrant);
		JsonObject root = new JsonObject();
		root.add("body", body);
		return root;
	}

	/** Whether a test marked the user paid (SchoolServer.setPaid). */
	boolean paid(String userName) {
		return s.paid(userName);
	}

	// ------------------------------------------------------------------ ads

	/** The school's ads for a user type: items as AdvertisingInfoParser reads them. */
	JsonArray ads(String userType) {
		String school = SchoolServer.s(s.seed.getAsJsonObject("school"), "name");
		String host = "http://127.0.0.1:" + s.getPort();
		JsonArray items = new JsonArray();
		items.add(ad("1", school + "欢迎您", host + "/cms/uxin/help.html"));
		if (SchoolServer.TEACHER.equals(userType)) {
			items.add(ad("2", "授课助手：手机连接教学电脑", host + "/cms/uxin/help.html#teach"));
		} else {
			items.add(ad("3", "亲子天地：" + news.get(102), host + "/cms/uxin/help.html#news"));
		}
		return items;
	}

	private static JsonObject ad(String id, String title, String url) {
		JsonObject a = new JsonObject();
		a.addProperty("title", title);
		a.addProperty("batchId", "b" + id);
		a.addProperty("content_url", url);
		a.addProperty("item_id", id);
		a.addProperty("item_type", "1");
		a.addProperty("image_url", "");
		return a;
	}

	// ------------------------------------------------------------------ cloud resources

	/** The textbooks of a teacher: one per grade of the teacher's classes in the teacher's subject. */
	JsonArray booksOf(JsonObject u) {
		JsonArray books = new JsonArray();
		Set<String> grades = new HashSet<String>();
		String subject = SchoolServer.s(u, "subject");
		if (subject.isEmpty()) {
			return books;
		}
		for (JsonObject c : s.classesOf(u)) {
			String grade = SchoolServer.s(c, "gradeCode");
			if (!grades.add(grade)) {
				continue;
			}
			for (String term : TERMS) {
				JsonObject b = new JsonObject();
				String bookId = "bk" + grade + "-" + Math.abs(subject.hashCode() % 1000) + "-" + (Arrays.asList(TERMS)
						.indexOf(term) + 1);
				b.addProperty("bookId", bookId);
				b.addProperty("courseId", SchoolServer.s(c, "id"));
				b.addProperty("courseVersionId", "rj");
				b.addProperty("studyStage", "小学");
				b.addProperty("studyStageCode", "2");
				b.addProperty("grade", gradeName(grade));
				b.addProperty("gradeCode", grade);
				b.addProperty("term", term);
				b.addProperty("subject", subject);
				b.addProperty("version", "人教版");
				b.addProperty("versionCode", "rj");
				b.addProperty("pic", "");
				books.add(b);
			}
		}
		return books;
	}

	JsonObject book(JsonObject u, String bookId) {
		for (int i = 0; i < booksOf(u).size(); i++) {
			JsonObject b = booksOf(u).get(i).getAsJsonObject();
			if (SchoolServer.s(b, "bookId").equals(bookId)) {
				return b;
			}
		}
		return null;
	}

	JsonObject directory(String code, String pid, String name, String isUnit) {
		JsonObject d = new JsonObject();
		d.addProperty("code", code);
		d.addProperty("pid", pid);
		d.addProperty("name", name);
		d.addProperty("allname", name);
		d.addProperty("isUnit", isUnit);
		d.addProperty("endflag", "1");
		d.addProperty("order", code);
		return d;
	}

	/**
	 * The resources of all the teacher's books: for each chapter a lesson plan, a courseware note and an
	 * exercise; the exercise is one a teacher of the class uploaded.
	 */
	List<JsonObject> resourcesOf(JsonObject u) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		JsonArray books = booksOf(u);
		for (int b = 0; b < books.size(); b++) {
			JsonObject book = books.get(b).getAsJsonObject();
			String bookId = SchoolServer.s(book, "bookId");
			JsonObject clazz = s.classById(SchoolServer.s(book, "courseId"));
			List<JsonObject> teachers = clazz == null ? new ArrayList<JsonObject>() : s.teachersOf(clazz);
			for (int c = 0; c < CHAPTERS.length; c++) {
				String fcode = bookId + "-" + (c + 1);
				for (int k = 0; k < KINDS.length; k++) {
					String name = SchoolServer.s(book, "subject") + CHAPTERS[c] + KINDS[k][0];
					JsonObject r = new JsonObject();
					r.addProperty("rcode", "rc" + fcode.replace("-", "") + (k + 1) + "00" + (k + 1));
					r.addProperty("fcode", fcode);
					r.addProperty("filename", name);
					r.addProperty("filenamewithtype", name + "." + KINDS[k][1]);
					r.addProperty("rformat", KINDS[k][1]);
					r.addProperty("filetype", KINDS[k][1]);
					r.addProperty("createtime", "2024-09-0" + (c + 1) + " 08:00:00");
					r.addProperty("seenum", "0");
					r.addProperty("uploaderName", k == 2 && !teachers.isEmpty() ? SchoolServer.s(teachers.get(0),
							"real_name") : "");
					r.addProperty("book", bookId);
					r.addProperty("bookName", SchoolServer.s(book, "grade") + SchoolServer.s(book, "term")
							+ SchoolServer.s(book, "subject"));
					list.add(r);
				}
			}
		}
		return list;
	}

	JsonObject resource(JsonObject u, String rcode) {
		for (JsonObject r : resourcesOf(u)) {
			if (SchoolServer.s(r, "rcode").equals(rcode)) {
				return r;
			}
		}
		return null;
	}

	JsonObject resourceByCode(String rcode) {
		for (JsonObject u : s.users()) {
			JsonObject r = resource(u, rcode);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** The text of a resource: a lesson outline of the chapter (some kilobytes, as a real courseware file). */
	String content(JsonObject r) {
		String title = SchoolServer.s(r, "filename");
		String book = SchoolServer.s(r, "bookName");
		String by = SchoolServer.s(r, "uploaderName");
		StringBuilder text = new StringBuilder();
		String[] parts = { "教学目标", "重点难点", "教学准备", "导入", "新授", "练习", "小结", "作业" };
		for (int i = 0; i < parts.length; i++) {
			text.append(i + 1).append(". ").append(parts[i]).append("：").append(title).append("（").append(book)
					.append("）第").append(i + 1).append("环节，时间约五分钟，师生共同完成本环节的学习任务并记录要点。\n");
			for (int line = 1; line <= 3; line++) {
				text.append("   ").append(i + 1).append('.').append(line).append(" 活动").append(line)
						.append("：学生按小组读、说、写，教师巡视并个别指导，完成后交流反馈。\n");
			}
		}
		if ("html".equals(SchoolServer.s(r, "rformat"))) {
			return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
					+ "</h1><pre>" + text + "</pre></body></html>\n";
		}
		return title + "\n" + book + (by.isEmpty() ? "" : "\n上传：" + by) + "\n资源编号：" + SchoolServer.s(r, "rcode")
				+ "\n\n" + text;
	}

	Set<String> fetchedBy(String userName) {
		synchronized (fetched) {
			Set<String> set = fetched.get(userName);
			if (set == null) {
				set = Collections.synchronizedSet(new HashSet<String>());
				fetched.put(userName, set);
			}
			return set;
		}
	}

	static String gradeName(String code) {
		String[] names = { "一年级", "二年级", "三年级", "四年级", "五年级", "六年级" };
		try {
			int g = Integer.parseInt(code);
			return g >= 1 && g <= names.length ? names[g - 1] : code + "年级";
		} catch (NumberFormatException e) {
			return code + "年级";
		}
	}

	static int intOf(String v, int fallback) {
		try {
			return Integer.parseInt(v);
		} catch (Exception e) {
			return fallback;
		}
	}

	static String enc(String v) {
		try {
			return URLEncoder.encode(v, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			return v;
		}
	}
}

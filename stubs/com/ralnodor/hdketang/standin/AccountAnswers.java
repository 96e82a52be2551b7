package com.ralnodor.hdketang.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ralnodor.hdketang.api.account.AccountApi;
import com.ralnodor.hdketang.api.favorite.FavoriteService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in of the school's servers (see SchoolServer), which no registry serves: the account
 * and settings jobs. It answers the profile edits (nickname, avatar address), the area / school / class
 * lists of the transfer and registration screens, the class changes of teachers (add or drop a class) and
 * students (move to another class), and the online favorites.
 * <p>
 * Profile edits are kept here and also written on the seed user ("nick_name", "header_image_url"), for
 * SchoolServer.profile to read once it takes them from the seed.
 * <p>
 * Class changes are made on the seed itself (the classes' teacher lists, the students' class), so every
 * other answer of the server that reads the seed (single sign-on classes, school classes, contact groups)
 * follows them; a reset puts the seed back. The area tree is derived from the seed's area: the area has
 * one city, the city one district, and the district holds the seed's school (a primary school, stage "1").
 * Online favorites are the user's cloud resources (TeachingAnswers: those of a teacher's books), made on first
 * use and kept here, so a deleted one stays deleted until a reset; ResourceOpener opens one by its code.
 */
final class AccountAnswers {

	/** The stage code of the seed's school (StuStage.PRIMARY). */
	static final String SCHOOL_STAGE = "1";

	private AccountAnswers() {
	}

	static void register(final SchoolServer s) {
		final JsonArray seedClasses = s.seed.getAsJsonArray("classes").deepCopy();
		final JsonArray seedUsers = s.seed.getAsJsonArray("users").deepCopy();
		/** profile fields the user changed, by user id */
		final Map<String, Map<String, String>> edits = Collections
				.synchronizedMap(new HashMap<String, Map<String, String>>());
		/** online favorites by user name (made from the seed on first use) */
		final Map<String, List<JsonObject>> favorites = Collections
				.synchronizedMap(new HashMap<String, List<JsonObject>>());
		s.onReset(new Runnable() {
			public void run() {
				synchronized (s.seed) {
					s.seed.add("classes", seedClasses.deepCopy());
					s.seed.add("users", seedUsers.deepCopy());
				}
				edits.clear();
				favorites.clear();
			}
		});

		// ------------------------------------------------------------------ profile

		// UserProEditActivity: AccountApi.updateUserInfo (user_id, and the field edited: nick_name, real_name, sign,
		// verify_when_follow or sex, named as in the profile); UserParser reads "profile"
		s.answerPath(AccountApi.PATH_UPDATE_PROFILE, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				for (String field : new String[] { "nick_name", "real_name", "sign", "verify_when_follow", "sex" }) {
					String value = p.get(field);
					if (value != null && !value.trim().isEmpty()) {
						edit(edits, u).put(field, value.trim());
						u.addProperty(field, value.trim());
						return SchoolServer.ok(profileOf(s, edits, u));
					}
				}
				return SchoolServer.refused(200, "1003", "资料不能为空");
			}
		});
		// UserInfoActivity: after the upload, AccountApi.updateHeaderImage (user_id, header_image_url)
		s.answerPath(AccountApi.PATH_UPDATE_HEADER, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.requester(p);
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				String url = p.get("header_image_url");
				if (url == null || url.trim().isEmpty()) {
					return SchoolServer.refused(200, "1004", "头像地址为空");
				}
				edit(edits, u).put("header_image_url", url.trim());
				u.addProperty("header_image_url", url.trim());
				return SchoolServer.ok(profileOf(s, edits, u));
			}
		});

		// ------------------------------------------------------------------ areas, schools, classes

		// RegisterApi.queryCities / queryAreas (fid): CityListParser / AreaListParser read "rtns"
		s.answer("url_registe_queryArea", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject area = s.seed.getAsJsonObject("area");
				String root = SchoolServer.s(area, "areaId");
				String fid = p.get("fid") == null ? "" : p.get("fid").trim();
				JsonArray rtns = new JsonArray();
				if (fid.equals(root) || fid.equals(SchoolServer.s(area, "areaCode"))) {
					rtns.add(areaEntry(area, cityId(area), root, "0", "2", SchoolServer.s(area, "areaName") + "市"));
				} else if (fid.equals(cityId(area))) {
					rtns.add(areaEntry(area, districtId(area), cityId(area), "1", "3",
							SchoolServer.s(area, "areaName") + "城区"));
				}
				JsonObject body = new JsonObject();
				body.add("rtns", rtns);
				return SchoolServer.ok(body);
			}
		});
		// RegisterApi.querySchools (area_id, study_stage_code): SchoolListParser reads "rtns"
		s.answer("url_registe_querySchool", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject area = s.seed.getAsJsonObject("area");
				String areaId = p.get("area_id") == null ? "" : p.get("area_id").trim();
				String stage = p.get("study_stage_code");
				boolean inArea = areaId.equals(districtId(area)) || areaId.equals(cityId(area))
						|| areaId.equals(SchoolServer.s(area, "areaId"));
				JsonArray rtns = new JsonArray();
				if (inArea && (stage == null || stage.isEmpty() || SCHOOL_STAGE.equals(stage))) {
					JsonObject school = s.seed.getAsJsonObject("school");
					JsonObject e = new JsonObject();
					e.addProperty("schoolId", SchoolServer.s(school, "id"));
					e.addProperty("schoolName", SchoolServer.s(school, "name"));
					e.addProperty("stage", SCHOOL_STAGE);
					rtns.add(e);
				}
				JsonObject body = new JsonObject();
				body.add("rtns", rtns);
				return SchoolServer.ok(body);
			}
		});
		// RegisterApi.querySchoolClasses (school_id): GradeInfoParser reads
		// {"rtns":[{"gradeCode","gradeName","schoolClasses":{"classes":[…]}}]}
		s.answer("url_registe_querySchoolClass", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String schoolId = SchoolServer.s(s.seed.getAsJsonObject("school"), "id");
				Map<String, JsonArray> byGrade = new LinkedHashMap<String, JsonArray>();
				if (schoolId.equals(p.get("school_id"))) {
					for (JsonObject c : s.classes()) {
						String grade = SchoolServer.s(c, "gradeCode");
						if (!byGrade.containsKey(grade)) {
							byGrade.put(grade, new JsonArray());
						}
						JsonObject ci = classInfo(c);
						ci.addProperty("schoolId", schoolId);
						byGrade.get(grade).add(ci);
					}
				}
				JsonArray rtns = new JsonArray();
				for (Map.Entry<String, JsonArray> e : byGrade.entrySet()) {
					JsonObject classes = new JsonObject();
					classes.add("classes", e.getValue());
					JsonObject g = new JsonObject();
					g.addProperty("gradeCode", e.getKey());
					g.addProperty("gradeName", gradeName(e.getKey()));
					g.add("schoolClasses", classes);
					rtns.add(g);
				}
				JsonObject body = new JsonObject();
				body.add("rtns", rtns);
				return SchoolServer.ok(body);
			}
		});

		// SchoolApi.modifyTeacherClass (operType A/D, userName, school_id, grade_code, class_code, class_id):
		// CommonResponseResult {"success":"1"|"0","msg"}
		s.answer("url_tms_modifyTeacherClass", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject teacher = s.userByName(SchoolServer.first(p, "userName", "user_name"));
				if (teacher == null || !SchoolServer.TEACHER.equals(SchoolServer.s(teacher, "user_type"))) {
					return result("0", "不是教师账号");
				}
				synchronized (s.seed) {
					JsonObject c = findClass(s, p.get("school_id"), p.get("class_id"), p.get("grade_code"),
							p.get("class_code"));
					if (c == null) {
						return result("0", "班级不存在");
					}
					JsonArray teachers = c.getAsJsonArray("teachers");
					JsonPrimitive name = new JsonPrimitive(SchoolServer.s(teacher, "name"));
					String oper = p.get("operType");
					if ("A".equals(oper)) {
						if (teachers.contains(name)) {
							return result("0", "已经是该班的任课老师");
						}
						teachers.add(name);
						return result("1", "添加成功");
					} else if ("D".equals(oper)) {
						if (!teachers.remove(name)) {
							return result("0", "不是该班的任课老师");
						}
						return result("1", "删除成功");
					}
					return result("0", "未知的操作类型");
				}
			}
		});
		// SchoolApi.modifyStudentClass (userName = the student or a parent, studentAccount, school_id,
		// grade_code, class_code): moves the student to that class of the school
		s.answer("url_tms_modifyStudentClass", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject asker = s.userByName(SchoolServer.first(p, "userName", "user_name"));
				// the app sends the student number as the account (StudentInfoParser); a name is taken too
				JsonObject student = studentByAccount(s, p.get("studentAccount"));
				if (student == null || !SchoolServer.STUDENT.equals(SchoolServer.s(student, "user_type"))) {
					return result("0", "学生账号不存在");
				}
				if (asker == null || !(asker.equals(student)
						|| SchoolServer.list(student, "parents").contains(SchoolServer.s(asker, "name")))) {
					return result("0", "无权修改该学生的班级");
				}
				synchronized (s.seed) {
					JsonObject c = findClass(s, p.get("school_id"), null, p.get("grade_code"), p.get("class_code"));
					if (c == null) {
						return result("0", "班级不存在");
					}
					if (SchoolServer.s(c, "id").equals(SchoolServer.s(student, "class"))) {
						return result("0", "学生已在该班级");
					}
					student.addProperty("class", SchoolServer.s(c, "id"));
					return result("1", "转班成功");
				}
			}
		});

		// ------------------------------------------------------------------ online favorites

		// FavoriteService.loadFavorites (user_name, page, page_size): FavoriteListParser reads "ShouCangList"
		s.answerPath(FavoriteService.PATH_FAVORITE_LIST, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.userByName(p.get("user_name"));
				if (u == null) {
					return SchoolServer.refused(200, "1001", "用户不存在");
				}
				int page = Math.max(1, number(p.get("page"), 1));
				int size = Math.max(1, number(p.get("page_size"), 10));
				List<JsonObject> all = favoritesOf(s, favorites, u);
				JsonArray list = new JsonArray();
				synchronized (all) {
					for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
						list.add(all.get(i));
					}
				}
				JsonObject body = new JsonObject();
				body.add("ShouCangList", list);
				return SchoolServer.ok(body);
			}
		});
		// FavoriteService.deleteFavorite (user_name, favorite_id): FavoriteDeleteResultParser reads
		// {"Success":{"type","msg"}}
		s.answerPath(FavoriteService.PATH_FAVORITE_DELETE, new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				JsonObject u = s.userByName(p.get("user_name"));
				JsonObject success = new JsonObject();
				if (u == null) {
					success.addProperty("type", "0");
					success.addProperty("msg", "用户不存在");
				} else {
					List<JsonObject> all = favoritesOf(s, favorites, u);
					boolean removed = false;
					synchronized (all) {
						for (int i = 0; i < all.size(); i++) {
							if (SchoolServer.s(all.get(i), "id").equals(p.get("favorite_id"))) {
								all.remove(i);
								removed = true;
								break;
							}
						}
					}
					success.addProperty("type", removed ? "1" : "0");
					success.addProperty("msg", removed ? "删除成功" : "收藏不存在");
				}
				JsonObject body = new JsonObject();
				body.add("Success", success);
				return SchoolServer.ok(body);
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	private static Map<String, String> edit(Map<String, Map<String, String>> edits, JsonObject u) {
		synchronized (edits) {
			Map<String, String> m = edits.get(SchoolServer.s(u, "id"));
			if (m == null) {
				m = new HashMap<String, String>();
				edits.put(SchoolServer.s(u, "id"), m);
			}
			return m;
		}
	}

	/** {"profile":…} with the user's own changes over the seed's profile. */
	private static JsonObject profileOf(SchoolServer s, Map<String, Map<String, String>> edits, JsonObject u) {
		JsonObject profile = s.profile(u);
		Map<String, String> m = edits.get(SchoolServer.s(u, "id"));
		if (m != null) {
			synchronized (edits) {
				for (Map.Entry<String, String> e : m.entrySet()) {
					profile.addProperty(e.getKey(), e.getValue());
				}
			}
		}
		JsonObject body = new JsonObject();
		body.add("profile", profile);
		return body;
	}

	private static String cityId(JsonObject area) {
		return SchoolServer.s(area, "areaId") + ".01";
	}

	private static String districtId(JsonObject area) {
		return cityId(area) + ".01";
	}

	/** An AreaInfoEntity as City / Area read it. */
	private static JsonObject areaEntry(JsonObject area, String id, String fid, String isNode, String level,
			String name) {
		JsonObject e = new JsonObject();
		e.addProperty("areaId", id);
		e.addProperty("areaCode", id + ".");
		e.addProperty("areaname", name);
		e.addProperty("fullname", SchoolServer.s(area, "areaName") + " " + name);
		e.addProperty("fid", fid);
		e.addProperty("flag", "1");
		e.addProperty("isNode", isNode);
		e.addProperty("levelFlg", level);
		return e;
	}

	static JsonObject classInfo(JsonObject c) {
		JsonObject ci = new JsonObject();
		ci.addProperty("classId", SchoolServer.s(c, "id"));
		ci.addProperty("className", SchoolServer.s(c, "name"));
		ci.addProperty("classCode", SchoolServer.s(c, "code"));
		ci.addProperty("gradeCode", SchoolServer.s(c, "gradeCode"));
		return ci;
	}

	private static final String[] GRADE_NAMES = { "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private static String gradeName(String gradeCode) {
		int g = number(gradeCode, 0);
		return g >= 1 && g <= GRADE_NAMES.length ? GRADE_NAMES[g - 1] + "年级" : gradeCode + "年级";
	}

	/** A class of the seed's school by id, or else by grade code and class code. */
	private static JsonObject findClass(SchoolServer s, String schoolId, String classId, String gradeCode,
			String classCode) {
		if (schoolId != null && !schoolId.isEmpty()
				&& !schoolId.equals(SchoolServer.s(s.seed.getAsJsonObject("school"), "id"))) {
			return null;
		}
		for (JsonElement e : s.seed.getAsJsonArray("classes")) {
			JsonObject c = e.getAsJsonObject();
			if (classId != null && !classId.isEmpty()) {
				if (SchoolServer.s(c, "id").equals(classId)) {
					return c;
				}
			} else if (SchoolServer.s(c, "code").equals(classCode)
					&& (gradeCode == null || gradeCode.isEmpty() || SchoolServer.s(c, "gradeCode").equals(gradeCode))) {
				return c;
			}
		}
		return null;
	}

	private static JsonObject studentByAccount(SchoolServer s, String account) {
		if (account == null || account.isEmpty()) {
			return null;
		}
		for (JsonObject u : s.users()) {
			if (SchoolServer.STUDENT.equals(SchoolServer.s(u, "user_type"))
					&& (account.equals(SchoolServer.s(u, "name")) || account.equals(SchoolServer.s(u, "student_number")))) {
				return u;
			}
		}
		return null;
	}

	private static Object[] result(String success, String msg) {
		JsonObject body = new JsonObject();
		body.addProperty("success", success);
		body.addProperty("msg", msg);
		return SchoolServer.ok(body);
	}

	private static int number(String v, int fallback) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/** The user's online favorites: the user's cloud resources (TeachingAnswers), each by its code. */
	private static List<JsonObject> favoritesOf(SchoolServer s, Map<String, List<JsonObject>> favorites,
			JsonObject u) {
		synchronized (favorites) {
			String name = SchoolServer.s(u, "name");
			List<JsonObject> list = favorites.get(name);
			if (list == null) {
				list = Collections.synchronizedList(new ArrayList<JsonObject>());
				int n = 0;
				for (JsonObject r : TeachingAnswers.current.resourcesOf(u)) {
					n++;
					JsonObject f = new JsonObject();
					f.addProperty("id", SchoolServer.s(u, "id") + "-" + n);
					f.addProperty("resId", SchoolServer.s(r, "rcode"));
					f.addProperty("resTitle", SchoolServer.s(r, "filename"));
					f.addProperty("desc", SchoolServer.s(r, "bookName"));
					f.addProperty("menuCode", "1");
					f.addProperty("resFormt", SchoolServer.s(r, "rformat"));
					list.add(f);
				}
				favorites.put(name, list);
			}
			return list;
		}
	}
}

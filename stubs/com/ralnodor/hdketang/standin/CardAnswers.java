package com.ralnodor.hdketang.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in of the school's servers (see SchoolServer), which no registry serves: the student card
 * ("读联卡", card type 2) and the child watch (card type 5). It keeps, per seed student, one card: its number,
 * type and contact mobile, the study mode (走读/住校/半走读), the family numbers (亲情号), the safe areas
 * (fences), the voice/text messages and remote commands sent to the watch; and it answers the card's
 * location and daily track from a home and the school's place.
 * <p>
 * Cards are derived from the seed: a student with a {@code pat_card} keeps it with its {@code card_type}
 * (s_liming: 29000001, type 2); any other student gets a watch (type 5) numbered 86000000 + the student's id
 * to 15 digits (s_chenhong: 860000000003002). The school's record (url_student_detail_info, SchoolServer)
 * still gives the seed's card type, so the app shows the watch screens of those students only where a
 * screen is opened with the card. A card changed through /registe/changeStudentInfo keeps its new number and
 * contact mobile, and the school's record gives them ({@link #now}). A student
 * registered with a card (WatchAnswers) gets that card the same way ({@link #registered}).
 * <p>
 * Paths are the app's own constants (constant.ApiUrls, lbs http.ApiUrls), written here as their paths: those
 * classes build their addresses once from the signed-in host, so they must not load before the app signs in.
 * Refusals: the lbs paths answer {"error_code":n,"error_msg":…} (lbs ErrorHelper / ApiError), the /registe
 * and /user paths {"error":{"code","message"}}; no successful answer carries the word "error" (LbsRequest
 * takes any such body as a failure).
 */
final class CardAnswers {

	/** Card number prefix of derived watches (IMEI-like, 15 digits). */
	static final String WATCH_PREFIX = "86";
	/** Card numbers of the school's cards (type 2): 8 digits beginning 29. */
	static final String CARD_PREFIX = "29";

	/** The school's place (where every derived track spends the school day). */
	static final double SCHOOL_LAT = 39.9087;
	static final double SCHOOL_LON = 116.3975;

	/** One student's card and what was set on it. */
	static final class Card {
		final String student;
		String cardId;
		int type;
		String mobile;
		int liveInSchool;
		final List<JsonObject> family = new ArrayList<JsonObject>();
		final List<JsonObject> fences = new ArrayList<JsonObject>();
		int nextFenceId = 1;
		final List<JsonObject> sent = new ArrayList<JsonObject>();

		Card(String student) {
			this.student = student;
		}

		int familySlots() {
			return type == 2 ? 3 : 5;
		}
	}

	/** The part of the server started last, which a registration adds its card to ({@link #registered}). */
	private static volatile CardAnswers current;

	private final SchoolServer s;
	/** by student account name */
	private final Map<String, Card> cards = new LinkedHashMap<String, Card>();

	private CardAnswers(SchoolServer s) {
		this.s = s;
	}

	static void register(final SchoolServer s) {
		final CardAnswers part = new CardAnswers(s);
		current = part;
		part.seed();
		s.onReset(new Runnable() {
			public void run() {
				synchronized (part) {
					part.seed();
				}
			}
		});

		// ---- study mode and card info (constant.ApiUrls studentInfoUrl, replaceStudentInfoUrl, cardInfoUrl)
		s.answerPath("/user/getStudentInfo", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.cardOf(p.get("student_id"));
					if (c == null) {
						return SchoolServer.refused(200, "1002", "学生不存在");
					}
					JsonObject u = s.userByName(c.student);
					JsonObject body = new JsonObject();
					body.addProperty("student_id", SchoolServer.s(u, "student_number"));
					body.addProperty("student_name", SchoolServer.s(u, "real_name"));
					body.addProperty("live_in_school", String.valueOf(c.liveInSchool));
					return SchoolServer.ok(body);
				}
			}
		});
		s.answerPath("/user/replaceStudentInfo", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.cardOf(p.get("student_id"));
					if (c == null) {
						return SchoolServer.refused(200, "1002", "学生不存在");
					}
					if (!part.mayManage(s.requester(p), c)) {
						return SchoolServer.refused(200, "1003", "不是该学生的家长");
					}
					int mode;
					try {
						mode = Integer.parseInt(SchoolServer.first(p, "live_in_school"));
					} catch (RuntimeException e) {
						mode = -1;
					}
					if (mode < 0 || mode > 2) {
						return SchoolServer.refused(200, "1004", "住校状态不正确");
					}
					c.liveInSchool = mode;
					return SchoolServer.ok(SchoolServer.status("1", "修改成功"));
				}
			}
		});
		s.answerPath("/user/getCardInfo", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.cardOf(p.get("student_id"));
					if (c == null) {
						return SchoolServer.refused(200, "1002", "学生不存在");
					}
					JsonObject body = new JsonObject();
					body.addProperty("card_type", String.valueOf(c.type));
					body.addProperty("card_no", c.cardId);
					body.addProperty("mobile", c.mobile);
					return SchoolServer.ok(body);
				}
			}
		});

		// ---- family numbers (queryFamilyNumUrl, modifyFamilyNumUrl); FamilyCodeAllParser reads "data"
		s.answerPath("/registe/queryFamilyNum", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.cardOf(SchoolServer.first(p, "card_no", "student_id", "username"));
					if (c == null) {
						return SchoolServer.refused(200, "1002", "没有该卡");
					}
					String number = SchoolServer.s(s.userByName(c.student), "student_number");
					JsonArray data = new JsonArray();
					for (JsonObject f : c.family) {
						JsonObject o = new JsonObject();
						o.addProperty("sfnId", c.cardId + "-" + SchoolServer.s(f, "order"));
						o.addProperty("numberNickName", SchoolServer.s(f, "remark"));
						o.addProperty("familyNumber", SchoolServer.s(f, "mobile"));
						o.addProperty("studentNumber", number);
						o.addProperty("displayOrder", SchoolServer.s(f, "order"));
						o.addProperty("cuTime", SchoolServer.s(f, "time"));
						data.add(o);
					}
					JsonObject body = new JsonObject();
					body.add("data", data);
					return SchoolServer.ok(body);
				}
			}
		});
		s.answerPath("/registe/modifyFamilyNum", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.cardOf(SchoolServer.first(p, "card_no"));
					if (c == null) {
						c = part.cardOf(SchoolServer.first(p, "student_id", "username"));
					}
					if (c == null) {
						return SchoolServer.refused(200, "1002", "没有该卡");
					}
					List<JsonObject> given = new ArrayList<JsonObject>();
					try {
						for (JsonElement e : JsonParser.parseString(p.get("family_nums")).getAsJsonArray()) {
							given.add(e.getAsJsonObject());
						}
					} catch (RuntimeException e) {
						return SchoolServer.refused(200, "1005", "亲情号格式不正确");
					}
					List<JsonObject> next = new ArrayList<JsonObject>();
					List<String> orders = new ArrayList<String>();
					for (JsonObject g : given) {
						String order = SchoolServer.s(g, "order");
						String mobile = SchoolServer.s(g, "parent_mobile");
						int o;
						try {
							o = Integer.parseInt(order);
						} catch (RuntimeException e) {
							o = 0;
						}
						if (o < 1 || o > c.familySlots() || orders.contains(order)) {
							return SchoolServer.refused(200, "1006", "亲情号序号不正确: " + order);
						}
						if (!mobile.matches("\\d{8,15}")) {
							return SchoolServer.refused(200, "1007", "号码不正确: " + mobile);
						}
						orders.add(order);
						next.add(family(o, mobile, SchoolServer.s(g, "remark")));
					}
					c.family.clear();
					c.family.addAll(next);
					return SchoolServer.ok(SchoolServer.status("1", "修改成功"));
				}
			}
		});

		// ---- the card's contact number
		s.answerPath("/lbs/v1/card/student/mobile", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.lbsCard(p);
					if (c == null) {
						return lbsRefused(10002, "没有该卡");
					}
					JsonObject body = new JsonObject();
					body.addProperty("mobile", c.mobile);
					return SchoolServer.ok(body);
				}
			}
		});
		// ---- change the contact number or the card (LbsHttpClient replaceContactNumber, replaceCard)
		s.answerPath("/registe/changeStudentInfo", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.cardOf(SchoolServer.first(p, "student_account"));
					if (c == null) {
						return SchoolServer.refused(200, "1002", "学生不存在");
					}
					if (!part.mayManage(s.userById(p.get("user_id")), c)) {
						return SchoolServer.refused(200, "1003", "不是该学生的家长");
					}
					String type = SchoolServer.first(p, "replaceType");
					if ("studentContactNumber".equals(type)) {
						if (!c.cardId.equals(p.get("oldCardCode"))) {
							return SchoolServer.refused(200, "1008", "卡号不符");
						}
						String mobile = SchoolServer.first(p, "contactNumber");
						if (mobile == null || !mobile.matches("1\\d{10}")) {
							return SchoolServer.refused(200, "1007", "号码不正确");
						}
						c.mobile = mobile;
						return SchoolServer.ok(SchoolServer.status("1", "联系电话修改成功"));
					}
					if ("card".equals(type)) {
						if (!c.cardId.equals(p.get("oldCardCode"))) {
							return SchoolServer.refused(200, "1008", "原卡号不符");
						}
						String sn = SchoolServer.first(p, "cardCode");
						int newType = cardTypeOf(sn);
						if (newType != c.type) {
							return SchoolServer.refused(200, "1009", "新卡与原卡类型不同");
						}
						Card holder = part.cardOf(sn);
						if (holder != null && holder != c) {
							return SchoolServer.refused(200, "1010", "该卡已被绑定");
						}
						c.cardId = sn;
						return SchoolServer.ok(SchoolServer.status("1", "换卡成功"));
					}
					return SchoolServer.refused(200, "1011", "不支持的修改类型");
				}
			}
		});
		// ---- the scanned or typed card number (SnCache.checkSnValid, sn_pat_code); ScanActivity reads
		// error_code/error_msg or card_id, sn, type, card_type
		s.answer("url_regeist_snvalid", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					String sn = SchoolServer.first(p, "sn_pat_code");
					int type = cardTypeOf(sn);
					if (type == 0) {
						return snRefused(1, "无效的卡号");
					}
					if (part.cardOf(sn) != null) {
						return snRefused(2, "该卡已被绑定");
					}
					JsonObject body = new JsonObject();
					body.addProperty("card_id", sn);
					body.addProperty("sn", sn);
					body.addProperty("type", String.valueOf(type));
					body.addProperty("card_type", String.valueOf(type));
					return SchoolServer.ok(body);
				}
			}
		});
		// registration: a new card with the student's mobile (SnCache.checkCardAndMobile)
		s.answer("url_regeist_checkcardandmobile", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					String sn = SchoolServer.first(p, "card_no");
					String mobile = SchoolServer.first(p, "student_mobile");
					if (cardTypeOf(sn) == 0) {
						return snRefused(1, "无效的卡号");
					}
					if (part.cardOf(sn) != null) {
						return snRefused(2, "该卡已被绑定");
					}
					if (mobile == null || !mobile.matches("1\\d{10}")) {
						return snRefused(3, "手机号不正确");
					}
					JsonObject body = new JsonObject();
					body.addProperty("card_no", sn);
					body.addProperty("student_mobile", mobile);
					body.addProperty("card_type", String.valueOf(cardTypeOf(sn)));
					return SchoolServer.ok(body);
				}
			}
		});

		// ---- where the child is now (GDLbsActivity: v1, AGDLbsActivity: pqv1); LocInfoBean
		SchoolServer.Answer current = new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.lbsCard(p);
					if (c == null) {
						return lbsRefused(10002, "没有该卡");
					}
					if (!part.mayManage(s.userById(p.get("userId")), c)) {
						return lbsRefused(10003, "无权查看该卡");
					}
					Calendar now = Calendar.getInstance();
					return SchoolServer.ok(part.point(c, now));
				}
			}
		};
		s.answerPath("/lbs/v1/location/current", current);
		s.answerPath("/lbs/pqv1/location/current", current);

		// ---- the track of one day (TracksBean: count, points)
		SchoolServer.Answer history = new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) throws Exception {
				synchronized (part) {
					Card c = part.lbsCard(p);
					if (c == null) {
						return lbsRefused(10002, "没有该卡");
					}
					if (!part.mayManage(s.userById(p.get("userId")), c)) {
						return lbsRefused(10003, "无权查看该卡");
					}
					Date day;
					try {
						day = new SimpleDateFormat("yyyy-MM-dd").parse(p.get("date"));
					} catch (Exception e) {
						return lbsRefused(10004, "日期不正确");
					}
					JsonArray points = new JsonArray();
					Calendar t = Calendar.getInstance();
					t.setTime(day);
					t.set(Calendar.HOUR_OF_DAY, 7);
					Calendar end = Calendar.getInstance();
					end.setTime(day);
					end.set(Calendar.HOUR_OF_DAY, 18);
					Calendar now = Calendar.getInstance();
					// every quarter hour from 7:00 to 18:00, up to now
					while (!t.after(end) && !t.after(now)) {
						points.add(part.point(c, t));
						t.add(Calendar.MINUTE, 15);
					}
					JsonObject body = new JsonObject();
					body.addProperty("count", points.size());
					body.add("points", points);
					return SchoolServer.ok(body);
				}
			}
		};
		s.answerPath("/lbs/v1/location/history", history);
		s.answerPath("/lbs/pqv1/location/history", history);

		// ---- voice and text to the watch (ResultBean)
		s.answerPath("/lbs/pqv1/voice/send", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Object[] refusal = part.watchRefusal(p);
					if (refusal != null) {
						return refusal;
					}
					String url = SchoolServer.first(p, "voiceUrl");
					if (url == null) {
						return lbsRefused(10005, "没有语音");
					}
					JsonObject m = part.sent(p, "voice");
					m.addProperty("voiceUrl", url);
					m.addProperty("voiceType", nonNull(p.get("voiceType")));
					return SchoolServer.ok(succeed(true));
				}
			}
		});
		s.answerPath("/lbs/pqv1/text/send", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Object[] refusal = part.watchRefusal(p);
					if (refusal != null) {
						return refusal;
					}
					String content = SchoolServer.first(p, "content");
					if (content == null || content.trim().isEmpty()) {
						return lbsRefused(10006, "内容为空");
					}
					part.sent(p, "text").addProperty("content", content);
					return SchoolServer.ok(succeed(true));
				}
			}
		});

		// ---- remote commands (REQUEST_CODE_MESSAGE = CONTROL_UPDATE); the app reads a CodeMessage (Gson)
		s.answerPath("/lbs/pqv1/setting/control/update", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Object[] refusal = part.watchRefusal(p);
					if (refusal != null) {
						return refusal;
					}
					String control = SchoolServer.first(p, "control");
					String done;
					if ("12".equals(control)) {
						done = "已向手表下发查找指令";
					} else if ("13".equals(control)) {
						done = "已向手表下发关机指令";
					} else {
						return lbsRefused(10007, "不支持的指令: " + control);
					}
					part.sent(p, "control").addProperty("control", control);
					JsonObject body = new JsonObject();
					body.addProperty("code", "1");
					body.addProperty("message", done);
					return SchoolServer.ok(body);
				}
			}
		});

		// ---- safe areas (CircleAreaListBean: count, bounds[id, name, desc, lat, lon, radius])
		s.answerPath("/lbs/v1/bounds/all", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.lbsCard(p);
					if (c == null) {
						return lbsRefused(10002, "没有该卡");
					}
					JsonArray bounds = new JsonArray();
					for (JsonObject f : c.fences) {
						bounds.add(f);
					}
					JsonObject body = new JsonObject();
					body.addProperty("count", bounds.size());
					body.add("bounds", bounds);
					return SchoolServer.ok(body);
				}
			}
		});
		s.answerPath("/lbs/v1/bounds/add", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.lbsCard(p);
					if (c == null) {
						return lbsRefused(10002, "没有该卡");
					}
					try {
						String name = SchoolServer.first(p, "name");
						if (name == null) {
							return lbsRefused(10008, "区域名称为空");
						}
						c.fences.add(fence(c.nextFenceId++, name, nonNull(p.get("desc")), Double.parseDouble(p.get("lat")),
								Double.parseDouble(p.get("lon")), Integer.parseInt(p.get("radius"))));
					} catch (RuntimeException e) {
						return lbsRefused(10008, "区域参数不正确");
					}
					return SchoolServer.ok(succeed(true));
				}
			}
		});
		s.answerPath("/lbs/v1/bounds/del", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				synchronized (part) {
					Card c = part.lbsCard(p);
					if (c == null) {
						return lbsRefused(10002, "没有该卡");
					}
					String id = SchoolServer.first(p, "id");
					for (JsonObject f : c.fences) {
						if (SchoolServer.s(f, "id").equals(id)) {
							c.fences.remove(f);
							return SchoolServer.ok(succeed(true));
						}
					}
					return lbsRefused(10009, "没有该区域");
				}
			}
		});
	}

	// ------------------------------------------------------------------ the derived cards

	/** One card per seed student, from the seed (see the class comment). */
	private void seed() {
		cards.clear();
		for (JsonObject u : s.users()) {
			if (SchoolServer.STUDENT.equals(SchoolServer.s(u, "user_type"))) {
				addCard(u);
			}
		}
	}

	/** The card of a student registered with one (WatchAnswers): the card that later requests name. */
	static void registered(JsonObject student) {
		CardAnswers part = current;
		if (part != null) {
			synchronized (part) {
				part.addCard(student);
			}
		}
	}

	/** A student's card as it is now (its number and contact mobile changed through /registe/changeStudentInfo), or null. */
	static Card now(String student) {
		CardAnswers part = current;
		if (part == null) {
			return null;
		}
		synchronized (part) {
			return part.cards.get(student);
		}
	}

	/** A student's card as the seed gives it: its pat_card and card_type, else a watch. */
	private void addCard(JsonObject u) {
		String name = SchoolServer.s(u, "name");
		Card c = new Card(name);
		String pat = SchoolServer.s(u, "pat_card");
		int type = 0;
		try {
			type = Integer.parseInt(SchoolServer.s(u, "card_type"));
		} catch (RuntimeException e) {
			type = 0;
		}
		if (!pat.isEmpty() && type != 0) {
			c.cardId = pat;
			c.type = type;
		} else {
			String id = SchoolServer.s(u, "id");
			c.cardId = WATCH_PREFIX + "0000000000000".substring(0, 13 - Math.min(13, id.length())) + id;
			c.type = 5;
		}
		c.mobile = SchoolServer.s(u, "mobile");
		c.liveInSchool = 0;
		int order = 1;
		for (String parent : SchoolServer.list(u, "parents")) {
			JsonObject pu = s.userByName(parent);
			if (pu != null && order <= c.familySlots()) {
				c.family.add(family(order++, SchoolServer.s(pu, "mobile"), SchoolServer.s(pu, "real_name")));
			}
		}
		double[] home = home(u);
		c.fences.add(fence(c.nextFenceId++, "学校", SchoolServer.s(s.seed.getAsJsonObject("school"), "name"),
				SCHOOL_LAT, SCHOOL_LON, 300));
		c.fences.add(fence(c.nextFenceId++, "家", "", home[0], home[1], 200));
		cards.put(name, c);
	}

	/** The card a key names: a student account, a student number, or a card number. */
	Card cardOf(String key) {
		if (key == null || key.isEmpty()) {
			return null;
		}
		for (Card c : cards.values()) {
			JsonObject u = s.userByName(c.student);
			if (c.student.equals(key) || c.cardId.equals(key) || SchoolServer.s(u, "student_number").equals(key)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The card of an lbs request: its cardId, or, when the app has no card number for it (a card the school's
	 * record does not list), the first card of the requesting user's children.
	 */
	Card lbsCard(Map<String, String> p) {
		String cardId = SchoolServer.first(p, "cardId", "cardid");
		if (cardId != null) {
			return cardOf(cardId);
		}
		JsonObject u = s.userById(p.get("userId"));
		if (u == null) {
			return null;
		}
		if (SchoolServer.STUDENT.equals(SchoolServer.s(u, "user_type"))) {
			return cards.get(SchoolServer.s(u, "name"));
		}
		for (String child : SchoolServer.list(u, "children")) {
			if (cards.containsKey(child)) {
				return cards.get(child);
			}
		}
		return null;
	}

	/** A parent of the card's student, or the student. */
	boolean mayManage(JsonObject user, Card c) {
		if (user == null) {
			return false;
		}
		String name = SchoolServer.s(user, "name");
		return name.equals(c.student) || SchoolServer.list(user, "children").contains(c.student);
	}

	/** Why a watch command is refused (no card, not the user's child, not a watch), or null. */
	Object[] watchRefusal(Map<String, String> p) {
		Card c = lbsCard(p);
		if (c == null) {
			return lbsRefused(10002, "没有该卡");
		}
		if (!mayManage(s.userById(p.get("userId")), c)) {
			return lbsRefused(10003, "无权操作该卡");
		}
		if (c.type != 5) {
			return lbsRefused(10010, "该卡不是智能手表");
		}
		return null;
	}

	/** Records what was sent to a watch, and returns the record for its content. */
	JsonObject sent(Map<String, String> p, String kind) {
		JsonObject m = new JsonObject();
		m.addProperty("kind", kind);
		m.addProperty("userId", nonNull(p.get("userId")));
		m.addProperty("mobile", nonNull(p.get("mobile")));
		m.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		lbsCard(p).sent.add(m);
		return m;
	}

	/** The student's home: north-east of the school, a little apart for each student. */
	private static double[] home(JsonObject u) {
		int id;
		try {
			id = Integer.parseInt(SchoolServer.s(u, "id"));
		} catch (RuntimeException e) {
			id = 0;
		}
		return new double[] { SCHOOL_LAT + 0.004 + (id % 10) * 0.001, SCHOOL_LON + 0.006 + (id % 7) * 0.001 };
	}

	/**
	 * Where the card is at a time of day: at home until 7:30, on the way until 8:00, at school until 16:30,
	 * on the way home until 17:00, then at home (LocInfoBean: lat, lon, dataType 2 = network, elec volts,
	 * time).
	 */
	JsonObject point(Card c, Calendar at) {
		double[] home = home(s.userByName(c.student));
		int minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
		double f; // 0 = home, 1 = school
		if (minute < 450) {
			f = 0;
		} else if (minute < 480) {
			f = (minute - 450) / 30.0;
		} else if (minute < 990) {
			f = 1;
		} else if (minute < 1020) {
			f = 1 - (minute - 990) / 30.0;
		} else {
			f = 0;
		}
		JsonObject o = new JsonObject();
		o.addProperty("lat", home[0] + (SCHOOL_LAT - home[0]) * f);
		o.addProperty("lon", home[1] + (SCHOOL_LON - home[1]) * f);
		o.addProperty("dataType", 2);
		// the battery runs down over the day and is charged at night
		o.addProperty("elec", Math.round((4.1 - 0.4 * Math.min(1.0, minute / 1440.0)) * 100) / 100.0);
		o.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at.getTime()));
		return o;
	}

	// ------------------------------------------------------------------ answer shapes

	/** The card type of a card number: 8 digits beginning 29 → 2 (student card), 15 digits → 5 (watch). */
	static int cardTypeOf(String sn) {
		if (sn == null) {
			return 0;
		}
		if (sn.matches(CARD_PREFIX + "\\d{6}")) {
			return 2;
		}
		if (sn.matches("\\d{15}")) {
			return 5;
		}
		return 0;
	}

	static JsonObject family(int order, String mobile, String remark) {
		JsonObject f = new JsonObject();
		f.addProperty("order", String.valueOf(order));
		f.addProperty("mobile", mobile);
		f.addProperty("remark", remark == null ? "" : remark);
		f.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return f;
	}

	static JsonObject fence(int id, String name, String desc, double lat, double lon, int radius) {
		JsonObject f = new JsonObject();
		f.addProperty("id", id);
		f.addProperty("name", name);
		f.addProperty("desc", desc);
		f.addProperty("lat", lat);
		f.addProperty("lon", lon);
		f.addProperty("radius", radius);
		return f;
	}

	static JsonObject succeed(boolean ok) {
		JsonObject o = new JsonObject();
		o.addProperty("succeed", ok);
		return o;
	}

	/** An lbs refusal (ApiError → ErrorBean error_code, error_msg). */
	static Object[] lbsRefused(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error_code", code);
		o.addProperty("error_msg", message);
		return SchoolServer.ok(o);
	}

	/** A refusal of the card check (ScanActivity reads error_code > 0 and error_msg). */
	static Object[] snRefused(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error_code", String.valueOf(code));
		o.addProperty("error_msg", message);
		return SchoolServer.ok(o);
	}

	static String nonNull(String v) {
		return v == null ? "" : v;
	}
}

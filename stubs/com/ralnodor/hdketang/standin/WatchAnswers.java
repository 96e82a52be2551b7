package com.ralnodor.hdketang.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in of the school's servers (see SchoolServer), which no registry serves: the settings of
 * the student cards and child watches (the LBS "setting" paths of lbs.http.ApiUrls, the watch's family numbers
 * through /registe/changeParentMobile) and the registration of new accounts (SMS verify code, edu card check,
 * teacher and e-student-card registration, edu card order, SN check, registration grant, and the sso lookup of
 * the accounts bound to a mobile). Paths are those of lbs.http.ApiUrls, written out: that class builds its
 * addresses once from the signed-in host, so it must not load before the app signs in.
 * <p>
 * Cards: the seed has no watches, so each seed student is one card, numbered as CardAnswers numbers it (its
 * pat_card, else a watch 86 + the student's id to 15 digits); its settings start from what a new card holds
 * (family numbers = the student's parents' mobiles, school time 08:00-11:30 and 14:00-17:00, location every
 * 10 minutes, no white list, alarms or events) and are kept per card as the app changes them. Only the student
 * and its parents may read or change a card; the watch's result of a class-hours change is pushed to the parents
 * (channel "lbs", "setting"). Refusals: the lbs paths {"error_code","error_msg"}, the
 * registration paths {"error":{"code","message"},"message"} (Register2 reads the top-level message).
 * <p>
 * Registration: no SMS is sent; the code of each mobile is kept here ({@link #verifyCode}). The school's edu
 * cards are derived from the seed school: teacher cards T&lt;school id&gt;001..009 and student cards
 * S&lt;school id&gt;001..009, each with the initial password = its last 6 characters. A registered account
 * joins the server's users (seed "users") and signs in with its mobile and the mobile's last 6 digits.
 */
public final class WatchAnswers {

	/** The server whose state the static accessors read (the latest one registered). */
	private static volatile WatchAnswers current;

	/** The verify code last sent to a mobile (what the SMS would carry), or null when none was sent. */
	public static String verifyCode(String mobile) {
		WatchAnswers w = current;
		return w == null ? null : w.codes.get(mobile);
	}

	private static final String OK_MESSAGE = "设置成功";
	private static final int CARD_UNKNOWN = 20003;
	private static final int CARD_NOT_YOURS = 20004;
	private static final int BAD_VALUE = 20005;

	/** The settings of one card. */
	private static final class Card {
		final String id;
		final JsonObject student;
		final String[] family = new String[3];
		final List<String> whiteList = new ArrayList<String>();
		JsonArray muteRules;
		JsonArray schoolMode;
		int listen;
		int interval = 600;
		int powerKeyDisable;
		String scheduleOn = "07:00";
		String scheduleOff = "22:00";
		String scheduleState = "0";
		JsonObject classHours;
		JsonArray alarms = new JsonArray();
		final TreeMap<Integer, JsonObject> events = new TreeMap<Integer, JsonObject>();

		Card(String id, JsonObject student, List<JsonObject> parents) {
			this.id = id;
			this.student = student;
			for (int i = 0; i < family.length; i++) {
				family[i] = i < parents.size() ? SchoolServer.s(parents.get(i), "mobile") : "";
			}
			muteRules = schoolTime("01111100");
			// a school-mode card (type 0) has a 2-character rule (on/off, school mode), a Beidou card weekdays
			schoolMode = schoolTime("2".equals(SchoolServer.s(student, "card_type")) ? "01111100" : "01");
			classHours = new JsonObject();
			classHours.addProperty("startTimeAM", "08:00");
			classHours.addProperty("endTimeAM", "11:30");
			classHours.addProperty("startTimePM", "14:00");
			classHours.addProperty("endTimePM", "17:00");
			classHours.addProperty("rule", "01111100");
		}

		static JsonArray schoolTime(String rule) {
			JsonArray a = new JsonArray();
			a.add(period("08:00", "11:30", rule));
			a.add(period("14:00", "17:00", rule));
			return a;
		}

		static JsonObject period(String start, String end, String rule) {
			JsonObject o = new JsonObject();
			o.addProperty("startTime", start);
			o.addProperty("endTime", end);
			o.addProperty("rule", rule);
			return o;
		}

		/** The card version the school-mode screen reads: from V1.22 on a card repeats by weekday. */
		String version() {
			return "2".equals(SchoolServer.s(student, "card_type")) ? "V1.22" : "V1.21";
		}
	}

	/** An edu card of the school and the account registered with it. */
	private static final class EduCard {
		final String code;
		String password;
		String mobile;
		String account;
		String realName;
		JsonArray subjects = new JsonArray();
		JsonArray stages = new JsonArray();

		EduCard(String code) {
			this.code = code;
			this.password = code.substring(code.length() - 6);
		}

		boolean teacher() {
			return code.startsWith("T");
		}
	}

	private final SchoolServer s;
	private final Map<String, Card> cards = Collections.synchronizedMap(new HashMap<String, Card>());
	private final Map<String, String> codes = Collections.synchronizedMap(new HashMap<String, String>());
	/** mobile → edu card checked with that mobile's code (the registration that follows goes with it) */
	private final Map<String, String> checked = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, EduCard> eduCards = Collections.synchronizedMap(new LinkedHashMap<String, EduCard>());
	/** SNs of the cards registered here */
	private final List<String> registeredSns = Collections.synchronizedList(new ArrayList<String>());
	/** users registered here (in the seed's users until reset) */
	private final List<JsonObject> registered = Collections.synchronizedList(new ArrayList<JsonObject>());
	private final SecureRandom random = new SecureRandom();

	private WatchAnswers(SchoolServer s) {
		this.s = s;
		issueEduCards();
	}

	private void issueEduCards() {
		String school = SchoolServer.s(s.seed.getAsJsonObject("school"), "id");
		for (String prefix : new String[] { "T", "S" }) {
			for (int i = 1; i <= 9; i++) {
				String code = prefix + school + "00" + i;
				eduCards.put(code, new EduCard(code));
			}
		}
	}

	static void register(final SchoolServer s) {
		final WatchAnswers w = new WatchAnswers(s);
		current = w;
		s.onReset(new Runnable() {
			public void run() {
				w.reset();
			}
		});
		w.registerCardSettings();
		w.registerWatchSettings();
		w.registerRegistration();
	}

	private void reset() {
		cards.clear();
		codes.clear();
		checked.clear();
		eduCards.clear();
		issueEduCards();
		registeredSns.clear();
		synchronized (registered) {
			JsonArray users = s.seed.getAsJsonArray("users");
			for (JsonObject u : registered) {
				users.remove(u);
			}
			registered.clear();
		}
	}

	// ------------------------------------------------------------------ cards

	/** The card a request names (cardId), or an error answer when it is unknown or not the requester's. */
	private Object cardOf(Map<String, String> p) {
		String id = SchoolServer.first(p, "cardId", "card_id");
		Card card = id == null ? null : card(id);
		if (card == null) {
			return lbsError(CARD_UNKNOWN, "卡片不存在");
		}
		String userId = SchoolServer.first(p, "userId", "user_id");
		JsonObject user = userId == null ? null : s.userById(userId);
		if (user == null || !(SchoolServer.s(user, "id").equals(SchoolServer.s(card.student, "id"))
				|| SchoolServer.list(card.student, "parents").contains(SchoolServer.s(user, "name")))) {
			return lbsError(CARD_NOT_YOURS, "无权操作该卡片");
		}
		return card;
	}

	private Card card(String id) {
		synchronized (cards) {
			Card c = cards.get(id);
			if (c != null) {
				return c;
			}
			for (JsonObject u : s.users()) {
				if (!SchoolServer.STUDENT.equals(SchoolServer.s(u, "user_type"))) {
					continue;
				}
				String cardId = SchoolServer.s(u, "pat_card");
				if (cardId.isEmpty()) {
					cardId = CardAnswers.WATCH_PREFIX + String.format("%013d", intOf(SchoolServer.s(u, "id"), 0));
				}
				if (cardId.equals(id)) {
					List<JsonObject> parents = new ArrayList<JsonObject>();
					for (String name : SchoolServer.list(u, "parents")) {
						if (s.userByName(name) != null) {
							parents.add(s.userByName(name));
						}
					}
					c = new Card(id, u, parents);
					cards.put(id, c);
					return c;
				}
			}
			return null;
		}
	}

	/** The watch's result of a setting, pushed to the card's parents (type "lbs", channel "setting", SettingResultBean). */
	private void settingResult(Card c, String msg) {
		JsonObject value = new JsonObject();
		value.addProperty("cardId", c.id);
		value.addProperty("msg", msg);
		value.addProperty("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		JsonObject m = new JsonObject();
		m.addProperty("type", "lbs");
		m.addProperty("channel", "setting");
		m.addProperty("value", value.toString());
		for (String parent : SchoolServer.list(c.student, "parents")) {
			s.push(parent, m.toString());
		}
	}

	/** The LBS error shape (LbsRequest → ApiError → ErrorHelper reads ErrorBean). */
	private static Object[] lbsError(int code, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("error_code", code);
		body.addProperty("error_msg", message);
		return SchoolServer.ok(body);
	}

	/** ResultBean. */
	private static Object[] result(boolean succeed) {
		JsonObject body = new JsonObject();
		body.addProperty("succeed", succeed);
		return SchoolServer.ok(body);
	}

	/** CodeMessage as Gson reads it (code, message) and as CodeMessageParser reads it (status). */
	private static Object[] codeMessage(String code, String message) {
		JsonObject body = SchoolServer.status(code, message);
		body.addProperty("code", code);
		body.addProperty("message", message);
		return SchoolServer.ok(body);
	}

	private static JsonArray array(String text) {
		try {
			JsonElement e = JsonParser.parseString(text == null ? "" : text);
			return e.isJsonArray() ? e.getAsJsonArray() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean isTime(String t) {
		return t != null && t.matches("([01]?\\d|2[0-3]):[0-5]\\d");
	}

	private static boolean isMobile(String m) {
		return m != null && m.matches("1\\d{10}");
	}

	private static boolean isPhone(String m) {
		return m != null && m.matches("\\d{3,20}");
	}

	private static int intOf(String v, int fallback) {
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** Mute / school-mode periods as the app sends them: at most two, with times and a rule of 0/1. */
	private static boolean validPeriods(JsonArray a) {
		if (a == null || a.size() == 0 || a.size() > 2) {
			return false;
		}
		for (JsonElement e : a) {
			if (!e.isJsonObject()) {
				return false;
			}
			JsonObject o = e.getAsJsonObject();
			if (!isTime(SchoolServer.s(o, "startTime")) || !isTime(SchoolServer.s(o, "endTime"))
					|| !SchoolServer.s(o, "rule").matches("[01]+")) {
				return false;
			}
		}
		return true;
	}

	private abstract class CardAnswer implements SchoolServer.Answer {
		public Object[] answer(Map<String, String> p) {
			Object c = cardOf(p);
			if (c instanceof Object[]) {
				return (Object[]) c;
			}
			synchronized (c) {
				return answer((Card) c, p);
			}
		}

		abstract Object[] answer(Card c, Map<String, String> p);
	}

	/** The card settings of lbs v1 (family numbers, white list, mute / school mode, monitor). */
	private void registerCardSettings() {
		// FamilyNumListBean: {"data":[{"type":0|1|2,"mobile":…}]}, 0 dad / first, 1 mom / second, 2 home / third
		s.answerPath("/lbs/v1/setting/family", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray data = new JsonArray();
				for (int i = 0; i < c.family.length; i++) {
					if (!c.family[i].isEmpty()) {
						JsonObject o = new JsonObject();
						o.addProperty("type", i);
						o.addProperty("mobile", c.family[i]);
						data.add(o);
					}
				}
				JsonObject body = new JsonObject();
				body.add("data", data);
				return SchoolServer.ok(body);
			}
		});
		// parentNContactNumber / …Old: the edited slot's new and former number (the others are sent empty)
		s.answerPath("/registe/changeParentMobile", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				String[] next = c.family.clone();
				boolean changed = false;
				for (int i = 0; i < next.length; i++) {
					String number = p.get("parent" + (i + 1) + "ContactNumber");
					if (number == null || number.isEmpty()) {
						continue;
					}
					String old = p.get("parent" + (i + 1) + "ContactNumberOld");
					if (!(old == null ? "" : old).equals(c.family[i])) {
						return codeMessage("0", "原号码已变更，请刷新后再试");
					}
					if (!isMobile(number)) {
						return codeMessage("0", "手机号码格式不正确");
					}
					next[i] = number;
					changed = true;
				}
				if (!changed) {
					return codeMessage("0", "没有要修改的号码");
				}
				for (int i = 0; i < next.length; i++) {
					for (int j = i + 1; j < next.length; j++) {
						if (!next[i].isEmpty() && next[i].equals(next[j])) {
							return codeMessage("0", "号码重复");
						}
					}
				}
				System.arraycopy(next, 0, c.family, 0, next.length);
				return codeMessage("1", "修改成功");
			}
		});

		// WhiteListListBean: {"data":[{"mobile":…}]}
		s.answerPath("/lbs/v1/setting/friend", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray data = new JsonArray();
				for (String m : c.whiteList) {
					JsonObject o = new JsonObject();
					o.addProperty("mobile", m);
					data.add(o);
				}
				JsonObject body = new JsonObject();
				body.add("data", data);
				return SchoolServer.ok(body);
			}
		});
		// data = the whole list, comma separated; an emptied entry is a deleted one; at most 5
		s.answerPath("/lbs/v1/setting/friend/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				List<String> list = new ArrayList<String>();
				String data = p.get("data");
				for (String m : (data == null ? "" : data).split(",", -1)) {
					String number = m.trim();
					if (number.isEmpty() || "null".equals(number)) {
						continue;
					}
					if (!isPhone(number) || list.contains(number)) {
						return result(false);
					}
					list.add(number);
				}
				if (list.size() > 5) {
					return result(false);
				}
				c.whiteList.clear();
				c.whiteList.addAll(list);
				return result(true);
			}
		});

		// MuteRulesListBean: {"card_version","count","data":[{"startTime","endTime","rule"}]}
		s.answerPath("/lbs/v1/setting/mute", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				return SchoolServer.ok(rules(c.version(), c.muteRules));
			}
		});
		s.answerPath("/lbs/v1/setting/mute/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray a = array(p.get("data"));
				if (!validPeriods(a)) {
					return result(false);
				}
				c.muteRules = a;
				return result(true);
			}
		});
		s.answerPath("/lbs/v1/setting/school/mode", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				return SchoolServer.ok(rules(c.version(), c.schoolMode));
			}
		});
		s.answerPath("/lbs/v1/setting/school/mode/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray a = array(p.get("data"));
				if (!validPeriods(a)) {
					return result(false);
				}
				c.schoolMode = a;
				return result(true);
			}
		});

		// MonitorStateBean {"mode"}; mode 1 = the parents may listen in
		s.answerPath("/lbs/v1/setting/listen", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonObject body = new JsonObject();
				body.addProperty("mode", c.listen);
				return SchoolServer.ok(body);
			}
		});
		s.answerPath("/lbs/v1/setting/listen/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				String mode = p.get("mode");
				if (!"0".equals(mode) && !"1".equals(mode)) {
					return result(false);
				}
				c.listen = Integer.parseInt(mode);
				return result(true);
			}
		});
	}

	private static JsonObject rules(String version, JsonArray data) {
		JsonObject body = new JsonObject();
		body.addProperty("card_version", version);
		body.addProperty("count", data.size());
		body.add("data", data.deepCopy());
		return body;
	}

	/** The watch settings of lbs pqv1 (parameters, power key, interval, class hours, alarms, events, on/off). */
	private void registerWatchSettings() {
		// ParamBean
		s.answerPath("/lbs/pqv1/setting/card_param", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonObject body = new JsonObject();
				body.addProperty("interval", c.interval);
				body.addProperty("powerkey_disable", c.powerKeyDisable);
				body.addProperty("schedule_on", c.scheduleOn);
				body.addProperty("schedule_off", c.scheduleOff);
				body.addProperty("schedule_state", c.scheduleState);
				return SchoolServer.ok(body);
			}
		});
		s.answerPath("/lbs/pqv1/setting/powerkey/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				String disable = p.get("disable");
				if (!"0".equals(disable) && !"1".equals(disable)) {
					return lbsError(BAD_VALUE, "参数错误");
				}
				c.powerKeyDisable = Integer.parseInt(disable);
				return codeMessage("1", OK_MESSAGE);
			}
		});
		// interval in seconds: 1 to 60 minutes
		s.answerPath("/lbs/pqv1/setting/loc_interval/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				int interval = intOf(p.get("interval"), -1);
				if (interval < 60 || interval > 3600) {
					return lbsError(BAD_VALUE, "定位间隔应在1到60分钟之间");
				}
				c.interval = interval;
				return codeMessage("1", OK_MESSAGE);
			}
		});
		// data = [{"on_time","off_time","schedule_state"}]
		s.answerPath("/lbs/pqv1/setting/schedule_onoff/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray a = array(p.get("data"));
				if (a == null || a.size() != 1 || !a.get(0).isJsonObject()) {
					return lbsError(BAD_VALUE, "参数错误");
				}
				JsonObject o = a.get(0).getAsJsonObject();
				String state = SchoolServer.s(o, "schedule_state");
				String on = SchoolServer.s(o, "on_time");
				String off = SchoolServer.s(o, "off_time");
				if (!"0".equals(state) && !"1".equals(state)) {
					return lbsError(BAD_VALUE, "参数错误");
				}
				if ("1".equals(state) && (!isTime(on) || !isTime(off) || on.equals(off))) {
					return lbsError(BAD_VALUE, "开关机时间不正确");
				}
				c.scheduleState = state;
				if (isTime(on)) {
					c.scheduleOn = on;
				}
				if (isTime(off)) {
					c.scheduleOff = off;
				}
				return codeMessage("1", OK_MESSAGE);
			}
		});

		// SchTimeForbidBean: {"data":[{"startTimeAM","endTimeAM","startTimePM","endTimePM","rule"}]}; the rule is
		// Sunday..Saturday then on/off (8 characters)
		s.answerPath("/lbs/pqv1/setting/mute", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray data = new JsonArray();
				data.add(c.classHours.deepCopy());
				JsonObject body = new JsonObject();
				body.add("data", data);
				return SchoolServer.ok(body);
			}
		});
		s.answerPath("/lbs/pqv1/setting/mute/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray a = array(p.get("data"));
				if (a == null || a.size() != 1 || !a.get(0).isJsonObject()) {
					return lbsError(BAD_VALUE, "参数错误");
				}
				JsonObject o = a.get(0).getAsJsonObject();
				for (String k : new String[] { "startTimeAM", "endTimeAM", "startTimePM", "endTimePM" }) {
					if (!isTime(SchoolServer.s(o, k))) {
						return lbsError(BAD_VALUE, "时间段不正确");
					}
				}
				if (!SchoolServer.s(o, "rule").matches("[01]{8}")) {
					return lbsError(BAD_VALUE, "重复规则不正确");
				}
				c.classHours = o;
				settingResult(c, SchoolServer.s(o, "rule").endsWith("1") ? "手表已开启上课禁用" : "手表已关闭上课禁用");
				return codeMessage("1", OK_MESSAGE);
			}
		});

		// ClockBean: {"data":[{"alarm_time","rule"}]}
		s.answerPath("/lbs/pqv1/setting/alarm", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonObject body = new JsonObject();
				body.add("data", c.alarms.deepCopy());
				return SchoolServer.ok(body);
			}
		});
		s.answerPath("/lbs/pqv1/setting/alarm/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray a = array(p.get("data"));
				if (a == null || a.size() > 3) {
					return lbsError(BAD_VALUE, "参数错误");
				}
				for (JsonElement e : a) {
					if (!e.isJsonObject() || !isTime(SchoolServer.s(e.getAsJsonObject(), "alarm_time"))
							|| !SchoolServer.s(e.getAsJsonObject(), "rule").matches("[01]{8}")) {
						return lbsError(BAD_VALUE, "闹钟设置不正确");
					}
				}
				c.alarms = a;
				return codeMessage("1", OK_MESSAGE);
			}
		});

		// ImportantThingsBean: {"count","data":[{index,year,month,day,hour,minute,second,title,content}]}
		s.answerPath("/lbs/pqv1/setting/event_notify", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				JsonArray data = new JsonArray();
				for (JsonObject e : c.events.values()) {
					data.add(e.deepCopy());
				}
				JsonObject body = new JsonObject();
				body.addProperty("count", data.size());
				body.add("data", data);
				return SchoolServer.ok(body);
			}
		});
		// one event by index (0..9): a new index adds it, a known one replaces it
		s.answerPath("/lbs/pqv1/setting/event_notify/update", new CardAnswer() {
			Object[] answer(Card c, Map<String, String> p) {
				int index = intOf(p.get("index"), -1);
				String title = p.get("title");
				String content = p.get("content");
				if (index < 0 || index > 9) {
					return lbsError(BAD_VALUE, "事件数量已超过10条");
				}
				if (title == null || title.trim().isEmpty() || content == null || content.trim().isEmpty()) {
					return lbsError(BAD_VALUE, "提醒标题或内容不能为空");
				}
				JsonObject e = new JsonObject();
				e.addProperty("index", index);
				for (String k : new String[] { "year", "month", "day", "hour", "minute", "second" }) {
					int v = intOf(p.get(k), -1);
					if (v < 0) {
						return lbsError(BAD_VALUE, "提醒时间不正确");
					}
					e.addProperty(k, v);
				}
				e.addProperty("title", title.trim());
				e.addProperty("content", content.trim());
				c.events.put(index, e);
				return codeMessage("1", OK_MESSAGE);
			}
		});
	}

	// ------------------------------------------------------------------ registration

	/** A refusal that the registration screens read: {"error":{"code","message"},"message"}. */
	private static Object[] registrationRefused(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		body.addProperty("message", message);
		return SchoolServer.ok(body);
	}

	/** A value the app sends 3DES-encrypted and url-encoded (RegisterApi.sendVerifyCode), in plain text. */
	private String plain(String value) {
		if (value == null || !value.contains("%")) {
			return value;
		}
		try {
			String decoded = URLDecoder.decode(value, "UTF-8");
			String plain = s.decrypt(decoded);
			return plain != null ? plain : decoded;
		} catch (Exception e) {
			return value;
		}
	}

	/** The mobile whose last code is the given one, or null. */
	private String mobileOfCode(String code) {
		synchronized (codes) {
			for (Map.Entry<String, String> e : codes.entrySet()) {
				if (e.getValue().equals(code)) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	private JsonObject addAccount(String name, String type, String realName, String mobile) {
		JsonObject u = new JsonObject();
		int id = 5000;
		for (JsonObject other : s.users()) {
			id = Math.max(id, intOf(SchoolServer.s(other, "id"), 0) + 1);
		}
		u.addProperty("id", String.valueOf(id));
		u.addProperty("name", name);
		u.addProperty("password", mobile.substring(mobile.length() - 6));
		u.addProperty("user_type", type);
		u.addProperty("real_name", realName);
		u.addProperty("sex", "");
		u.addProperty("mobile", mobile);
		synchronized (registered) {
			s.seed.getAsJsonArray("users").add(u);
			registered.add(u);
		}
		return u;
	}

	private JsonObject school() {
		return s.seed.getAsJsonObject("school");
	}

	private void registerRegistration() {
		// CodeMessageParser; the code goes to the mobile by SMS (kept here: verifyCode)
		s.answer("url_registe_sendPhoneVerifyCode", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String mobile = plain(p.get("mobile"));
				if (!isMobile(mobile)) {
					return SchoolServer.refused(400, "1002", "手机号码格式不正确");
				}
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(mobile, code);
				SchoolServer.log("SMS to " + mobile + ": verify code " + code);
				return SchoolServer.ok(SchoolServer.status("1", "验证码已发送"));
			}
		});

		// the edu card with its password, and the SMS code of the mobile: a card not yet used opens a new
		// registration (isNewReg 1), a card registered before is activated (isNewReg 0, forRole, its record)
		s.answer("url_registe_registeCheckEDU", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String mobile = p.get("mobile");
				String code = p.get("sms_verify_code");
				if (mobile == null || code == null || !code.equals(codes.get(mobile))) {
					return registrationRefused("1003", "验证码错误");
				}
				EduCard card = eduCards.get(SchoolServer.first(p, "edu_code") == null ? "" : p.get("edu_code"));
				if (card == null || !card.password.equals(p.get("edu_pwd"))) {
					return registrationRefused("1004", "教育卡号或密码错误");
				}
				if (card.mobile != null && !card.mobile.equals(mobile)) {
					return registrationRefused("1005", "该教育卡已被其他手机号注册");
				}
				checked.put(mobile, card.code);
				JsonObject body = new JsonObject();
				body.addProperty("username", card.code);
				if (card.account == null) {
					body.addProperty("isNewReg", "1");
					return SchoolServer.ok(body);
				}
				body.addProperty("isNewReg", "0");
				JsonObject area = s.seed.getAsJsonObject("area");
				JsonObject areaId = new JsonObject();
				areaId.addProperty("areaId", SchoolServer.s(area, "areaId"));
				areaId.addProperty("areaCode", SchoolServer.s(area, "areaCode"));
				areaId.addProperty("areaname", SchoolServer.s(area, "areaName"));
				JsonObject group = new JsonObject();
				group.add("areaId", areaId);
				group.addProperty("groupCode", SchoolServer.s(school(), "id"));
				group.addProperty("groupName", SchoolServer.s(school(), "name"));
				JsonObject user = s.userByName(card.account);
				if (card.teacher()) {
					body.addProperty("forRole", "t");
					JsonObject teacher = new JsonObject();
					teacher.add("groupOfUser", group);
					teacher.add("studyStageCodes", card.stages.deepCopy());
					teacher.add("subjects", card.subjects.deepCopy());
					teacher.addProperty("realName", card.realName);
					body.add("teacher", teacher);
				} else {
					body.addProperty("forRole", "s");
					JsonObject student = new JsonObject();
					student.addProperty("schoolId", SchoolServer.s(school(), "id"));
					student.add("school", group);
					List<String> parents = SchoolServer.list(user, "parents");
					for (int i = 0; i < 3; i++) {
						JsonObject parent = i < parents.size() ? s.userByName(parents.get(i)) : null;
						if (parent == null) {
							student.addProperty("parent" + (i + 1), "");
						} else {
							JsonObject po = new JsonObject();
							po.addProperty("contactNumber", SchoolServer.s(parent, "mobile"));
							student.addProperty("parent" + (i + 1), po.toString());
						}
					}
					body.add("student", student);
				}
				return SchoolServer.ok(body);
			}
		});

		// the teacher's new account on the checked card: {"teacher_account"}
		s.answer("url_registe_teacherRegisteForEDUCard", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String mobile = p.get("mobile");
				String code = mobile == null ? null : checked.get(mobile);
				EduCard card = code == null ? null : eduCards.get(code);
				if (card == null || !card.teacher()) {
					return registrationRefused("1006", "请先验证教师教育卡");
				}
				if (card.account != null) {
					return registrationRefused("1007", "该教育卡已注册");
				}
				String name = p.get("teacher_name");
				if (name == null || name.trim().isEmpty()) {
					return registrationRefused("1008", "请填写教师姓名");
				}
				if (!SchoolServer.s(school(), "id").equals(p.get("school_id"))) {
					return registrationRefused("1009", "学校不存在");
				}
				String subjects = p.get("subjects") == null ? "" : p.get("subjects");
				if (subjects.trim().isEmpty()) {
					return registrationRefused("1010", "请选择任教科目");
				}
				String account = "t" + mobile;
				if (s.userByName(account) != null) {
					return registrationRefused("1011", "该手机号已注册教师账号");
				}
				JsonObject u = addAccount(account, SchoolServer.TEACHER, name.trim(), mobile);
				u.addProperty("subject", subjects);
				card.account = account;
				card.mobile = mobile;
				card.realName = name.trim();
				for (String sub : subjects.split(",")) {
					if (!sub.trim().isEmpty()) {
						card.subjects.add(String.valueOf(intOf(sub, 0)));
					}
				}
				for (String st : (p.get("study_stage") == null ? "" : p.get("study_stage")).split(",")) {
					if (!st.trim().isEmpty()) {
						card.stages.add(st.trim());
					}
				}
				JsonObject body = new JsonObject();
				body.addProperty("teacher_account", account);
				return SchoolServer.ok(body);
			}
		});

		// a student's e-card: the student's account (and the registering parent's, with the verified mobile)
		s.answer("url_registe_registeForElectronicCard", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String parentMobile = mobileOfCode(p.get("smsVerifyCode") == null ? "" : p.get("smsVerifyCode"));
				if (parentMobile == null) {
					return registrationRefused("1003", "验证码错误");
				}
				String sn = p.get("sn_code") == null ? "" : p.get("sn_code");
				if (!sn.isEmpty() && registeredSns.contains(sn)) {
					return registrationRefused("1012", "该卡已注册");
				}
				String studentMobile = p.get("student_mobile");
				String studentName = p.get("student_name");
				if (!isMobile(studentMobile)) {
					return registrationRefused("1002", "学生证手机号码格式不正确");
				}
				if (studentName == null || studentName.trim().isEmpty()) {
					return registrationRefused("1013", "请填写学生姓名");
				}
				JsonObject clazz = null;
				for (JsonObject c : s.classes()) {
					if (SchoolServer.s(c, "code").equals(p.get("class_code"))
							|| SchoolServer.s(c, "id").equals(p.get("class_code"))) {
						clazz = c;
					}
				}
				if (clazz == null || !SchoolServer.s(school(), "id").equals(p.get("school_id"))) {
					return registrationRefused("1009", "学校或班级不存在");
				}
				String account = "s" + studentMobile;
				if (s.userByName(account) != null) {
					return registrationRefused("1012", "该学生证已注册");
				}
				JsonObject student = addAccount(account, SchoolServer.STUDENT, studentName.trim(), studentMobile);
				student.addProperty("class", SchoolServer.s(clazz, "id"));
				student.addProperty("student_number", "S" + SchoolServer.s(clazz, "code") + studentMobile.substring(7));
				String patCard = p.get("pat_card") == null ? "" : p.get("pat_card");
				int cardType = CardAnswers.cardTypeOf(patCard);
				student.addProperty("card_type", cardType != 0 ? String.valueOf(cardType)
						: "5".equals(p.get("regType")) ? "5" : "1");
				student.addProperty("pat_card", patCard);
				JsonArray parents = new JsonArray();
				String parentAccount = "p" + parentMobile;
				JsonObject parent = s.userByName(parentAccount);
				if (parent == null) {
					parent = addAccount(parentAccount, SchoolServer.PARENT, studentName.trim() + "家长", parentMobile);
					parent.add("children", new JsonArray());
				}
				parent.getAsJsonArray("children").add(account);
				parents.add(parentAccount);
				student.add("parents", parents);
				CardAnswers.registered(student);
				if (!sn.isEmpty()) {
					registeredSns.add(sn);
				}
				EduCard card = eduCards.get(checked.get(parentMobile) == null ? "" : checked.get(parentMobile));
				if (card != null && !card.teacher() && card.account == null) {
					card.account = account;
					card.mobile = parentMobile;
				}
				JsonObject body = new JsonObject();
				body.addProperty("student_account", account);
				return SchoolServer.ok(body);
			}
		});

		// order (activate) the edu card of a registered account: forRole t|s, eduCardUsername, username
		s.answer("url_registe_orderEDU", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				EduCard card = eduCards.get(p.get("eduCardUsername") == null ? "" : p.get("eduCardUsername"));
				if (card == null || card.account == null) {
					return SchoolServer.refused(400, "1014", "教育卡未注册");
				}
				if (!(card.teacher() ? "t" : "s").equals(p.get("forRole"))) {
					return SchoolServer.refused(400, "1015", "教育卡身份不符");
				}
				// an activated card's screen (ShowAllInputInfo) does not know the account name; when sent it must match
				String username = p.get("username");
				if (s.userByName(card.account) == null
						|| (username != null && !username.isEmpty() && !card.account.equals(username))) {
					return SchoolServer.refused(400, "1016", "账号与教育卡不符");
				}
				return SchoolServer.ok(SchoolServer.status("1", "订购成功"));
			}
		});

		// SN of a card to register: known format, not registered yet
		s.answer("url_registe_checkSN", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String sn = p.get("sn_code");
				if (sn == null || !sn.matches("[0-9A-Za-z]{8,20}")) {
					return SchoolServer.ok(SchoolServer.status("0", "SN号不正确"));
				}
				if (registeredSns.contains(sn)) {
					return SchoolServer.ok(SchoolServer.status("0", "该卡已注册"));
				}
				return SchoolServer.ok(SchoolServer.status("1", "可以注册"));
			}
		});

		// registration kinds open in this area: 1 e-student card, 5 smart card, 0 teacher
		s.answer("url_registe_getRegGrant", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String type = p.get("regType");
				if ("0".equals(type) || "1".equals(type) || "5".equals(type)) {
					return SchoolServer.ok(SchoolServer.status("1", "可以注册"));
				}
				return SchoolServer.ok(SchoolServer.status("0", "本区域未开通该注册类型"));
			}
		});

		// the accounts already bound to a mobile (SuccessActUserActivity): a JSON array of
		// {username, realname, usertype}; loginUsertype=student lists the students of that mobile
		s.answerPath("/sso/interface/queryLoginUser.jsp", new SchoolServer.Answer() {
			public Object[] answer(Map<String, String> p) {
				String mobile = p.get("q");
				boolean studentsOnly = "student".equals(p.get("loginUsertype"));
				JsonArray list = new JsonArray();
				for (JsonObject u : s.users()) {
					boolean student = SchoolServer.STUDENT.equals(SchoolServer.s(u, "user_type"));
					boolean bound = SchoolServer.s(u, "mobile").equals(mobile);
					if (student && !bound) {
						for (String parent : SchoolServer.list(u, "parents")) {
							bound |= SchoolServer.s(s.userByName(parent), "mobile").equals(mobile);
						}
					}
					if (mobile != null && bound && (student || !studentsOnly)) {
						JsonObject o = new JsonObject();
						o.addProperty("username", SchoolServer.s(u, "name"));
						o.addProperty("realname", SchoolServer.s(u, "real_name"));
						o.addProperty("usertype", SchoolServer.s(u, "user_type"));
						list.add(o);
					}
				}
				return SchoolServer.ok(list);
			}
		});
	}
}

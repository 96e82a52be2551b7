/*
 * Feeds fixed response bodies, as strings or as a JSONObject, to the app's parsers. It checks both
 * the values read out and the input each parser refuses. The parsers fail in different ways: some
 * return null when a section is missing, SchoolClassListParser returns an empty list for any bad
 * input, and the others throw DataParseError, which assertParseError expects.
 */
package com.ralnodor.hdketang.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonElement;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.FavoriteOnline;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.entity.SSOAuthInfo;
import com.ralnodor.hdketang.entity.SSOClassInfo;
import com.ralnodor.hdketang.parser2.MessageSyncParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The response shapes the server answers with, and the error branch of each parser. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private static void assertParseError(Parser<?> parser, String body) {
		try {
			parser.parse(body);
			// fail throws AssertionError, which the catch below does not take, so a parser that
			// returns normally makes the test fail.
			fail("DataParseError expected for " + body);
		} catch (DataParseError expected) {
		}
	}

	@Test
	public void statusAnswerGivesCodeAndMessage() throws Exception {
		CodeMessageParser parser = new CodeMessageParser();
		CodeMessage ok = parser.parseCodeMessage("{\"status\":{\"code\":\"1\",\"message\":\"成功\"}}");
		assertTrue(ok.isSuccess());
		assertEquals("成功", ok.getMessage());
		CodeMessage refused = parser.parseCodeMessage("{\"status\":{\"code\":\"0\",\"message\":\"密码错误\"}}");
		assertEquals("密码错误", refused.getMessage());
		assertTrue(!refused.isSuccess());
		// A body with no status section yields null. A status without its message, or a body that
		// is not JSON, throws.
		assertNull(parser.parseCodeMessage("{\"data\":[]}"));
		assertParseError(parser, "{\"status\":{\"code\":\"1\"}}");
		assertParseError(parser, "<html>502</html>");
	}

	@Test
	public void dataAnswerReadsMapBeforeData() throws Exception {
		final List<String> order = new ArrayList<String>();
		BaseDataParser<String> parser = new BaseDataParser<String>() {
			@Override
			public String parseData(JsonElement element) {
				order.add("data");
				return element.getAsJsonObject().get("name").getAsString();
			}

			@Override
			public String parseMap(JsonElement element) {
				order.add("map");
				return null;
			}
		};
		// Each hook records its name, so the order list shows that parse calls parseMap before
		// parseData. The value from parseData becomes the result even though parseMap returned
		// null.
		assertEquals("三年级一班", parser.parse("{\"map\":{\"total\":1},\"data\":{\"name\":\"三年级一班\"}}"));
		assertEquals("[map, data]", order.toString());
		// A body that has map but no data is refused; it does not return the map result.
		assertParseError(parser, "{\"map\":{\"total\":1}}");
	}

	@Test
	public void singleSignOnAnswerGivesTokenSchoolAndClasses() throws Exception {
		String body = "{\"authFlg\":\"1\",\"ut\":\"ut-4711\",\"user\":{\"headPhoto\":\"/h/1.png\",\"regFlg\":\"1\","
				+ "\"schoolClasses\":[{\"classId\":\"c1\",\"className\":\"一班\",\"classCode\":\"0101\",\"gradeCode\":\"01\"}],"
				+ "\"school\":{\"schoolId\":\"s1\",\"schoolName\":\"实验小学\"},"
				+ "\"area\":{\"areaId\":\"58\",\"areaname\":\"市区\"}}}";
		SSOAuthInfo info = new SSOAuthInfoParser().parseSSOAuthInfo(body);
		assertEquals("ut-4711", info.getUt());
		// The cookie is the token with ut= in front. The area's fullname stays empty when the body
		// carries only areaname.
		assertEquals("ut=ut-4711", info.getCookie());
		assertEquals("实验小学", info.getSchoolName());
		assertEquals("58", info.getAreaInfo().areaId);
		assertEquals("", info.getAreaInfo().fullname);
		SSOClassInfo cls = info.schoolClasses.get(0);
		assertEquals("c1", cls.classId);
		assertEquals("/h/1.png", info.headPhoto);
		// A single class entry without classId makes the whole answer fail.
		assertParseError(new SSOAuthInfoParser(),
				"{\"user\":{\"schoolClasses\":[{\"className\":\"一班\",\"classCode\":\"0101\",\"gradeCode\":\"01\"}]}}");
	}

	@Test
	public void classListAnswerNeverThrows() {
		SchoolClassListParser parser = new SchoolClassListParser();
		List<SSOClassInfo> list = parser.parseSchoolClasses(
				"{\"result\":2,\"rtnArray\":[{\"classId\":\"c1\",\"className\":\"一班\"},{\"classId\":\"c2\"}]}");
		assertEquals(2, list.size());
		// A class with no className gets an empty string, not null. A result of 0, a missing
		// rtnArray and non-JSON text each give an empty list.
		assertEquals("", list.get(1).className);
		assertTrue(parser.parseSchoolClasses("{\"result\":0,\"error\":\"无班级\"}").isEmpty());
		assertTrue(parser.parseSchoolClasses("{\"result\":1}").isEmpty());
		assertTrue(parser.parseSchoolClasses("not json").isEmpty());
	}

	@Test
	public void favoritesAnswerKeepsTheServersKeyNames() throws Exception {
		FavoriteListParser parser = new FavoriteListParser();
		List<FavoriteOnline> list = parser.parse("{\"ShouCangList\":[{\"id\":\"7\",\"desc\":\"d\",\"menuCode\":\"m\","
				+ "\"resFormt\":\"mp4\",\"resId\":\"r7\",\"resTitle\":\"古诗\"}]}");
		// The server spells the format key resFormt, and the entity returns it through getResForm.
		assertEquals("mp4", list.get(0).getResForm());
		assertEquals("古诗", list.get(0).getResTitle());
		// An answer without ShouCangList yields null, but an entry that is missing its other
		// fields throws.
		assertNull(parser.parse("{}"));
		assertParseError(parser, "{\"ShouCangList\":[{\"id\":\"7\"}]}");
	}

	@Test
	public void secondSyncAnswerGivesOnlyItsOwnMessages() throws Exception {
		MessageSyncParser parser = new MessageSyncParser();
		// The same parser instance is used twice, and the first answer's p2p message must not
		// appear again in the second result.
		parser.parseMessageSync(new JSONObject("{\"p2p_messages\":[{\"sender_id\":\"1001\"}]}"));
		Group<Group<Message>> second = parser.parseMessageSync(new JSONObject(
				"{\"group_message_sync_at\":\"2026-12-18 08:00\",\"group_messages\":[{\"group_id\":\"g1\"}]}"));
		assertEquals(1, second.size());
		// The second answer's one group carries group_message_sync_at as its type.
		assertEquals("2026-12-18 08:00", second.get(0).getType());
	}
}

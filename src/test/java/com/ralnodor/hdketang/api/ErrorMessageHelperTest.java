/*
 * Passes ErrorMessageHelper.getErrorMessage one failure of each kind and compares the result with
 * the app's string resources, read through the Robolectric context, so the expected text follows
 * the resources rather than fixed words. The server and parse errors carry a hand-built JSON
 * response, which shows when the server's own message replaces the generic one.
 */
package com.ralnodor.hdketang.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.ralnodor.hdketang.R;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.exception.DataParseError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Each kind of request failure maps to the app's message; a server answer that explains itself is shown as is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorMessageHelperTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ErrorMessageHelper helper = new ErrorMessageHelper();

	/**
	 * Builds a Volley response with a UTF-8 body and a JSON content type; the final false is the
	 * notModified flag.
	 */
	private static NetworkResponse body(int status, String json) {
		return new NetworkResponse(status, json.getBytes(StandardCharsets.UTF_8),
				Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false);
	}

	@Test
	public void networkKindsMapToTheirMessages() {
		assertEquals(ctx.getString(R.string.time_out), helper.getErrorMessage(ctx, new TimeoutError()));
		assertEquals(ctx.getString(R.string.no_internet), helper.getErrorMessage(ctx, new NoConnectionError()));
		assertEquals(ctx.getString(R.string.auth_error), helper.getErrorMessage(ctx, new AuthFailureError()));
		assertEquals(ctx.getString(R.string.db_error), helper.getErrorMessage(ctx, new DBError("disk")));
	}

	@Test
	public void serverErrorShowsTheServersOwnMessageElseServerDown() {
		// A body whose "error" object has a "message" is shown exactly as sent, while a body that
		// is not such JSON falls back to server_down.
		assertEquals("用户不存在", helper.getErrorMessage(ctx,
				new ServerError(body(500, "{\"error\":{\"code\":\"1001\",\"message\":\"用户不存在\"}}"))));
		assertEquals(ctx.getString(R.string.server_down), helper.getErrorMessage(ctx, new ServerError(body(500, "oops"))));
	}

	@Test
	public void refusedAnswerReadAsParseErrorShowsTheRefusal() {
		// A refusal that arrives with status 200 and is reported as a ParseError still shows its
		// message; a DataParseError, which carries only a text, maps to parse_error.
		assertEquals("用户名或密码错误", helper.getErrorMessage(ctx,
				new ParseError(body(200, "{\"error\":{\"code\":\"1089\",\"message\":\"用户名或密码错误\"}}"))));
		assertEquals(ctx.getString(R.string.parse_error), helper.getErrorMessage(ctx, new DataParseError("bad json")));
	}
}

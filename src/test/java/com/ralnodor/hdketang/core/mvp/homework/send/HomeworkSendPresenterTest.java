/*
 * Sends homework through HomeworkSendPresenter and the real HomeworkSendModel against a local
 * HttpServer that replies with an error body. It checks that the view is told sending, hiding and
 * failure, in that order, and that the saved draft is kept. The teacher saved in setUp points the
 * api host at the server, so the model's request goes there, and the handler records the decoded
 * request body. View calls are logged as tokens, and the failure object is kept for its own check.
 */
package com.ralnodor.hdketang.core.mvp.homework.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.HWContent;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valrivel.common.BaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashSet;

/**
 * Sending homework that the server refuses keeps the draft and reaches the screen as a send failure (the sent
 * homework's path is HWSendActivityTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class HomeworkSendPresenterTest {

    private HttpServer server;
    /**
     * Written by the server thread and read by the test thread, hence volatile; it holds the body
     * after form decoding.
     */
    private volatile String body;
    private volatile String answer;

    private final StringBuilder calls = new StringBuilder();
    /**
     * Only onSendFailed sets this, so it stays null unless the failure callback ran.
     */
    private VolleyError failure;

    private final HomeworkSendView view = new HomeworkSendView() {
        public void showSending() { calls.append("sending;"); }
        public void hideProgress() { calls.append("hide;"); }
        public void onSendSuccess() { calls.append("success;"); }
        public void onSendFailed(VolleyError error) { failure = error; calls.append("failed;"); }
        // The waiting and loading-finished callbacks log nothing, so they cannot change the
        // asserted string.
        public void showWaiting() { }
        public void onLoadingFinished() { }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // readAll collects the raw bytes, and URLDecoder then turns the form encoding into
                // text.
                body = URLDecoder.decode(new String(readAll(exchange.getRequestBody()), "UTF-8"), "UTF-8");
                byte[] out = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        Domain domain = new Domain();
        domain.setApi_url("http://127.0.0.1:" + server.getAddress().getPort());
        User teacher = new User();
        teacher.setUserId("t1");
        teacher.setRegisterName("t_wang");
        teacher.setSchool_id("sc9");
        teacher.setDomain(domain);
        UserDbUtil.saveUser(RuntimeEnvironment.getApplication(), teacher);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Type-7 homework with a text and two chosen recipients, "s1" and "s2". A new object is built
     * on each call, so the draft and the sent homework are separate instances.
     */
    private static HWContent homework() {
        HWContent content = new HWContent();
        content.message_type = 7;
        content.setText("背诵第三课");
        SelectInfo select = new SelectInfo();
        select.user_set = new LinkedHashSet<String>();
        select.user_set.add("s1");
        select.user_set.add("s2");
        content.setSelectInfo(select);
        return content;
    }

    private void awaitEnd() throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, running the main looper's queued tasks so posted
        // results reach the view, and stops once either outcome token appears.
        for (int i = 0; i < 500 && !(calls.toString().contains("success") || calls.toString().contains("failed")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void anErrorAnswerIsASendFailureAndKeepsTheDraft() throws Exception {
        // The error body comes back with status 200, so only the body marks the answer as a
        // refusal.
        answer = "{\"error\":{\"code\":\"1001\",\"message\":\"发送失败\"}}";
        HomeworkSendModel model = new HomeworkSendModel();
        model.saveDraft(homework());

        new HomeworkSendPresenter(model, view).send(homework());
        awaitEnd();

        // The failed token comes after hide, and success is never logged.
        assertEquals("sending;hide;failed;", calls.toString());
        assertNotNull(failure);
        assertNotNull(model.loadDraft());
        assertFalse(calls.toString().contains("success"));
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns 0 or less (-1 marks the end), so an
     * empty body gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

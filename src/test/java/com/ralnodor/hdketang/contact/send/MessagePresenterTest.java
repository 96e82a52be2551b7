package com.ralnodor.hdketang.contact.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.entity.SelectInfo;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valrivel.common.BaseApp;
import com.valrivel.common.utils.GsonUtil;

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
 * A leave request goes to url_send_for_unxin as message type 8 to the chosen teacher; a sent request
 * drops the leave draft, an error answer reaches the screen and keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class MessagePresenterTest {

    private HttpServer server;
    private volatile String body;
    private volatile String answer;
    private volatile int requests;

    private final StringBuilder calls = new StringBuilder();

    /** The leave screen's own names: showSending, hideProgress, onSendSuccess. */
    private final SendView view = new SendView() {
        public void showSending() { calls.append("sending;"); }
        public void hideProgress() { calls.append("hide;"); }
        public void onSendSuccess() { calls.append("success;"); }
        public void showSendError(VolleyError error) { calls.append("error;"); }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests++;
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
        User parent = new User();
        parent.setUserId("p1");
        parent.setRegisterName("p_li");
        parent.setSchool_id("sc9");
        parent.setDomain(domain);
        UserDbUtil.saveUser(RuntimeEnvironment.getApplication(), parent);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static MessageTheme leave() {
        MessageTheme theme = new MessageTheme();
        theme.message_type = MessagePresenter.TYPE_LEAVE;
        theme.message_id = "-1700000000000";
        theme.text = "发烧请假一天";
        SelectInfo select = new SelectInfo();
        select.user_set = new LinkedHashSet<String>();
        select.user_set.add("t7");
        theme.setSelectInfo(select);
        theme.send_info_json = GsonUtil.toJson(select);
        theme.receiver_id = "t7";
        return theme;
    }

    private void awaitEnd() throws InterruptedException {
        for (int i = 0; i < 500 && !(calls.toString().contains("success") || calls.toString().contains("error")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aSentLeaveRequestGoesToTheTeacherAndDropsTheDraft() throws Exception {
        answer = "{\"sender_id\":\"p1\",\"receiver_id\":\"t7\",\"message_id\":\"m55\",\"message_type\":\"8\"}";
        MessageRepository repository = new MessageRepository();
        MessagePresenter presenter = new MessagePresenter(repository, view);
        presenter.saveDraft(leave());
        assertNotNull(presenter.loadDraft());

        presenter.sendMessage("sc9", leave());
        awaitEnd();

        assertEquals("sending;hide;success;", calls.toString());
        assertTrue(body, body.contains("message_type=8"));
        assertTrue(body, body.contains("receiver_user_ids=t7"));
        assertTrue(body, body.contains("发烧请假一天"));
        assertNull(presenter.loadDraft());
    }

    @Test
    public void anErrorAnswerIsShownAndTheDraftStays() throws Exception {
        answer = "{\"error\":{\"code\":\"2002\",\"message\":\"接收人不存在\"}}";
        MessagePresenter presenter = new MessagePresenter(new MessageRepository(), view);
        presenter.saveDraft(leave());

        presenter.sendMessage("sc9", leave());
        awaitEnd();

        assertEquals("sending;hide;error;", calls.toString());
        assertNotNull(presenter.loadDraft());
    }

    @Test
    public void withoutASchoolNothingIsSent() throws Exception {
        answer = "{}";
        new MessagePresenter(new MessageRepository(), view).sendMessage("", leave());
        awaitEnd();

        assertEquals("sending;hide;error;", calls.toString());
        assertEquals(0, requests);
    }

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

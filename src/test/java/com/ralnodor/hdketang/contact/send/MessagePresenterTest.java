/*
 * Runs MessagePresenter with a real MessageRepository against a local HttpServer whose reply the
 * test sets, logging each SendView call as a token so the order can be asserted. The saved
 * parent's domain points the api host at the server. The handler counts requests, which lets the
 * second test show that no request left the app. Both tests build the same leave message through
 * leave(), with TYPE_LEAVE and one recipient.
 */
package com.ralnodor.hdketang.contact.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashSet;

/**
 * A leave request the server refuses reaches the screen and keeps the leave draft; without a school nothing is
 * sent (a sent request goes through the leave screens in LeaveHistoryActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class MessagePresenterTest {

    private HttpServer server;
    private volatile String answer;
    /**
     * Counts the requests the handler has served; it is read after awaitEnd, so a value of 0 means
     * no request reached the server.
     */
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
                byte[] out = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        Domain domain = new Domain();
        // The address names the server's chosen port directly, so requests go to that port as
        // given.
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

    /**
     * Builds a new message on each call, so the saved draft and the sent message are separate
     * objects with equal content. The selection's user_set holds only "t7", matching receiver_id,
     * and send_info_json is that same selection as JSON.
     */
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
        // Waits up to 500 rounds of 10 ms, running the main looper's queued tasks each round so
        // posted callbacks can run; the "error" check matches the last token in both tests.
        for (int i = 0; i < 500 && !(calls.toString().contains("success") || calls.toString().contains("error")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void anErrorAnswerIsShownAndTheDraftStays() throws Exception {
        answer = "{\"error\":{\"code\":\"2002\",\"message\":\"接收人不存在\"}}";
        MessagePresenter presenter = new MessagePresenter(new MessageRepository(), view);
        presenter.saveDraft(leave());

        presenter.sendMessage("sc9", leave());
        awaitEnd();

        // The error body comes back with HTTP 200, yet the presenter reports it through
        // showSendError and never calls onSendSuccess.
        assertEquals("sending;hide;error;", calls.toString());
        // The draft saved before sending can still be loaded after the failure.
        assertNotNull(presenter.loadDraft());
    }

    @Test
    public void withoutASchoolNothingIsSent() throws Exception {
        answer = "{}";
        // An empty school id still produces sending, hide and error, while requests stays at 0.
        new MessagePresenter(new MessageRepository(), view).sendMessage("", leave());
        awaitEnd();

        assertEquals("sending;hide;error;", calls.toString());
        assertEquals(0, requests);
    }
}

/*
 * Runs ClassPresenter against a local HttpServer on a free port and logs each RegisterCallback
 * call as a token in a string, so one assertion checks both which callbacks ran and in what order.
 * setUp saves a teacher whose domain points the tms host at that server, and that is how the
 * presenter's request reaches it. The handler keeps the last path and the decoded body, and
 * replies with whatever the test has put in answer.
 */
package com.ralnodor.hdketang.contact.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.entity.Domain;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * The server's refusal of a class change ("success" not "1") reaches the screen with its own text (the
 * accepted changes go through the class screens in SettingActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class ClassPresenterTest {

    private HttpServer server;
    /**
     * These are volatile because the handler writes them on the server's thread and the test reads
     * them on its own thread.
     */
    private volatile String path;
    private volatile String body;
    private volatile String answer;

    /**
     * Each callback adds a token ending in ";", for example "refused:<text>;", so the whole call
     * sequence can be compared as one string.
     */
    private final StringBuilder calls = new StringBuilder();

    private final RegisterCallback screen = new RegisterCallback() {
        public void showLoading() { calls.append("loading;"); }
        public void hideLoading() { calls.append("hide;"); }
        public void onSuccess(Object result) { calls.append("success;"); }
        public void onErrorMessage(String message) { calls.append("refused:").append(message).append(";"); }
        public void onError(VolleyError error) { calls.append("error;"); }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back with
        // getAddress().getPort() to build the tms address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                path = exchange.getRequestURI().getPath();
                // The body arrives form-encoded, so it is decoded first to let the assertion
                // search for "studentAccount=s_li" as plain text.
                body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
                byte[] out = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        Domain domain = new Domain();
        domain.setTms_url("http://127.0.0.1:" + server.getAddress().getPort());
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

    private void awaitEnd() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), running the main looper's queued tasks
        // each round so that posted results reach the callbacks. It stops at the first success,
        // refused or error token.
        for (int i = 0; i < 500 && !calls.toString().matches(".*(success|refused|error).*"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aRefusalReachesTheScreenWithTheServersText() throws Exception {
        answer = "{\"success\":\"0\",\"msg\":\"该学生不在本校\"}";
        new ClassPresenter(null, screen).submitStudentClass(RuntimeEnvironment.getApplication(), "s_li", "sc9", "g3", "c2");
        awaitEnd();

        // Loading and hiding come before the refusal, and neither onSuccess nor onError is called.
        assertEquals("loading;hide;refused:该学生不在本校;", calls.toString());
        assertEquals("/api/tms/modifyStudentClass", path);
        assertTrue(body, body.contains("studentAccount=s_li"));
    }
}

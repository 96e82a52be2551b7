/*
 * Builds LbsHttpClient requests and decodes their form bodies to see which user id and card id
 * were added. Before each test, signIn registers the content provider and saves user u1, which is
 * the userId the assertions expect. The stored card id lives on the shared client instance, so
 * each test sets it first.
 */
package com.valrivel.lbs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.database.UnxinContentProvider;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.BaseApp;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.util.Map;

/**
 * Every card screen posts through LbsHttpClient, which adds the current user and the card last
 * chosen with setCardId to the caller's parameters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class) // the module alone, without the app's start-up work
public class LbsHttpClientTest {
    private Context context;

    /**
     * These listeners do nothing, because the tests only inspect the built request, not its
     * answer.
     */
    private final Response.Listener<LocInfoBean> ignore = new Response.Listener<LocInfoBean>() {
        @Override
        public void onResponse(LocInfoBean response) {
        }
    };
    private final Response.ErrorListener ignoreError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    @Before
    public void signIn() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(UnxinContentProvider.class, "com.ralnodor.hdketang.db");
        User user = new User();
        user.setUserId("u1");
        UserDbUtil.saveUser(context, user);
    }

    private static String form(LbsRequest<?> request) throws Exception {
        // Reads the body as UTF-8 and then URL-decodes it, so the assertions can look for plain
        // pairs such as cardId=c2.
        return URLDecoder.decode(new String(request.getBody(), "UTF-8"), "UTF-8");
    }

    /** A caller's cardId wins over the stored one; userId comes from the signed-in user. */
    @Test
    public void callerCardIdOverridesTheStoredCard() throws Exception {
        LbsHttpClient.getInstance().setCardId("c1");
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("cardId", "c2");
        params.put("page", "1");

        // Null is passed as the third argument. The request's tag comes out as the card id
        // actually sent, which is c2 here.
        LbsRequest<LocInfoBean> request = LbsHttpClient.getInstance().getLocInfo(context, params, null,
                ignore, ignoreError);

        String body = form(request);
        assertTrue(body, body.contains("userId=u1"));
        assertTrue(body, body.contains("cardId=c2"));
        assertTrue(body, body.contains("page=1"));
        // The stored c1 must not appear at all, which shows the caller's value replaces it rather
        // than being sent alongside it.
        assertFalse(body, body.contains("cardId=c1"));
        assertEquals("c2", request.getTag());
    }

    /** Without a cardId of its own the request goes to the card chosen with setCardId. */
    @Test
    public void storedCardIsSentWhenTheCallerGivesNone() throws Exception {
        // This is set again because the client is a shared instance whose card the other test also
        // changes.
        LbsHttpClient.getInstance().setCardId("c1");

        LbsRequest<LocInfoBean> request = LbsHttpClient.getInstance().getLastLocInfo(context,
                new ArrayMap<String, String>(), null, ignore, ignoreError);

        String body = form(request);
        assertTrue(body, body.contains("userId=u1"));
        assertTrue(body, body.contains("cardId=c1"));
    }
}

/*
 * Feeds recorded server answers from test resources straight into LbsRequest.parseNetworkResponse.
 * It checks the Gson-built beans, the local processor hook and the error path. Each test builds a
 * request for one VcomApi url, wraps a sample file in a 200 NetworkResponse with a UTF-8 JSON
 * content type, and reads the Response's result or error.
 */
package com.valrivel.lbs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.lbs.datafactory.bean.CircleAreaListBean;
import com.valrivel.lbs.datafactory.bean.ErrorBean;
import com.valrivel.lbs.datafactory.bean.TracksBean;

import com.valrivel.common.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The child-watch screens get their data as beans that LbsRequest builds with Gson from the
 * server's answers (samples in src/test/resources/com/valrivel/lbs/http).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class) // the module alone, without the app's start-up work
public class LbsRequestTest {

    /**
     * Loads a resource from this class's package on the test classpath and copies it in 4096-byte
     * chunks until read reports no more bytes.
     */
    private static byte[] sample(String name) throws Exception {
        InputStream in = LbsRequestTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The answer as the server sends it: JSON in UTF-8, said so in Content-Type. */
    private static NetworkResponse answer(String name) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        // The last argument is Volley's notModified flag, set to false as for a fresh answer.
        return new NetworkResponse(200, sample(name), headers, false);
    }

    /** GDTracksActivity draws the points of a history answer; GPS fixes are converted by type. */
    @Test
    public void trackAnswerBecomesPoints() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The empty braces make an anonymous subclass, which fixes TracksBean as the type argument
        // in a class declaration, where it stays visible at run time.
        LbsRequest<TracksBean> request = new LbsRequest<TracksBean>(context,
                new VcomApi(ApiUrls.LOCATION_HISTORY), null, null) {};

        Response<TracksBean> response = request.parseNetworkResponse(
                answer("location_history.json"));

        assertTrue(response.isSuccess());
        TracksBean tracks = response.result;
        assertEquals(2, tracks.getCount());
        // Doubles are compared within 1e-9, so any change in the parsed coordinates shows up.
        assertEquals(39.9087, tracks.getPoints().get(0).getLat(), 1e-9);
        assertEquals(116.3975, tracks.getPoints().get(0).getLon(), 1e-9);
        assertEquals(1, tracks.getPoints().get(0).getDataType());
        assertEquals(3.82, tracks.getPoints().get(0).getElec(), 1e-9);
        assertEquals("2026-12-16 08:11:40", tracks.getPoints().get(1).getTime());
    }

    /** CustomAreaListActivity caches the fences through the local processor before showing them. */
    @Test
    public void fenceAnswerReachesTheLocalProcessor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous processor hand its argument back out, since a
        // captured local variable cannot be reassigned.
        final CircleAreaListBean[] saved = new CircleAreaListBean[1];
        LbsRequest<CircleAreaListBean> request = new LbsRequest<CircleAreaListBean>(context,
                new VcomApi(ApiUrls.BOUNDS_ALL), null, null) {};
        request.setLocalProccessor(new LocalProcessor<CircleAreaListBean>() {
            @Override
            public void save2Local(Context ctx, CircleAreaListBean obj) {
                saved[0] = obj;
            }
        });

        Response<CircleAreaListBean> response = request.parseNetworkResponse(
                answer("bounds_all.json"));

        // assertSame shows that the processor received the very bean returned as the result, and
        // received it before parseNetworkResponse returned.
        assertSame(response.result, saved[0]);
        assertEquals(2, saved[0].getCount());
        // The id and radius come through as whole numbers, and the Chinese name comes through the
        // UTF-8 sample intact.
        assertEquals(101, saved[0].getBounds().get(0).getId());
        assertEquals("学校", saved[0].getBounds().get(0).getName());
        assertEquals(500, saved[0].getBounds().get(0).getRadius());
        assertEquals(116.404, saved[0].getBounds().get(1).getLon(), 1e-9);
    }

    /** An answer with error_code is an ApiError whose text ErrorHelper reads back as an ErrorBean. */
    @Test
    public void errorCodeAnswerIsApiError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LbsRequest<TracksBean> request = new LbsRequest<TracksBean>(context,
                new VcomApi(ApiUrls.LOCATION_HISTORY), null, null) {};

        Response<TracksBean> response = request.parseNetworkResponse(
                answer("error_20001.json"));

        // An answer carrying error_code gives no result, and the error's message holds JSON that
        // Gson reads back into an ErrorBean.
        assertNull(response.result);
        assertTrue(response.error instanceof ApiError);
        ErrorBean error = new Gson().fromJson(response.error.getMessage(), ErrorBean.class);
        assertEquals(20001, error.getError_code());
        assertEquals("location info is null", error.getError_msg());
    }
}

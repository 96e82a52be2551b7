/*
 * Fetches a URL's body as a string in one of two ways. fetchRaw goes through HttpRequester, and
 * any failure is printed and turned into an empty string. requestSync copies the caller's
 * parameters into a VcomApi and runs it as a SynRequest whose body is read by StringParser. On a
 * failure it writes a log line and rethrows the same exception.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ralnodor.hdketang.parser.StringParser;
import com.valrivel.http.HttpRequester;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.config.RequestConfig;
import com.valrivel.common.http.request.SynRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ApiClient {

    public static String fetchRaw(Context context, String url) {
        try {
            // init runs before every request, so this path does not depend on any earlier setup;
            // the timeout is the shared RequestConfig default.
            HttpRequester.init();
            return HttpRequester.request(url, RequestConfig.DEFAULT_TIME_OUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so a caller cannot tell a failed request from an empty
        // body.
        return "";
    }

    public static String requestSync(Context context, String url, Map params) throws VolleyError {
        try {
            VcomApi vcomApi = new VcomApi(url);
            if (params != null) {
                // The raw map is read as String-to-Object entries; a null map simply sends no
                // parameters.
                Set<Map.Entry<String, Object>> set = params.entrySet();
                for (Map.Entry<String, Object> entry : set) {
                    // Both key and value pass through DateUtil2.asString before being added, so
                    // non-string values reach the request in that converted form.
                    String key = DateUtil2.asString(entry.getKey());
                    String value = DateUtil2.asString(entry.getValue());
                    vcomApi.addParams(key, value);
                }
            }
            RequestFuture<String> requestFuture = RequestFuture.newFuture();
            // The empty braces make an anonymous subclass that adds no behaviour of its own.
            SynRequest<String> synRequest = new SynRequest<String>(context, vcomApi, requestFuture) {
            };
            // The parser is attached before getResult is called, so the returned value is whatever
            // StringParser makes of the response.
            synRequest.setParser(new StringParser());
            return synRequest.getResult();
        } catch (VolleyError e) {
            e.printStackTrace();
            UrlParaLogger.writeParaLog("VolleyError\u83b7\u53d6\u5931\u8d25");
            // The original VolleyError is rethrown after logging, so callers keep its details.
            throw e;
        } catch (Exception e) {
            UrlParaLogger.writeParaLog("Excetion\u83b7\u53d6\u5931\u8d25");
            // Rethrowing the broad Exception compiles because the try block can throw only
            // VolleyError as a checked exception, so the throws clause still holds.
            throw e;
        }
    }

}

/*
 * A Volley request that decodes the response body as text and sorts it by substring: empty, model
 * error ("error_code"), HTTP error ("error"), or data. Data is mapped to T by a custom Parser if
 * one is set, otherwise by Gson using the type argument captured from the subclass in the
 * constructor. Parsed data can be saved through a LocalProcessor before success is delivered.
 * getUrl sends every request to the current business host via ApiUrls.onCurrentHost.
 */
package com.valrivel.lbs.http;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.http.request.BaseRequest;
import com.valrivel.common.utils.LogUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/*
 * 基本的http请求类
 */
public class LbsRequest<T> extends BaseRequest<T> {
    private final static String TAG = "LbsRequest";
    private Parser<T> parser;
    private LocalProcessor<T>localProcessor;
    private Type responseType;

    public LbsRequest(Context ctx, VcomApi api,
                           Response.Listener<T> listener,
                           Response.ErrorListener errorListener) {
        super(ctx, api, listener, errorListener);
        // 得到当前类的泛型父类
        Type superClassType = getClass().getGenericSuperclass();
        // 强制转型为带参数的泛型类型，获取泛型类型,取第一个泛型类型
        Type type = ((ParameterizedType) superClassType).getActualTypeArguments()[0];
        VolleyLog.d("type:" + type);
        responseType = type;
    }

    /** The address on the current business host (see ApiUrls.onCurrentHost). */
    @Override
    public String getUrl() {
        // Rewritten on every call, so a request queued before a host change still goes to the host
        // current when the URL is read.
        return ApiUrls.onCurrentHost(super.getUrl());
    }

    public void setParser(Parser<T> parser) {
        this.parser = parser;
    }

    /**
     * parseNetworkResponse below reads the processor from this class's own field.
     */
    @Override
    public void setLocalProccessor(LocalProcessor<T> localProcessor) {
        // Stored both in the superclass and here, because parseNetworkResponse reads the field of
        // this class.
        super.setLocalProccessor(localProcessor);
        this.localProcessor = localProcessor;
    }

    @Override
    protected T parseNetData(String result) {
        // Always null; this class decodes in parseNetworkResponse instead.
        return null;
    }

    @Override
    protected boolean hasError(String result) {
        // Always false; error detection is done by the substring checks in parseNetworkResponse.
        return false;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = "";
        Response serialResponse;
        //将 volley服务返回的数据转换为字符串, 检测是否获得业务数据
        //有数据 -> 返回成功, 并且进行数据自动映射
        //无数据 -> 返回失败
        try {
            json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            LogUtil.d("请求结果:"+json);
            if (TextUtils.isEmpty(json)) {
                serialResponse = Response.error(new DataParseError("数据返回空"));
            } else if (json.contains("error_code")) { //model级别错误
                serialResponse = Response.error(new ApiError(new String(json)));
            } else if (json.contains("error")) {   //http请求错误
                serialResponse = Response.error(new ParseError(response));
            } else {//正常返回
                T data = null;
                if(parser != null) {
                    // A set Parser takes priority over Gson.
                    data = parser.parse(json);
                } else {
                    Gson gson = new Gson();
                    data = (T)gson.fromJson(json, responseType);
                }
                if(data == null) {
                    // Caught below, so the caller receives a DataParseError carrying the body
                    // text.
                    throw new DataParseError(json);
                } else {
                    //将数据保存到本地
                    if(localProcessor != null) {
                        // Runs on Volley's worker thread before delivery; a DBError thrown here is
                        // returned unchanged by the first catch, so ErrorHelper can show the
                        // database message.
                        localProcessor.save2Local(ctx, data);
                    }
                    serialResponse = Response.success(
                            data, HttpHeaderParser.parseCacheHeaders(response));
                }
            }
        } catch (DBError e) {
            serialResponse = Response.error(e);
        } catch (Exception e) {
            LogUtil.d("Exception error: " + e.getMessage());
            // Any other failure, such as a charset, Gson or Parser exception, becomes a
            // DataParseError with whatever body was read, which is "" if decoding itself failed.
            serialResponse = Response.error(new DataParseError(json));
        }
        return serialResponse;
    }

}

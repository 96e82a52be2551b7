/*
 * Builds and sends the HTTP calls behind the location, card and device-settings features. Each
 * call becomes a VcomApi endpoint wrapped in an LbsRequest, or an UploadRequest for files, and is
 * handed to RequestManager. Most methods copy the static commonParams map into a fresh map and lay
 * the caller's params over it, so caller values win on a shared key. They then add every entry to
 * the VcomApi and set its timeout. getInstance refreshes commonParams' userId and setCardId stores
 * a cardId there, so card-scoped requests carry that cardId unless the caller passes its own;
 * results come back through the supplied Volley listeners.
 */
package com.valrivel.lbs.http;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.entity.StudentCardInfo;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.CodeMessageParser;
import com.ralnodor.hdketang.util.UserCache;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.UploadRequest;
import com.valrivel.lbs.common.data.LbsPhoneProvider;
import com.valrivel.lbs.datafactory.bean.CardInfoListBean;
import com.valrivel.lbs.datafactory.bean.CircleAreaListBean;
import com.valrivel.lbs.datafactory.bean.ClockBean;
import com.valrivel.lbs.datafactory.bean.FamilyNumListBean;
import com.valrivel.lbs.datafactory.bean.ImportantThingsBean;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;
import com.valrivel.lbs.datafactory.bean.MonitorStateBean;
import com.valrivel.lbs.datafactory.bean.MuteRulesListBean;
import com.valrivel.lbs.datafactory.bean.NoticeListBean;
import com.valrivel.lbs.datafactory.bean.ParamBean;
import com.valrivel.lbs.datafactory.bean.ResultBean;
import com.valrivel.lbs.datafactory.bean.SchTimeForbidBean;
import com.valrivel.lbs.datafactory.bean.StudentNumBean;
import com.valrivel.lbs.datafactory.bean.TracksBean;
import com.valrivel.lbs.datafactory.bean.WhiteListListBean;

import java.io.File;
import java.util.Map;

/**
 * http请求
 */
public class LbsHttpClient {
    private static final String TAG = "LbsHttpRequest";

    /**
     * Created eagerly when the class loads; with the constructor private, this is the single
     * instance and it is reached through getInstance.
     */
    private static LbsHttpClient INSTANCE = new LbsHttpClient();
    /**
     * Parameters merged into most requests. Being static, its entries outlive any one caller:
     * userId is overwritten on each getInstance and setCardId call, and cardId stays until the
     * next setCardId. Nothing in this class removes an entry.
     */
    private static Map<String,String> commonParams = new ArrayMap<String, String>();

    private LbsHttpClient() {
    }

    /**
     * Returns the shared instance, but first rewrites userId in commonParams from the user
     * UserDbUtil reports as current. Requests built afterwards therefore carry whoever is current
     * at the moment of this call. A caller that keeps the instance and calls it later skips this
     * refresh, and sends the userId stored by the last getInstance or setCardId call.
     */
    public static LbsHttpClient getInstance() {
        commonParams.put("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        return INSTANCE;
    }

    /**
     * 通用请求，返回CodeMessage
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void requestCodeMessage(Context context, Map<String, String> params ,Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Generic entry point: the endpoint is fixed and everything else comes from commonParams
        // plus params. Unlike replaceCard, no CodeMessageParser is set, so decoding into
        // CodeMessage is left to what LbsRequest does without an explicit parser.
        VcomApi api = new VcomApi(ApiUrls.REQUEST_CODE_MESSAGE);

        // A fresh map per call, so overlaying the caller's params never writes into the shared
        // commonParams. Common entries go in first and caller entries second, so caller values
        // replace common ones: with commonParams cardId=A and params cardId=B, B is sent.
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        // A null params map sends just the common entries; an empty map behaves the same way.
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        // Each merged entry becomes one VcomApi parameter; duplicate keys were already collapsed
        // by the map, so each key is added once here.
        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        // 5000 is the timeout value set on every VcomApi call in this class except
        // getCircleAreaList, which sets 1000.
        api.time_out = 5000;
        // The empty braces declare an anonymous subclass, so the type argument is recorded in the
        // class's generic superclass, where reflection can read it at runtime; every LbsRequest
        // here is built this way.
        LbsRequest<CodeMessage> request = new LbsRequest<CodeMessage>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 更换学生卡
     * @param context
     * @param cardCode
     * @param responseListener
     * @param errorListener
     */
    public void replaceCard(Context context, String cardCode, Response.Listener<CodeMessage> responseListener, Response.ErrorListener errorListener) {
        // Does not use commonParams: each field is added by hand, and the user id goes under the
        // key user_id rather than userId.
        String apiUrl = ApiUrls.CHANGE_STUDENT_INFO;
        VcomApi api = new VcomApi(apiUrl);

        // The old card number comes from the card info cached in UserCache, not from the caller,
        // so it is whatever was saved there last.
        StudentCardInfo replaceStudent = UserCache.loadStudentCardInfo();
        String loginAcount = UserCache.getLoginAccount();
        // Stays empty when UserCache has no saved card info, so the server receives an empty
        // oldCardCode instead of the request failing here.
        String oldCardCode = "";
        if (replaceStudent != null)
        {
            oldCardCode = replaceStudent.getCard_no();
        }

        api.addParams("student_account", loginAcount); // 学生帐号
        // replaceType selects which change CHANGE_STUDENT_INFO applies; here it is card, while
        // replaceContactNumber sends studentContactNumber to the same endpoint.
        api.addParams("replaceType", "card"); //更换类型
        api.addParams("oldCardCode", oldCardCode); //原本的卡号
        // Read fresh from the current user at call time, independent of what commonParams holds.
        api.addParams("user_id",UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());//userId
        api.addParams("cardCode", cardCode);//更换的卡号
        api.time_out = 5000;
        LbsRequest<CodeMessage> checkRequest = new LbsRequest<CodeMessage>(context, api, responseListener, errorListener) {};
        // An explicit CodeMessageParser decodes the reply, as in replaceContactNumber and
        // sendStudentMobile.
        checkRequest.setParser(new CodeMessageParser());
        RequestManager.doRequest(checkRequest);
    }

    /**
     * 更换联系电话
     * @param context
     * @param cardCode
     * @param account
     * @param phoneNum
     * @param responseListener
     * @param errorListener
     */
    public void replaceContactNumber(Context context, String cardCode, String account, String phoneNum, Response.Listener<CodeMessage> responseListener, Response.ErrorListener errorListener)
    {
        // Shares the CHANGE_STUDENT_INFO endpoint and the hand-built field set of replaceCard,
        // again without commonParams.
        String apiUrl = ApiUrls.CHANGE_STUDENT_INFO;
        VcomApi api = new VcomApi(apiUrl);

        String loginAcount = UserCache.getLoginAccount();

        api.addParams("student_account", loginAcount); // 学生帐号
        api.addParams("replaceType", "studentContactNumber"); //更换类型
        // The previous contact number travels under the same oldCardCode key that replaceCard
        // uses, taken here from the cardCode argument; the new number goes under contactNumber.
        api.addParams("oldCardCode", cardCode); //原本的联系电话
        api.addParams("user_id",UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());//userId
        api.addParams("contactNumber", phoneNum);//更换的联系电话

        api.time_out = 5000;
        LbsRequest<CodeMessage> checkRequest = new LbsRequest<CodeMessage>(context, api, responseListener, errorListener) {};
        checkRequest.setParser(new CodeMessageParser());
        RequestManager.doRequest(checkRequest);
    }

    /**
     * 查询轨迹
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getTracks(Context context, Map<String, String> params ,Response.Listener<TracksBean> listener, Response.ErrorListener errorListener) {
        // Hits LOCATION_HISTORY; getHistoryTracks builds the same request against
        // LOCATION_HISTORY_PQ and decodes into the same TracksBean.
        VcomApi api = new VcomApi(ApiUrls.LOCATION_HISTORY);

        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<TracksBean> request = new LbsRequest<TracksBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 获取卡片列表
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getCardInfoList(Context context, Map<String, String> params, LocalProcessor<CardInfoListBean> processor, Response.Listener<CardInfoListBean> listener, Response.ErrorListener errorListener) {
        // The params argument is not read: only userId goes out, and commonParams is skipped, so a
        // cardId stored by setCardId is not sent with this request.
        VcomApi api = new VcomApi(ApiUrls.CARD_USER);

        Map<String, String> postParams = new ArrayMap<String, String>();
        // Reads the current user through the caller's context, where the other methods use
        // UxinApplication.getContext().
        postParams.put("userId", UserDbUtil.getCurrentUser(context).getUserId());

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<CardInfoListBean> request = new LbsRequest<CardInfoListBean>(context, api, listener, errorListener) {};
        // The LocalProcessor is attached before dispatch, so it is in place before RequestManager
        // receives the request.
        request.setLocalProccessor(processor);
        // This is the single call here that also passes the context to RequestManager.doRequest;
        // every other method uses the one-argument form.
        RequestManager.doRequest(request,context);
    }

    /**
     * 上传文件
     * @param params post表单数据
     * @param files  文件数据（参数为K-v格式）
     * @param listener
     * @param errorListener
     */
    public void uploadPictures(Context context, Map<String, String> params, Map<String, File> files, Response.Listener<String> listener, Response.ErrorListener errorListener) throws VolleyError {
        // Posts multipart data to the URL that BaseApi resolves from the url_upload string
        // resource. This bypasses VcomApi and LbsRequest, so commonParams and the 5000 timeout are
        // not applied, and the reply reaches the listener as a String.
        UploadRequest req = new UploadRequest(BaseApi.getUrl(R.string.url_upload),listener,errorListener){

            @Override
            public Priority getPriority() {
                // LOW priority lets Volley's queue serve higher-priority waiting requests before
                // this upload.
                return Priority.LOW;
            }
        };

        // Form fields are added one by one as multipart parameters; a null map adds none.
        if(params != null){
            for(Map.Entry<String, String> entry : params.entrySet()){
                req.addMultipartParam(entry.getKey(), entry.getValue());
            }
        }

        if(files != null){
            for(Map.Entry<String, File> entry : files.entrySet()){
                File file = entry.getValue();
                // When an errorListener is given, a null, missing or zero-length file ends the
                // method with a VolleyError before doRequest. Nothing is queued then, including
                // fields and files attached earlier in the loop.
                if(file == null || !file.exists() || file.length()<=0){
                    if(errorListener!=null){
                        throw new VolleyError("音频文件不存在");
                    }
                }
                // Each file is added under the part name picture; the map's keys only drive the
                // loop and are not sent.
                req.addFile("picture", entry.getValue());
            }
        }
        // Dispatched once all fields and files have been attached.
        RequestManager.doRequest(req);
    }

    /**
     * 保存cardId
     * @param cardId
     */
    public void setCardId(String cardId){
        // Stores cardId in the shared commonParams, so each later request that merges commonParams
        // carries it. It also refreshes userId in the same way getInstance does.
        commonParams.put("cardId", cardId);
        commonParams.put("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
    }

    /**
     * 获取当前位置信息
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public LbsRequest<LocInfoBean> getLocInfo(Context context, Map<String, String> params, LocalProcessor<LocInfoBean> localProcessor, Response.Listener<LocInfoBean> listener, Response.ErrorListener errorListener) {
        // The tag comes from the caller's params. When params has no cardId, the request still
        // sends the cardId from commonParams but is tagged with null.
        String tag = params.get("cardId");
        // Targets LOCATION_CURRENT; getLastLocInfo is the same request against
        // LOCATION_CURRENT_PQ.
        VcomApi api = new VcomApi(ApiUrls.LOCATION_CURRENT);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<LocInfoBean> request = new LbsRequest<LocInfoBean>(context, api, listener, errorListener) {};
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        // The tag is set after doRequest. The request is then returned to the caller, labelled
        // with the cardId it asked about.
        request.setTag(tag);
        return request;
    }

    /**
     * 查询地图历史轨迹
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getHistoryTracks(Context context, Map<String, String> params ,Response.Listener<TracksBean> listener, Response.ErrorListener errorListener) {
        // Same merge and timeout as getTracks; only the endpoint constant differs.
        VcomApi api = new VcomApi(ApiUrls.LOCATION_HISTORY_PQ);

        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<TracksBean> request = new LbsRequest<TracksBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 查询当前位置信息
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public LbsRequest<LocInfoBean> getLastLocInfo(Context context, Map<String, String> params, LocalProcessor<LocInfoBean> localProcessor, Response.Listener<LocInfoBean> listener, Response.ErrorListener errorListener) {
        // Same tagging rule as getLocInfo: the tag is the cardId value found in params.
        String tag = params.get("cardId");
        VcomApi api = new VcomApi(ApiUrls.LOCATION_CURRENT_PQ);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<LocInfoBean> request = new LbsRequest<LocInfoBean>(context, api, listener, errorListener) {};
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(tag);
        return request;
    }

    /**
     * 留言
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getNoticeList(Context context, Map<String, String> params, Response.Listener<NoticeListBean> listener, Response.ErrorListener errorListener) {
        // Plain read: commonParams plus params go to NOTICE_HISTORY, with no LocalProcessor and
        // nothing returned.
        VcomApi api = new VcomApi(ApiUrls.NOTICE_HISTORY);

        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<NoticeListBean> request = new LbsRequest<NoticeListBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 更新状态
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void updateStatus(Context context, Map<String, String> params, Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Posts to LOCATION_FOLLOW and decodes into ResultBean, the result type shared by most
        // write-style calls in this class.
        VcomApi api = new VcomApi(ApiUrls.LOCATION_FOLLOW);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }


    /**
     * 获取安全区域列表
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getCircleAreaList(Context context, Map<String, String> params, LocalProcessor<CircleAreaListBean> localProcessor, Response.Listener<CircleAreaListBean> listener, Response.ErrorListener errorListener) {
        // Sends to BOUNDS_ALL. A LocalProcessor is attached, but the request is neither tagged nor
        // returned, so the caller holds no reference to it.
        VcomApi api = new VcomApi(ApiUrls.BOUNDS_ALL);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        // 1000 is a fifth of the timeout value used by every other VcomApi call in this class.
        api.time_out = 1000;
        LbsRequest<CircleAreaListBean> request = new LbsRequest<CircleAreaListBean>(context, api, listener, errorListener) {};
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
    }

    /**
     * 获取其他设置
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public LbsRequest<ParamBean> getParams(Context context, Map<String, String> params, LocalProcessor<ParamBean> localProcessor, Response.Listener<ParamBean> listener, Response.ErrorListener errorListener) {
        // The tag is taken from params before the merge, as in getLocInfo.
        String tag = params.get("cardId");
        // Reads SETTING_CARD_PARAM into ParamBean; the request is tagged and returned like the
        // other tagging getters.
        VcomApi api = new VcomApi(ApiUrls.SETTING_CARD_PARAM);

        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ParamBean> request = new LbsRequest<ParamBean>(context, api, listener, errorListener) {};
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(tag);
        return request;
    }

    /**
     * 保存设置
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void saveParams(Context context, Map<String, String> params ,Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Posts to BOUNDS_ADD with the merged map: the caller's params carry the values, and
        // commonParams supplies userId and any stored cardId.
        VcomApi api = new VcomApi(ApiUrls.BOUNDS_ADD);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 闹钟列表
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public LbsRequest<ClockBean> getClock(Context context, Map<String, String> params , LocalProcessor<ClockBean> localProcessor, Response.Listener<ClockBean> listener, Response.ErrorListener errorListener) {
        // Tagged and returned like getLocInfo. The alarm list comes from SETTING_ALARM, while
        // syncDevice writes through SETTING_ALARM_UPDATE.
        String tag = params.get("cardId");
        VcomApi api = new VcomApi(ApiUrls.SETTING_ALARM);

        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ClockBean> request = new LbsRequest<ClockBean>(context, api, listener, errorListener) {};
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(tag);
        return request;
    }

    /**
     * 跟新闹钟
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void updateClock(Context context, Map<String, String> params ,Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Posts the merged map to BOUNDS_DEL and reports a ResultBean.
        VcomApi api = new VcomApi(ApiUrls.BOUNDS_DEL);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 重要事项
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public LbsRequest<ImportantThingsBean> getImportantThings(Context context, Map<String, String> params , LocalProcessor<ImportantThingsBean> localProcessor, Response.Listener<ImportantThingsBean> listener, Response.ErrorListener errorListener) {
        String tag = params.get("cardId");
        // Reads SETTING_EVENT_NOTIFY, whose update endpoint SETTING_EVENT_NOTIFY_UPDATE is the one
        // lockDevice posts to.
        VcomApi api = new VcomApi(ApiUrls.SETTING_EVENT_NOTIFY);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ImportantThingsBean> request = new LbsRequest<ImportantThingsBean>(context, api, listener, errorListener) {};
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(tag);
        return request;
    }

    /**
     * 重要事项保存（绑定一个事项信息）
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void addImportantThing(Context context, Map<String, String> params, Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Sends to USER_CARD_BIND; the caller's params supply the item's fields on top of the
        // common ones.
        VcomApi api = new VcomApi(ApiUrls.USER_CARD_BIND);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }


    /**
     * 获取静音的时间段
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public LbsRequest<SchTimeForbidBean> getSchTimeForbid(Context context, Map<String, String> params , LocalProcessor<SchTimeForbidBean> localProcessor, Response.Listener<SchTimeForbidBean> listener, Response.ErrorListener errorListener) {
        String tag = params.get("cardId");
        // Reads PQ_SETTING_MUTE, while unlockDevice posts to PQ_SETTING_MUTE_UPDATE. The request
        // is tagged and returned like the other tagging getters.
        VcomApi api = new VcomApi(ApiUrls.PQ_SETTING_MUTE);

        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<SchTimeForbidBean> request = new LbsRequest<SchTimeForbidBean>(context, api, listener, errorListener) {};
        request.setLocalProccessor(localProcessor);
        RequestManager.doRequest(request);
        request.setTag(tag);
        return request;
    }

    /**
     * 家人号码列表
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getFamilyNumList(Context context, Map<String, String> params , Response.Listener<FamilyNumListBean> listener, Response.ErrorListener errorListener) {
        // Reads SETTING_FAMILY with the merged parameters. No LocalProcessor is involved, so only
        // the listener sees the FamilyNumListBean.
        VcomApi api = new VcomApi(ApiUrls.SETTING_FAMILY);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<FamilyNumListBean> request = new LbsRequest<FamilyNumListBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 白名单列表
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getWhiteList(Context context, Map<String, String> params , Response.Listener<WhiteListListBean> listener, Response.ErrorListener errorListener) {
        // Reads SETTING_FRIEND; addWhiteList posts changes to SETTING_FRIEND_UPDATE.
        VcomApi api = new VcomApi(ApiUrls.SETTING_FRIEND);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<WhiteListListBean> request = new LbsRequest<WhiteListListBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 跟新白名单
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void addWhiteList(Context context, Map<String, String> params , Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Caller params overlay commonParams, so the entries to update go out alongside userId and
        // any stored cardId.
        VcomApi api = new VcomApi(ApiUrls.SETTING_FRIEND_UPDATE);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 免打扰规则列表
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getMuteRules(Context context, Map<String, String> params , Response.Listener<MuteRulesListBean> listener, Response.ErrorListener errorListener) {
        // SETTING_MUTE returns the rule list. getMuteRulesByPeriod reads SETTING_SCHOOL_MODE into
        // the same MuteRulesListBean.
        VcomApi api = new VcomApi(ApiUrls.SETTING_MUTE);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<MuteRulesListBean> request = new LbsRequest<MuteRulesListBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 免打扰规则添加
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void setMuteRules(Context context, Map<String, String> params, Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Write side of getMuteRules: the merged map is posted to SETTING_MUTE_UPDATE and the
        // reply decoded into ResultBean.
        VcomApi api = new VcomApi(ApiUrls.SETTING_MUTE_UPDATE);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 免打扰规则列表，带时间
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getMuteRulesByPeriod(Context context, Map<String, String> params, Response.Listener<MuteRulesListBean> listener, Response.ErrorListener errorListener) {
        // Any period fields must come in params, since commonParams holds no entries other than
        // userId and cardId.
        VcomApi api = new VcomApi(ApiUrls.SETTING_SCHOOL_MODE);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);

        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<MuteRulesListBean> request = new LbsRequest<MuteRulesListBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     *删除家庭号码
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void deleteFamilyNum(Context context, Map<String, String> params, Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Posts to SETTING_SCHOOL_MODE_UPDATE; the caller's params identify the entry, since the
        // common entries carry no such field.
        VcomApi api = new VcomApi(ApiUrls.SETTING_SCHOOL_MODE_UPDATE);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 绑定的学生手机号码
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getStudentNum(Context context, Map<String, String> params, Response.Listener<StudentNumBean> listener, Response.ErrorListener errorListener) {
        // Reads CARD_STUDENT_MOBILE into StudentNumBean; sendStudentMobile is the call that sends
        // a new number.
        VcomApi api = new VcomApi(ApiUrls.CARD_STUDENT_MOBILE);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }
        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<StudentNumBean> request = new LbsRequest<StudentNumBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 更换学生手机号码
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void sendStudentMobile(Context context, Map<String, String> params, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(ApiUrls.CHANGE_PARENT_MOBILE);
        // student_mobile is the device's own number from LbsPhoneProvider, not a caller value. If
        // params also holds student_mobile, the key is added to the VcomApi a second time, and
        // VcomApi's handling of repeated keys decides what goes out.
        api.addParams("student_mobile", LbsPhoneProvider.getInstance().getPhoneNumber(context));
        // userId is added directly here and again from commonParams. The two values can differ if
        // the current user changed since getInstance or setCardId last ran.
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }
        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<CodeMessage> checkRequest = new LbsRequest<CodeMessage>(context, api, listener, errorListener) {};
        // Parsed with CodeMessageParser like replaceCard; the CodeMessage calls further down set
        // no parser.
        checkRequest.setParser(new CodeMessageParser());
        RequestManager.doRequest(checkRequest);
    }

    /**
     * 监听设置查询
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void getMonitorState(Context context, Map<String, String> params , Response.Listener<MonitorStateBean> listener, Response.ErrorListener errorListener) {
        VcomApi api = new VcomApi(ApiUrls.SETTING_LISTEN);
        // The current userId is added directly before the merged entries, and commonParams then
        // adds userId again. The same sequence repeats in setMonitorState and the device calls
        // that follow, through unlockDevice.
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<MonitorStateBean> request = new LbsRequest<MonitorStateBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 监听设置
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void setMonitorState(Context context, Map<String, String> params , Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Write side of getMonitorState, posting the merged map to SETTING_LISTEN_UPDATE.
        VcomApi api = new VcomApi(ApiUrls.SETTING_LISTEN_UPDATE);
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 解绑设备
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void unbindDevice(Context context, Map<String, String> params, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Posts to SETTING_LOC_INTERVAL_UPDATE and decodes into CodeMessage without an explicit
        // parser.
        VcomApi api = new VcomApi(ApiUrls.SETTING_LOC_INTERVAL_UPDATE);
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<CodeMessage> request = new LbsRequest<CodeMessage>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 绑定设备
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void bindDevice(Context context, Map<String, String> params, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Posts to SETTING_POWERKEY_UPDATE, with the same direct userId followed by the merged
        // map.
        VcomApi api = new VcomApi(ApiUrls.SETTING_POWERKEY_UPDATE);
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<CodeMessage> request = new LbsRequest<CodeMessage>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 闹钟设置
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void syncDevice(Context context, Map<String, String> params, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Writes to SETTING_ALARM_UPDATE, the counterpart of the list that getClock reads.
        VcomApi api = new VcomApi(ApiUrls.SETTING_ALARM_UPDATE);
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<CodeMessage> request = new LbsRequest<CodeMessage>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 激活
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void checkDevice(Context context, Map<String, String> params, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Posts to SETTING_SCHEDULE_ONOFF_UPDATE with the same parameter sequence as bindDevice.
        VcomApi api = new VcomApi(ApiUrls.SETTING_SCHEDULE_ONOFF_UPDATE);
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<CodeMessage> request = new LbsRequest<CodeMessage>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 锁定设备
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void lockDevice(Context context, Map<String, String> params, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Writes through SETTING_EVENT_NOTIFY_UPDATE, the counterpart of getImportantThings.
        VcomApi api = new VcomApi(ApiUrls.SETTING_EVENT_NOTIFY_UPDATE);
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<CodeMessage> request = new LbsRequest<CodeMessage>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 启动全部免打扰
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void unlockDevice(Context context, Map<String, String> params, Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener) {
        // Writes through PQ_SETTING_MUTE_UPDATE, the counterpart of the read in getSchTimeForbid.
        VcomApi api = new VcomApi(ApiUrls.PQ_SETTING_MUTE_UPDATE);
        api.addParams("userId", UserDbUtil.getCurrentUser(UxinApplication.getContext()).getUserId());
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<CodeMessage> request = new LbsRequest<CodeMessage>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 创建静音的时间段
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void setSchTimeForbid(Context context, Map<String, String> params, Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Sends the merged map to TEXT_SEND and reports a ResultBean. No userId is added beyond
        // the commonParams entry.
        VcomApi api = new VcomApi(ApiUrls.TEXT_SEND);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }

    /**
     * 清除单音提示
     * @param context
     * @param params
     * @param listener
     * @param errorListener
     */
    public void clearAlarms(Context context, Map<String, String> params, Response.Listener<ResultBean> listener, Response.ErrorListener errorListener) {
        // Sends the merged map to PQ_VOICE_SEND. Like setSchTimeForbid, it takes userId and cardId
        // from commonParams alone.
        VcomApi api = new VcomApi(ApiUrls.PQ_VOICE_SEND);
        Map<String, String> postParams = new ArrayMap<String, String>();
        postParams.putAll(commonParams);
        if (params != null) {
            for (String key : params.keySet()) {
                postParams.put(key, params.get(key));
            }
        }

        for(String key:postParams.keySet()){
            api.addParams(key, postParams.get(key));
        }
        api.time_out = 5000;
        LbsRequest<ResultBean> request = new LbsRequest<ResultBean>(context, api, listener, errorListener) {};
        RequestManager.doRequest(request);
    }
}

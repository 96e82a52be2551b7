/*
 * Asks the server for the newest app version and passes it to the caller's listener as a
 * UxinVersion. The request is sent through RequestManager as a GsonRequest with time_out set to
 * 3000. The empty braces make an anonymous subclass, which keeps UxinVersion readable as a type
 * argument at runtime.
 */
package com.ralnodor.hdketang.update;

import android.content.Context;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.entity.UxinVersion;
import com.ralnodor.hdketang.api.BaseApi;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.GsonRequest;

public class UpdateApi extends BaseApi {

    public static void checkNewVersion(final Context context,
                                       final Response.Listener<UxinVersion> listener,
                                       final Response.ErrorListener errorListener) {
        VcomApi request = new VcomApi(getUrl(R.string.url_get_new_versionNo));
        request.time_out = 3000;

        GsonRequest<UxinVersion> gsonRequest = new GsonRequest<UxinVersion>(
                context, request, listener, errorListener) {
        };
        RequestManager.doRequest(gsonRequest, context);
    }

}

/*
 * Issues the cloud-resource requests, each built the same way: a VcomApi for a URL string
 * resource, then the base parameters, then the call's own parameters. A parser chosen for each
 * call is then handed to RequestManager along with the caller's listeners. Results come back only
 * through those listeners, and the model adds no fields of its own.
 */
package com.ralnodor.hdketang.module.cloudfolder.mvp;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.CloudResourceResult;
import com.ralnodor.hdketang.entity.CourseDirectoryEntity;
import com.ralnodor.hdketang.entity.CourseVersionEntity;
import com.ralnodor.hdketang.entity.CourseVersionResult;
import com.ralnodor.hdketang.parser.CloudResourceParser;
import com.ralnodor.hdketang.parser.CourseDirectoryParser;
import com.ralnodor.hdketang.parser.CourseVersionParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 云端授课资源的接口: 教材版本、教材目录、目录下的资源 (分页)、资源文件的下载地址。
 */
public class CloudFolderModel extends BaseApi {

	/** 每页资源数 */
	public static final int PAGE_SIZE = 20;

	/** 当前用户的教材版本; 答复 [{"result":n,"seted":"所选 bookId","rtnArray":[版本...]}] */
	public void loadVersions(Context ctx, Listener<CourseVersionResult> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(R.string.url_cloud_course_versions));
		// Base parameters come first on every request, and user_id is the only extra one for
		// versions.
		addBaseParams(api);
		api.addParams("user_id", getUserId());
		RequestManager.doRequest(BaseApi.<CourseVersionResult>newRequest(ctx, api, listener, errorListener,
				new CourseVersionParser()), ctx);
	}

	/** 一本教材的目录; 答复 {"classes":[目录...]} */
	public void loadDirectories(Context ctx, CourseVersionEntity version,
			Listener<List<CourseDirectoryEntity>> listener, ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(R.string.url_cloud_course_directory));
		addBaseParams(api);
		// version must not be null, and its three ids are passed as they are.
		api.addParams("bookId", version.bookId);
		api.addParams("courseId", version.courseId);
		api.addParams("courseVersionId", version.courseVersionId);
		RequestManager.doRequest(BaseApi.<List<CourseDirectoryEntity>>newRequest(ctx, api, listener, errorListener,
				new CourseDirectoryParser()), ctx);
	}

	/** 目录 code 下的第 page 页资源 (从 1 起); 答复 {"total","page","totalPage","data":[资源...]} */
	public void loadResources(Context ctx, String code, int page, Listener<CloudResourceResult> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(R.string.url_cloud_course_resources));
		addBaseParams(api);
		api.addParams("code", code);
		api.addParams("page", page);
		// pageSize is fixed at PAGE_SIZE, so callers choose only the directory code and the page
		// number.
		api.addParams("pageSize", PAGE_SIZE);
		RequestManager.doRequest(BaseApi.<CloudResourceResult>newRequest(ctx, api, listener, errorListener,
				new CloudResourceParser()), ctx);
	}

	/** 资源文件的下载地址; 答复 {"url":"..."} */
	public void requestResourceFileUrl(Context ctx, String rcode, Listener<String> listener,
			ErrorListener errorListener) {
		// Both download-address calls go through requestFileUrl and differ only in the endpoint
		// path resource.
		requestFileUrl(ctx, R.string.url_cloud_resource_fileUrl, rcode, listener, errorListener);
	}

	/** 用户上传的资源文件的下载地址; 答复 {"url":"..."} */
	public void requestUploadFileUrl(Context ctx, String rcode, Listener<String> listener,
			ErrorListener errorListener) {
		requestFileUrl(ctx, R.string.url_cloud_upload_fileUrl, rcode, listener, errorListener);
	}

	private void requestFileUrl(Context ctx, int pathRes, String rcode, Listener<String> listener,
			ErrorListener errorListener) {
		VcomApi api = new VcomApi(getUrl(pathRes));
		addBaseParams(api);
		api.addParams("rcode", rcode);
		// URL_PARSER reduces the reply to its url string.
		RequestManager.doRequest(BaseApi.<String>newRequest(ctx, api, listener, errorListener, URL_PARSER), ctx);
	}

	/** {"url":"..."} 中的地址; 没有地址时为解析错误 */
	static final Parser<String> URL_PARSER = new Parser<String>() {
		@Override
		public String parse(String response) throws DataParseError {
			try {
				// optString gives an empty string when url is absent, so a missing key and an
				// empty value both become DataParseError.
				String url = new JSONObject(response).optString("url");
				if (TextUtils.isEmpty(url)) {
					throw new DataParseError("no url");
				}
				return url;
			} catch (JSONException e) {
				// Malformed JSON is rethrown as DataParseError, so the parser reports a single
				// error type.
				throw new DataParseError(e);
			}
		}
	};
}

/*
 * Sends multipart requests: plain file uploads and chat messages that may carry an image or audio
 * file. The upload helpers build a low-priority request, add form fields, then check and attach
 * the files before queuing. `sendMessage` uses a request that parses its own reply and records the
 * last audio address in the shared static `uploadedAudioPath`. `localFile` decides whether a path
 * is a local file to upload or a remote address to send as text.
 */
package com.ralnodor.hdketang.api.upload;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.Message;
import com.ralnodor.hdketang.parser.ChatMessageParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.request.UploadRequest;

import java.io.File;
import java.util.Map;

/**
 * 文件上传 (multipart, 文件服务器 url_upload) 与带附件的聊天消息发送。
 */
public class FileUploadApi extends BaseApi {

	/** 聊天消息发送接口 (api_url 上) */
	public static final String PATH_SEND_CHAT_MESSAGE = "/message/sendMessage";

	/** 最近一次发送的语音消息在服务器上的地址 */
	public static String uploadedAudioPath = "";

	/**
	 * 上传文件 (登录用户的业务主机上的 url_upload)。params 为表单字段, files 以 "picture" 上传。
	 * 文件不存在或为空时抛出 VolleyError, 不发请求。
	 */
	public static void uploadFiles(Context context, Map<String, String> params, Map<String, File> files,
			Listener<String> listener, ErrorListener errorListener) throws VolleyError {
		// Targets `url_upload` through `getUrl`, that is, on the business host, unlike `upload`,
		// which uses `getUploadUrl`.
		UploadRequest request = newUpload(getUrl(R.string.url_upload), listener, errorListener);
		request.addMultipartParam("user_id", getUserId());
		// Every file is sent under the part name "picture" and the map keys are ignored, so two
		// entries produce two "picture" parts.
		addParts(request, params, files, "picture");
		RequestManager.doRequest(request, context);
	}

	public static void uploadFile(Context context, Map<String, String> params, Map<String, File> files,
			Listener<String> listener, ErrorListener errorListener) throws VolleyError {
		uploadFiles(context, params, files, listener, errorListener);
	}

	/**
	 * 带单点登录凭证 (ut) 上传到文件服务器 (upload_url)。uploadType: "1" 带表单字段, "2" 只有文件。
	 */
	public static void upload(Map<String, String> params, Map<String, File> files, String ut, String userId,
			String uploadType, Listener<String> listener, ErrorListener errorListener) throws VolleyError {
		// The sign-on token, user id and upload type are added before the caller's fields and
		// files.
		UploadRequest request = newUpload(getUploadUrl(R.string.url_upload), listener, errorListener);
		request.addMultipartParam("ut", ut);
		request.addMultipartParam("user_id", userId);
		request.addMultipartParam("upload_type", uploadType);
		// Here the file part name is "filename".
		addParts(request, params, files, "filename");
		RequestManager.doRequest(request, context);
	}

	/**
	 * 发送聊天消息: 文字、图片 (source_image_url 为本地文件时一并上传) 或语音 (audio_path 为本地文件时上传)。
	 * 成功后服务器返回的消息交给 listener, 语音地址记在 uploadedAudioPath。
	 */
	public static void sendMessage(Context context, Message message, final Listener<Message> listener,
			ErrorListener errorListener) {
		final ChatMessageParser parser = new ChatMessageParser();
		// The success listener passed to the request is null; the reply is handled in
		// `deliverResponse` below instead.
		UploadRequest request = new UploadRequest(getUrl(PATH_SEND_CHAT_MESSAGE), null, errorListener) {
			@Override
			protected void deliverResponse(String response) {
				Message sent;
				try {
					// A reply that does not parse is sent to the error listener through
					// `deliverError`, and the success listener is not called.
					sent = parser.parseMessage(response);
				} catch (DataParseError e) {
					deliverError(e);
					return;
				}
				// The shared address is only overwritten when the reply carries a non-empty audio
				// path; otherwise it keeps its last value, starting at "".
				if (sent != null && !TextUtils.isEmpty(sent.audio_path)) {
					uploadedAudioPath = sent.audio_path;
				}
				if (listener != null) {
					listener.onResponse(sent);
				}
			}
		};
		// Each chat message carries the current user's name, password, device identity and time.
		addBaseMultipart(request);
		request.addMultipartParam("sender_id", message.sender_id);
		request.addMultipartParam("receiver_id", message.receiver_id);
		request.addMultipartParam("group_id", message.group_id);
		request.addMultipartParam("receiver_type", value(message.receiver_type));
		request.addMultipartParam("message_type", value(message.message_type));
		request.addMultipartParam("content", message.content);
		request.addMultipartParam("audio_length", message.audio_length);
		request.addMultipartParam("client_message_id", message.message_id);
		// A local image is uploaded as the "picture" part. Otherwise the image and thumbnail
		// addresses are sent as text fields, and that happens for null and http addresses too.
		File image = localFile(message.source_image_url);
		if (image != null) {
			request.addFile("picture", image);
		} else {
			request.addMultipartParam("source_image_url", message.source_image_url);
			request.addMultipartParam("thumb_image_url", message.thumb_image_url);
		}
		// Same choice for audio: a local file becomes the "audio" part, anything else is sent as
		// `audio_path`.
		File audio = localFile(message.audio_path);
		if (audio != null) {
			request.addFile("audio", audio);
		} else {
			request.addMultipartParam("audio_path", message.audio_path);
		}
		RequestManager.doRequest(request, context);
	}

	private static UploadRequest newUpload(String url, Listener<String> listener, ErrorListener errorListener) {
		// LOW priority lets Volley serve normal requests queued at the same time before these
		// uploads.
		return new UploadRequest(url, listener, errorListener) {
			@Override
			public Request.Priority getPriority() {
				return Request.Priority.LOW;
			}
		};
	}

	private static void addParts(UploadRequest request, Map<String, String> params, Map<String, File> files,
			String filePart) throws VolleyError {
		// Form fields go in first. A null map adds none; a null map of files adds no parts.
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				request.addMultipartParam(entry.getKey(), entry.getValue());
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				// A missing, unreadable or zero-length file aborts the call by throwing before
				// `doRequest`; any parts already added are never sent.
				if (file == null || !file.exists() || file.length() <= 0) {
					throw new VolleyError("文件不存在");
				}
				request.addFile(filePart, file);
			}
		}
	}

	private static void addBaseMultipart(UploadRequest request) {
		com.ralnodor.hdketang.entity.User user = getCurrentUser();
		// With no current user, the name and password fields are null.
		request.addMultipartParam("user_name", user == null ? null : user.getRegisterName());
		request.addMultipartParam("user_password", user == null ? null : user.getPassword());
		request.addMultipartParam("device_type", getDeviceType());
		request.addMultipartParam("device_identifier", getDeviceIdentifier());
		request.addMultipartParam("time", getTime());
	}

	private static File localFile(String path) {
		// Empty paths and addresses beginning with "http" (which covers https) are not local
		// files.
		if (TextUtils.isEmpty(path) || path.startsWith("http")) {
			return null;
		}
		String p = path.startsWith("file://") ? path.substring(7) : path;
		File f = new File(p);
		// A file that is missing or zero-length counts as not local, so its path is sent as text
		// instead.
		return f.exists() && f.length() > 0 ? f : null;
	}

	private static String value(Object o) {
		// Keeps null as null instead of the text "null"; other values go through `String.valueOf`.
		return o == null ? null : String.valueOf(o);
	}
}

/*
 * Sends text fields and files to a url as one multipart/form-data POST and hands the answer to the
 * listener as text. Fields and files are added before queueing. getBody then writes every field,
 * then every file, opens each part with the boundary line, and closes the body with the boundary
 * plus two dashes. File bytes are read when Volley asks for the body.
 */
package com.valrivel.common.http.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.config.RequestConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * POSTs text fields and files as multipart/form-data and hands the server's answer to the
 * listener as text. Files are read when the request is sent; one that cannot be read fails the
 * request with an AuthFailureError carrying the cause (Volley's only checked error for a body).
 */
public class UploadRequest extends Request<String> {

	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	/**
	 * Uploads are slow: three times the usual timeout, and never repeated.
	 */
	private static final int UPLOAD_TIME_OUT = 3 * RequestConfig.DEFAULT_TIME_OUT;

	private final Listener<String> listener;
	/**
	 * Each request gets its own random boundary, and getBodyContentType announces the same value,
	 * so the header and the body delimiters always match.
	 */
	private final String boundary = "----VcomBoundary" + UUID.randomUUID().toString().replace("-", "");
	private final Map<String, String> multipartParams = new LinkedHashMap<String, String>();
	private final List<String> fileNames = new ArrayList<String>();
	private final List<File> files = new ArrayList<File>();

	public UploadRequest(String url, Listener<String> listener, ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		setShouldCache(false);
	}

	/**
	 * Adds a text field.
	 */
	public void addMultipartParam(String name, String value) {
		// A null value is sent as an empty field. A repeated name replaces the earlier value but
		// keeps its first position in the body.
		multipartParams.put(name, value == null ? "" : value);
	}

	/**
	 * Adds a file under the field name; several files may share one name.
	 */
	public void addFile(String name, File file) {
		// The two lists stay parallel: index i of fileNames is the field name of files.get(i), and
		// files go out in the order they were added.
		fileNames.add(name);
		files.add(file);
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		// Set when queued, replacing any earlier policy: 60000 ms (3 × 20000) and zero retries, so
		// an upload is attempted once.
		setRetryPolicy(new DefaultRetryPolicy(UPLOAD_TIME_OUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		return super.setRequestQueue(requestQueue);
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, String> entry : multipartParams.entrySet()) {
				write(out, "--" + boundary + LINE_END);
				write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
				write(out, "Content-Type: text/plain; charset=" + CHARSET + LINE_END + LINE_END);
				write(out, entry.getValue() + LINE_END);
			}
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				// The part type is guessed from the file name's extension, e.g. photo.jpg gives
				// image/jpeg; unrecognised names fall back to application/octet-stream.
				String type = URLConnection.guessContentTypeFromName(file.getName());
				write(out, "--" + boundary + LINE_END);
				write(out, "Content-Disposition: form-data; name=\"" + fileNames.get(i) + "\"; filename=\""
						+ file.getName() + "\"" + LINE_END);
				write(out, "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END);
				write(out, "Content-Transfer-Encoding: binary" + LINE_END + LINE_END);
				copy(file, out);
				write(out, LINE_END);
			}
			// Closing delimiter, written even when no fields or files were added.
			write(out, "--" + boundary + "--" + LINE_END);
		} catch (IOException e) {
			throw new AuthFailureError("cannot read upload file: " + e.getMessage(), e);
		}
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws UnsupportedEncodingException {
		byte[] bytes = text.getBytes(CHARSET);
		out.write(bytes, 0, bytes.length);
	}

	private static void copy(File file, ByteArrayOutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closed in finally, so the stream is released even when a read fails partway through.
			in.close();
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// Decoded with the charset named in Content-Type, or UTF-8 when none is named; an
			// unknown charset name yields a DataParseError.
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, CHARSET));
			return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new DataParseError(e));
		}
	}

	@Override
	protected void deliverResponse(String response) {
		// With no listener, a successful answer is dropped silently.
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}

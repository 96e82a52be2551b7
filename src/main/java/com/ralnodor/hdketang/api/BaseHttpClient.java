/*
 * Builds and runs HTTP requests over a shared Apache HttpClient and turns replies into parsed
 * entities or exceptions, while subclasses add authentication. createClient makes a pooled,
 * thread-safe client with 15-second timeouts. The constructor pairs that client with a User-Agent,
 * which is set on every request built here. Callers build a GET or POST from name-value pairs,
 * with null values dropped, then pass it to executeAndParse2, which runs it through executeRequest
 * and gives a 200 body to ResponseParser; any other status becomes a BusinessException. Multipart
 * uploads skip the pool and use a plain HttpURLConnection.
 */
package com.ralnodor.hdketang.api;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.parser2.JsonParser2;
import com.ralnodor.hdketang.util.ResponseParser;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.exception.BusinessException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Abstract base class for additional HttpClient "wrapper" classes that focus on
 * different authentication methods.
 */

public abstract class BaseHttpClient implements HttpRequester {

	protected static final boolean DEBUG = false;

	private static final String DEFAULT_AGENT_NAME = "com.example.schoolapp";
	private static final String USER_AGENT_HEADER = "User-Agent";
	private static final int TIMEOUT_SECONDS = 15; // in seconds
 
    private final DefaultHttpClient client;
    private final String userAgent;

    public BaseHttpClient(final DefaultHttpClient client, String userAgent) {
        this.client = client;
        
        // A null agent falls back to DEFAULT_AGENT_NAME, so the header set on requests is never
        // null.
        if (userAgent != null) {
            this.userAgent = userAgent;
        } else {
            this.userAgent = DEFAULT_AGENT_NAME;
        }
        
    }

    /**
     * Filters non-null valued params.
     */
    private List<NameValuePair> filterNonNullParams(final NameValuePair...params) {
        // Order is kept: (a=1), (b=null), (c=3) gives [a=1, c=3], and an empty array gives an
        // empty list. Each kept param is logged.
        final List<NameValuePair> nonNullParams = new ArrayList<NameValuePair>();
        for (int i = 0; i < params.length; i++) {
            NameValuePair param = params[i];
            if (param.getValue() != null) {
                Logger.logInfo("Param: " + param.toString());
                nonNullParams.add(param);
            }
        }
        return nonNullParams;
    }

    public static final DefaultHttpClient createClient() {
    	final SchemeRegistry schemeRegistry = new SchemeRegistry();
    	final SocketFactory sf = PlainSocketFactory.getSocketFactory();
    	schemeRegistry.register(new Scheme("http", sf, 80));
    	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    	final HttpParams params = createParams();
        // With redirects off, a 3xx reply comes back as is and ends in the default branch of
        // executeAndParse2.
        HttpClientParams.setRedirecting(params, false);
        final ClientConnectionManager manager =
                new ThreadSafeClientConnManager(params, schemeRegistry);

        final DefaultHttpClient client = new DefaultHttpClient(manager, params);

        client.setRedirectHandler(new DefaultRedirectHandler());

        return client;
    }

    private static final HttpParams createParams() {
        final HttpParams params = new BasicHttpParams();

        // Turn off stale checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
    	// 15 * 1000 = 15000 ms, used both for opening a connection and for each wait on data while
    	// reading.
    	HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_SECONDS * 1000);
    	HttpConnectionParams.setSoTimeout(params, TIMEOUT_SECONDS * 1000);

    	HttpConnectionParams.setSocketBufferSize(params, 8192); //将缓存大小调整为8K
    		
        return params;
    }


	/**
	 * Only a 200 reply has its body read as a string and returns what ResponseParser builds. Other
	 * codes first consume the body so the pooled connection is freed, then throw a
	 * BusinessException. For 400, 401 and 404 it carries the status line, for 500 a retry-later
	 * message, and for any other code its number, e.g. 503.
	 */
	public ApplicationEntity executeAndParse2(HttpRequestBase request, JsonParser2<? extends ApplicationEntity> parser) {
		try {
			HttpResponse response = executeRequest(request);
			Logger.logInfo("executed HttpRequest for: " + request.getURI().toString());
			final int status = response.getStatusLine().getStatusCode();

			switch (status) {
			case HttpStatus.SC_OK:
				String result = EntityUtils.toString(response.getEntity());
				return ResponseParser.parseResponse(parser, result);
			case HttpStatus.SC_BAD_REQUEST:
				response.getEntity().consumeContent();
				Logger.logInfo("HTTP Code: 400");
				throw new BusinessException(response.getStatusLine().toString());
			case HttpStatus.SC_UNAUTHORIZED:
				response.getEntity().consumeContent();
				Logger.logInfo("HTTP Code: 401");
				throw new BusinessException(response.getStatusLine().toString());
			case HttpStatus.SC_NOT_FOUND:
				response.getEntity().consumeContent();
				Logger.logInfo("HTTP Code: 404");
				throw new BusinessException(response.getStatusLine().toString());
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				response.getEntity().consumeContent();
				Logger.logInfo("HTTP Code: 500");
				throw new BusinessException("请稍候重试");
			default:
				Logger.logInfo("Default case for status code reached: " + response.getStatusLine().toString());
				response.getEntity().consumeContent();
				throw new BusinessException("连接到服务器失败: " + status + ".请稍候重试");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public HttpURLConnection openMultipartConnection(URL url, String boundary) throws IOException {
		// The connection is configured but not yet connected: the caller writes parts split by
		// this same boundary, and request properties can only be set before connecting.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
        // 1. 允许Input Output,不使用Cache   
        conn.setDoInput(true);  
        conn.setDoOutput(true);  
        conn.setUseCaches(false);  
		conn.setConnectTimeout(TIMEOUT_SECONDS*1000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty(USER_AGENT_HEADER, userAgent);
        conn.setRequestProperty("Connection", "Keep-Alive");      
        
        conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);  

		return conn;
	}

	public HttpResponse executeRequest(HttpRequestBase request) throws IOException {
		Logger.logInfo("executing HttpRequest for: " + request.getURI().toString());
        try {
            // Stale checking is off in createParams, so expired pooled connections are closed here
            // before each execute.
            client.getConnectionManager().closeExpiredConnections();
            return client.execute(request);
        } catch (IOException e) {
            // Aborting releases the connection held by the failed request before the same
            // exception is rethrown.
            request.abort();
            throw e;
        }
	}

	@Override
	 public HttpGet buildGetRequest(final String url, final NameValuePair...params) {
        final List<NameValuePair> filteredParams = filterNonNullParams(params);
        final String encodedParams = URLEncodedUtils.format(filteredParams, "UTF-8");
        HttpGet getRequest = new HttpGet(url + "?" + encodedParams);
        getRequest.addHeader(USER_AGENT_HEADER, userAgent);
        return getRequest;
    }

    @Override
    public HttpPost buildPostRequest(final String url, final NameValuePair...params) {
        final HttpPost postRequest = new HttpPost(url);
        postRequest.addHeader(USER_AGENT_HEADER, userAgent);
        try {
            // The kept params form a UTF-8 form-encoded body, and the URL stays as given.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(filterNonNullParams(params), "UTF-8");
            postRequest.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            // This should just never happen.
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        return postRequest;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time, and the caller's inferred T
        // lets a checked throwable through. The return type lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}

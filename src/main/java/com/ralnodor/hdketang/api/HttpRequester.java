package com.ralnodor.hdketang.api;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.parser2.JsonParser2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Contract for the HTTP clients: build GET or POST requests, execute them and parse the response,
 * or open a raw multipart POST connection. Null-valued parameters are dropped by the
 * implementations shown.
 */
public interface HttpRequester {

	/**
	 * Executes the request and parses the response.
	 */
	public ApplicationEntity executeAndParse(final HttpRequestBase request, JsonParser2<? extends ApplicationEntity> parser);
	
	/**
	 * Opens a multipart POST connection with the given boundary.
	 */
	public HttpURLConnection openMultipartConnection(URL url, String boundary) throws IOException ;
	
	/**
     * Builds a get request for the given base url and list of parameters.
     */
    public abstract HttpGet buildGetRequest(final String baseUrl, final NameValuePair...parameters);

    /**
     * Builds a post request for the given base url and list of parameters.
     */
    public abstract HttpPost buildPostRequest(final String baseUrl, final NameValuePair...parameters);

}

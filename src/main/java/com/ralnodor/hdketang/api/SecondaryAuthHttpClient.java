/*
 * Wraps the shared client with the same preemptive Basic authentication as BasicAuthHttpClient. An
 * interceptor, inserted first, attaches a Basic scheme and stored credentials for the target host
 * and port before each request. executeAndParse hands the request straight to executeAndParse2.
 */
package com.ralnodor.hdketang.api;

import com.ralnodor.hdketang.entity.ApplicationEntity;
import com.ralnodor.hdketang.parser2.JsonParser2;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class SecondaryAuthHttpClient extends BaseHttpClient {

	private HttpRequestInterceptor authInterceptor = new HttpRequestInterceptor() {
	        
	        @Override
	        public void process(final HttpRequest request, final HttpContext context) {
	            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
	            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
	            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
	            
	            // If another such interceptor already set a scheme on this context, this one
	            // leaves it alone.
	            if (authState.getAuthScheme() == null) {
	                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
	                // Credentials come from the client's provider, so nothing is attached unless
	                // the caller stored some for this host and port.
	                Credentials creds = credsProvider.getCredentials(authScope);
	                if (creds != null) {
	                    authState.setAuthScheme(new BasicScheme());
	                    authState.setCredentials(creds);
	                }
	            }
	        }
	 };
    
	    public SecondaryAuthHttpClient(final DefaultHttpClient client, String userAgent) {
	        super(client, userAgent);
	        // Changes the passed client itself, and each new wrapper adds another interceptor at
	        // index 0.
	        client.addRequestInterceptor(authInterceptor, 0);
	    }

		@Override
		public ApplicationEntity executeAndParse(final HttpRequestBase request, JsonParser2<? extends ApplicationEntity> parser) {
			return executeAndParse2(request, parser);
		}

}

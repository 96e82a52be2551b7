/*
 * Adds preemptive Basic authentication to the shared client. An interceptor picks a Basic scheme
 * and credentials before each request is sent, so the Authorization header goes out on the first
 * try instead of after a 401. Requests then run through executeAndParse2 unchanged.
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

/**
 * Wrapper for {@link HttpClient} that supports basic authentication.
 */
public class BasicAuthHttpClient extends BaseHttpClient {

	private HttpRequestInterceptor authInterceptor = new HttpRequestInterceptor() {
        
        @Override
        public void process(final HttpRequest request, final HttpContext context) {
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            
            // Acts only when no scheme has been chosen yet for the target, so a later interceptor
            // of the same kind finds it set and does nothing. Credentials are looked up by host
            // and port, and when none are stored the request goes out without them.
            if (authState.getAuthScheme() == null) {
                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                Credentials creds = credsProvider.getCredentials(authScope);
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }
 };
    
    public BasicAuthHttpClient(final DefaultHttpClient client, String userAgent) {
        super(client, userAgent);
        // Index 0 puts this interceptor ahead of the client's others. The passed client itself is
        // changed, and each construction adds one more interceptor. Credentials must be stored in
        // the client's provider for the header to be sent.
        client.addRequestInterceptor(authInterceptor, 0);
    }

	@Override
	public ApplicationEntity executeAndParse(final HttpRequestBase request, JsonParser2<? extends ApplicationEntity> parser) {
		return executeAndParse2(request, parser);
	}

}

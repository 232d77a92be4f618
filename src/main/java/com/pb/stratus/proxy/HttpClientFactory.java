package com.pb.stratus.proxy;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Creates the HTTP clients used by Proxy and TokenBasedAuthenticationFilter;
 * a subclass can supply a different client instance.
 */
public class HttpClientFactory {

	/**
	 * Returns a new client on each call. Both callers close it after a single request.
	 */
	public HttpClient createHttpClient(){
		return new DefaultHttpClient();
	}
}

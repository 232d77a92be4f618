/*
 * Servlet filter that supplies requests with session and access-token cookies obtained from a
 * token service. doFilter uses containsToken to check the incoming Cookie header. When either
 * cookie is missing, or when a downstream 401 follows a request that had both, addToken calls
 * getAccessTokenFromServer. That method fetches JSON with Basic credentials, adds Set-Cookie
 * headers to the response and returns a cookie string. addToken then wraps the request so that
 * getHeader and getHeaderNames expose the merged Cookie header to the rest of the chain. Each
 * token fetch creates and closes its own HttpClient from the factory.
 */
package com.pb.stratus.proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapinfo.midev.persistence.json.jackson.ObjectMapperFactory;
import com.mapinfo.midev.security.oauth2.ResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;

/**
 * Filter for TOKEN authorization.
 * When a request carries no session and token cookies, a token is requested
 * from the token URL using the configured credentials and inserted as a
 * 'Cookie' header into the request, which is then passed down the chain.
 * When the request already carries them but the downstream response status
 * is <b>401</b> (<i>Unauthorized</i>), a new token is fetched and the chain
 * is invoked again with the modified request.
 * The new cookies are also set on the response.
 */
public class TokenBasedAuthenticationFilter implements Filter {

	/**
	 * Cookie prefixes including "=", used both to detect and strip existing cookies and to build
	 * the new ones.
	 */
	private static final String TOKEN_COOKIE = "spectrum.authentication.token=";
	private static final String SESSION = "SESSION=";

	private final String username;
	private final String password;
	private final URI tokenUrl;
	private final HttpClientFactory factory;

	/**
	 * One shared mapper for parsing every token response.
	 */
	private static final ObjectMapper JACKSON_OBJECT_MAPPER =
			ObjectMapperFactory.defaultInstance();

	public TokenBasedAuthenticationFilter(String username, String password, URI tokenUrl, HttpClientFactory factory) {
		this.username = username;
		this.password = password;
		this.tokenUrl = tokenUrl;
		this.factory = factory;
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
							throws IOException, ServletException {
		// Both cookies already present: the chain runs first and a new token is fetched only if
		// the response status read through the wrapper is 401.
		if(containsToken(request)) {
			ResponseWrapper responseWrapper = new ResponseWrapper((HttpServletResponse)response);
			chain.doFilter(request, responseWrapper);
			if(responseWrapper.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
				// token rejected: retry once with a fresh one
				request = addToken(request, response);
				// The retry writes to the original response rather than the wrapper, and is made
				// at most once; a second 401 is left as it is.
				chain.doFilter(request, response);
			}
			else {
			// commitStatus on the wrapper is called only when the status was not 401.
			responseWrapper.commitStatus();
}
			}
		else {
			// With no usable cookies, a token is fetched before the chain runs. A 401 on this path
			// is not retried.
			request = addToken(request, response);
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {
	}

	private ServletRequest addToken(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		// The token is fetched before the wrapper is built. A failure throws before the chain
		// runs, and a success has already added Set-Cookie headers to the response.
		final String cookieHeader = getAccessTokenFromServer(response);
		return new HttpServletRequestWrapper((HttpServletRequest) request) {

			// We may have to override getCookies() if it is required by the application

			@Override
			public String getHeader(String name) {
				// Only the cookie header is rewritten; every other name passes through unchanged.
				if(name.equalsIgnoreCase("cookie")){
					String oldCookies = super.getHeader(name);
					//merge cookies
					if(StringUtils.isEmpty(oldCookies))
						return cookieHeader;
					else {
							// Stale SESSION and token cookies are dropped, the rest are kept, and
							// the fresh pair is appended. For example, "a=1; SESSION=x" becomes
							// "a=1;SESSION=s;spectrum.authentication.token=t".
							String [] cookies = oldCookies.split(";");
							StringBuilder remainingCookies = new StringBuilder();
							for(String cookie: cookies) {
								if(!(StringUtils.startsWith(StringUtils.strip(cookie), SESSION) ||
										StringUtils.startsWith(StringUtils.strip(cookie), TOKEN_COOKIE))) {
									remainingCookies.append(StringUtils.strip(cookie));
									remainingCookies.append(";");
								}
							}
							return remainingCookies + cookieHeader;
					}
				}
				return super.getHeader(name);
			}

			@Override
			public Enumeration<String> getHeaderNames() {
				// "cookie" is added when the client sent none. Consumers that walk the header
				// names, as Proxy.copyHeaders does, then ask getHeader("cookie") and receive the
				// token.
				Enumeration<String> e = super.getHeaderNames();
				LinkedList<String> names = new LinkedList<>();
				boolean cookieHeaderPresent = false;
				while (e.hasMoreElements()) {
					String name = e.nextElement();
					names.add(name);
					if (name.equalsIgnoreCase("cookie")) {
						cookieHeaderPresent = true;
					}
				}
				if (!cookieHeaderPresent) {
					names.add("cookie");
				}
				return Collections.enumeration(names);
			}

		};
	}

	/**
	 * Sends a GET to the token URL with Basic credentials from Utils. It returns
	 * "SESSION=<session>;spectrum.authentication.token=<token>" and adds each cookie as its own
	 * Set-Cookie header on resp.
	 */
	private String getAccessTokenFromServer(ServletResponse resp) throws IOException, ServletException {
		String cookieHeader = null;

			HttpClient httpClient = factory.createHttpClient();
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(tokenUrl);
			httpGet.addHeader("Authorization", "Basic " +
					Utils.encodeBase64(Utils.getClearText(username, password)));


			try {
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 aborts the fetch with ServletException.
			if(statusCode != HttpServletResponse.SC_OK) {
				throw new ServletException("Token url request responded with status code " + statusCode + "," +
						response.getStatusLine().getReasonPhrase());
				}
				else {
					try {
						HttpEntity httpEntity = response.getEntity();
						if(httpEntity != null) {
							InputStream inputStream = httpEntity. getContent();
			                // With no charset in the entity's content type, the body is decoded as
			                // ISO-8859-1.
			                Charset charset = ContentType.getOrDefault(httpEntity).getCharset();
			                if (charset == null) {
			                  charset = StandardCharsets.ISO_8859_1;
			                }

			                // response JSON holds "session" and "access_token"
			                String jsonString = IOUtils.toString(inputStream, charset);
			                JsonNode jsonObject = JACKSON_OBJECT_MAPPER.readTree(jsonString);
			                // A missing "session" or "access_token" key makes get return null. The
			                // resulting NullPointerException is caught below and wrapped as
			                // "Problem with the token response".
			                String session = jsonObject.get("session").asText();
			                String token = jsonObject.get("access_token").asText();
			                cookieHeader =  SESSION + session + ";" + TOKEN_COOKIE + token;
			                ((HttpServletResponse)resp).addHeader("Set-Cookie", SESSION + session);
			                ((HttpServletResponse)resp).addHeader("Set-Cookie", TOKEN_COOKIE + token);
						}
						// A response without an entity leaves cookieHeader null. The
						// ServletException thrown here is also caught by the generic catch and
						// re-wrapped.
						if(StringUtils.isEmpty(cookieHeader))
							throw new ServletException("Please check the token request");
						else
							return cookieHeader;
					} catch(IOException iox) {
						// I/O failures are rethrown unchanged; every other failure becomes a
						// ServletException.
						throw iox;
					} catch(Exception ex) {
					throw new ServletException("Problem with the token response", ex);
					}

				}
			} finally {
				// Closes the per-fetch client whether the token was obtained or not.
				HttpClientUtils.closeQuietly(httpClient);
			}

	}

	private boolean containsToken(ServletRequest request) {
			boolean tokenExists = false;
			boolean sessionExists = false;
			// Both cookies must appear somewhere in the header. contains is used on each
			// ";"-separated segment, so a leading space after the separator does not matter. For
			// example, "SESSION=a; spectrum.authentication.token=b" passes, while either one alone
			// does not.
			String cookie = ((HttpServletRequest)request).getHeader("cookie");
			if(StringUtils.isEmpty(cookie))
				return false;
			else {
				String [] cookies = cookie.split(";");
				for(String strCookie: cookies) {
					if(strCookie.contains(TOKEN_COOKIE))
						tokenExists = true;
					if(strCookie.contains(SESSION))
						sessionExists = true;
				}
			}
			return (tokenExists && sessionExists);
	}

}

/*
 * Chooses one authentication filter at startup from the shared Configuration and runs it in front
 * of the rest of the filter chain. init reads the Configuration from a servlet-context attribute
 * and createFilter builds the delegate for its AuthType. doFilter then hands each request to that
 * delegate, or straight to the chain when there is none.
 */
package com.pb.stratus.proxy;

import com.mapinfo.midev.security.oauth2.OAuth2ServletFilter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AuthorizationFilter implements Filter {
	private static final String CONFIG_ATTRIBUTE_NAME = "com.mapinfo.midev.proxy.config";
	/**
	 * Delegate built once in init; null for NONE, in which case doFilter passes requests through
	 * unchanged.
	 */
	private Filter targetFilter;

	@Override
	public void init(FilterConfig cfg) throws ServletException {
		// The Configuration must already be stored under this attribute when the container calls
		// init; otherwise config is null and createFilter fails on it.
		Configuration config = (Configuration) cfg.getServletContext().getAttribute(CONFIG_ATTRIBUTE_NAME);
		targetFilter = createFilter(config);
	}

	private Filter createFilter(Configuration config) throws ServletException {

		// BASIC and TOKEN both reuse the anonymous credentials, which Configuration loads for
		// either type.
		switch (config.getAuthType()) {
			case BASIC:
				return new HttpBasicAuthenticationFilter(config.getAnonymousUser(), config.getAnonymousPassword());
			case OAUTH2:
				OAuth2ServletFilter filter = new OAuth2ServletFilter();
				filter.init(config.getOauth2Configuration());
				return filter;
			case TOKEN:
				HttpClientFactory factory = new HttpClientFactory();
				URI tokenUrl = null;
				// Token URL: <configured token_url>/security/rest/token/access/session/0
				try {
					tokenUrl = new URI(config.getTokenUrl() + "/security/rest/token/access/session/0");
				} catch (URISyntaxException e) {
					throw new ServletException("Malformed token URL " + config.getTokenUrl());
				}

				return new TokenBasedAuthenticationFilter(config.getAnonymousUser(),
						config.getAnonymousPassword(), tokenUrl, factory);
			case NONE: // no auth required
				return null;
			default:
				throw new ServletException("Unsupported authentication type " + config.getAuthType());
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// A null delegate means no authentication, so the request goes straight down the chain.
		if(targetFilter != null) {
			targetFilter.doFilter(req, resp, chain);
		} else {
			chain.doFilter(req, resp);
		}

	}
}

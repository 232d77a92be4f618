package com.pb.stratus.proxy;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Filter for BASIC authorization.
 * A request that carries no 'Authorization' header is passed down the chain
 * with the anonymous user's credentials inserted as an 'Authorization: Basic'
 * header; a request that carries its own is passed down unchanged.
 */
public class HttpBasicAuthenticationFilter implements Filter {

	private static final String AUTHORIZATION = "Authorization";

	private final String authorization;

	public HttpBasicAuthenticationFilter(String username, String password) {
		// Built once, so every anonymous request carries the same header value.
		this.authorization = "Basic " + Utils.encodeBase64(Utils.getClearText(username, password));
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
							throws IOException, ServletException {
		// Any Authorization header, even an empty one, counts as present and goes down the chain
		// unchanged.
		if(((HttpServletRequest)request).getHeader(AUTHORIZATION) == null) {
			request = new HttpServletRequestWrapper((HttpServletRequest) request) {

				@Override
				public String getHeader(String name) {
					// Header names match regardless of case, as HTTP header names do.
					return name.equalsIgnoreCase(AUTHORIZATION) ? authorization : super.getHeader(name);
				}

				@Override
				public Enumeration<String> getHeaderNames() {
					List<String> names = Collections.list(super.getHeaderNames());
					// Added without a duplicate check, because the null test above found no
					// Authorization header.
					names.add(AUTHORIZATION);
					return Collections.enumeration(names);
				}
			};
		}
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
}

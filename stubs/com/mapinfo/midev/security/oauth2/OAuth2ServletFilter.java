/*
 * Stand-in for OAuth2ServletFilter of the maker's OAuth2 library, which cannot be had.
 * Gets an access token from oauth2.token_url by the client-credentials grant, keeps it
 * and passes each request down the chain with 'Authorization: Bearer <token>'. When the
 * chain answers 401 it gets a new token and runs the chain once more.
 */
package com.mapinfo.midev.security.oauth2;

import com.mapinfo.midev.persistence.json.jackson.ObjectMapperFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class OAuth2ServletFilter implements Filter {

    private static final String AUTHORIZATION = "Authorization";

    private Configuration config;
    private volatile String accessToken;

    public void init(Configuration config) {
        this.config = config;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (accessToken == null) {
            accessToken = fetchAccessToken();
        }
        ResponseWrapper responseWrapper = new ResponseWrapper((HttpServletResponse) response);
        chain.doFilter(withBearerToken(request), responseWrapper);
        if (responseWrapper.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
            accessToken = fetchAccessToken();
            chain.doFilter(withBearerToken(request), response);
        } else {
            responseWrapper.commitStatus();
        }
    }

    @Override
    public void destroy() {
    }

    private String fetchAccessToken() throws IOException, ServletException {
        HttpPost post = new HttpPost(config.tokenUrl);
        String credentials = config.clientId + ":" + config.clientSecret;
        post.setHeader(AUTHORIZATION, "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        post.setEntity(new StringEntity("grant_type=client_credentials", ContentType.APPLICATION_FORM_URLENCODED));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpServletResponse.SC_OK) {
                throw new ServletException("OAuth2 token request responded with status code " + status);
            }
            return ObjectMapperFactory.defaultInstance().readTree(response.getEntity().getContent())
                    .get("access_token").asText();
        }
    }

    private ServletRequest withBearerToken(ServletRequest request) {
        final String authorization = "Bearer " + accessToken;
        return new HttpServletRequestWrapper((HttpServletRequest) request) {

            @Override
            public String getHeader(String name) {
                return name.equalsIgnoreCase(AUTHORIZATION) ? authorization : super.getHeader(name);
            }

            @Override
            public Enumeration<String> getHeaderNames() {
                List<String> names = Collections.list(super.getHeaderNames());
                if (names.stream().noneMatch(AUTHORIZATION::equalsIgnoreCase)) {
                    names.add(AUTHORIZATION);
                }
                return Collections.enumeration(names);
            }
        };
    }
}

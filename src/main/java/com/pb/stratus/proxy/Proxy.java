/*
 * Forwards a servlet request to a target URL and writes the target's answer back to the servlet
 * response. Each public method builds the matching HttpClient request, with POST and PUT first
 * attaching a body. All of them then go through doProxyWithHttpClient. That method checks the URL
 * against the trusted base, sets the target URI, copies headers and runs the request with a
 * handler that copies status, headers and body back. A fresh client comes from the factory for
 * every call and is closed afterwards. The trusted base URL, read once at construction, is the
 * only state shared between calls.
 */
package com.pb.stratus.proxy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.beanutils.SuppressPropertiesBeanIntrospector;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies GET, POST, PUT and DELETE requests to the URL given in the 'url'
 * request parameter, provided it starts with the trusted base URL.
 *
 * Headers are forwarded unchanged except for Host and Content-Length.
 */
public final class Proxy {

    private static final Logger LOGGER = LoggerFactory.getLogger( Proxy.class );
    private static final String MISSING_URL_MESSAGE = "'url' query parameter is null.";

    /**
     * Supplies one new HttpClient per proxied request.
     */
    private final HttpClientFactory factory;
    /**
     * Prefix and authority that every target URL must match; Configuration guarantees it is not
     * blank.
     */
    private final String m_trustedBaseUrl;

    /**
     * PropertyUtils.addBeanIntrospector is static, so each construction registers the introspector
     * for bean introspection across the whole application, not only for this instance.
     */
    public Proxy(HttpClientFactory factory, Configuration config) {
        this.factory = factory;
        this.m_trustedBaseUrl = config.getTrustedBaseUrl();

        // Suppress the 'class' property during bean introspection
        PropertyUtils.addBeanIntrospector(SuppressPropertiesBeanIntrospector.SUPPRESS_CLASS);
    }

	private static void log(HttpServletRequest request) {
        LOGGER.debug("Method: {}", request.getMethod());
        LOGGER.debug("QueryString: {}", request.getQueryString());
    }


    public void doGet( HttpServletRequest request, HttpServletResponse response )
    throws IOException {
        // GET, like DELETE, carries no body, so no content is copied.
        doProxyWithHttpClient(request, response, new HttpGet());
    }

    public void doPost( HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        HttpPost httpPost = new HttpPost();
        // The body is prepared before the URL is checked, so it is consumed even when the request
        // is later answered with 400 or 403.
        copyRequestContentParameters(request, httpPost);

        doProxyWithHttpClient(request, response, httpPost);
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        HttpPut httpPut = new HttpPut();
        copyRequestContentParameters(request, httpPut);

        doProxyWithHttpClient(request, response, httpPut);
    }

    public void doDelete(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
        doProxyWithHttpClient(request, response, new HttpDelete());
    }

	private void copyRequestContentParameters(HttpServletRequest request, HttpEntityEnclosingRequestBase targetRequest) throws IOException {
		String contentType = request.getHeader("Content-Type");
		// Form bodies are rebuilt from the parsed parameters, because once the container parses a
		// form body its input stream can no longer supply it.
		if (isFormUrlEncoded(contentType)) {
		    copyRequestParameters(request, targetRequest, getCharSet(contentType));
		} else {
		    // assume binary content
		    BasicHttpEntity entity = new BasicHttpEntity();
		    // The stream is only read when the client sends the request, so it has to stay usable
		    // until execute runs in doProxyWithHttpClient.
		    entity.setContent(request.getInputStream());
		    targetRequest.setEntity(entity);
		}
	}

    private boolean isFormUrlEncoded(String contentType) {
        // A prefix match, so a content type followed by "; charset=..." still counts as
        // form-encoded.
        return contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
    }

    private String getCharSet(String contentType){
        String charset = null;
        // The pattern needs exactly one whitespace character after the semicolon.
        // "application/x-www-form-urlencoded; charset=ISO-8859-1" yields "ISO-8859-1", while
        // "...;charset=ISO-8859-1" does not match and falls back to UTF-8, as does any name
        // Charset.isSupported rejects.
        Matcher m = Pattern.compile(".*;\\scharset=(.*)").matcher(contentType);
        if(m.matches()){
            charset = m.group(1);
        }
        if(charset == null || !Charset.isSupported(charset)){
            charset = StandardCharsets.UTF_8.toString();
        }
        return charset;
    }


    /**
     * Copies request form parameters for url-encoded forms except url, encoded with the given charset.
     */
    private void copyRequestParameters(HttpServletRequest request, HttpEntityEnclosingRequestBase targetRequest, String charset) {
        List<NameValuePair> targetParams = new LinkedList<NameValuePair>();

        // The servlet parameter map merges query-string and body parameters, so every query
        // parameter except url is also written into the forwarded body.
        Map<?, ?> params = request.getParameterMap();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            String paramName = entry.getKey().toString();
            // url names the proxy target itself and is not meant for the target server.
            if (paramName.equals("url")) {
                continue;
            }

            addParam(paramName, entry.getValue(), targetParams);
        }

        try {
            // getCharSet only returns names that Charset.isSupported accepts, so this catch wraps
            // a case the earlier check already screens out.
            targetRequest.setEntity(new UrlEncodedFormEntity(targetParams, charset));
        } catch (UnsupportedEncodingException uex) {
            throw new RuntimeException(uex);
        }
    }

    private void doProxyWithHttpClient( HttpServletRequest request, HttpServletResponse response, HttpRequestBase targetRequest)
    throws IOException {

        if( LOGGER.isDebugEnabled() ){
            log(request);
        }

        targetRequest.setHeader( "Accept", "*/*" );

        String url = request.getParameter( "url" );

        // Null, empty or whitespace-only URLs get 400 and untrusted ones get 403, both before any
        // connection is made.
        if ( StringUtils.isBlank( url )) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if ( !isUrlTrusted( url )) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        try {
            // setUrl reads the parameter again. A malformed URI throws URISyntaxException, which
            // the generic catch below turns into a 400 carrying the exception text.
            setUrl( request, targetRequest );
            copyHeaders( request, targetRequest);
            // The handler writes straight into the servlet response, so once execute returns the
            // reply has already been copied.
            ResponseHandler<?> handler = createResponseHandler(response);
            HttpClient client = factory.createHttpClient();
            try {
                client.execute( targetRequest, handler );
            } finally {
                // Runs whether execute succeeds or throws, so every factory-made client is closed.
                HttpClientUtils.closeQuietly( client );
            }
        }
        catch ( IOException iox ) {
            throw iox; // Let's keep this typical case quiet.
        }
        catch ( Exception x ) {
            // Any other failure becomes 400 with the exception's text. If sending that error
            // itself fails with IOException, the original exception is only logged.
            try {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, x.toString());
            }
            catch ( IOException iox ) {
                LOGGER.error( "Failed to send error for the following exception", x );
            }
        }
    }

    private ResponseHandler<?> createResponseHandler(final HttpServletResponse response) {
        return targetResponse -> {
            copyResponse(targetResponse, response);
            // The value returned by execute is unused; the handler's work is its side effect on
            // the servlet response.
            return null;
        };
    }

    private void copyResponse(HttpResponse targetResponse, HttpServletResponse response) throws IOException {

        int status = targetResponse.getStatusLine().getStatusCode();
        // Redirects are refused: 302 becomes 501 with an explanatory message. 304 is exempt and
        // passes through with its headers and any body.
        if (status >= 300 && status < 400 && status != HttpServletResponse.SC_NOT_MODIFIED) {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Target server responded with status code " + status + ", which is currently unsupported by this proxy.");

        } else {
            // Statuses below 300 and 304 are copied as the status. For example, 404 goes to
            // sendError with the target's reason phrase, and its headers and body are dropped.
            if (status < 400) {
                response.setStatus(status);
            } else {
                response.sendError(status, targetResponse.getStatusLine().getReasonPhrase());
                return; // the container writes the error page: copying the body would commit the response before it
            }

            // Headers go first, because writing the body commits the response and any header added
            // after that is ignored.
            copyResponseHeaders(targetResponse, response);
            copyResponseBody(targetResponse, response);
        }
    }

    private void copyResponseHeaders(HttpResponse targetResponse, HttpServletResponse response) {

        for(Header h : targetResponse.getAllHeaders()) {
            // "Transfer-Encoding: chunked" is left to the servlet container,
            // copying it as well would duplicate the value.
            if( !"Transfer-Encoding".equalsIgnoreCase(h.getName()) || !"chunked".equalsIgnoreCase(h.getValue())){

                response.addHeader(h.getName(), h.getValue());
            }
        }
    }

    private void copyResponseBody(HttpResponse targetResponse, HttpServletResponse response)
    throws IOException {

        HttpEntity entity = targetResponse.getEntity();

        // A response without an entity leaves the body empty.
        if ( entity != null ) {
            // Always leave it up to the ServletContainer to encode and close the relevant streams
            OutputStream os = response.getOutputStream();
            entity.writeTo( os );
            os.flush();
        }
    }

    private void addParam( String name, Object value, List<NameValuePair> params ){
        // Array values are expanded element by element through recursion. For example, a={"1","2"}
        // adds a=1 and a=2; any other value is added once via toString.
        if (value instanceof String[]) {
            for (String v : (String[]) value) {
                addParam(name, v, params);
            }
        } else {
            params.add(new BasicNameValuePair(name, value.toString()));
        }
    }

    // The URL must also name the trusted base URL's host and port, not one that only starts like it.
    private boolean isUrlTrusted(String url) {
        // The prefix test alone is not enough. With a trusted base ending in host H and port 8080,
        // a URL with port 80801 starts with it, but its raw authority "H:80801" differs from
        // "H:8080", so it is rejected.
        if ( !StringUtils.startsWith( url, m_trustedBaseUrl )) {
            return false;
        }
        try {
            return StringUtils.equals( new URI( url ).getRawAuthority(), new URI( m_trustedBaseUrl ).getRawAuthority() );
        } catch ( URISyntaxException x ) {
            return true; // not forwarded: setUrl answers it with 400
        }
    }

    private void setUrl( HttpServletRequest request, HttpRequestBase targetRequest ) throws URISyntaxException {

        String url = request.getParameter( "url" );

        if ( StringUtils.isEmpty( url )) {
            LOGGER.info( MISSING_URL_MESSAGE );
            throw new IllegalStateException( MISSING_URL_MESSAGE );
        }

        LOGGER.debug( "url = {}", url );

        // A malformed string throws URISyntaxException here, which the caller reports as 400.
        targetRequest.setURI( new URI( url ));
    }

    @SuppressWarnings( "unchecked" )
    private void copyHeaders( HttpServletRequest request, HttpRequestBase targetRequest ){

        // Names come from the request as given. When TokenBasedAuthenticationFilter wrapped it,
        // this includes the injected cookie header.
        Enumeration<String> e = request.getHeaderNames();
        while ( e.hasMoreElements() ) {
            String headerName = e.nextElement();

            if ( shouldHeaderBeExcluded( headerName )) {
                continue;
            }
            // getHeader returns only the first value, so a header sent several times is forwarded
            // with one value.
            String headerValue = request.getHeader( headerName );
            targetRequest.addHeader( headerName, headerValue );
        }

        setHostHeader(targetRequest);
    }

    private boolean shouldHeaderBeExcluded(String header) {
        // Content-Length is left for the client to derive from the new entity, since a re-encoded
        // form body can differ in length. Host is replaced by setHostHeader.
        return ( header.equalsIgnoreCase( "host" ) ||
                 header.equalsIgnoreCase( "content-length" ));
    }

    // This allows proxying to vhosts.
    private void setHostHeader(HttpRequestBase targetRequest) {

        // Relies on setUrl having set the URI. For example, a target with host H and port 8080
        // gives "H:8080"; without an explicit port getPort is -1, so only "H" is sent.
        URI u = targetRequest.getURI();
        String host = u.getHost();
        int port = u.getPort();
        if ( port >= 0 )
          host += ":" + port;

        targetRequest.addHeader( "Host", host );
    }

}

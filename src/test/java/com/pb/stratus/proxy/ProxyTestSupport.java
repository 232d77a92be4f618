package com.pb.stratus.proxy;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import spectrum.SpectrumServer;

/**
 * Starts the Spectrum stand-in, and the proxy through its web.xml in an embedded Jetty,
 * on a properties file named by the system property proxy.properties, as a user would.
 */
public abstract class ProxyTestSupport {

    protected static final String USER = "admin";
    protected static final String PASSWORD = "secret";

    /**
     * Keeps requests on HTTP/1.1; the default client would offer an HTTP/2 upgrade.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    protected static HttpServer spectrum;
    protected static String spectrumUrl;
    private static Server jetty;
    private static String proxyUrl;

    /**
     * JUnit 4 runs superclass class setup before the subclass's, so spectrumUrl is set before
     * startProxy reads it.
     */
    @BeforeClass
    public static void startSpectrum() throws IOException {
        spectrum = SpectrumServer.start(0, USER, PASSWORD);
        spectrumUrl = "http://localhost:" + spectrum.getAddress().getPort();
    }

    /** Restarts the stand-in on its port: it forgets the tokens it issued and takes the given password. */
    protected static void restartSpectrum(String password) throws IOException {
        // Reusing the port keeps spectrumUrl and the proxy's trusted.base.url valid.
        int port = spectrum.getAddress().getPort();
        spectrum.stop(0);
        spectrum = SpectrumServer.start(port, USER, password);
    }

    /** The stand-in, restarted with another password, refuses the proxy's credentials: the request fails. */
    protected static void assertRequestFailsWhenCredentialsAreRefused() throws Exception {
        restartSpectrum("other");
        try {
            // The proxy is expected to answer 500 when the token service refuses its credentials.
            assertEquals(500, send("GET", spectrumUrl + "/hello").statusCode());
        } finally {
            // Restores the password even on failure, so later tests in the class can still
            // authenticate.
            restartSpectrum(PASSWORD);
        }
    }

    /** Twenty requests through the proxy leave no connection to the stand-in open. */
    protected static void assertConnectionsToTheTargetAreClosed() throws Exception {
        // Works only on Unix-like systems; elsewhere this cast throws ClassCastException.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            assertEquals(200, send("GET", spectrumUrl + "/hello").statusCode());
        }
        long opened = os.getOpenFileDescriptorCount() - before;
        // Both ends of each connection live in this JVM, so a leak per request would pass 10 long
        // before 20 requests. The slack allows for descriptors opened elsewhere.
        assertTrue(opened + " left open", opened < 10);
    }

    /** Starts the proxy with trusted.base.url at the stand-in and the given property lines. */
    protected static void startProxy(String... properties) throws Exception {
        Path file = Files.createTempFile("proxy", ".properties");
        file.toFile().deleteOnExit();
        // trusted.base.url goes first so a test's own line for it, written later, overrides it.
        Files.writeString(file, "trusted.base.url=" + spectrumUrl + "\n" + String.join("\n", properties));
        System.setProperty("proxy.properties", file.toUri().toString());
        jetty = new Server(new InetSocketAddress("localhost", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Makes a failed start throw from jetty.start(), which ConfigurationTest relies on;
        // otherwise Jetty only logs the failure.
        webapp.setThrowUnavailableOnStartupException(true);
        jetty.setHandler(webapp);
        jetty.start();
        // Port 0 above picked a free port, so the real one is read back from the connector.
        proxyUrl = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/proxy";
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Null when no proxy was started in this class.
        if (jetty != null) {
            jetty.stop();
        }
        spectrum.stop(0);
    }

    /** Sends a request through the proxy to the target URL (none when null), with header name and value pairs. */
    protected static HttpResponse<String> send(String method, String target, String... headers) throws Exception {
        return send(method, target, BodyPublishers.noBody(), headers);
    }

    protected static HttpResponse<String> send(String method, String target, BodyPublisher body, String... headers)
            throws Exception {
        // Encoding keeps the target's own query, e.g. ?a=1, inside the url value instead of the
        // proxy's query.
        String url = target == null ? proxyUrl : proxyUrl + "?url=" + URLEncoder.encode(target, UTF_8);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, body);
        // Headers come as name, value pairs; an odd count throws on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // ISO-8859-1 decodes every byte to one char, so binary bodies can be compared byte for
        // byte.
        return CLIENT.send(request.build(), BodyHandlers.ofString(ISO_8859_1));
    }
}

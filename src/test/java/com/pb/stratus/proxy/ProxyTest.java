package com.pb.stratus.proxy;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The proxy's own jobs, with no auth.type. */
public class ProxyTest extends ProxyTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startProxy();
    }

    @Test
    public void getIsForwardedWithTheClientsHeadersAndAnsweredWithTheTargets() throws Exception {
        HttpResponse<String> response = send("GET", spectrumUrl + "/hello?a=1", "X-Test", "yes");

        assertEquals(200, response.statusCode());
        assertEquals("text/plain", response.headers().firstValue("Content-Type").orElse(null));
        String seen = response.body();
        assertTrue(seen, seen.startsWith("GET /hello?a=1\n"));
        // The JDK server echoes header names with only the first letter upper case, hence X-test.
        assertTrue(seen, seen.contains("\nX-test: yes\n"));
        // Host must name the target, not the proxy, and must appear exactly once.
        assertTrue(seen, seen.contains("\nHost: " + spectrumUrl.substring("http://".length()) + "\n"));
        assertEquals(seen, seen.indexOf("\nHost: "), seen.lastIndexOf("\nHost: "));
    }

    @Test
    public void formPostIsReencodedInItsCharsetWithoutUrl() throws Exception {
        // The form names its target in the url field, not in the query. %E9 is é in ISO-8859-1, so
        // the name must arrive in that charset with the url field removed.
        String form = "url=" + URLEncoder.encode(spectrumUrl + "/form", UTF_8) + "&name=%E9t%E9";
        HttpResponse<String> response = send("POST", null, BodyPublishers.ofString(form),
                "Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1");

        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().startsWith("POST /form\n"));
        assertTrue(response.body(), response.body().endsWith("\n\nname=%E9t%E9"));
    }

    @Test
    public void binaryPostAndPutAreForwardedByteForByte() throws Exception {
        // All 256 byte values, so any charset conversion on the way would show in the echo.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        for (String method : new String[] { "POST", "PUT" }) {
            HttpResponse<String> response = send(method, spectrumUrl + "/items/1", BodyPublishers.ofByteArray(bytes),
                    "Content-Type", "application/octet-stream");

            assertEquals(200, response.statusCode());
            assertTrue(response.body().startsWith(method + " /items/1\n"));
            assertFalse(response.body().contains("\nContent-length: "));
            // ISO-8859-1 maps each byte to one char, so this string stands for exactly the bytes
            // sent.
            assertTrue(response.body().endsWith("\n\n" + new String(bytes, ISO_8859_1)));
        }
    }

    @Test
    public void connectionsToTheTargetAreClosed() throws Exception {
        assertConnectionsToTheTargetAreClosed();
    }

    @Test
    public void deleteIsForwarded() throws Exception {
        HttpResponse<String> response = send("DELETE", spectrumUrl + "/items/1");

        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().startsWith("DELETE /items/1\n"));
    }

    @Test
    public void requestsThatCannotBeForwardedAreRefused() throws Exception {
        assertEquals("no url", 400, send("GET", null).statusCode());
        assertEquals("untrusted url", 403, send("GET", "http://example.com/").statusCode());
        // Appending 0 lengthens the port, e.g. 4123 becomes 41230: the same host on another port.
        assertEquals("other port", 403, send("GET", spectrumUrl + "0/hello").statusCode());
        assertEquals("other method", 501, send("PATCH", spectrumUrl + "/items/1").statusCode());
    }

    @Test
    public void targetRedirectsAndErrorsAreNotAnsweredAsSuccess() throws Exception {
        // The longer path wins over the catch-all / context, and it stays registered until the
        // server is restarted.
        spectrum.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/hello");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        assertEquals(501, send("POST", spectrumUrl + "/moved", BodyPublishers.ofString("x"),
                "Content-Type", "text/plain").statusCode());
        // The client's wrong Basic credentials reach the target, and its 401 comes back instead of
        // a success.
        assertEquals(401, send("GET", spectrumUrl + "/hello",
                "Authorization", "Basic " + Utils.encodeBase64(USER + ":wrong")).statusCode());
    }
}

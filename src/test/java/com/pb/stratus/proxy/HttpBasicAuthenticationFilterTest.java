/*
 * Runs the proxy with auth.type=basic and reads, from the headers that SpectrumServer echoes,
 * which Authorization value reached the target: the anonymous credentials when the client sent
 * none, and the client's own otherwise.
 */
package com.pb.stratus.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** auth.type=basic */
public class HttpBasicAuthenticationFilterTest extends ProxyTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startProxy("auth.type=basic", "anonymous_username=" + USER, "anonymous_password=" + PASSWORD);
    }

    @Test
    public void targetReceivesTheAnonymousUsersCredentials() throws Exception {
        HttpResponse<String> response = send("GET", spectrumUrl + "/hello");

        assertEquals(200, response.statusCode());
        // The echo prints one header per line, so the newlines on both sides match the whole
        // value, not a prefix of it.
        assertTrue(response.body(), response.body().contains(
                "\nAuthorization: Basic " + Utils.encodeBase64(USER + ":" + PASSWORD) + "\n"));
    }

    @Test
    public void clientsOwnAuthorizationReachesTheTargetInstead() throws Exception {
        // SpectrumServer only checks Basic and Bearer values, so a Custom scheme is let through to
        // the echo.
        HttpResponse<String> response = send("GET", spectrumUrl + "/hello", "Authorization", "Custom abc");

        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains("\nAuthorization: Custom abc\n"));
        // No Basic anywhere in the echo shows that the filter added no second Authorization
        // header.
        assertFalse(response.body(), response.body().contains("Basic"));
    }
}

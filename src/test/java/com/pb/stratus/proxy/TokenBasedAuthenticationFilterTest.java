/*
 * Runs the proxy with auth.type=token and the anonymous credentials against SpectrumServer.
 * Through the echoed Cookie header and the Set-Cookie answers, it checks that a session token is
 * issued, reused and renewed once it has gone stale. It also checks that twenty requests leave
 * fewer than ten more file descriptors open.
 */
package com.pb.stratus.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** auth.type=token, with the token service of the stand-in. */
public class TokenBasedAuthenticationFilterTest extends ProxyTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startProxy("auth.type=token", "token_url=" + spectrumUrl,
                "anonymous_username=" + USER, "anonymous_password=" + PASSWORD);
    }

    @Test
    public void requestWithoutTokenIsForwardedWithANewOne() throws Exception {
        HttpResponse<String> response = send("GET", spectrumUrl + "/hello");

        assertEquals(200, response.statusCode());
        String cookies = String.join(";", response.headers().allValues("Set-Cookie"));
        // The regex fixes both the order, SESSION first and then the token, and the count of
        // exactly two values.
        assertTrue(cookies, cookies.matches("SESSION=[^;]+;spectrum\\.authentication\\.token=[^;]+"));
        // Joined with ';' and no spaces, the two values must equal the Cookie header that the
        // target received on this first request.
        assertTrue(response.body(), response.body().contains("\nCookie: " + cookies + "\n"));

        HttpResponse<String> again = send("GET", spectrumUrl + "/hello", "Cookie", cookies);
        assertEquals(200, again.statusCode());
        assertTrue(again.body(), again.body().contains("\nCookie: " + cookies + "\n"));
        // Sending the issued cookies back brings no new Set-Cookie, because the token is reused
        // and not fetched again.
        assertFalse(again.headers().firstValue("Set-Cookie").isPresent());
    }

    @Test
    public void connectionsToTheTokenServiceAreClosed() throws Exception {
        assertConnectionsToTheTargetAreClosed();
    }

    @Test
    public void staleTokenIsRenewedAndTheRequestRetriedOnce() throws Exception {
        // SpectrumServer issued neither stale value, so it answers 401, and the unrelated cookie
        // other=1 must outlive the renewal.
        HttpResponse<String> response = send("GET", spectrumUrl + "/hello",
                "Cookie", "other=1; SESSION=stale; spectrum.authentication.token=stale");

        assertEquals(200, response.statusCode());
        List<String> setCookies = response.headers().allValues("Set-Cookie");
        assertEquals(2, setCookies.size());
        // The retried request keeps other=1 in first place and carries the two new values in place
        // of the stale pair, joined by ';'.
        assertTrue(response.body(), response.body().contains(
                "\nCookie: other=1;" + setCookies.get(0) + ";" + setCookies.get(1) + "\n"));
        assertFalse("the target's 401 reached the client", response.headers().firstValue("WWW-Authenticate").isPresent());
    }

    @Test
    public void refusedTokenRequestFailsTheRequest() throws Exception {
        assertRequestFailsWhenCredentialsAreRefused();
    }
}

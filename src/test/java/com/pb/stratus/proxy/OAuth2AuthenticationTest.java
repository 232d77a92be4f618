/*
 * Runs the proxy with auth.type=oauth2 against the token service of SpectrumServer, and takes the
 * Bearer token that the target received from the echoed headers. It checks that the token is
 * reused, that a token the server no longer knows is replaced, and that refused client credentials
 * fail the request.
 */
package com.pb.stratus.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** auth.type=oauth2, with the OAuth2 token service of the stand-in. */
public class OAuth2AuthenticationTest extends ProxyTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startProxy("auth.type=oauth2", "oauth2.token_url=" + spectrumUrl + "/oauth2/token",
                "oauth2.client_id=" + USER, "oauth2.client_secret=" + PASSWORD);
    }

    @Test
    public void targetReceivesAnIssuedBearerTokenThatIsReused() throws Exception {
        assertEquals(bearerTokenSeenByTarget(), bearerTokenSeenByTarget());
    }

    @Test
    public void tokenThatTheServerForgotIsRenewed() throws Exception {
        String before = bearerTokenSeenByTarget();
        // After the restart, SpectrumServer answers 401 to the old token, yet the next request
        // must still succeed with a new token.
        restartSpectrum(PASSWORD);
        assertNotEquals(before, bearerTokenSeenByTarget());
    }

    @Test
    public void wrongClientSecretFailsTheRequest() throws Exception {
        // The restart with another password forgets the cached token and refuses the client
        // secret, so no new token can be had.
        assertRequestFailsWhenCredentialsAreRefused();
    }

    private static String bearerTokenSeenByTarget() throws Exception {
        HttpResponse<String> response = send("GET", spectrumUrl + "/hello");
        assertEquals(200, response.statusCode());
        // The capture stops at the first whitespace, which is the newline that ends the header
        // line.
        Matcher matcher = Pattern.compile("\nAuthorization: Bearer (\\S+)\n").matcher(response.body());
        assertTrue(response.body(), matcher.find());
        return matcher.group(1);
    }
}

/*
 * Each test starts the proxy with one blank required property and expects the start to throw with
 * a ConfigurationException somewhere in its cause chain.
 */
package com.pb.stratus.proxy;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Test;

/** A blank required property stops the start of the proxy. */
public class ConfigurationTest extends ProxyTestSupport {

    @Test
    public void blankTrustedBaseUrlStopsTheStart() {
        // Properties keeps the later of two equal keys, so this empty value replaces the
        // trusted.base.url that startProxy writes first.
        assertStartFails("trusted.base.url= ");
    }

    @Test
    public void blankAnonymousUsernameStopsTheStartOfBasic() {
        assertStartFails("auth.type=basic", "anonymous_username=", "anonymous_password=" + PASSWORD);
    }

    private static void assertStartFails(String... properties) {
        try {
            startProxy(properties);
            // An AssertionError is not an Exception, so this failure escapes the catch below.
            fail("the proxy started");
        } catch (Exception e) {
            assertTrue(ExceptionUtils.getStackTrace(e), ExceptionUtils.indexOfThrowable(e, ConfigurationException.class) >= 0);
        }
    }
}

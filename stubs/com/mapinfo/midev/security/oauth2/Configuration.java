/*
 * Stand-in for the settings of the maker's OAuth2 library, which cannot be had:
 * the token URL, client id and client secret that OAuth2ServletFilter uses.
 */
package com.mapinfo.midev.security.oauth2;

import java.util.Properties;

public class Configuration {

    final String tokenUrl;
    final String clientId;
    final String clientSecret;

    public Configuration(Properties properties) {
        tokenUrl = properties.getProperty("oauth2.token_url");
        clientId = properties.getProperty("oauth2.client_id");
        clientSecret = properties.getProperty("oauth2.client_secret");
    }
}

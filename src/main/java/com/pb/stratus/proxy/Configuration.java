/*
 * Reads the proxy settings from a Properties object once, in the constructor, and keeps them as
 * plain getters. trusted.base.url is required whatever the auth type. The other fields are filled
 * only for the auth type selected, so getters for other types return null.
 */
package com.pb.stratus.proxy;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class Configuration {

	private Properties properties;
	private String trustedBaseUrl;
	private com.mapinfo.midev.security.oauth2.Configuration oauth2Config;
	private String anonymousUser;
	private String anonymousPassword;
	private AuthType authType;
	private String tokenUrl;

	public Configuration(Properties properties) {
		this.properties = properties;
		load();
	}

	private void load() {
		// getProperty throws ConfigurationException when the value is missing or blank, so
		// construction fails early.
		trustedBaseUrl = getProperty("trusted.base.url", properties);
		String authTypeStr = properties.getProperty("auth.type");
		if(authTypeStr != null) {
			// Matching is case-insensitive ("token" gives TOKEN). A value naming no constant makes
			// valueOf throw IllegalArgumentException. NONE given explicitly matches no case, so
			// only the trusted URL is loaded.
			authType = AuthType.valueOf(authTypeStr.toUpperCase());
			switch(authType) {
			case TOKEN:
				tokenUrl = getProperty("token_url", properties);
				//Fall through to BASIC to get anonymous user and pass
			case BASIC:
				anonymousUser = getProperty("anonymous_username", properties);
				// The password is read without the required-check, so it may be null;
				// Utils.getClearText turns that into an empty password.
				anonymousPassword = properties.getProperty("anonymous_password");
				break;
			case OAUTH2:
				oauth2Config = new com.mapinfo.midev.security.oauth2.Configuration(properties);
				break;
			}
		} else {
			// No auth.type property at all selects NONE, which leaves AuthorizationFilter without
			// a delegate.
			authType = AuthType.NONE;
		}
	}

	/**
	 * Treats null, empty and whitespace-only values alike as missing.
	 */
	private String getProperty(String name, Properties props) {
		String value = props.getProperty(name);

		if(StringUtils.isBlank(value)) {
			throw new ConfigurationException("Property '" + name + "' not found");
		}

		return value;
	}

	public String getTrustedBaseUrl() {
		return trustedBaseUrl;
	}

	public com.mapinfo.midev.security.oauth2.Configuration getOauth2Configuration() {
		return oauth2Config;
	}

	public String getAnonymousUser() {
		return anonymousUser;
	}

	public String getAnonymousPassword() {
		return anonymousPassword;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}
}

/*
 * Authentication modes that Configuration reads from auth.type and AuthorizationFilter acts on.
 */
package com.pb.stratus.proxy;

public enum AuthType {
	BASIC,
	OAUTH2,
	NONE,
	TOKEN
}

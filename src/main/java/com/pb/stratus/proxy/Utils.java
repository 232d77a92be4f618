/*
 * Builds "user:password" text for HTTP Basic credentials and Base64-encodes its UTF-8 bytes.
 */
package com.pb.stratus.proxy;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class Utils {

	public static String getClearText(String userName, String password) {
		// A null or empty password yields "user:".
		return userName + ":" + (StringUtils.isNotEmpty(password) ? password : "");
	}

	public static String encodeBase64(String clearText) {
		return Base64.encodeBase64String(clearText.getBytes(StandardCharsets.UTF_8)).trim();
	}


}

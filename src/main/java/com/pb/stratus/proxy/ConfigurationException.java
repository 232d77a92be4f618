package com.pb.stratus.proxy;

/**
 * Thrown by Configuration when a required property is missing or blank.
 */
public class ConfigurationException extends RuntimeException {

	/**
	 * Unchecked, so it can leave start-up code that declares no checked exceptions.
	 */
	public ConfigurationException(String message) {
		super(message);
	}
}

/*
 * Stand-in for the obfuscated HTTP request library (com.a.a.*) that the app calls for its JSON
 * server requests: the error handed to a request's error listener.
 */
package com.a.a;

public class t extends Exception {

	public t(String message) {
		super(message);
	}

	public t(String message, Throwable cause) {
		super(message, cause);
	}
}

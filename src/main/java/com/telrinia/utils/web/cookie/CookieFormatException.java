/*
 * Checked exception raised when pixel cookie text or the formatter setup for it cannot be handled.
 */
package com.telrinia.utils.web.cookie;

public class CookieFormatException extends Exception {
	public CookieFormatException() {
		super();
	}


	public CookieFormatException(String message) {
		super(message);
	}


	public CookieFormatException(String message, Throwable throwable) {
		super(message, throwable);
	}


	public CookieFormatException(Throwable throwable) {
		super(throwable);
	}
}

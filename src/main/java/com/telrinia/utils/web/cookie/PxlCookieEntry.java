/*
 * Wraps one entry string, which toString returns unchanged, or null.
 */
package com.telrinia.utils.web.cookie;

public class PxlCookieEntry {
	String term;

	public PxlCookieEntry(String value) {
		if (value == null) {
			return ;
		}
		this.term = value;
	}

	public String toString() {
		return term;
	}
}

package com.telrinia.utils.web.cookie;

import com.telrinia.utils.strings.Base64;

/**
 * Formatter for version 1 of the Pixel Cookie.
 * The version of this formatter is represented by <strong>&quot;1&quot;</strong>.
 * The cookie data is encoded and decoded as Base64.
 */
public class PxlCookieV1Formatter implements PxlCookieFormatter{
	
	private static final String version = "1";
	private static final String identifier = "TP";
	
	public String getVersion() {
		return version;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public PxlCookieData decodeCookie(String cookieStr) throws CookieFormatException {
		// A null cookie string returns null, not an exception.
		if (cookieStr == null)
			return null;
		
		String decodedStr = Base64.decodeString(cookieStr);
		PxlCookieData data = new PxlCookieData(decodedStr);
		// Only decoded data carrying version "1" is accepted by this formatter.
		if (!data.getVersion().equals(version))
			throw new CookieFormatException("Cookie version not supported by this formatter");
		
		return data;
	}
	
	/**
	 * encode the cookie into a string
	 */
	public String encodeCookie(PxlCookieData cdata) {
		if (cdata == null)
			return null;
		
		String cookieStr = cdata.toString();
		// Returns an empty string when the data's text form is null, but null when the data itself
		// is null.
		String encodedStr = "";
		if (cookieStr != null)
			encodedStr = Base64.encodeString(cookieStr);
		
		return encodedStr;
	}
	

}

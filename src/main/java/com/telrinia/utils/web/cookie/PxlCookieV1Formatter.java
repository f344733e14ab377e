package com.telrinia.utils.web.cookie;

import com.telrinia.utils.strings.Base64;

/**
 * Pixel cookie has following format:
 * ----------------------------------------
 * Identifier: is PIXEL_COOKIE_IDENTIFIER
 * Version: is VERSION
 * Last Updated: is a long String in ms
 * Categories: Each category has following range
 * <pre>
 * Internal category, separated by ^
 * Details are:
 * -- Term1, separated by -
 * a. Separation of term1 into branches is separated by .
 * -- Term2, separated by -
 * a. Separation of term2 into branches is separated by .
 * ...
 * </pre>
 */
public class PxlCookieV1Formatter implements PxlCookieFormatter {
	private static final String version = "1";
	private static final String identifier = PxlCookieFormatter.PIXEL_COOKIE_IDENTIFIER;

	public String getVersion() {
		return version;
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Decodes the Base64 encoded cookie string into cookie data
	 * @param cookieStr cookie parameters encoded with Base64 encoding
	 * @return decoded cookie parameters,
	 * null if input cookieString is null
	 * @throws CookieFormatException
	 */
	public PxlCookieData decodeCookie(String cookieStr) throws CookieFormatException {
		// A null input gives null, not an exception, so a freshly created pixel cookie decodes to
		// null.
		if (cookieStr == null ) {
			return null;
		}
		String decodedStr = Base64.decodeString(cookieStr);
		PxlCookieData data = new PxlCookieData(decodedStr);
		// The version is checked only after a full parse, so format errors are reported first.
		// parts[1] from split is never null here.
		if (!data.getVersion().equals(getVersion())) {
			throw new CookieFormatException("Cookie version not supported by this formatter");
		}
		return data;
	}

	/**
	 * Null data gives null. Data without lines gives the encoding of an empty string.
	 */
	public String encodeCookie(PxlCookieData cdata) {
		if (cdata == null) {
			return null;
		}
		String cookieStr = cdata.toString();
		String encodedStr = ""; 
		if (cookieStr != null)
			encodedStr = Base64.encodeString(cookieStr);
		return encodedStr;
	}


}

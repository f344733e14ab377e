package com.telrinia.utils.web.cookie;

/**
 * This is the interface that any cookie reading implementation should implement.
 * Given a cookie string, it constructs the PxlCookieData object.
 * Note that it does a Base64 decoding of the cookie string internally.
 *
 */
public interface PxlCookieReader {
	/**
	 * Decodes input cookie and converts into PxlCookieData.
	 * Takes care of Base64 decoding internally.
	 *
	 * @param cookieStr
	 * @return
	 */
	public PxlCookieData write(String cookieStr);

	/**
	 * Takes the cookie data object and converts into cookie string (Base64 encoded)
	 *
	 * @param cookieData
	 * @return
	 */
	public String readCookieData(PxlCookieData cookieData) ;
}

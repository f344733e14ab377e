package com.telrinia.utils.web.cookie;

/**
 * This interface defines methods for encoding and decoding the Pixel Cookie
 */
public interface PxlCookieFormatter {
	/**
	 * Returned by the V1 formatter's getIdentifier. Decoding does not compare the first header
	 * field with it.
	 */
	public static final String PIXEL_COOKIE_IDENTIFIER = "TP";
	/**
	 * getPixelCookie matches request cookies against this name ignoring case.
	 */
	public static final String PIXEL_COOKIE_NAME = "TelriniaPCookie";

	/**
	 * Decodes input cookie and converts into PxlCookieData.
	 * Takes care of Base64 decoding internally.
	 *
	 * @param cookieStr
	 * @return
	 * @throws CookieFormatException
	 */
	PxlCookieData decodeCookie(String cookieStr) throws CookieFormatException;

	/**
	 * Returns version that should be used for this formatter instance.
	 *
	 * @return
	 */
	String getVersion();

	/**
	 * Identifier is symbolized using PIXEL_COOKIE_IDENTIFIER.
	 *
	 * @return PIXEL_COOKIE_IDENTIFIER
	 */
	String getIdentifier();

	/**
	 * Takes care of encoding in Base64 internally.
	 *
	 * @param cdata
	 * @return
	 */
	String encodeCookie(PxlCookieData cdata);
}

package com.telrinia.utils.web.cookie;

import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Utilities for Pixel Cookie management are provided by this class
 */
public class PxlCookieUtils {
	private static Logger log = Logger.getLogger(PxlCookieUtils.class);

	/**
	 * Given a pixel cookie, a corresponding formatter is returned.
	 * If no formatter can be obtained, the cookie's value is cleared
	 * and null is returned.
	 * @param cookie
	 * @return
	 */
	public static PxlCookieFormatter getFormatter(Properties pxlProps, Cookie cookie) {
		// A null cookie gives null without logging. If no formatter can be had, the value is
		// cleared on the caller's cookie object.
		PxlCookieFormatter formatter = null;
		if (cookie == null) {
			return null;
		}
		try {
			formatter = getFormatter(pxlProps, cookie.getValue());
		} catch (CookieFormatException e) {
			log.error("Invalid cookie value received as input", e);
			cookie.setValue(null);
		}

		return formatter;
	}

	/**
	 * Falls back to the latest version formatter if no formatter matches the cookie string.
	 * @param cookieStr
	 * @return
	 */
	private static PxlCookieFormatter getFormatter(Properties pxlProps, String cookieStr) throws CookieFormatException {
		// Picker errors are logged and swallowed in favour of the latest-version formatter. Only a
		// failure of that fallback reaches the caller.
		PxlCookieFormatter formatter = null;
		try {
			formatter = PxlCookieFormatterPicker.getInstance(pxlProps).getFormatter(cookieStr);
		} catch (CookieFormatException e) {
			log.error("Invalid cookie value received as input", e);
		}
		if(formatter == null) {
			try {
				formatter = PxlCookieFormatterPicker.getInstance(pxlProps).getLatestVersionFormatter();
			} catch (CookieFormatException e) {
				throw new CookieFormatException("Could not get a formatter for the cookie");
			}
		}
		return formatter;
	}

	/**
	 * Uses the provided Formatter to decompose the data into its constituent components.
	 * @param cookie
	 * @param formatter
	 * @return
	 * @throws CookieFormatException
	 */
	public static PxlCookieData getDetails(Cookie cookie, PxlCookieFormatter formatter) throws CookieFormatException  {
		// The cookie must not be null.
		return getDetails(cookie.getValue(), formatter);
	}

	/**
	 * Decode failures become null, and the exception is not logged. A null cookie value also
	 * yields null through the V1 formatter.
	 */
	private static PxlCookieData getDetails(String cookieStr, PxlCookieFormatter formatter) throws CookieFormatException  {
		PxlCookieData pcdata = null;
		try {
			pcdata = formatter.decodeCookie(cookieStr);
		} catch (CookieFormatException e) {
			pcdata = null;
			log.error("Could not decode the old cookie value");
		}
		return pcdata;
	}

	/**
	 * The first name match wins. If there is none, a new cookie with a null value, path "/" and
	 * max age 365*24*60*60 = 31,536,000 seconds (one year) is returned. It is not added to any
	 * response here.
	 */
	public static Cookie getPixelCookie(HttpServletRequest request) {
		Cookie result = null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equalsIgnoreCase(PxlCookieFormatter.PIXEL_COOKIE_NAME)) {
					result = cookie;
					break;
				}
			}
		}
		if (result == null) {
			result = new Cookie(PxlCookieFormatter.PIXEL_COOKIE_NAME, null);
			result.setPath("/");
			result.setMaxAge(365* 24 * 60 * 60);
		}

		return result;
	}

	/**
	 * Given the config, reads the TelriniaPCookie from the request.
	 * It then parses it.
	 * Finally, a PxlCookieData object is returned.
	 * If any issues are encountered during the processing, then null is returned. (log messages are present)
	 * @param pxlProps
	 * @param request
	 * @return
	 */
	public static PxlCookieData getPxlCookieData(Properties pxlProps, HttpServletRequest request) {
		// Any exception, including runtime ones, ends in a null result.
		PxlCookieData pcdata = null;
		try {
			Cookie pxlCookie = PxlCookieUtils.getPixelCookie(request);
			PxlCookieFormatter formatter = PxlCookieUtils.getFormatter(pxlProps, pxlCookie);
			if (formatter != null) {
				pcdata =  PxlCookieUtils.getDetails(pxlCookie, formatter);
			}
		} catch (Exception e) {
			log.error("Could not read the cookie information");
		}

		return pcdata;
	}

	/**
	 * Same as getPxlCookieData, but there is no cookie object to clear on failure.
	 */
	public static PxlCookieData getPxlCookieDataFromStr(Properties pxlProps, String str) {
		PxlCookieData pcdata = null;
		try {
			PxlCookieFormatter formatter = PxlCookieUtils.getFormatter(pxlProps,str);
			if (formatter != null) {
				pcdata =  PxlCookieUtils.getDetails(str, formatter);
			}
		} catch (Exception e) {
			log.error("Could not read the cookie information");
		}

		return pcdata;

	}
}

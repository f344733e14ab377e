package com.telrinia.utils.web.cookie;

import com.telrinia.utils.strings.Base64;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This is a singleton class and hides the mechanism of getting the correct version
 */
public class PxlCookieFormatterPicker {
	private static final String LATEST_VERSION_KEY = "com.telrinia.pxl.cookie.latest.version";
	private static final String VERSION_PREFIX_KEY = "com.telrinia.pxl.cookie.class.version.";
	private static final String VERSION_CONVERSION_PREFIX_KEY = "com.telrinia.pxl.cookie.class.convert.version.";
	private static Logger log = Logger.getLogger(PxlCookieFormatterPicker.class);
	private static PxlCookieFormatterPicker instance = new PxlCookieFormatterPicker();
	private static Properties pxlProps = null;

	private PxlCookieFormatterPicker() {

	}

	/**
	 * Each call replaces the properties that every later lookup on the one shared instance reads.
	 * A null argument ends in CookieFormatException.
	 */
	public static PxlCookieFormatterPicker getInstance(Properties props) throws CookieFormatException {
		pxlProps = props;
		if (pxlProps == null) {
			throw new CookieFormatException("Require valid properties to be passed in");
		}
		return instance;
	}

	/**
	 * Validates and parses the cookieStr to construct appropriate Formatter instance.
	 * 
	 * @param cookieStr
	 * @return
	 * @throws CookieFormatException
	 */
	public PxlCookieFormatter getFormatter(String cookieStr) throws CookieFormatException {
		// A null or versionless cookie, or one whose version equals the latest, gets the latest
		// formatter. For other versions, say "2" while the latest is "3", the "convert.version.2"
		// entry is tried before "class.version.2". If neither exists, null is returned.
		PxlCookieFormatter result;
		boolean isCookieValid =  validate(cookieStr);
		if (!isCookieValid) {
			throw new CookieFormatException("Invalid cookie format provided as input. Cookie String = " + cookieStr);
		}
		String latestVersion = pxlProps.getProperty(LATEST_VERSION_KEY);
		String cookieVersion = getCookieVersion(cookieStr);

		// If cookie is older version, then see if there's an entry in properties file for the old version.
		// If there's no entry, null is returned and the calling application has to handle it.
		if (cookieVersion == null || "".equals(cookieVersion) || cookieVersion.equals(latestVersion)) {
			result = getLatestVersionFormatter();
		} else {
			// first, check if somebody has specified a converter class
			result = getVersionConverterFormatter(cookieVersion);
			if (result == null) {
				result = getOlderVersionFormatter(cookieVersion);
			}
		}
		return result;
	}

	/**
	 * Validates the cookie string input
	 *
	 * @param cookieStr
	 * @return TRUE if valid
	 */
	private boolean validate(String cookieStr) {
		// A null cookie counts as valid, so a request without one falls through to the latest
		// formatter.
		boolean result = false;
		// Decode the cookie string first
		if (cookieStr == null) {
			return true; // in case there's no cookie
		}
		cookieStr = Base64.decodeString(cookieStr);
		// A failed decode is treated as empty text, so the prefix check rejects it instead of
		// throwing.
		if (cookieStr == null) {
			cookieStr = "";
		}
		if (cookieStr.startsWith(PxlCookieFormatter.PIXEL_COOKIE_IDENTIFIER)) {
			// split drops trailing empty fields, so the decoded text needs at least four
			// non-trailing "_"-separated fields.
			String[] parts = cookieStr.split("_");
			if (parts != null && parts.length > 3) {
				result = true;
			}
		} else {
			log.warn("Invalid cookie format, need some investigation. cookieStr = " + cookieStr);
		}

		return result;

	}

	/**
	 * Returns the cookie's version based on the given input cookie string
	 * @param cookieStr
	 * @return
	 */
	private String getCookieVersion(String cookieStr) {
		// The version is the second "_"-separated field of the decoded text. Blank input yields
		// null, which getFormatter treats as latest.
		String result = null;
		if (cookieStr == null || "".equals(cookieStr)) {
			return result;
		}
		cookieStr = Base64.decodeString(cookieStr);

		 if (cookieStr.startsWith(PxlCookieFormatter.PIXEL_COOKIE_IDENTIFIER)) {
			 String[] parts = cookieStr.split("_");
			 if (parts != null && parts.length >= 2) {
				 result = parts[1];
			 } else {
				 log.error("Unexpected error. Invalid Cookie String format for category, so returning null value. str = " + cookieStr);
			 }
		 }

		return result;
	}

	public PxlCookieFormatter getLatestVersionFormatter() throws CookieFormatException {
		// Get the version from the properties.
		String latestVersion = pxlProps.getProperty(LATEST_VERSION_KEY);
		// For example, latest version "3" reads key "com.telrinia.pxl.cookie.class.version.3".
		// Unlike older versions, a missing entry here throws instead of returning null.
		String latestVersionClassKey = VERSION_PREFIX_KEY + latestVersion;
		String formatterClassName = pxlProps.getProperty(latestVersionClassKey);
		if (formatterClassName == null || "".equals(formatterClassName)) {
			throw new CookieFormatException("Unable to load the PxlCookieFormatter Implementation class. Check pixel.properties for right class name entry for given version: " + latestVersion);
		}
		return getAppropriateVersionFormatter(formatterClassName);
	}

	/**
	 * Attempts to get an instance of the formatter class for older version;
	 * returns null if there's no class entry for the older version.
	 * @param olderVersion
	 * @return
	 * @throws CookieFormatException
	 */
	public PxlCookieFormatter getOlderVersionFormatter(String olderVersion) throws CookieFormatException {
		PxlCookieFormatter formatter = null;

		String olderVersionClassKey = VERSION_PREFIX_KEY + olderVersion;
		String formatterClassName = pxlProps.getProperty(olderVersionClassKey);
		if (!(formatterClassName == null || "".equals(formatterClassName))) {
			formatter = getAppropriateVersionFormatter(formatterClassName);
		}

		return formatter;
	}

	/**
	 * Attempts to get an instance of the formatter class for the indicated older version;
	 * if there's a conversion entry for the older version.
	 * @param olderVersion
	 * @return
	 * @throws CookieFormatException
	 */
	public PxlCookieFormatter getVersionConverterFormatter(String olderVersion) throws CookieFormatException {
		PxlCookieFormatter formatter = null;

		String olderVersionClassKey = VERSION_CONVERSION_PREFIX_KEY + olderVersion;
		String formatterClassName = pxlProps.getProperty(olderVersionClassKey);
		if (!(formatterClassName == null || "".equals(formatterClassName))) {
			formatter = getAppropriateVersionFormatter(formatterClassName);
		}

		return formatter;
	}

	private PxlCookieFormatter getAppropriateVersionFormatter(String formatterClassName) throws CookieFormatException {
		PxlCookieFormatter formatter = null;
		try {
			// The context class loader is tried first, so classes visible to the running
			// application are found. Class.forName is used when no context loader is set.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class formatterClass = (loader != null) ? loader.loadClass(formatterClassName) : Class.forName(formatterClassName);
			if (formatterClass == null) {
				throw new CookieFormatException("Unable to load the PxlCookieFormatter Implementation class. Check pixel.properties for right class name entry: " + formatterClassName);
			}
			// Every call builds a new instance through the no-argument constructor. A class that
			// is not a PxlCookieFormatter raises an unwrapped ClassCastException.
			formatter = (PxlCookieFormatter) formatterClass.newInstance();
		} catch (ClassNotFoundException e) {
			throw new CookieFormatException ("Unable to load the PxlCookieFormatter Implementation class. Check pixel.properties for right class name", e);
		} catch (IllegalAccessException e) {
			throw new CookieFormatException("Unable to access the PxlCookieFormatter Implementation class", e);
		} catch (InstantiationException e) {
			throw new CookieFormatException("Unable to instantiate the PxlCookieFormatter Implementation class. Check pixel.properties for right class name", e);
		}
		return formatter;
	}

}

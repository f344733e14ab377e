package com.telrinia.utils.geo;

/**
 * This is the exception class thrown on errors by the Geo persistence interface
 * 
 */
public class GeoLookupException extends Exception {
	/**
	 * Explicit serial version. Changing it breaks deserialization of instances serialized with the
	 * current value.
	 */
	private static final long serialVersionUID = 1L;

	public GeoLookupException() {
		super();
	}

	/**
	 * @param message
	 */
	public GeoLookupException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public GeoLookupException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public GeoLookupException(String message, Throwable cause) {
		super(message, cause);
	}

}

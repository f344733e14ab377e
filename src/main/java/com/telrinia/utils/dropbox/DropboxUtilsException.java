package com.telrinia.utils.dropbox;

/**
 * A failure of a Dropbox operation of DropboxUtils.
 */
public class DropboxUtilsException extends Exception {

	public DropboxUtilsException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause so its stack trace is not lost.
	 */
	public DropboxUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.telrinia.utils.web.cookie;

/**
 * Marker interface for cookie writing implementations.
 */
public interface PxlCookieWriter {
}

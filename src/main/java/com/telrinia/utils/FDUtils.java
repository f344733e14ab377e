package com.telrinia.utils;

import java.io.Closeable;

import org.apache.log4j.Logger;

/**
 * Closes file descriptors (streams, channels, files and sockets) quietly.
 */
public class FDUtils {

    private static final Logger logger = Logger.getLogger(FDUtils.class);

    /**
     * Closes the given resource, if any; a failure to close is logged, not thrown.
     */
    public static void close(Closeable aCloseable) {
        if (aCloseable == null) {
            return;
        }
        // A null resource does nothing. Any Exception from close is logged at warn and swallowed;
        // an Error still propagates.
        try {
            aCloseable.close();
        } catch (Exception e) {
            logger.warn("Failed to close " + aCloseable, e);
        }
    }
}

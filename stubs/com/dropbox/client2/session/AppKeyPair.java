/*
 * Stand-in for the Dropbox SDK 1.5.3 (com.dropbox.client2): an app's key and secret.
 */
package com.dropbox.client2.session;

public final class AppKeyPair extends AccessTokenPair {

    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}

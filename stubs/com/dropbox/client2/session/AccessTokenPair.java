/*
 * Stand-in for the Dropbox SDK 1.5.3 (com.dropbox.client2): a token key and its secret.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {
    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}

/*
 * Stand-in for the Dropbox SDK 1.5.3 (com.dropbox.client2): the token of a sign-in in progress.
 */
package com.dropbox.client2.session;

public final class RequestTokenPair extends AccessTokenPair {

    public RequestTokenPair(String key, String secret) {
        super(key, secret);
    }
}

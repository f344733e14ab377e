/*
 * Stand-in for the Dropbox SDK 1.5.3 (com.dropbox.client2): a session of an app with the
 * Dropbox stand-in, whose account lives in a local folder.
 */
package com.dropbox.client2.session;

public interface Session {

    enum AccessType {
        APP_FOLDER, DROPBOX
    }

    AppKeyPair getAppKeyPair();

    AccessTokenPair getAccessTokenPair();
}

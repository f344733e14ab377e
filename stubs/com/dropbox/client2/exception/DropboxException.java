/*
 * Stand-in for the Dropbox SDK 1.5.3 (com.dropbox.client2), whose service can't be reached from
 * here: the members that DropboxUtils calls, keeping the account's files in a local folder.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}

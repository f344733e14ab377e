/*
 * Stand-in for the Dropbox SDK 1.5.3 (com.dropbox.client2): the type of putFileOverwrite's
 * listener, which DropboxUtils passes as null.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);
}

/*
 * Stand-in for the Dropbox SDK 1.5.3 (com.dropbox.client2), whose service can't be reached from
 * here: the account's files are kept in a local folder (see WebAuthSession), and each call checks
 * the session's access token first.
 */
package com.dropbox.client2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.WebAuthSession;

public class DropboxAPI<SESS_T extends Session> {

    /**
     * Only two of the fields the SDK's Entry has.
     */
    public static class Entry {
        public long bytes;
        public String path;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    /** Writes the stream's bytes to the file at path, replacing any file there. */
    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
        // The listener is ignored in this stub, unlike the SDK, which reports upload progress to
        // it.
        File f = file(path);
        f.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                byte[] buffer = new byte[8192];
                long left = length;
                int n;
                while (left > 0 && (n = is.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, n);
                    left -= n;
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
        return entry(f, path);
    }

    public void delete(String path) throws DropboxException {
        File f = file(path);
        if (!f.exists() || !f.delete()) {
            throw new DropboxException("404 Not Found: " + path);
        }
    }

    /** The files under path whose name holds the query, ignoring case; at most fileLimit (1000 when 0). */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        // includeDeleted is ignored in this stub; the SDK also lists deleted files when it is
        // true.
        List<Entry> found = new ArrayList<Entry>();
        search(file(path), path.endsWith("/") ? path : path + "/", query.toLowerCase(), fileLimit > 0 ? fileLimit : 1000, found);
        return found;
    }

    private void search(File dir, String dirPath, String query, int limit, List<Entry> found) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (found.size() >= limit) return;
            if (c.getName().toLowerCase().contains(query)) found.add(entry(c, dirPath + c.getName()));
            if (c.isDirectory()) search(c, dirPath + c.getName() + "/", query, limit, found);
        }
    }

    private File file(String path) throws DropboxException {
        if (path.contains("..")) throw new DropboxException("400 Bad Request: " + path);
        return new File(((WebAuthSession) session).files(), path);
    }

    private static Entry entry(File f, String path) {
        Entry e = new Entry();
        e.path = path;
        e.bytes = f.length();
        return e;
    }
}

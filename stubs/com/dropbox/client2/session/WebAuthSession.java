/*
 * Stand-in for the Dropbox SDK 1.5.3 (com.dropbox.client2), whose service can't be reached from
 * here. The account lives in the folder that the system property "dropbox.standin.dir" names
 * (by default dropbox-standin in the temporary folder): its files under files/, and the access
 * tokens it has handed out in tokens.properties. Sign-in accepts any app key and secret: the
 * authorization URL names a request token, and retrieving the access token for it hands out a
 * new access token of that app, which later sessions must present.
 */
package com.dropbox.client2.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Properties;

import com.dropbox.client2.exception.DropboxException;

public class WebAuthSession implements Session {

    public static final class WebAuthInfo {
        public final String url;
        public final RequestTokenPair requestTokenPair;

        WebAuthInfo(String url, RequestTokenPair requestTokenPair) {
            this.url = url;
            this.requestTokenPair = requestTokenPair;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private AccessTokenPair accessTokenPair;
    private RequestTokenPair requestTokenPair;

    public WebAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this(appKeyPair, accessType, null);
    }

    public WebAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = accessType;
        this.accessTokenPair = accessTokenPair;
    }

    public AppKeyPair getAppKeyPair() {
        return appKeyPair;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public WebAuthInfo getAuthInfo() throws DropboxException {
        // Any non-empty app key and secret is accepted in this stub, unlike the service, which
        // checks them against registered apps.
        if (appKeyPair == null || appKeyPair.key.isEmpty() || appKeyPair.secret.isEmpty()) {
            throw new DropboxException("400 Bad Request: no app key");
        }
        requestTokenPair = new RequestTokenPair(newToken(), newToken());
        String url = new File(root(), "authorize").toURI() + "?oauth_token=" + requestTokenPair.key;
        return new WebAuthInfo(url, requestTokenPair);
    }

    /** Hands out a new access token for the request token of this session; returns the account's uid. */
    public String retrieveWebAccessToken(RequestTokenPair requestToken) throws DropboxException {
        // No user approval is needed in this stub: the access token is handed out as soon as the
        // request token's key matches. The service refuses until the user authorizes at the URL.
        if (requestTokenPair == null || requestToken == null || !requestTokenPair.key.equals(requestToken.key)) {
            throw new DropboxException("401 Unauthorized: unknown request token");
        }
        requestTokenPair = null;
        accessTokenPair = new AccessTokenPair(newToken(), newToken());
        Properties tokens = tokens();
        tokens.setProperty(accessTokenPair.key, appKeyPair.key + ":" + accessTokenPair.secret + ":" + accessType);
        store(tokens);
        return uid();
    }

    /** The account's folder of files, once the session's access token is checked. */
    public File files() throws DropboxException {
        String granted = accessTokenPair == null ? null : tokens().getProperty(accessTokenPair.key);
        if (granted == null || !granted.equals(appKeyPair.key + ":" + accessTokenPair.secret + ":" + accessType)) {
            throw new DropboxException("401 Unauthorized: invalid access token");
        }
        return new File(root(), "files");
    }

    static File root() {
        File root = new File(System.getProperty("dropbox.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
        root.mkdirs();
        return root;
    }

    private static String uid() {
        return Integer.toString(Math.abs(root().getAbsolutePath().hashCode()));
    }

    private static String newToken() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static synchronized Properties tokens() throws DropboxException {
        Properties tokens = new Properties();
        File f = new File(root(), "tokens.properties");
        if (f.exists()) {
            try {
                FileInputStream in = new FileInputStream(f);
                tokens.load(in);
                in.close();
            } catch (IOException e) {
                throw new DropboxException(e.toString());
            }
        }
        return tokens;
    }

    private static synchronized void store(Properties tokens) throws DropboxException {
        try {
            FileOutputStream out = new FileOutputStream(new File(root(), "tokens.properties"));
            tokens.store(out, "access tokens handed out by the Dropbox stand-in");
            out.close();
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
    }
}

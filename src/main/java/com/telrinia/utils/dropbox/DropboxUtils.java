/*
 * Parses application credentials and a user access token from colon-separated strings, then uses
 * the Dropbox client library to obtain a new user token through a web authorization session, or to
 * upload and delete files under a path built from MY_APP_PREFIX and the application name.
 * getTokenCreationUrl stores the WebAuthSession and its auth info in fields, and getToken reads
 * them back, so the URL must be fetched and approved before the token is requested. uploadFile and
 * deleteFile build a fresh client from the stored key and token on each call and look the target
 * up with findFile before acting. main exposes these as a command-line tool.
 */
package com.telrinia.utils.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.WebAuthSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DropboxUtils {
	/**
	 * Prepended, together with the application name, to every remote path given to uploadFile and
	 * deleteFile; e.g. name Foo and path a.txt give /MyApps/Foo/a.txt.
	 */
	private static final String MY_APP_PREFIX = "/MyApps/";

	public static enum DropboxAccessMode {
		APPLICATION_FOLDER,
		FULL_FOLDER;
	}

	private String applicationKey = null;

	private String applicationPass = null;

	private Session.AccessType applicationAccess = null;

	private String applicationName;

	private String uid;
	private String key;
	private String token;

	/**
	 * Set by getTokenCreationUrl and read by getToken; they tie the request token the user
	 * approves to the access token retrieved afterwards.
	 */
	private WebAuthSession was = null;
	private WebAuthSession.WebAuthInfo info = null;

	public DropboxUtils(String appData) {
		initApp(appData);
	}

	public DropboxUtils(String appData, String tokenString) {
		initApp(appData);
		setToken(tokenString);
	}

	public void initApp(String appData) {
		if(appData == null) {
			throw new IllegalArgumentException("Application Data cannot be null");
		}
		// split drops trailing empty strings, so a value such as name:key:secret: yields three
		// tokens and is rejected here; the fourth token must match an enum constant name exactly,
		// case included.
		String[] appDataTokens = appData.split(":");
		if(appDataTokens.length != 4) {
			throw new IllegalArgumentException("Invalid value for Application. Value needs to be of format appName:appKey:appSecret:accesstype "
					+ "where accesstype has to be APPLICATION_FOLDER OR FULL_FOLDER");
		}
		this.applicationName = appDataTokens[0];
		this.applicationKey = appDataTokens[1];
		this.applicationPass = appDataTokens[2];
		DropboxAccessMode appAccess;
		try {
			appAccess = DropboxAccessMode.valueOf(appDataTokens[3]);
		} catch(IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid value for Application. Value needs to be of format appName:appKey:appSecret:accesstype "
					+ "where accesstype has to be APPLICATION_FOLDER OR FULL_FOLDER", e);
		}

		this.applicationAccess = loadAccessType(appAccess);

	}

	/**
	 * Maps the enum to the library's access type, either the application folder or the whole
	 * Dropbox; returns null only for a mode with no case here.
	 */
	private Session.AccessType loadAccessType(DropboxAccessMode type) {
		switch(type) {
		case APPLICATION_FOLDER:
			return Session.AccessType.APP_FOLDER;
		case FULL_FOLDER:
			return Session.AccessType.DROPBOX;
		}
		return null;
	}

	/**
	 * Expects the uid:key:token string that getToken produces, with exactly three parts; e.g.
	 * 12:abc:xyz sets uid 12, key abc and token xyz.
	 */
	public void setToken(String tokenString) {
		String[] tokens = tokenString.split(":");
		if(tokens.length != 3) {
			throw new IllegalArgumentException("Invalid value for tokens. Token needs to be of the format uid:key:token");
		}
		this.uid = tokens[0];
		this.key = tokens[1];
		this.token = tokens[2];
	}

	/**
	 * Interactive flow used by main: prints the authorization URL, blocks until a newline is read
	 * from standard input, then exchanges the request token and prints the token string for later
	 * runs. The user must approve access in the browser before pressing ENTER, because getToken
	 * performs the exchange at that point.
	 */
	private void createToken() throws DropboxUtilsException {
		String url = getTokenCreationUrl();
		System.out.println("info = " + url);

		// Run through auth
		System.out.println("1. Go to: " + url);
		System.out.println("2. Allow access to this app.");
		System.out.println("3. Press ENTER.");

		// Wait until the user presses ENTER
		try{
			while(System.in.read() != '\n');
		} catch (IOException e) {
			throw new DropboxUtilsException("Error reading input stream", e);
		}

		String token = getToken();
		System.out.println("User Tokens: ");
		System.out.println("Token String (use this to run this code) = " + token);
	}

	/**
	 * Creates a new web auth session on every call, replacing any earlier session and request
	 * token, so getToken must follow the most recent call.
	 */
	public String getTokenCreationUrl() throws DropboxUtilsException {
		try {
			AppKeyPair keyPair = new AppKeyPair(applicationKey, applicationPass);

			AccessTokenPair atp = null;
			was = new WebAuthSession(keyPair, applicationAccess);
			info = was.getAuthInfo();
			return info.url;
		} catch (DropboxException e) {
			throw new DropboxUtilsException(e.getMessage(), e);
		}
	}

	public String getToken() throws DropboxUtilsException {
		try {
			// Enforces the call order: without a prior getTokenCreationUrl there is no request
			// token to exchange.
			if(was == null || info == null) {
				throw new DropboxUtilsException("Need to invoke getTokenCreationUrl before getting Tokens");
			}
			String uid = null;
			uid = was.retrieveWebAccessToken(info.requestTokenPair);
			AccessTokenPair accessToken = was.getAccessTokenPair();

			// Joined in the uid:key:token form that setToken and main's second argument expect.
			return uid + ":" + accessToken.key + ":" + accessToken.secret;
		} catch (DropboxException e) {
			throw new DropboxUtilsException(e.getMessage(), e);
		}
	}

	public String uploadFile(File f, String filePath, boolean isNew) throws DropboxUtilsException {
		try {
			DropboxAPI<?> client = getNewClient();

			// Adds a slash only when the caller's path lacks one, so a.txt and /a.txt resolve to
			// the same remote path.
			String filePathSuffix = MY_APP_PREFIX + this.applicationName + (filePath.startsWith("/") ? "" : "/");
			// First check if file exists on dropbox
			String filePathStr = filePathSuffix + filePath; 
			DropboxAPI.Entry e = findFile(client, filePathStr);
			// With isNew false an existing file is replaced; with isNew true an existing file
			// aborts the upload before any data is sent.
			if(e != null && isNew) {
				throw new DropboxUtilsException("File " + filePathStr + " already exists on dropbox");
			}

			FileInputStream fis = new FileInputStream(f);
			try {
				// The overwriting put serves both cases because the check above already handled
				// isNew; the returned entry's path is what the caller gets back.
				DropboxAPI.Entry uploadEntry = client.putFileOverwrite(filePathStr, fis, f.length(), null);
				return uploadEntry.path;
			} finally {
				// Closes the local stream even when the upload throws.
				fis.close();
			}
		} catch (DropboxException e) {
			throw new DropboxUtilsException("Error communicating with dropbox", e);
		} catch (FileNotFoundException e) {
			throw new DropboxUtilsException(e.getMessage(), e);
		} catch (IOException e) {
			throw new DropboxUtilsException(e.getMessage(), e);
		}
	}
	
	public boolean deleteFile(String filePath) throws DropboxUtilsException {
		try {
			DropboxAPI<?> client = getNewClient();

			String filePathSuffix = MY_APP_PREFIX + this.applicationName + (filePath.startsWith("/") ? "" : "/");
			// First check if file exists on dropbox
			String filePathStr = filePathSuffix + filePath; 
			DropboxAPI.Entry e = findFile(client, filePathStr);
			if(e == null ) {
				// A missing file is raised as an IOException so the handler below wraps it into
				// DropboxUtilsException like the other I/O errors.
				throw new IOException("File " + filePathStr + " not found.");
			}
			client.delete(filePathStr);
			return true;
		} catch (DropboxException e) {
			throw new DropboxUtilsException("Error communicating with dropbox", e);
		} catch (FileNotFoundException e) {
			throw new DropboxUtilsException(e.getMessage(), e);
		} catch (IOException e) {
			throw new DropboxUtilsException(e.getMessage(), e);
		}		
	}

	private DropboxAPI.Entry findFile(DropboxAPI<?> client, String filePath) throws DropboxUtilsException {
		int filenameIndex = filePath.lastIndexOf("/");
		String filename = null;
		if(filenameIndex == -1) {
			// No folder separator, the whole path is the file name
			filename = filePath;
		} else if(filenameIndex == filePath.length() - 1) {
			// Path ends with a separator, so there is no file name to find
			return null;
		} else {
			filename = filePath.substring(filenameIndex + 1);
		}

		try {
			List<DropboxAPI.Entry> entries = client.search("/", filename, 0, false);

			Iterator<DropboxAPI.Entry> entryIterator = entries.iterator();
			while(entryIterator.hasNext()) {
				DropboxAPI.Entry e = entryIterator.next();
				// A name search from the root can return entries in other folders, so only the
				// first result whose full path matches, ignoring case, counts as found.
				if(e.path.equalsIgnoreCase(filePath))
					return e;
			}
			return null;
		} catch (DropboxException e) {
			throw new DropboxUtilsException("Exception communicating with dropbox", e);
		}

	}

	/**
	 * Builds a session that already holds the stored access token pair, so no authorization round
	 * trip is needed; the local was shadows the field and leaves the token flow's session
	 * untouched.
	 */
	private DropboxAPI<?> getNewClient() {
		AppKeyPair keyPair = new AppKeyPair(applicationKey, applicationPass);
		AccessTokenPair atp = new AccessTokenPair(key, token);
		WebAuthSession was = new WebAuthSession(keyPair, applicationAccess, atp);
		return new DropboxAPI<WebAuthSession>(was);
	}

	public static void main(String args[]) {
		// Argument count and the colon part counts choose the mode: two arguments ending in the
		// word token run createToken, and more than three arguments with a three-part token string
		// run upload or delete.
		if(args.length == 2 && args[0].split(":").length == 4 && args[1].equalsIgnoreCase("token")) {
			// Format is applicationName:appKey:appSecret:accesstype
			String appData = args[0];
			try {
				new DropboxUtils(appData).createToken();
			} catch (DropboxUtilsException e) {
				e.printStackTrace();
			}
		} else if(args.length > 3 && args[0].split(":").length == 4 && args[1].split(":").length == 3 ) {
			// Format is applicationName:appKey:appSecret:accesstype
			String appData = args[0];
			// Format is uid:key:token
			String tokenString = args[1];

			DropboxUtils du = new DropboxUtils(appData, tokenString);
			String cmd = args[2];
			if(args.length == 6 && cmd.equalsIgnoreCase("upload")) {
				try {
					// Argument order is remote path, then local file, then the isNew flag;
					// parseBoolean treats anything other than true, in any case, as false.
					du.uploadFile(new File(args[4]), args[3], Boolean.parseBoolean(args[5]));
				} catch (DropboxUtilsException e) {
					e.printStackTrace();
				}
			} else if(args.length == 4 && cmd.equalsIgnoreCase("delete")) {
				try {
					du.deleteFile(args[3]);
				} catch(DropboxUtilsException e) {
					e.printStackTrace();
				}
			}else {
				printUsage();
			}
		} else {
			printUsage();
		}
	}

	private static void printUsage() {
		System.out.println("Usage: ");
		System.out.println("\tDropboxUtils applicationName:appKey:appSecret:accesstype token");
		System.out.println("\tDropboxUtils applicationName:appKey:appSecret:accesstype uid:key:token upload filePath localFile isNewFile");
		System.out.println("\tDropboxUtils applicationName:appKey:appSecret:accesstype uid:key:token delete filePath");
		System.out.println("accesstype is APPLICATION_FOLDER OR FULL_FOLDER");
	}
}

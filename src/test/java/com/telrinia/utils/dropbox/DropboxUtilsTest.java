/*
 * Exercises DropboxUtils against a local account folder: each test gets a fresh temporary folder
 * through a system property, local files are written into the temporary root, and stored files are
 * read back from the account's files/MyApps/reports tree. One test walks sign-in, upload, replace
 * and delete in that order. The other checks that malformed app strings, malformed tokens, an
 * early getToken and an unknown token are all refused.
 */
package com.telrinia.utils.dropbox;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DropboxUtilsTest {

    /**
     * Four colon-separated fields; files of the app named reports land under /MyApps/reports.
     * Three fields, or a last field other than APPLICATION_FOLDER, are refused.
     */
    static final String APP = "reports:appkey:appsecret:APPLICATION_FOLDER";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File account;

    @Before
    public void pointTheStandInAtAFolder() throws Exception {
        account = tmp.newFolder("account");
        // Set before each test, so every test starts from an empty account folder.
        System.setProperty("dropbox.standin.dir", account.getPath());
    }

    File local(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    String stored(String path) throws Exception {
        // Maps a path inside the app folder to the file an upload should have written, e.g.
        // 2026/summary.txt to account/files/MyApps/reports/2026/summary.txt.
        return new String(Files.readAllBytes(new File(account, "files/MyApps/reports/" + path).toPath()), "UTF-8");
    }

    @Test
    public void signsInUploadsReplacesAndDeletes() throws Exception {
        DropboxUtils signIn = new DropboxUtils(APP);
        // getTokenCreationUrl must come first: getToken without it throws, as the second test
        // checks.
        assertTrue(signIn.getTokenCreationUrl().contains("oauth_token="));
        String token = signIn.getToken();
        assertEquals(3, token.split(":").length);

        DropboxUtils du = new DropboxUtils(APP, token);
        assertEquals("/MyApps/reports/daily.csv", du.uploadFile(local("daily.csv", "a,b\n1,2\n"), "daily.csv", true));
        // A leading slash and a subfolder are both accepted, and the subfolder is created under
        // the app folder.
        assertEquals("/MyApps/reports/2026/summary.txt", du.uploadFile(local("summary.txt", "all good"), "/2026/summary.txt", true));
        assertEquals("a,b\n1,2\n", stored("daily.csv"));
        assertEquals("all good", stored("2026/summary.txt"));

        File newer = local("daily2.csv", "a,b\n3,4\n");
        try {
            // With the last argument true, an existing daily.csv makes the upload fail; with false
            // it is replaced.
            du.uploadFile(newer, "daily.csv", true);
            fail("a new file must not exist yet");
        } catch (DropboxUtilsException expected) {
        }
        du.uploadFile(newer, "daily.csv", false);
        assertEquals("a,b\n3,4\n", stored("daily.csv"));

        assertTrue(du.deleteFile("daily.csv"));
        assertFalse(new File(account, "files/MyApps/reports/daily.csv").exists());
        try {
            // A second delete of the same path throws rather than returning false.
            du.deleteFile("daily.csv");
            fail("nothing to delete");
        } catch (DropboxUtilsException expected) {
        }
    }

    @Test
    public void badAppDataAndTokensAreRefused() throws Exception {
        // Too few fields, a last field other than APPLICATION_FOLDER, and null all throw
        // IllegalArgumentException.
        for (String app : new String[] {"reports:appkey:appsecret", "reports:appkey:appsecret:SOME_FOLDER", null}) {
            try {
                new DropboxUtils(app);
                fail(app);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new DropboxUtils(APP, "uid:key");
            fail("a token string has three fields");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new DropboxUtils(APP).getToken();
            fail("sign-in starts with the token creation URL");
        } catch (DropboxUtilsException expected) {
        }
        try {
            new DropboxUtils(APP, "1:never:handed-out").uploadFile(local("x.txt", "x"), "x.txt", true);
            fail("a token the service never handed out");
        } catch (DropboxUtilsException expected) {
        }
    }
}

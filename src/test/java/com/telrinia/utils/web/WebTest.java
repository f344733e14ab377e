/*
 * Starts an embedded Jetty server on a loopback port with BrowserCachingPolicyFilter in front of a
 * servlet that reports the pixel cookie it receives. It checks the Cache-Control header chosen per
 * path and the cookie decoding over HTTP. The filter's init parameters map "rank:regex" keys to
 * policy phrases. A second test encodes cookies with PxlCookieV1Formatter and checks that
 * PxlCookieUtils decodes the configured version and returns null for another version or a
 * truncated body.
 */
package com.telrinia.utils.web;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import com.telrinia.utils.strings.Base64;
import com.telrinia.utils.web.cookie.PxlCookieData;
import com.telrinia.utils.web.cookie.PxlCookieEntry;
import com.telrinia.utils.web.cookie.PxlCookieFormatter;
import com.telrinia.utils.web.cookie.PxlCookieUtils;
import com.telrinia.utils.web.cookie.PxlCookieV1Formatter;

public class WebTest {

    static Properties pixelProperties() {
        Properties props = new Properties();
        // Only version 1 is mapped to a formatter class, so a version-2 cookie has no class to
        // decode it.
        props.setProperty("com.telrinia.pxl.cookie.latest.version", "1");
        props.setProperty("com.telrinia.pxl.cookie.class.version.1", PxlCookieV1Formatter.class.getName());
        return props;
    }

    /** Answers with the identifier and lines of the pixel cookie it is sent, if any. */
    public static class PixelServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Rebuilds the properties on each request and prints "no cookie" when nothing is
            // decoded.
            PxlCookieData data = PxlCookieUtils.getPxlCookieData(pixelProperties(), req);
            res.getWriter().print(data == null ? "no cookie" : data.getIdentifier() + " " + data.getLines());
        }
    }

    static HttpURLConnection get(int port, String path, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // The encoded cookie is sent as is under the pixel cookie name.
        if (cookie != null) c.setRequestProperty("Cookie", PxlCookieFormatter.PIXEL_COOKIE_NAME + "=" + cookie);
        // getResponseCode sends the request, so each call also checks the status is 200 before
        // headers or body are read.
        assertEquals(200, c.getResponseCode());
        return c;
    }

    static String body(HttpURLConnection c) throws IOException {
        // The "\A" delimiter makes the whole stream one token; an empty body has none, hence the
        // empty string.
        java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    static PxlCookieData cookie(String version) {
        // Builds two lines: the first holds entries c1 and 7, the second holds c2.
        PxlCookieData data = new PxlCookieData(version, PxlCookieFormatter.PIXEL_COOKIE_IDENTIFIER, "20261210");
        ArrayList<ArrayList<PxlCookieEntry>> lines = new ArrayList<ArrayList<PxlCookieEntry>>();
        lines.add(new ArrayList<PxlCookieEntry>(Arrays.asList(new PxlCookieEntry("c1"), new PxlCookieEntry("7"))));
        lines.add(new ArrayList<PxlCookieEntry>(Arrays.asList(new PxlCookieEntry("c2"))));
        data.setLines(lines);
        return data;
    }

    @Test
    public void filterSetsCachingHeadersAndServletReadsPixelCookies() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets Jetty pick; the real port is read back after start.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder filter = new FilterHolder(BrowserCachingPolicyFilter.class);
        filter.setInitParameter("0:.*\\.js", "Cache for 1 day");
        filter.setInitParameter("1:.*/static/.*", "Cache for 1 year");
        filter.setInitParameter("x:.*\\.css", "Cache for 1 hour");       // bad rank: parsed as 0, taken after the other 0
        filter.setInitParameter("2:.*\\.png", "Cache for a fortnight");  // unknown policy: the default
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new PixelServlet()), "/*");
        server.setHandler(context);
        // Clears the shared policy state before start, so only this filter's rules apply.
        BrowserCachingPolicy.get().clear();
        server.start();
        try {
            int port = connector.getLocalPort();
            // Only the rank-1 static rule matches; one year is 365·86400 = 31536000 seconds.
            assertEquals("max-age=31536000", get(port, "/static/app.html", null).getHeaderField("Cache-Control"));
            // No rule matches, so the default no-cache is sent.
            assertEquals("no-cache", get(port, "/page.html", null).getHeaderField("Cache-Control"));
            // The png rule matches but its policy phrase isn't recognised, so the default applies.
            assertEquals("no-cache", get(port, "/logo.png", null).getHeaderField("Cache-Control"));
            // The js and css rules both sit at rank 0. The assertion accepts either one taking
            // effect, with a day (86400) or an hour (3600), while the other path falls to
            // no-cache.
            String jsOrCss = get(port, "/lib.js", null).getHeaderField("Cache-Control")
                    + " " + get(port, "/site.css", null).getHeaderField("Cache-Control");
            assertTrue(jsOrCss, jsOrCss.equals("max-age=86400 no-cache") || jsOrCss.equals("no-cache max-age=3600"));

            String encoded = new PxlCookieV1Formatter().encodeCookie(cookie("1"));
            // The body shows the identifier, then the lines as nested lists.
            assertEquals("TP [[c1, 7], [c2]]", body(get(port, "/pixel", encoded)));
            assertEquals("no cookie", body(get(port, "/pixel", null)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pixelCookiesOfOtherVersionsOrMalformedAreRefused() throws Exception {
        String encoded = new PxlCookieV1Formatter().encodeCookie(cookie("1"));
        // The decoded form is identifier, version, date and lines, joined by underscores. Entries
        // in a line are joined by '-' and lines by '^'.
        assertEquals("TP_1_20261210_c1-7^c2", Base64.decodeString(encoded));
        PxlCookieData back = PxlCookieUtils.getPxlCookieDataFromStr(pixelProperties(), encoded);
        assertEquals("1", back.getVersion());
        assertEquals("20261210", back.getDate());
        // toString rebuilds the same layout; the substring skips the identifier, version and date
        // fields.
        assertEquals("c1-7^c2", back.toString().substring("TP_1_20261210_".length()));

        // A cookie claiming version 2 has no configured formatter and yields null.
        assertNull(PxlCookieUtils.getPxlCookieDataFromStr(pixelProperties(),
                new PxlCookieV1Formatter().encodeCookie(cookie("2"))));
        // A body with only identifier and version, missing the date and lines, also yields null.
        assertNull(PxlCookieUtils.getPxlCookieDataFromStr(pixelProperties(), Base64.encodeString("TP_1")));
    }
}

/*
 * Runs a local NetAcuity UDP server from a tab-separated range table. Against it, the file checks
 * GeoIPLookup in NetAcuity mode, the class-name setting, the socket pool's reconnect, the raw
 * result codes of NaXMLQuery and the required host setting. Each server listens on its default
 * port, since the lookup settings name only the host and the pool size. Every test that starts a
 * server shuts it down in finally, so the next one can bind the port again.
 */
package com.telrinia.utils.geo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telrinia.utils.geo.netacuity.NaGeoIPLookupImpl;
import com.telrinia.utils.geo.netacuity.client.DataGramSocketWrapper;
import com.telrinia.utils.geo.netacuity.client.DatagramSocketConnectionPool;
import com.telrinia.utils.geo.netacuity.client.NaXMLQuery;

import netacuity.NetAcuityServer;

public class NetAcuityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    NetAcuityServer start() throws Exception {
        // Rows hold the first address, the last address, then the key=value fields answered for
        // any address in that range.
        File table = tmp.newFile("ranges.txt");
        FileWriter w = new FileWriter(table);
        w.write("# first\tlast\tfields\n");
        w.write("10.0.0.0\t10.255.255.255\tcountry=usa\tregion=ma\tcity=boston\tzip-code=02110\tmetro-code=506\n");
        w.write("192.168.0.0\t192.168.255.255\tcountry=fra\tregion=a8\tcity=paris\tlatitude=48.86\n");
        // A loopback range; the lookup is expected to answer it with null rather than a map.
        w.write("127.0.0.0\t127.255.255.255\tcity=private\n");
        w.close();
        NetAcuityServer server = new NetAcuityServer(table.getPath(), NetAcuityServer.DEFAULT_PORT);
        server.start();
        return server;
    }

    @Test
    public void looksUpAddressesThroughTheServer() throws Exception {
        NetAcuityServer server = start();
        Properties props = new Properties();
        props.setProperty(GeoIPLookup.GEO_LOOKUP_MODE, GeoIPLookup.NETACUITY);
        props.setProperty("NaGeoLookupServerHost", "localhost");
        // The host is required, as the last test shows; the port is left to the default the server
        // also uses.
        props.setProperty("NaGeoLookupServerConnPoolSize", "2");
        try {
            GeoIPLookup.initialize(props);
            GeoIPLookup lookup = GeoIPLookup.getInstance();
            assertTrue(lookup instanceof NaGeoIPLookupImpl);

            HashMap<String, String> boston = lookup.doLookup("10.1.2.3");
            assertEquals("usa", boston.get(GeoIPLookup.GEO_COUNTRY));
            assertEquals("boston", boston.get(GeoIPLookup.GEO_CITY));
            assertEquals("02110", boston.get(GeoIPLookup.GEO_ZIP_CODE));
            assertEquals("506", boston.get(GeoIPLookup.GEO_METRO_CODE));
            HashMap<String, String> paris = lookup.doLookup("192.168.7.7");
            assertEquals("paris", paris.get(GeoIPLookup.GEO_CITY));
            assertEquals("48.86", paris.get(GeoIPLookup.GEO_LATITUDE));
            assertNull(paris.get(GeoIPLookup.GEO_ZIP_CODE));
            // an address in no range: the server knows no field of it
            assertTrue(lookup.doLookup("8.8.4.4").isEmpty());
            // a private address: no result
            assertNull(lookup.doLookup("127.0.0.9"));
            // An empty address also gives null.
            assertNull(lookup.doLookup(""));

            // the server stops: each try times out, and the lookup gives up
            server.shutdown();
            assertNull(lookup.doLookup("10.1.2.3"));
        } finally {
            server.shutdown();
            // Runs even after a failed assertion, so the shared lookup is not left bound to a
            // stopped server.
            GeoIPLookup.getInstance().tearDown();
        }
    }

    @Test
    public void implementationClassSettingChoosesTheLookup() throws Exception {
        NetAcuityServer server = start();
        Properties props = new Properties();
        // No mode is given: the implementation class name alone selects NaGeoIPLookupImpl.
        props.setProperty(GeoIPLookup.GEO_LOOKUP_IMPL_CLASS, NaGeoIPLookupImpl.class.getName());
        props.setProperty("NaGeoLookupServerHost", "localhost");
        props.setProperty("NaGeoLookupServerConnPoolSize", "1");
        try {
            GeoIPLookup.initialize(props);
            assertTrue(GeoIPLookup.getInstance() instanceof NaGeoIPLookupImpl);
            assertEquals("boston", GeoIPLookup.getInstance().doLookup("10.1.2.3").get(GeoIPLookup.GEO_CITY));
        } finally {
            server.shutdown();
            GeoIPLookup.getInstance().tearDown();
        }
    }

    @Test
    public void poolReconnectsOnlyWhenTheServerAnswers() throws Exception {
        DatagramSocketConnectionPool pool = DatagramSocketConnectionPool.getInstance();
        // A pool of one socket to localhost, created while no server is running.
        pool.init("localhost", 1);
        NetAcuityServer server = null;
        try {
            // Gives the pool time to try connecting; with no server answering, it must still be
            // empty.
            Thread.sleep(1500);
            assertTrue("no connection while the server is down", pool.isEmpty());
            server = start();
            // Polls every 100 ms, for up to five seconds, until the pool holds a connection.
            for (int i = 0; i < 50 && pool.isEmpty(); i++) Thread.sleep(100);
            assertFalse("a connection once the server is up", pool.isEmpty());
        } finally {
            // The pool is a singleton, so it is torn down here to keep this connection out of
            // other tests.
            pool.tearDown();
            if (server != null) server.shutdown();
        }
    }

    @Test
    public void queryCodesForTimeoutsAndErrors() throws Exception {
        NetAcuityServer server = start();
        DatagramSocket socket = new DatagramSocket();
        // Bounds each receive to half a second, so calls against a stopped server return.
        socket.setSoTimeout(500);
        DataGramSocketWrapper dsw = new DataGramSocketWrapper(socket, InetAddress.getByName("localhost"));
        try {
            NaXMLQuery query = new NaXMLQuery();
            // The last argument comes back as trans-id, which ties the answer to its request.
            assertEquals(NaXMLQuery.SUCCESS_CODE, query.queryAndParse(dsw, "10.9.9.9", "3,4", "77"));
            assertEquals("boston", query.getResponseValue("city"));
            assertEquals("77", query.getResponseValue("trans-id"));
            // the same query object looks up another address: only the new answer's fields
            assertEquals(NaXMLQuery.SUCCESS_CODE, query.queryAndParse(dsw, "192.168.1.1", "3,4", "81"));
            assertEquals("paris", query.getResponseValue("city"));
            assertNull(query.getResponseValue("zip-code"));
            assertEquals("81", query.getResponseValue("trans-id"));

            // These arguments make query give up with ABORT_CODE and mark the wrapper's socket to
            // be closed; a null wrapper aborts too.
            assertEquals(NaXMLQuery.ABORT_CODE, new NaXMLQuery().query(dsw, "10.9.9.9", "3,600", "78"));
            assertTrue(dsw.isBToBeClosed());
            assertEquals(NaXMLQuery.ABORT_CODE, new NaXMLQuery().query(null, "10.9.9.9", "3", "79"));

            server.shutdown();
            // Clears the flag so the next assertion shows the timed-out query set it again.
            dsw.setBToBeClosed(false);
            // With the server gone the receive times out, giving RETRY_CODE, and the socket is
            // marked to close again.
            assertEquals(NaXMLQuery.RETRY_CODE, new NaXMLQuery().queryAndParse(dsw, "10.9.9.9", "3", "80"));
            assertTrue(dsw.isBToBeClosed());
        } finally {
            server.shutdown();
            socket.close();
        }
    }

    @Test
    public void hostSettingIsRequired() {
        try {
            // Empty settings, with no NaGeoLookupServerHost, so init throws.
            new NaGeoIPLookupImpl().init(new Properties());
            fail("no host");
        } catch (GeoLookupException expected) {
        }
    }
}

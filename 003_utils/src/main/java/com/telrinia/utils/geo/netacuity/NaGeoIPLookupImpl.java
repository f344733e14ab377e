/*
 * Resolves an IP address to a map of geo attributes by querying a remote server over datagram
 * sockets borrowed from a shared connection pool. init reads the host and pool size from
 * properties and sets up the pool singleton, and doLookup depends on that setup; tearDown hands
 * cleanup back to the pool. doLookup takes one connection and sends the query up to three times,
 * depending on the code each attempt returns. It copies each listed attribute found in the
 * response into a new map and returns the connection to the pool in a finally block.
 */
package com.telrinia.utils.geo.netacuity;

import com.telrinia.utils.geo.GeoIPLookup;
import com.telrinia.utils.geo.GeoLookupException;
import com.telrinia.utils.geo.netacuity.client.DataGramSocketWrapper;
import com.telrinia.utils.geo.netacuity.client.DatagramSocketConnectionPool;
import com.telrinia.utils.geo.netacuity.client.NaXMLQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Implementation of GeoIP Lookup that uses NetAcuity as the basis
 *
 */
public class NaGeoIPLookupImpl extends GeoIPLookup {

    /**
     * The two feature groups are joined with a comma at query time, so each request carries them
     * as one comma-separated string.
     */
    private static final String NA_DB_FEATURES = "3,7,9";
    private static final String NA_DB_FEATURES_OTHER = "5,6,8,11,12,15,17,18,19";


    /**
     * Upper bound on query attempts per lookup; a success or abort code ends the loop before this
     * count is reached.
     */
    private static final int RETRIES = 3;

    /**
     * The same transaction id is sent with every query.
     */
    private static final String TRANSID = "100";

    private static GeoIPLookup _inst = null;

	private static Logger log = Logger.getLogger(NaGeoIPLookupImpl.class);

    /**
     * Response keys copied into the result map; a key with no value in the response is left out of
     * the map.
     */
    private static List<String> featuresList = new ArrayList<String>();

    static {
        featuresList.add("country");
        featuresList.add("region");
        featuresList.add("city");
        featuresList.add("conn-speed");
        featuresList.add("country-conf");
        featuresList.add("region-conf");
        featuresList.add("city-conf");
        featuresList.add("metro-code");
        featuresList.add("latitude");
        featuresList.add("longitude");
        featuresList.add("country-code");
        featuresList.add("region-code");
        featuresList.add("city-code");
        featuresList.add("continent-code");
        featuresList.add("two-letter-country");
        featuresList.add("sic-code");
        featuresList.add("domain-name");
        featuresList.add("area-code");
        featuresList.add("zip-code");
        featuresList.add("gmt-offset");
        featuresList.add("in-dst");
        featuresList.add("zip-code-text");
        featuresList.add("zip-country");
        featuresList.add("isp-name");
        featuresList.add("homebiz-type");
        featuresList.add("primary-lang");
        featuresList.add("secondary-lang");
        featuresList.add("rank");
        featuresList.add("households");
        featuresList.add("women");
        featuresList.add("w18-34");
        featuresList.add("w35-49");
        featuresList.add("men");
        featuresList.add("m18-34");
        featuresList.add("m35-49");
        featuresList.add("teens");
        featuresList.add("kids");
        featuresList.add("naics-code");
        featuresList.add("cbsa-code");
        featuresList.add("cbsa-title");
        featuresList.add("cbsa-type");
        featuresList.add("csa-code");
        featuresList.add("csa-title");
        featuresList.add("md-code");
        featuresList.add("md-title");

    }

    /**
     * Creates the shared instance on the first call and returns the stored one on later calls.
     */
    public static GeoIPLookup getInstance() {

        if (_inst == null) {
           synchronized(NaGeoIPLookupImpl.class){
               _inst = new NaGeoIPLookupImpl();
           }
        }
        return _inst;
    }

    @Override
	public void init(Properties properties) throws GeoLookupException {

        // The host is required: without it init throws before the pool is touched.
        String hostName = properties.getProperty("NaGeoLookupServerHost");
        if (hostName == null) {
            throw new GeoLookupException("NetAcuity host name not specified") ;
        }

        int poolSize;
        try {
            // A missing property gives a null string, and parseInt throws NumberFormatException
            // for both null and non-numeric text, so either case falls back to 100 (e.g. "abc"
            // gives 100).
            String size = properties.getProperty("NaGeoLookupServerConnPoolSize");
            poolSize = Integer.parseInt(size);
        }catch(NumberFormatException e) {
            poolSize = 100;
        }

        DatagramSocketConnectionPool.getInstance().init(hostName, poolSize);

	}

	@Override
	public void tearDown() {
        // Pool cleanup is delegated to the pool singleton that init set up.
        DatagramSocketConnectionPool.getInstance().tearDown();

	}

	@Override
	public HashMap<String, String> doLookup(String ipAddress)
			throws GeoLookupException {
		// Null or empty input returns null without borrowing a connection.
		if (ipAddress == null || ipAddress.isEmpty()) {
			return null;
		}
		HashMap<String, String> geoHash = null;


        // Fine to create a new instance simply because the data
        // members in this class are local to the method.
        // The connection being used is obtained from the pool.

        NaXMLQuery xmlQuery = new NaXMLQuery();
        int returnCode = 0;
        String city = null;
        // Null means the pool had no connection to hand out, and the lookup then returns null.
        DataGramSocketWrapper dsw = DatagramSocketConnectionPool.getInstance().getConnection();
        if (dsw == null) {
            log.warn("No connections available in pool - aborting geo lookup");
            return null;
        }
        try {
            // Attempt i runs for i = 0, 1 and 2. A return code that matches none of the three
            // branches below also moves on to the next attempt.
            for (int i = 0; i < RETRIES; i++) {
                returnCode = xmlQuery.queryAndParse(dsw, ipAddress, NA_DB_FEATURES + "," +
                                                          NA_DB_FEATURES_OTHER, TRANSID);
                if (returnCode == NaXMLQuery.SUCCESS_CODE) {
                    if (i >= 1) {
                        log.debug("SUCCESS on retry : " + ipAddress);
                    }
                    city = xmlQuery.getResponseValue("city");
                    // A city value of "private" leaves geoHash null even though the query
                    // succeeded; a null city still builds the map.
                    if (!"private".equals(city)) {
                        geoHash = new HashMap<String, String>() ;
                        String res;
                        for (String key : featuresList) {
                            res = xmlQuery.getResponseValue(key);
                            if (res != null) {
                                geoHash.put(key, xmlQuery.getResponseValue(key)) ;
                            }
                        }

                    }
                    // Stops retrying after the first successful response.
                    break;
                }
                else if (returnCode == NaXMLQuery.ABORT_CODE) {
                    log.error("Geo Lookup failed for id: " + ipAddress + ". Failing without retry.");
                    break;
                } else if (returnCode == NaXMLQuery.RETRY_CODE) {
                    log.info("Geo Lookup failed for id: " + ipAddress + ". Retry attempt : " + i);
                    // Only the final retry-coded attempt (i == 2) flags the socket, so the pool
                    // can close it and open it again.
                    if (i == RETRIES - 1) {
                       // last attempt, mark the socket for cleaning
                        // so that it can be reopened.
                        dsw.setBToBeClosed(true);
                    }
                 }
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the method returns whatever geoHash
            // held, null unless it was already built.
            log.error("Geo lookup failed with unexpected exception", e);
        } finally {
            // Runs on every path after a connection was obtained, so the borrowed socket goes back
            // to the pool even after an exception.
            DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
        }
        if (geoHash == null) {
            log.info("Geo lookup failed :" + ipAddress );
        }

        return geoHash;
    }

}

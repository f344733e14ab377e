/*
 * Resolves a client IP address to geographic fields by querying a NetAcuity server through a
 * shared pool of datagram connections. Callers share one lazily created instance. init reads the
 * host and pool size and configures the pool, doLookup borrows a connection, sends one query per
 * attempt with a fresh transaction id from a shared counter and copies response fields into a map,
 * and tearDown shuts the pool down. The static initializer seeds that counter and builds the list
 * of fields to copy and a table of their edge- names, which doLookup reads instead when the
 * response carries an edge city.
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
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class NaGeoIPLookupImpl extends GeoIPLookup {

    /**
     * Joined with NA_DB_FEATURES_OTHER by a comma into the feature list sent with every query.
     */
    private static final String NA_DB_FEATURES = "3,4,7,9";
    private static final String NA_DB_FEATURES_OTHER = "5,6,8,11,12,15,17,18,19";
    /**
     * Upper bound on queries per lookup, the first attempt included.
     */
    private static final int RETRIES = 3;
    private static final String TRANSID = "100";

    // response field names of the NetAcuity server
    private static final String NA_TRANS_ID = "trans-id";
    private static final String NA_REGION = "region";
    private static final String NA_AREA_CODE = "area-code";
    private static final String NA_CITY_CODE = "city-Code";
    private static final String NA_COUNTRY_CONF = "country-conf";
    private static final String NA_ZIP_COUNTRY = "zip-country";
    private static final String NA_ZIP_CODE_TEXT = "zip-code-text";
    private static final String NA_GMT_OFFSET = "gmt-offset";
    private static final String NA_IP = "ip";
    private static final String NA_IN_DST = "in-dst";
    private static final String NA_LONGITUDE = "longitude";
    private static final String NA_LATITUDE = "latitude";
    private static final String NA_CITY_CONF = "city-conf";
    private static final String NA_REGION_CONF = "region-conf";
    private static final String NA_METRO_CODE = "metro-code";
    private static final String NA_COUNTRY = "country";
    private static final String NA_ZIP_CODE = "zip-code";
    private static final String NA_CONN_SPEED = "conn-speed";
    private static final String NA_CONTINENT_CODE = "continent-code";
    private static final String NA_CITY = "city";
    private static final String NA_COUNTRY_CODE = "country-code";
    private static final String NA_2_LETTER_COUNTRY_CODE = "two-letter-country";

    // Singleton instance of the geo look up class
    private static GeoIPLookup _inst = null;

    private static Logger log = Logger.getLogger(NaGeoIPLookupImpl.class);
    /**
     * Shared by all threads; each attempt takes its own value with incrementAndGet and sends it as
     * the query's transaction id.
     */
    private static AtomicInteger transId = new AtomicInteger();

    /**
     * Response field names copied into a lookup result in this order; names the response lacks are
     * left out of the result.
     */
    private static List<String> featuresList = new ArrayList<String>();
    /**
     * Maps a plain field name to its edge- counterpart; a name without an entry is read unchanged
     * in edge mode.
     */
    private static Map<String, String> edgeParamNames = new HashMap<String, String>();

    private static final String EDGE_PREFIX = "edge-";
    private static final String EDGE_GEO_COUNTRY = EDGE_PREFIX + "country";
    private static final String EDGE_GEO_REGION = EDGE_PREFIX + "region";
    private static final String EDGE_GEO_CITY = EDGE_PREFIX + "city";
    private static final String EDGE_GEO_CONN_SPEED = EDGE_PREFIX + "conn-speed";
    private static final String EDGE_GEO_METRO_CODE = EDGE_PREFIX + "metro-code";
    private static final String EDGE_GEO_LATITUDE = EDGE_PREFIX + "latitude";
    private static final String EDGE_GEO_LONGITUDE = EDGE_PREFIX + "longitude";
    private static final String EDGE_GEO_ZIP_CODE = EDGE_PREFIX + "postal-code";
    private static final String EDGE_GEO_ZIP_CODE_TEXT = EDGE_PREFIX + "postal-code";
    private static final String EDGE_GEO_COUNTRY_CODE = EDGE_PREFIX + "country-code";
    private static final String EDGE_GEO_REGION_CODE = EDGE_PREFIX + "region-code";
    private static final String EDGE_GEO_CITY_CODE = EDGE_PREFIX + "city-code";
    private static final String EDGE_GEO_CONTINENT_CODE = EDGE_PREFIX + "continent-code";
    private static final String EDGE_GEO_TWO_LETTER_COUNTRY = EDGE_PREFIX + "two-letter-country";

    static {
        // set transaction id once during startup
        Random r = new Random(System.currentTimeMillis());
        transId.set(r.nextInt(1073741823)); // stays below 1932735240, where the id wraps back to 0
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


        edgeParamNames.put("country", EDGE_GEO_COUNTRY);
        edgeParamNames.put("region", EDGE_GEO_REGION);
        edgeParamNames.put("city", EDGE_GEO_CITY);
        edgeParamNames.put("conn-speed", EDGE_GEO_CONN_SPEED);
        edgeParamNames.put("metro-code", EDGE_GEO_METRO_CODE);
        edgeParamNames.put("latitude", EDGE_GEO_LATITUDE);
        edgeParamNames.put("longitude", EDGE_GEO_LONGITUDE);
        // In edge mode zip-code and zip-code-text both read edge-postal-code.
        edgeParamNames.put("zip-code", EDGE_GEO_ZIP_CODE);
        edgeParamNames.put("zip-code-text", EDGE_GEO_ZIP_CODE_TEXT);
        edgeParamNames.put("country-code", EDGE_GEO_COUNTRY_CODE);
        edgeParamNames.put("region-code", EDGE_GEO_REGION_CODE);
        edgeParamNames.put("city-code", EDGE_GEO_CITY_CODE);
        edgeParamNames.put("continent-code", EDGE_GEO_CONTINENT_CODE);
        edgeParamNames.put("two-letter-country", EDGE_GEO_TWO_LETTER_COUNTRY);

        // Not documented, but seen in returned edge query results
        featuresList.add("postal-code");
    }

    /**
     * Get the instance to the GeoLookup class.
     *
     * @return GeoLookup instance.
     */
    public static GeoIPLookup getInstance() {
        // The outer test avoids taking the class lock on each call once the instance exists.
        if (_inst == null) {
            synchronized (NaGeoIPLookupImpl.class) {
                // another thread may have created the instance meanwhile
                if (_inst == null) {
                    _inst = new NaGeoIPLookupImpl();
                }
            }
        }
        return _inst;
    }

    /**
     * Initiate geo lookups.
     *
     * @param properties contains property values.
     * @throws GeoLookupException
     */
    public void init(Properties properties) throws GeoLookupException {
        // A missing host is the only setting that stops init.
        String hostName = properties.getProperty("NaGeoLookupServerHost");
        if (hostName == null) {
            throw new GeoLookupException("NetAcuity host name not specified");
        }
        int poolSize = 0;
        try {
            String size = properties.getProperty("NaGeoLookupServerConnPoolSize");
            // A missing property makes parseInt(null) throw NumberFormatException as well, so both
            // an absent value and one like "abc" give a pool of 100; "0" or a negative number is
            // passed on as is.
            poolSize = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            poolSize = 100;
        }
       // The pool is a shared singleton, so this configures the connections every doLookup draws
       // from.
       DatagramSocketConnectionPool.getInstance().init(hostName, poolSize);
    }

    public void tearDown() {
        DatagramSocketConnectionPool.getInstance().tearDown();
    }

    /**
     * Perform a lookup for the IP and get all the geo information.
     *
     * @param ipAddress IP Address of the client.
     * @return map of feature names to the resolved geo values, or null if the lookup failed.
     * @throws GeoLookupException
     */
    public HashMap<String, String> doLookup(String ipAddress) throws GeoLookupException {
        // No need to throw exception here; a missing address just yields no result
        if (ipAddress == null || ipAddress.isEmpty()) {
            // Returns before any connection is taken, so nothing needs freeing.
            return null;
        }
        HashMap<String, String> geoHash = null;
        NaXMLQuery xmlQuery = new NaXMLQuery();
        int returnCode = 0;
        // Whatever connection dsw holds when the try block ends is handed back in the finally
        // block, including on the early returns inside the loop.
        DataGramSocketWrapper dsw = DatagramSocketConnectionPool.getInstance().getConnection();
        if (dsw == null) {
            log.warn("No connections available in pool - aborting geo lookup");
            return null;
        }
        try {
            for (int i = 0; i < RETRIES; i++) {
                // A connection whose isBToBeClosed() reports true is handed back and replaced
                // before the attempt; if no replacement is available, dsw is null and the finally
                // block frees nothing twice.
                if (dsw.isBToBeClosed()) {
                    DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
                    dsw = DatagramSocketConnectionPool.getInstance().getConnection();
                    if (dsw == null) {
                        log.warn("No connections available in pool - aborting geo lookup");
                        return null;
                    }
                }
                // Every attempt, retries included, uses a new transaction id. When the counter
                // reaches 1932735240 it is reset to 0; that attempt still sends 1932735240 and the
                // next one sends 1.
                int transIdValue = transId.incrementAndGet();
                if (transIdValue == 1932735240)
                    transId.set(0);
                // The return code decides between success, abort and another attempt below.
                returnCode = xmlQuery.queryAndParse(dsw, ipAddress, NA_DB_FEATURES + "," + NA_DB_FEATURES_OTHER, "" + transIdValue);
                if (returnCode == NaXMLQuery.SUCCESS_CODE) {
                    if (i >= 1)
                        log.debug("SUCCESS on retry : " + ipAddress);
                    // An edge-city value in the response switches every field of this result to
                    // its edge- name, e.g. city is read as edge-city and latitude as
                    // edge-latitude.
                    boolean edge = false;
                    String city = xmlQuery.getResponseValue("city");
                    if (xmlQuery.getResponseValue(getEdgeParam("city")) != null) {
                        edge = true;
                        city = xmlQuery.getResponseValue(getEdgeParam("city"));
                    }
                    // A city of "private" leaves geoHash null, so the lookup returns null and is
                    // logged as failed; a null city still builds a map.
                    if (!"private".equals(city)) {
                        geoHash = new HashMap<String, String>();
                        // Only non-null fields are stored, so a successful response with none of
                        // these fields yields an empty map rather than null.
                        for (String key : featuresList) {
                            String res = (edge) ? xmlQuery.getResponseValue(getEdgeParam(key)) : xmlQuery.getResponseValue(key);
                            if (res != null) {
                                geoHash.put(key, res);
                            }
                        }

                    }
                    // Success ends the attempts whether or not a map was built.
                    break;
                } else if (returnCode == NaXMLQuery.ABORT_CODE) {
                    // Log error and do not retry
                    log.error("Geo Lookup failed for id: " + ipAddress + ". Failing without retry.");
                    break;
                } else {
                    // Any code other than success or abort leads to another attempt, but only
                    // RETRY_CODE is logged; after RETRIES such attempts geoHash stays null.
                    if (returnCode == NaXMLQuery.RETRY_CODE) {
                        log.info("Geo Lookup failed for id: " + ipAddress + ". Retry attempt : " + i);
                    }
                }
            }
        } finally {
            // dsw is null only after a failed replacement, whose old connection was already freed.
            if (dsw != null)
                DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
        }

        // Reached with null after a private address, an abort or used-up retries.
        if (geoHash == null) {
            log.info("Geo lookup failed :" + ipAddress);
        }
        return geoHash;
    }

    /**
     * Example: "city" gives "edge-city", while "sic-code", which has no entry, is returned
     * unchanged.
     */
    private String getEdgeParam(String paramName) {
        String retVal = edgeParamNames.get(paramName);
        if (retVal == null) {
            retVal = paramName;
        }
        return retVal;
    }
}

/*
 * Answers IP geolocation lookups by querying a NetAcuity server through the shared
 * DatagramSocketConnectionPool. init must run before doLookup, because it reads the server host
 * and pool size and configures the pool singleton that queries draw sockets from. tearDown closes
 * that pool. doLookup makes up to three queries per address. On the first one that reports
 * success, it copies nine server fields into a map keyed by the GeoIPLookup result constants; if
 * no attempt succeeds it returns null.
 */
package com.telrinia.utils.geo.netacuity;

import com.telrinia.utils.geo.GeoIPLookup;
import com.telrinia.utils.geo.GeoLookupException;
import com.telrinia.utils.geo.netacuity.client.DatagramSocketConnectionPool;
import com.telrinia.utils.geo.netacuity.client.NaXMLQuery;

import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class NaGeoIPLookupImpl extends GeoIPLookup
{

    private static GeoIPLookup _inst = null;
    /**
     * Feature list sent unchanged with every query from doLookup.
     */
    private static String NA_DB_FEATURES = "3,7" ;
    /**
     * Total number of attempts per lookup, not extra attempts after the first: 3 means at most
     * three queries.
     */
    private static final int RETRIES=3;
    /**
     * Transaction id sent with every query; every lookup uses the same value.
     */
    private static final String TRANSID="100";

    private static Logger log = Logger.getLogger(NaGeoIPLookupImpl.class);

    /*
        Netacuity constants
     */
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

    private static final String NA_COUNTRY = "country";  // COUNTRY NAME
    private static final String NA_ZIP_CODE = "zip-code";
    private static final String NA_CONN_SPEED = "conn-speed";
    private static final String NA_CONTINENT_CODE = "continent-code";
    private static final String NA_CITY = "city";
    private static final String NA_COUNTRY_CODE = "country-code";
    private static final String NA_2_LETTER_COUNTRY_CODE = "two-letter-country";

    public static GeoIPLookup getInstance() {
        if (_inst == null) {
            synchronized(NaGeoIPLookupImpl.class) {
                _inst = new NaGeoIPLookupImpl();
            }
        }
        return _inst;
    }

    @Override
    public void init(Properties props) throws GeoLookupException {
        String hostName = props.getProperty("NaGeoLookupServerHost");
        if (hostName == null) {
            throw new GeoLookupException("NetAcuity host name not specified");
        }
        // Default used when the size property is missing or not a number: Integer.parseInt throws
        // NumberFormatException for both null and text such as "abc", so either case leaves 100.
        int poolSize = 100;
        try {
            String size = props.getProperty("NaGeoLookupServerConnPoolSize");
            poolSize = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            // Missing or invalid value: keep the default pool size
        }
        // Sets up the process-wide pool, which creates poolSize socket wrappers in its
        // to-be-reconnected queue and starts its reconnect thread; sockets become usable only
        // after that thread has connected and tested them.
        DatagramSocketConnectionPool.getInstance().init(hostName, poolSize);
    }

    @Override
    public void tearDown() {
        DatagramSocketConnectionPool.getInstance().tearDown();
    }

    @Override
    public HashMap<String, String> doLookup(String ipAddress) throws GeoLookupException {
        HashMap<String, String> geoHash = null;        
        // One query object serves every attempt of this call, and getResponseValue below reads
        // from the same object that ran queryAndParse.
        NaXMLQuery xmlQuery=new NaXMLQuery();
        int returnCode=0;
        // Example: the first attempt returns 0, which throws and is caught; the second returns 1,
        // fills geoHash and breaks, so the third never runs.
        for(int i=0; i< RETRIES; i++){
            try
            {
                returnCode=xmlQuery.queryAndParse(ipAddress, NA_DB_FEATURES, TRANSID);

                // Only 1 counts as success; any other code is turned into an exception so the
                // shared catch below handles it like a failure of the query itself.
                if (returnCode!=1) {
                    //if the query returned no results, force a retry
                    log.info("Geo Lookup failed. No result for id : " + ipAddress);
                    throw new Exception("Lookup failed - force retry");
                }

                String zip = xmlQuery.getResponseValue(NA_ZIP_CODE);
                String country = xmlQuery.getResponseValue(NA_COUNTRY);
                String countryCode = xmlQuery.getResponseValue(NA_2_LETTER_COUNTRY_CODE);
                String state = xmlQuery.getResponseValue(NA_REGION);
                String city = xmlQuery.getResponseValue(NA_CITY);
                String areaCode = xmlQuery.getResponseValue(NA_AREA_CODE);
                String metroCode = xmlQuery.getResponseValue(NA_METRO_CODE);
                String latitude = xmlQuery.getResponseValue(NA_LATITUDE);
                String longitude = xmlQuery.getResponseValue(NA_LONGITUDE);

                // The map is built only after all nine reads, so an exception partway through
                // leaves geoHash null and moves on to the next attempt.
                geoHash = new HashMap<String, String>();
                geoHash.put(GeoIPLookup.GEO_COUNTRY_NAME_KEY, country);
                geoHash.put(GeoIPLookup.GEO_COUNTRY_CODE_KEY, countryCode);
                geoHash.put(GeoIPLookup.GEO_REGION_KEY, state);
                geoHash.put(GeoIPLookup.GEO_CITY_KEY, city);
                geoHash.put(GeoIPLookup.GEO_ZIPCODE_KEY, zip);
                geoHash.put(GeoIPLookup.GEO_LATITUDE_KEY, latitude);
                geoHash.put(GeoIPLookup.GEO_LONGITUDE_KEY, longitude);
                geoHash.put(GeoIPLookup.GEO_AREA_CODE_KEY, areaCode);
                geoHash.put(GeoIPLookup.GEO_DMA_CODE_KEY, metroCode);

                //break if success
                break;
                }
            catch(Exception e)
                {
                    // Query failed: retry up to RETRIES times
                    log.debug("Geo lookup failed : going to retry");
                }
            }

        // returnCode holds the code from the last attempt that produced one, so this logs only
        // when that code was 0; other failure codes and query exceptions are logged only inside
        // the loop.
        if (returnCode==0) {
            log.info("Geo Lookup failed. No result for id : " + ipAddress);
        }

        // null when every attempt failed; callers must check for it, as
        // NaGeoLookupPerfTest.sendRequest does.
        return geoHash;
    }

}

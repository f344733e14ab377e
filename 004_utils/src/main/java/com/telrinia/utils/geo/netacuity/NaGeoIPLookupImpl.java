/*
 * Looks up an IP address by sending a query over a pooled datagram socket connection and copying
 * selected fields of the parsed response into a map. Call init first: it reads the server host and
 * pool size from properties and sets up the shared connection pool singleton. doLookup borrows a
 * connection from that pool and returns it afterwards, and tearDown closes the pool's connections.
 * A lookup retries on a retry code, stops at once on an abort code, and yields null when nothing
 * usable comes back.
 */
package com.telrinia.utils.geo.netacuity;

import com.telrinia.utils.geo.GeoIPLookup;
import com.telrinia.utils.geo.GeoLookupException;
import com.telrinia.utils.geo.netacuity.client.DataGramSocketWrapper;
import com.telrinia.utils.geo.netacuity.client.DatagramSocketConnectionPool;
import com.telrinia.utils.geo.netacuity.client.NaXMLQuery;

import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class NaGeoIPLookupImpl extends GeoIPLookup {

	private static String NA_DB_FEATURES = "3,7";	// the geo lookup service queries specified features specified by the comma separated numbers.


	/**
	 * Holds the single instance, created on the first getInstance call.
	 */
	private static GeoIPLookup _inst = null;
	private static Logger log = Logger.getLogger(NaGeoIPLookupImpl.class);

	/**
	 * Upper bound on queries for one lookup, all sent over the same borrowed connection.
	 */
	private static final int RETRIES = 3;
	/**
	 * The same transaction id goes with every query.
	 */
	private static final String TRANSID="100";


	// GEO related constants.
	static private final String NA_TRANS_ID = "trans-id";
	/**
	 * Keys of values in the parsed response, passed to getResponseValue.
	 */
	static private final String NA_REGION = "region";
	static private final String NA_AREA_CODE = "area-code";
	static private final String NA_CITY_CODE = "city-Code";
	static private final String NA_COUNTRY_CONF = "country-conf";
	static private final String NA_ZIP_COUNTRY = "zip-country";
	static private final String NA_ZIP_CODE_TEXT = "zip-code-text";
	static private final String NA_GMT_OFFSET = "gmt-offset";
	static private final String NA_IP = "ip";
	static private final String NA_IN_DST = "in-dst";
	static private final String NA_LONGITUDE = "longitude";
	static private final String NA_LATITUDE = "latitude";
	static private final String NA_CITY_CONF = "city-conf";
	static private final String NA_REGION_CONF = "region-conf";
	static private final String NA_METRO_CODE = "metro-code";
	static private final String NA_COUNTRY = "country";
	static private final String NA_ZIP_CODE = "zip-code";
	static private final String NA_CONN_SPEED = "conn-speed";
	static private final String NA_CONTINENT_CODE = "continent-code";
	static private final String NA_CITY = "city";
	static private final String NA_COUNTRY_CODE = "country-code";
	static private final String NA_2_LETTER_COUNTRY_CODE = "two-letter-country";


	/**
	 * Creates the instance without initializing it, so init must still run before doLookup can get
	 * connections.
	 */
	public static GeoIPLookup getInstance() {
		if (_inst == null) {
			synchronized (NaGeoIPLookupImpl.class) {
				_inst = new NaGeoIPLookupImpl();
			}
		}
		return _inst;
	}

	/**
	 * A missing host throws before the pool is touched. Integer.parseInt throws
	 * NumberFormatException both on a missing value (null) and on non-numeric text such as "abc",
	 * so either case falls back to 100.
	 */
	@Override
	public void init(Properties properties) throws GeoLookupException {
		// get the geo lookup server host
		String hostName = properties.getProperty("NaGeoLookupServerHost");
		if (hostName == null){
			throw new GeoLookupException("NetAcuity host name not specified");
		}
		// get the geo lookup server host connection pool size
		int poolSize;
		try{
			String size = properties.getProperty("NaGeoLookupServerConnPoolSize");
			poolSize = Integer.parseInt(size);
		}
		catch (NumberFormatException e){
			poolSize = 100;
		}
		// initialize the connection pool.
		DatagramSocketConnectionPool.getInstance().init(hostName, poolSize);
	}

	@Override
	public void tearDown() {
		// close all the open connections in the pool.
		DatagramSocketConnectionPool.getInstance().tearDown();
	}

	/**
	 * On success the map has the keys countryName, countryCode, region, city, zipCode, latitude,
	 * longitude, areaCode and dmaCode, each holding whatever getResponseValue returned. A null or
	 * empty address, no free connection, an abort, exhausted retries or an exception all yield
	 * null.
	 */
	@Override
	public HashMap<String, String> doLookup(String ipAddress) throws GeoLookupException {
		if ((ipAddress == null) || (ipAddress.isEmpty()))
			return null;
		HashMap<String, String> ret = null;

		NaXMLQuery xmlQuery = new NaXMLQuery();
		int returnCode = 0;
		// One connection serves every attempt of this lookup.
		DataGramSocketWrapper dsw = DatagramSocketConnectionPool.getInstance().getConnection();
		if (dsw == null){
			log.warn("No connections available in pool - aborting geo lookup");
			return null;
		}
		try{
			// Example: the codes retry then success give i=1, so the success is logged as a retry
			// and the map is built. Three retry codes end the loop with ret still null. A code
			// other than the three checked uses up an attempt without being logged.
			for (int i=0; i<RETRIES; i++){
				returnCode = xmlQuery.queryAndParse(dsw, ipAddress,
						NA_DB_FEATURES, TRANSID);
				if (returnCode == NaXMLQuery.SUCCESS_CODE){
					if (i>=1)
						log.debug("SUCCESS on retry : " + ipAddress);
					String zip = xmlQuery.getResponseValue(NA_ZIP_CODE);
					String countryName = xmlQuery.getResponseValue(NA_COUNTRY);
					String countryCode = xmlQuery.getResponseValue(NA_2_LETTER_COUNTRY_CODE);
					String region = xmlQuery.getResponseValue(NA_REGION);
					String city = xmlQuery.getResponseValue(NA_CITY);
					String areaCode = xmlQuery.getResponseValue(NA_AREA_CODE);
					String metroCode = xmlQuery.getResponseValue(NA_METRO_CODE);
					String latitude = xmlQuery.getResponseValue(NA_LATITUDE);
					String longitude = xmlQuery.getResponseValue(NA_LONGITUDE);

					ret = new HashMap<String,String>();
					ret.put("countryName",countryName);
					ret.put("countryCode",countryCode);
					ret.put("region",region);
					ret.put("city",city);
					ret.put("zipCode",zip);
					ret.put("latitude",latitude);
					ret.put("longitude",longitude);
					ret.put("areaCode",areaCode);
					// The response's metro code is exposed under the key dmaCode.
					ret.put("dmaCode",metroCode);
					break;
				}
				else if (returnCode == NaXMLQuery.ABORT_CODE){
					log.error("Geo Lookup failed for id: " + ipAddress
							+ ". Failing without retry.");
					break;
				}
				else if (returnCode == NaXMLQuery.RETRY_CODE){
					log.info("Geo Lookup failed for id: " + ipAddress
							+ ". Retry attempt : " +i);
					// With RETRIES at 3, this is true when i is 2, so the connection goes back to
					// the pool marked for closing.
					if (i==RETRIES-1){
						dsw.setBToBeClosed(true);// at least on the last retry the connection would be closed.
					}
				}
			}
		}
		catch (Exception e) {
			// The exception is logged and not rethrown, so the caller gets null here even though
			// the method declares GeoLookupException.
			log.error("Geo lookup failed with unexpected exception", e);
		}
		finally{
			// Runs on every path after a connection was obtained, including abort, exhausted
			// retries and exceptions, so each borrowed connection is handed back.
			DatagramSocketConnectionPool.getInstance().freeConnection(dsw);
		}
		if (ret == null)
			log.info("Geo lookup failed :" + ipAddress);
		return ret;
	}

}

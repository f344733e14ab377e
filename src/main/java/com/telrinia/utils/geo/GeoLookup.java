package com.telrinia.utils.geo;

import com.telrinia.utils.geo.maxmind.GeoLookupImpl;

import java.util.HashMap;

/**
 * This is a wrapper class to the geo lookup implementation. The instance returned
 * is always the maxmind based implementation.
 * 
 */
public abstract class GeoLookup {

	/**
	 * The geo hash map that is returned will have the following set of keys in it.
	 * Note that all the values have to be retrieved in String format and converted to the
	 * type that the calling function needs.
	 */
	public final static String GEO_COUNTRY_NAME_KEY = "countryName";
	
	public final static String GEO_COUNTRY_CODE_KEY = "countryCode";
	
	public final static String GEO_REGION_KEY = "region";
	
	public final static String GEO_CITY_KEY = "city";
	
	public final static String GEO_ZIPCODE_KEY = "zipCode";

	public final static String GEO_LATITUDE_KEY = "latitude";

	public final static String GEO_LONGITUDE_KEY = "longitude";

	public final static String GEO_DMA_CODE_KEY = "dmaCode";

	public final static String GEO_AREA_CODE_KEY = "areaCode";
	
	
	/**
	 * Created lazily by getInstance and shared by every caller; nothing shown here ever resets it.
	 */
	private static GeoLookup gInst = null;
	
	/**
	 * This is the single ton pattern for instantiating this class implementation.
	 * @return
	 */
	public static GeoLookup getInstance() {
		// Creation runs under the class lock, so concurrent first calls build only one
		// GeoLookupImpl. init is not called here and must be invoked separately.
		synchronized(GeoLookup.class) {
			if (gInst == null) {
				gInst = new GeoLookupImpl();
			}
		}
		// Read outside the lock. Once set, the reference never changes.
		return gInst;
	}
	
	/**
	 * This method is used to lookup the location details for this IP address
	 * @param ipAddress
	 * @return
	 * @throws GeoLookupException
	 */
	public abstract java.util.HashMap<String, String> doLookup(String ipAddress) throws GeoLookupException;
			
	/**
	 * Initialization method for loading the files into memory.
	 * @param geoDbfileName The location of the geo ip db file from maxmind
	 * @param zipDbFileName The location of the file that gives the zipcode lookup
	 * @throws GeoLookupException
	 */
	public abstract void init(String geoDbfileName, String zipDbFileName) throws GeoLookupException;
	
}

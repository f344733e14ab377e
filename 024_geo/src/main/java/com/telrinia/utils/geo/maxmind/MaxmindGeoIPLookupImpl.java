/*
 * Answers geo lookups from local database files through the LookupService library. init resolves a
 * directory, opens the city database in memory-cache mode and a zip code finder, and sets the
 * static isEnabled flag only when both open. doLookup refuses to run until that flag is set. For
 * each address found, it copies the location fields into a string map and derives a missing US
 * postal code from latitude and longitude.
 */
package com.telrinia.utils.geo.maxmind;

import com.telrinia.utils.geo.GeoIPLookup;
import com.telrinia.utils.geo.GeoLookupException;
import com.maxmind.geoip.Location;
import com.maxmind.geoip.LookupService;
import com.telrinia.utils.geo.maxmind.zipcode.ZipCodeFinder;

import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MaxmindGeoIPLookupImpl extends GeoIPLookup {
	/**
	 * Static, so every instance shares the database opened by the most recent init.
	 */
	private static LookupService geoLookupService = null;
	private static ZipCodeFinder zipCoder = null;
	/**
	 * File names are joined to the base directory with "/"; they are protected and static, so a
	 * subclass can change them before init runs.
	 */
	protected static String geoIPFileName = "GeoIPCity.dat";
	protected static String zipCodeFileName = "LAT_LONG_GEOCODER.dat";
	
	public static final String MM_GEO_DIR_NAME = "MaxmindGeoDBDirName";
	
	/**
	 * Shared gate read by doLookup; it becomes true only at the end of a successful init, and any
	 * failure in init resets it to false.
	 */
	public static boolean isEnabled = false;
	private static Logger log = Logger.getLogger(MaxmindGeoIPLookupImpl.class);

	/**
	 * Reads the base directory from the MaxmindGeoDBDirName property, falling back to a fixed path
	 * when it is absent. For example, a base of /data gives /data/GeoIPCity.dat and
	 * /data/LAT_LONG_GEOCODER.dat.
	 */
	@Override
	public void init(Properties p) throws GeoLookupException {
		try{
				String geoDbfileName = "";
				String zipDbFileName = "";
				String baseDirName = p.getProperty(MaxmindGeoIPLookupImpl.MM_GEO_DIR_NAME);
				if (baseDirName == null){
					//this is the default install dir of db files
					baseDirName = "/opt/Examplecorp/ics/current/tomcat5/conf";
				}
				geoDbfileName = baseDirName + "/" + geoIPFileName;
				zipDbFileName = baseDirName + "/" + zipCodeFileName;
				// The zip code file is opened only after the city database, because it is needed
				// only to fill in gaps in city results.
				geoLookupService = new LookupService(geoDbfileName, LookupService.GEOIP_MEMORY_CACHE);
				log.info("Looking up geo file from :"+ geoDbfileName);
				if (geoLookupService == null){
					log.error("Could not load the geo ip city database");
				}else{
					zipCoder = new ZipCodeFinder(zipDbFileName);
					log.info("Looking up Zipcode file from :"+zipDbFileName);
					if (zipCoder == null){
						log.error("Could not load the zip code finder database");
					}else{
						isEnabled = true;
					}
				}
		}catch(Throwable e){
			// Any Throwable, not only an IOException, ends up here and is rethrown wrapped, so
			// init either enables lookups or fails loudly.
			log.error("IOException caught on loading the Geo DB file or the Zip Coder file. Geo IP lookup will be disabled");
			isEnabled = false;
			throw new GeoLookupException(e);
		}
	}

	@Override
	public void tearDown() {
	}

	/**
	 * Returns null rather than an empty map when the address is null or the database has no
	 * location for it. Every non-null result has the seven core keys, and some of their values may
	 * be null.
	 */
	@Override
	public HashMap<String,String> doLookup(String ip_address) throws GeoLookupException{
		if (!isEnabled){ 
			throw new GeoLookupException("Lookup service not initialized");
		}
		HashMap<String,String> geoHash = null;
		try{
			if (ip_address != null){
				// Any exception the library raises for a malformed address is caught below and
				// rethrown as a GeoLookupException.
				Location loc = geoLookupService.getLocation(ip_address);
				if (loc != null){
					geoHash = new HashMap<String,String>();
					String countryName = loc.countryName;
					String countryCode = loc.countryCode;
					String region = loc.region;
					String city = loc.city;
					String postalCode = loc.postalCode;
					float latitude  = loc.latitude;
					float longitude = loc.longitude;
					int dmaCode = loc.dma_code;
					int areaCode = loc.area_code;
					// The fallback applies only when the country code is "US" (in any letter case)
					// and no postal code came back. The finder is then asked for the five-digit
					// zip nearest the reported coordinates.
					if (postalCode == null && "US".equalsIgnoreCase(countryCode))
						postalCode = zipCoder.getFiveDigitZipCode(latitude, longitude);
					
					geoHash.put(GeoIPLookup.GEO_COUNTRY_NAME_KEY, countryName);
					geoHash.put(GeoIPLookup.GEO_COUNTRY_CODE_KEY, countryCode);
					geoHash.put(GeoIPLookup.GEO_REGION_KEY, region);
					geoHash.put(GeoIPLookup.GEO_CITY_KEY, city);
					geoHash.put(GeoIPLookup.GEO_ZIPCODE_KEY,postalCode);
					// Coordinates are stored as Float text, so a latitude of 37.75 becomes
					// "37.75".
					geoHash.put(GeoIPLookup.GEO_LATITUDE_KEY, new Float(latitude).toString());
					geoHash.put(GeoIPLookup.GEO_LONGITUDE_KEY, new Float(longitude).toString());
					// DMA and area codes are added only when positive, so callers must expect
					// these two keys to be absent from the map.
					if (dmaCode > 0)
						geoHash.put(GeoIPLookup.GEO_DMA_CODE_KEY, new Integer(dmaCode).toString());
					if (areaCode > 0)
						geoHash.put(GeoIPLookup.GEO_AREA_CODE_KEY, new Integer(areaCode).toString());
				}
			}
		} catch(Throwable t){
			log.error("Unexpected exception caught on Geo Lookup");
			throw new GeoLookupException(t);
		}
		return geoHash;
	}
}

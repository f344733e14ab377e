/*
 * Defines the pluggable geo lookup contract and holds one process-wide implementation. initialize
 * reads a class name from the properties, creates that class reflectively with its no-argument
 * constructor and calls its init with the same properties. After that, getInstance hands out the
 * object, and its doLookup returns a map keyed by the constants below.
 */
package com.telrinia.utils.geo;

import java.util.HashMap;
import java.util.Properties;

public abstract class GeoIPLookup {
	/**
	 * GEO location result Keys
	 */
	public static final String GEO_COUNTRY_NAME_KEY = "countryName";
	public static final String GEO_COUNTRY_CODE_KEY = "countryCode";
	public static final String GEO_REGION_KEY = "region";
	public static final String GEO_CITY_KEY = "city";
	public static final String GEO_ZIPCODE_KEY = "zipCode";
	public static final String GEO_LATITUDE_KEY = "latitude";
	public static final String GEO_LONGITUDE_KEY = "longitude";
	public static final String GEO_DMA_CODE_KEY = "dmaCode";
	public static final String GEO_AREA_CODE_KEY = "areaCode";

	/**
	 * Shared implementation set by initialize; it stays null until a class has been created, so
	 * callers must run initialize before getInstance.
	 */
	private static GeoIPLookup gInst = null;
	private static boolean bInitialized = false;
	
	/**
	 * Property name whose value must be the fully qualified name of a concrete GeoIPLookup
	 * subclass.
	 */
	public static final String GEO_LOOKUP_IMPL_CLASS = "GeoImplClass";
	
	/**
	 * Synchronized so that two concurrent initializations cannot interleave their assignments to
	 * gInst. Each loading or instantiation failure is wrapped in a GeoLookupException, and
	 * exceptions thrown by the implementation's init propagate as they are.
	 */
	public static synchronized void initialize(Properties p) throws GeoLookupException{
		String geoImplClass = p.getProperty(GEO_LOOKUP_IMPL_CLASS);
		try{
			// The thread's context class loader is tried first so that a class packaged with the
			// calling application can be found; Class.forName is used only when that loader is
			// null.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class clazz = null;
			if (loader != null)
				clazz = loader.loadClass(geoImplClass);
			else 
				clazz = Class.forName(geoImplClass);
			gInst = (GeoIPLookup)clazz.newInstance();
			gInst.init(p);
		} catch(ClassNotFoundException e){
			throw new GeoLookupException("Unable to load the GeoIPLookup Implementation class. Check properties for right class name", e);
		} catch(IllegalAccessException e){
			throw new GeoLookupException("Unable to access the GeoIPLookup Implementation class", e);
		} catch(InstantiationException e){
			throw new GeoLookupException("Unable to instantiate the GeoIPLookup Implementation class. Check properties for right class name", e);
		}
	}
	
	/**
	 * Returns whatever the last call to initialize stored, or null if it has not run.
	 */
	public static GeoIPLookup getInstance(){
		return gInst;
	}
	
	
	/**
	 * Called once by initialize with the full property set, so each implementation reads its own
	 * keys from it.
	 */
	public abstract void init(Properties p) throws GeoLookupException;
	public abstract void tearDown();
	/**
	 * 
	 * @param ipAddress
	 * @return A map with the Geo Location details
	 * @throws GeoLookupException
	 */
	public abstract HashMap<String, String> doLookup(String ipAddress) throws GeoLookupException;
	
}

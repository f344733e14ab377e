/*
 * Selects, creates and holds the process-wide geo lookup implementation. initialize reads the mode
 * and implementation class from properties and loads that class by name. It creates the class
 * through its no-argument constructor and calls its init with the same properties. getInstance
 * then returns that object, or null before initialize has run. Concrete subclasses supply
 * doLookup, init and tearDown, and the string constants give both the keys of the maps doLookup
 * returns and the field names of NetAcuity responses.
 */
package com.telrinia.utils.geo;

import java.util.HashMap;
import java.util.Properties;

public abstract class GeoIPLookup
{
    /**
     * GeoLookup result string constants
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
     * Property names read by initialize, not result keys: GeoIPMode selects the mode and
     * GeoImplClass names a class to load directly.
     */
    public static final String GEO_LOOKUP_MODE = "GeoIPMode";
    public static final String GEO_LOOKUP_IMPL_CLASS = "GeoImplClass";

    /**
     * Geo lookup result keys of the NetAcuity server
     */
    public static final String GEO_COUNTRY = "country";
    /**
     * Several server keys, such as region, city, latitude and longitude, have the same text as
     * result keys above, but result maps are keyed by the *_KEY constants.
     */
    public static final String GEO_REGION = "region";
    public static final String GEO_CITY = "city";
    public static final String GEO_CONN_SPEED = "conn-speed";
    public static final String GEO_COUNTRY_CONF = "country-conf";
    public static final String GEO_REGION_CONF = "region-conf";
    public static final String GEO_CITY_CONF = "city-conf";
    public static final String GEO_METRO_CODE = "metro-code";
    public static final String GEO_LATITUDE = "latitude";
    public static final String GEO_LONGITUDE = "longitude";
    
    public static final String GEO_COUNTRY_CODE = "country-code";
    public static final String GEO_REGION_CODE = "region-code";
    public static final String GEO_CITY_CODE = "city-code";
    public static final String GEO_CONTINENT_CODE = "continent-code";
    public static final String GEO_TWO_LETTER_COUNTRY = "two-letter-country";
    
    public static final String GEO_SIC_CODE = "sic-code";
    public static final String GEO_DOMAIN_NAME = "domain-name";
    public static final String GEO_AREA_CODE = "area-code";
    public static final String GEO_ZIP_CODE = "zip-code";
    public static final String GEO_GMT_OFFSET = "gmt-offset";
    public static final String GEO_IN_DST = "in-dst";
    public static final String GEO_ZIP_CODE_TEXT = "zip-code-text";
    public static final String GEO_ZIP_COUNTRY = "zip-country";
    
    public static final String GEO_ISP_NAME = "isp-name";
    public static final String GEO_PRIMARY_LANG = "primary-lang";
    public static final String GEO_SECONDARY_LANG = "secondary-lang";
    public static final String GEO_RANK = "rank";
    
    public static final String GEO_HOUSEHOLDS = "households";
    public static final String GEO_WOMEN = "women";
    public static final String GEO_W18_34 = "w18-34";
    public static final String GEO_W35_49 = "w35-49";
    public static final String GEO_MEN = "men";
    public static final String GEO_M18_34 = "m18-34";
    public static final String GEO_M35_49 = "m35-49";
    public static final String GEO_TEENS = "teens";
    public static final String GEO_KIDS = "kids";
    
    public static final String GEO_NAICS_CODE = "naics-code";
    public static final String GEO_CBSA_CODE = "cbsa-code";
    public static final String GEO_CBSA_TITLE = "cbsa-title";
    public static final String GEO_CBSA_TYPE = "cbsa-type";
    public static final String GEO_CSA_CODE = "csa-code";
    public static final String GEO_CSA_TITLE = "csa-title";
    public static final String GEO_MD_CODE = "md-code";
    public static final String GEO_MD_TITLE = "md-title";
    public static final String GEO_HOME_BIZ_TYPE = "homebiz-type";

    /**
     * Valid GeoLookup mode string constants
     */
    public static final String MAXMIND = "maxmind";
    /**
     * Accepted values of GeoIPMode; initialize compares them with equals, so the case must match
     * exactly.
     */
    public static final String NETACUITY = "netacuity";

    /**
     * Abstract GeoLookup Class. 
     * Concrete implementation of this class should be used for looking up geo info for the IP address.
     */
    protected GeoIPLookup() {
    }

    /**
     * Set by initialize and returned by getInstance; each call to initialize replaces it.
     */
    private static GeoIPLookup gInst = null;

    private static boolean bInitialized = false;

    /**
     * Returns field values keyed by the GEO_*_KEY constants; NaGeoIPLookupImpl returns null when
     * no query succeeds.
     */
    public abstract HashMap<String, String> doLookup(String ipAddress) throws GeoLookupException;

    /**
     * Called by initialize right after the instance is created, with the full properties object,
     * so each implementation reads its own settings from it.
     */
    public abstract void init(Properties props) throws GeoLookupException;

    /**
     * Releases what init set up; initialize never calls it, so callers such as the perf test call
     * it through getInstance().
     */
    public abstract void tearDown();


    /**
     * Synchronized on the class, so concurrent calls to initialize run one at a time; getInstance
     * is not synchronized.
     */
    public static synchronized void initialize(Properties props) throws GeoLookupException {
        String geoMode = props.getProperty(GeoIPLookup.GEO_LOOKUP_MODE);
        if (geoMode == null) { // if geo mode is not set explicitly, then default to Maxmind mode
            geoMode = GeoIPLookup.MAXMIND;
        }
        String geoImplClass = props.getProperty(GeoIPLookup.GEO_LOOKUP_IMPL_CLASS);
        // GeoImplClass takes precedence over the mode: when it is set, even an unknown mode such
        // as "other" loads the named class without error. Example: with no properties at all, the
        // mode becomes maxmind and the MaxMind class is chosen; mode netacuity with no class
        // chooses NaGeoIPLookupImpl.
        if (geoImplClass != null) {
            // the implementation class named by the setting is loaded, whatever the mode
        } else if (geoMode.equals(GeoIPLookup.MAXMIND)) {
            geoImplClass = "com.telrinia.utils.geo.maxmind.MaxmindGeoIPLookupImpl";
         } else if (geoMode.equals(GeoIPLookup.NETACUITY)) {
            geoImplClass = "com.telrinia.utils.geo.netacuity.NaGeoIPLookupImpl";
        } else {
            // Reached only when GeoImplClass is absent and the mode matches neither value.
            throw new GeoLookupException("Invalid geoMode supplied. Allowed values are : " + GeoIPLookup.MAXMIND + ", " + GeoIPLookup.NETACUITY);
        }
        try
        {
            // The thread's context class loader is tried first, since it can see classes that this
            // class's own loader may not; Class.forName is the fallback when the thread has none.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class t;
            if (loader != null) {
                t = loader.loadClass(geoImplClass);
            } else {
                t = Class.forName(geoImplClass);
            }
            // Class.newInstance needs an accessible no-argument constructor; a loaded class that
            // is not a GeoIPLookup fails the cast with ClassCastException, which these catches do
            // not handle.
            gInst = (GeoIPLookup) t.newInstance();
            // A GeoLookupException from the implementation's init passes straight to the caller.
            gInst.init(props);
        } catch(ClassNotFoundException e) {
            throw new GeoLookupException("Unable to load the GeoIPLookup Implementation class. Check properties for right class name", e);
        } catch(IllegalAccessException e) {
            throw new GeoLookupException("Unable to access the GeoIPLookup Implementation class", e);
        } catch(InstantiationException e) {
            throw new GeoLookupException("Unable to instantiate the GeoIPLookup Implementation class. Check properties for right class name", e);
        }
    }

    /**
     * Returns null until initialize has assigned an instance.
     */
    public static GeoIPLookup getInstance() {
        return gInst;
    }
}

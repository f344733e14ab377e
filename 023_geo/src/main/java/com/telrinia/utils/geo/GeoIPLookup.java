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
    public static final String GEO_LOOKUP_MODE = "GeoIPMode";

    /**
     * Valid GeoLookup mode string constants
     */
    public static final String MAXMIND = "maxmind";
    public static final String NETACUITY = "netacuity";

    /**
     * Abstract GeoLookup Class. 
     * Concrete implementation of this class should be used for looking up geo info for the IP address.
     */
    protected GeoIPLookup() {
    }

    private static GeoIPLookup gInst = null;

    private static boolean bInitialized = false;

    public abstract HashMap<String, String> doLookup(String ipAddress) throws GeoLookupException;

    public abstract void init(Properties props) throws GeoLookupException;

    public abstract void tearDown();


    public static synchronized void initialize(Properties props) throws GeoLookupException {
        String geoMode = props.getProperty(GeoIPLookup.GEO_LOOKUP_MODE);
        if (geoMode == null) { // if geo mode is not set explicitly, then default to Maxmind mode
            geoMode = GeoIPLookup.MAXMIND;
        }
        String geoImplClass = null;
        if (geoMode.equals(GeoIPLookup.MAXMIND)) {
            geoImplClass = "com.telrinia.utils.geo.maxmind.MaxmindGeoIPLookupImpl";
         } else if (geoMode.equals(GeoIPLookup.NETACUITY)) {
            geoImplClass = "com.telrinia.utils.geo.netacuity.NaGeoIPLookupImpl";
        } else {
            throw new GeoLookupException("Invalid geoMode supplied. Allowed values are : " + GeoIPLookup.MAXMIND + ", " + GeoIPLookup.NETACUITY);
        }
        try
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class t;
            if (loader != null) {
                t = loader.loadClass(geoImplClass);
            } else {
                t = Class.forName(geoImplClass);
            }
            gInst = (GeoIPLookup) t.newInstance();
            gInst.init(props);
        } catch(ClassNotFoundException e) {
            throw new GeoLookupException("Unable to load the GeoIPLookup Implementation class. Check properties for right class name", e);
        } catch(IllegalAccessException e) {
            throw new GeoLookupException("Unable to access the GeoIPLookup Implementation class", e);
        } catch(InstantiationException e) {
            throw new GeoLookupException("Unable to instantiate the GeoIPLookup Implementation class. Check properties for right class name", e);
        }
    }

    public static GeoIPLookup getInstance() {
        return gInst;
    }
}

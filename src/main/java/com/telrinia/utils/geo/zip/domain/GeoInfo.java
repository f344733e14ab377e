package com.telrinia.utils.geo.zip.domain;

/**
 * The geographic details known for a zip code.
 */
public interface GeoInfo {

    /**
     * Implemented by Geo, which returns each value exactly as constructed.
     */
    String getZipCode();

    String getCity();

    String getRegion();

    String getCountry();

    String getDMA();

    String getAreaCode();
}

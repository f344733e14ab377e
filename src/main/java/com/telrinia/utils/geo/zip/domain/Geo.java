/*
 * Holds one zip code's city, region, country, DMA and area code. They are set once through the
 * constructor and read back through the GeoInfo getters; there are no setters.
 */
package com.telrinia.utils.geo.zip.domain;

/**
 * The geographic details of one zip code, as read from a geocoder file.
 */
public class Geo implements GeoInfo {

    private String zipCode;
    private String city;
    private String region;
    private String country;
    private String dma;
    private String areaCode;

    /**
     * All six parameters are Strings, so the compiler cannot catch arguments passed in the wrong
     * order.
     */
    public Geo(String zipCode, String city, String region, String country, String dma, String areaCode) {
        this.zipCode = zipCode;
        this.city = city;
        this.region = region;
        this.country = country;
        this.dma = dma;
        this.areaCode = areaCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public String getDMA() {
        return dma;
    }

    public String getAreaCode() {
        return areaCode;
    }
}

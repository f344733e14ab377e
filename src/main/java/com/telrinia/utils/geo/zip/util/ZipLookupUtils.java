/*
 * Loads comma-separated zip code records from a UTF-8 file into a static map keyed by zip code,
 * and looks records up by exact zip. The map is static, so the static lookup sees data loaded
 * through the singleton instance, and loading must happen before lookups return anything. Each
 * line becomes one Geo built from fixed column positions with surrounding double quotes stripped.
 * Loading again adds to the map and overwrites matching zips; nothing clears it.
 */
package com.telrinia.utils.geo.zip.util;

import com.telrinia.utils.geo.zip.domain.Geo;
import com.telrinia.utils.geo.zip.domain.GeoInfo;
import com.telrinia.utils.strings.StringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This class is a singleton. Get the object by ZipLookupUtils.getInstance() method
 * Loading the geo Utils happens through the call to initGeoUtils()
 * Sampling geoUtils can be fetched by getGeoFromZip .. with the zipcode
 */
public class ZipLookupUtils {


    public static final String GEO_COUNTRY_NAME_KEY = "countryName";
    public static final String GEO_REGION_KEY = "region";
    public static final String GEO_CITY_KEY = "city";
    public static final String GEO_ZIPCODE_KEY = "zipCode";
    public static final String GEO_LATITUDE_KEY = "latitude";
    public static final String GEO_LONGITUDE_KEY = "longitude";
    public static final String GEO_DMA_CODE_KEY = "dmaCode";
    public static final String GEO_AREA_CODE_KEY = "areaCode";

    private static Logger log = Logger.getLogger(ZipLookupUtils.class);

    /**
     * Shared by every caller; when a zip appears on several lines, the last line read wins.
     */
    private static HashMap<String, Geo> zipMap = new HashMap<String, Geo>();

    private static ZipLookupUtils zipLookUp = null;


    /**
     * Singleton access method
     */
    public static ZipLookupUtils getInstance() {
        // The outer check skips locking once the instance exists; the inner check, under the class
        // lock, keeps two threads racing on the first call from each creating one.
        if (zipLookUp == null) {
            synchronized (ZipLookupUtils.class) {
                if (zipLookUp == null) {
                    zipLookUp = new ZipLookupUtils();
                }
            }
        }
        return zipLookUp;
    }

    public void initGeoUtils(String geoFileName) {
        try {
            log.info("Looking up geo file from :" + geoFileName);
            File filePath = new File(geoFileName);
            if (filePath != null) {
                FileInputStream fileInputStream = new FileInputStream(filePath);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "utf-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                try {
                    String line = null;
                    boolean eof = false;
                    // Each line is one record; reading stops when readLine returns null at end of
                    // file.
                    while (!eof) {
                        line = bufferedReader.readLine();
                        if (line == null) {
                            eof = true;
                        } else {
                            StringTokenizer tokenizer = new StringTokenizer(line, ',');
                            ArrayList<String> strings = tokenizer.getTokens();
                            // Zip, city, state and area code sit at token indexes 1, 9, 14 and 19.
                            // A line with fewer than 20 tokens throws IndexOutOfBoundsException,
                            // which the IOException handler does not catch, so loading stops and
                            // escapes to the caller while lines already read stay in the map.
                            String zipCode = strings.get(1);
                            String city = strings.get(9);
                            String state = strings.get(14);
                            // Country is fixed for every record, and the empty DMA is stored as is
                            // without quote stripping.
                            String country = "USA";
                            String areaCode = strings.get(19);
                            String DMA = ""; // DMA is left empty
                            populateIndex(removeQuote(zipCode), new Geo(removeQuote(zipCode), removeQuote(city), removeQuote(state), removeQuote(country), DMA, removeQuote(areaCode)));
                        }
                    }
                } finally {
                    // Closing the buffered reader also closes the wrapped stream and file, even
                    // when a line fails to parse.
                    bufferedReader.close();
                }
                log.info("Loading the geoUtils for Zip Lookup");
            }
        } catch (IOException e) {
            // A missing file or read error is only logged; lookups then return null for any zip
            // not already loaded.
            log.error("IOException caught on loading the Geo DB file or the Zip Coder file. Geo IP lookup will be disabled");
        }
    }

    public static GeoInfo getGeoFromZip(String zipCode) {
        if (zipCode != null) {
            // The key must match the stored form exactly, so a file value of "02134" in quotes is
            // found with the plain key 02134.
            GeoInfo geoObject = zipMap.get(zipCode);
            if (geoObject != null) {
                log.debug("The location details are : " + geoObject.getCountry() + " :: " + geoObject.getCity() + " :: " +
                        geoObject.getRegion() + " :: " + geoObject.getZipCode() + " :: " + geoObject.getAreaCode() + " :: " + geoObject.getDMA());
            }
            return geoObject;
        }
        return null;

    }

    private void populateIndex(String zipCode, Geo geo) {
        zipMap.put(zipCode, geo);
    }

    /**
     * Strips one pair of enclosing double quotes only when the text both starts and ends with one,
     * so a quoted Boston becomes Boston, while a value with a quote at only one end is returned
     * unchanged.
     */
    private String removeQuote(String text) {
        // NOTE: This will remove the first and last " in the string
        if (text != null && text.length() > 0 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"')
            return text.substring(1, text.length() - 1);
        return text;
    }


}

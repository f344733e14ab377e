/*
 * Writes a three-block GeoIP City file and a tab-separated zip geocoder into a class-wide
 * temporary folder once. It then checks lookups through GeoLookup with explicit file paths and
 * through GeoIPLookup configured by directory. It also covers failed initialization, the
 * nearest-zip finder and the CSV zip table. The GeoIPLookup tests share its static instance, so
 * each of them calls initialize before using it.
 */
package com.telrinia.utils.geo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telrinia.utils.geo.maxmind.MaxmindGeoIPLookupImpl;
import com.telrinia.utils.geo.maxmind.zipcode.ZipCodeFinder;
import com.telrinia.utils.geo.zip.domain.GeoInfo;
import com.telrinia.utils.geo.zip.util.ZipLookupUtils;

public class MaxmindGeoTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File dir;

    static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @BeforeClass
    public static void writeDatabases() throws Exception {
        // The directory-based lookup later gets only this folder, so it has to find both files
        // under these names.
        dir = tmp.newFolder("geo");
        new GeoIPCityFile()
                .add("10.0.0.0/8", "US", "CA", "Redwood City", "94065", 37.52, -122.25, 807, 650)
                .add("172.16.0.0/12", "US", "MA", "Boxborough", null, 42.49, -71.5, 506, 978)
                .add("192.168.1.0/24", "FR", "A8", "Paris", "75001", 48.86, 2.35, 0, 0)
                .write(new File(dir, "GeoIPCity.dat"));
        // A header line, then zip, latitude and longitude on each tab-separated row.
        write(new File(dir, "LAT_LONG_GEOCODER.dat"), "ZIP\tLAT\tLONG\n"
                + "94065\t37.53\t-122.24\n01719\t42.48\t-71.52\n78723\t30.30\t-97.68\n");
    }

    @Test
    public void looksUpLocationsThroughBothImplementations() throws Exception {
        // Singleton; init takes the city database path first, then the geocoder path.
        GeoLookup lookup = GeoLookup.getInstance();
        lookup.init(new File(dir, "GeoIPCity.dat").getPath(), new File(dir, "LAT_LONG_GEOCODER.dat").getPath());
        HashMap<String, String> ca = lookup.doLookup("10.1.2.3");
        assertEquals("United States", ca.get(GeoLookup.GEO_COUNTRY_NAME_KEY));
        assertEquals("CA", ca.get(GeoLookup.GEO_REGION_KEY));
        assertEquals("Redwood City", ca.get(GeoLookup.GEO_CITY_KEY));
        assertEquals("94065", ca.get(GeoLookup.GEO_ZIPCODE_KEY));
        // Stored as (37.52 + 180) * 10000, so the value read back is compared within 0.001.
        assertEquals(37.52, Double.parseDouble(ca.get(GeoLookup.GEO_LATITUDE_KEY)), 0.001);
        assertEquals("807", ca.get(GeoLookup.GEO_DMA_CODE_KEY));
        assertEquals("650", ca.get(GeoLookup.GEO_AREA_CODE_KEY));
        // no postal code in the record: the nearest zip code of the geocoder file
        assertEquals("01719", lookup.doLookup("172.20.0.9").get(GeoLookup.GEO_ZIPCODE_KEY));
        HashMap<String, String> paris = lookup.doLookup("192.168.1.77");
        assertEquals("FR", paris.get(GeoLookup.GEO_COUNTRY_CODE_KEY));
        // The French record carries no metro or area code, so the key is absent.
        assertNull(paris.get(GeoLookup.GEO_DMA_CODE_KEY));
        assertNull(lookup.doLookup("8.8.8.8"));
        // Shares 192.168 with the Paris block but leaves the /24 at the third byte, where the tree
        // holds a null child.
        assertNull(lookup.doLookup("192.168.2.1"));

        Properties props = new Properties();
        props.setProperty(MaxmindGeoIPLookupImpl.MM_GEO_DIR_NAME, dir.getPath());
        // No lookup mode is set, so the MaxMind implementation is expected, reading from this
        // folder.
        GeoIPLookup.initialize(props);
        GeoIPLookup mm = GeoIPLookup.getInstance();
        assertTrue(mm instanceof MaxmindGeoIPLookupImpl);
        HashMap<String, String> ma = mm.doLookup("172.16.5.5");
        assertEquals("Boxborough", ma.get(GeoIPLookup.GEO_CITY));
        assertEquals("01719", ma.get(GeoIPLookup.GEO_ZIP_CODE));
        assertEquals("506", ma.get(GeoIPLookup.GEO_METRO_CODE));
        assertEquals("978", ma.get(GeoIPLookup.GEO_AREA_CODE));
        // 11 is 00001011 and 10 is 00001010; they part at the eighth bit, where the tree holds no
        // location.
        assertNull(mm.doLookup("11.0.0.1"));
    }

    @Test
    public void missingDatabaseOrModeRefused() throws Exception {
        Properties props = new Properties();
        props.setProperty(MaxmindGeoIPLookupImpl.MM_GEO_DIR_NAME, new File(dir, "missing").getPath());
        try {
            // Init fails here, and afterwards the shared instance refuses lookups with an
            // exception rather than returning null.
            GeoIPLookup.initialize(props);
            fail("no database there");
        } catch (GeoLookupException expected) {
        }
        try {
            GeoIPLookup.getInstance().doLookup("10.0.0.1");
            fail("lookups are off after a failed init");
        } catch (GeoLookupException expected) {
        }
        // A mode value other than the known ones is refused.
        props.setProperty(GeoIPLookup.GEO_LOOKUP_MODE, "other");
        try {
            GeoIPLookup.initialize(props);
            fail("unknown mode");
        } catch (GeoLookupException expected) {
        }
    }

    @Test
    public void zipCodeFinderAndZipLookupUtils() throws Exception {
        ZipCodeFinder finder = new ZipCodeFinder(new File(dir, "LAT_LONG_GEOCODER.dat").getPath());
        // The nearest row by coordinates wins: 37.6,-122.3 is closest to 94065's 37.53,-122.24.
        assertEquals("94065", finder.getFiveDigitZipCode(37.6, -122.3));
        assertEquals("01719", finder.getFiveDigitZipCode(42.46, -71.349));
        assertEquals("78723", finder.getFiveDigitZipCode(30.3, -97.7));

        File csv = new File(dir, "zips.csv");
        // Quoted fields at positions 1, 9, 14 and 19 hold zip, city, region and area code; the
        // letters fill the other columns.
        write(csv, "1,\"94065\",a,b,c,d,e,f,g,\"Redwood City\",k,l,m,n,\"CA\",p,q,r,s,\"650\"\n"
                + "2,\"01719\",a,b,c,d,e,f,g,\"Boxborough\",k,l,m,n,\"MA\",p,q,r,s,\"978\"\n");
        ZipLookupUtils.getInstance().initGeoUtils(csv.getPath());
        GeoInfo geo = ZipLookupUtils.getGeoFromZip("01719");
        assertEquals("Boxborough", geo.getCity());
        assertEquals("MA", geo.getRegion());
        // Country and DMA are not in the rows, yet the test expects USA and an empty DMA.
        assertEquals("USA", geo.getCountry());
        assertEquals("978", geo.getAreaCode());
        assertEquals("", geo.getDMA());
        // Unknown and null zips both give null.
        assertNull(ZipLookupUtils.getGeoFromZip("99999"));
        assertNull(ZipLookupUtils.getGeoFromZip(null));
    }
}

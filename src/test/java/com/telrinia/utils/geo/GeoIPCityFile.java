/*
 * Builds a GeoIP City database in memory and writes it out. add follows the prefix bits of a CIDR
 * block down a binary tree of Node objects, creating nodes as needed and hanging the encoded
 * location on the last bit. write then flattens the tree in pre-order so the root is node 0, and
 * encodes each child as a node index, the no-location value, or an offset into the record area.
 * add calls chain, and write can follow any number of them.
 */
package com.telrinia.utils.geo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.maxmind.geoip.LookupService;

/**
 * Writes a small database in the legacy GeoIP City (revision 1) format: a binary tree over the
 * bits of IPv4 addresses, with 3-byte little-endian records, then the location records, then the
 * structure info at the end of the file.
 */
public class GeoIPCityFile {

    /**
     * Database type byte, written right after the three 0xFF bytes of the structure info.
     */
    private static final int CITY_EDITION_REV1 = 2;

    /** A node of the tree: two children, each a node or a location (null: no location). */
    private static class Node {
        /**
         * Index 0 is the child for a 0 bit and index 1 the child for a 1 bit; each holds a Node, a
         * location record as byte[], or null.
         */
        Object[] child = new Object[2];
    }

    private final Node root = new Node();

    /** Maps the addresses of a CIDR block, such as 10.0.0.0/8, to a location. */
    public GeoIPCityFile add(String cidr, String country, String region, String city, String postalCode,
            double latitude, double longitude, int metroCode, int areaCode) throws IOException {
        String[] parts = cidr.split("/");
        byte[] address = InetAddress.getByName(parts[0]).getAddress();
        int bits = Integer.parseInt(parts[1]);
        byte[] record = location(country, region, city, postalCode, latitude, longitude, metroCode, areaCode);
        Node node = root;
        for (int i = 0; i < bits; i++) {
            int bit = (address[i / 8] >> (7 - i % 8)) & 1;
            if (i == bits - 1) {
                node.child[bit] = record;
            } else {
                // A null child, or a record already on this path, is replaced by a new node.
                if (!(node.child[bit] instanceof Node)) node.child[bit] = new Node();
                node = (Node) node.child[bit];
            }
        }
        return this;
    }

    public void write(File file) throws IOException {
        List<Node> nodes = new ArrayList<Node>();
        collect(root, nodes);
        // The number of nodes is the segment count; every value from it upward marks a leaf rather
        // than a node.
        int segments = nodes.size();
        // the location records follow the tree; offset 0 stands for "no location"
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        records.write(0);
        ByteArrayOutputStream tree = new ByteArrayOutputStream();
        for (Node n : nodes) {
            for (Object c : n.child) {
                int value;
                if (c instanceof Node) {
                    // Pre-order index from collect, with the root at 0.
                    value = nodes.indexOf(c);
                } else if (c == null) {
                    // Points at offset 0 of the records, the single zero byte written above.
                    value = segments;
                } else {
                    // For example, with 20 nodes the first record, written after the leading zero
                    // byte, gets value 21. The next record gets 21 plus the first record's length.
                    value = segments + records.size();
                    records.write((byte[]) c);
                }
                // Each node takes six bytes: the 0-child and then the 1-child, each as three
                // little-endian bytes.
                writeLE(tree, value, 3);
            }
        }
        FileOutputStream out = new FileOutputStream(file);
        tree.writeTo(out);
        records.writeTo(out);
        out.write(new byte[] {0, 0, 0});
        out.write("GEO-133 test database".getBytes("US-ASCII"));
        // A reader finds the structure info by these three 0xFF bytes, then reads the edition byte
        // and the 3-byte segment count after them.
        out.write(new byte[] {-1, -1, -1, CITY_EDITION_REV1});
        writeLE(out, segments, 3);
        out.close();
    }

    private static void collect(Node n, List<Node> nodes) {
        // Parent before children, and the 0-child branch before the 1-child branch; the indices
        // write assigns depend on this order.
        nodes.add(n);
        for (Object c : n.child) {
            if (c instanceof Node) collect((Node) c, nodes);
        }
    }

    private static byte[] location(String country, String region, String city, String postalCode,
            double latitude, double longitude, int metroCode, int areaCode) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One byte: the position of the code in LookupService's own country table.
        b.write(countryIndex(country));
        for (String s : new String[] {region, city, postalCode}) {
            // Region, city and postal code are zero-terminated ISO-8859-1 strings. A null writes
            // only the terminator, as for Boxborough's postal code in the test.
            if (s != null) b.write(s.getBytes("ISO-8859-1"));
            b.write(0);
        }
        // Shifted by 180 and scaled by 10000 to fit a 3-byte unsigned field: 37.52 becomes
        // 2175200, and -122.25 becomes 577500.
        writeLE(b, (int) Math.round((latitude + 180) * 10000), 3);
        writeLE(b, (int) Math.round((longitude + 180) * 10000), 3);
        // Only US records carry the combined metro and area code; 807 and 650 give 807650.
        if ("US".equals(country)) writeLE(b, metroCode * 1000 + areaCode, 3);
        return b.toByteArray();
    }

    private static int countryIndex(String code) throws IOException {
        try {
            // Reads the library's private static countryCode array by reflection; any failure is
            // rethrown as IOException.
            Field f = LookupService.class.getDeclaredField("countryCode");
            f.setAccessible(true);
            return Arrays.asList((String[]) f.get(null)).indexOf(code);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void writeLE(java.io.OutputStream out, int value, int bytes) throws IOException {
        // Least significant byte first: 2175200 (0x2130E0) goes out as E0 30 21.
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xFF);
    }
}

package com.telrinia.utils.geo.maxmind.zipcode;

import com.telrinia.utils.geo.maxmind.zipcode.geometry.KDTree;
import com.telrinia.utils.geo.maxmind.zipcode.geometry.Point;
import com.telrinia.utils.geo.maxmind.zipcode.geometry.TaggedPoint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the data structure referred to retrieve the the zip code.
 * Wherever possible we should store the lat and long in the geo table.
 * 
 */
public class ZipCodeFinder {

	/**
	 * Built once in the constructor and only read afterwards.
	 */
	private KDTree _zipTree = null;

	public ZipCodeFinder(String zipFileName) throws IOException {
		// Construct the tree once and for all.
		List<Point> pointList = loadZipsFromFile(zipFileName);
		// An empty file, or one with only a header, leaves pointList empty. The KDTree constructor
		// then fails on points.get(0).
		this._zipTree = new KDTree(pointList);
	}

	/**
	 * The zip code lookup
	 * 
	 * @param latitude
	 *            Latitude of the point to look for
	 * @param longitude
	 *            Longitude of the point to look for
	 * @return 5 digit US zip code as a string
	 */
	public String getFiveDigitZipCode(double latitude, double longitude) {
		// Latitude is dimension 0 and longitude is dimension 1, the same order used when loading.
		// The match is by plain Euclidean distance over degrees.
		Point inPoint = new Point(latitude, longitude);
		KDTree.NeighborResult nr = _zipTree.lookup(inPoint);
		// The cast holds because loadZipsFromFile adds only TaggedPoint instances.
		return ((TaggedPoint) nr.point).getTag();
	}

	private List<Point> loadZipsFromFile(String fileName) throws IOException {
		List<Point> pointList = new ArrayList<Point>();
		BufferedReader inFile = null;
		inFile = new BufferedReader(new FileReader(fileName));
		// Read and discard the first row
		inFile.readLine();
		String line = inFile.readLine();
		while (line != null) {
			String fields[] = line.split("\t");
			// Lines with fewer than three tab-separated fields are skipped silently.
			if (fields.length > 2) {
				// Keeps the first five characters, so "94065-1234" becomes "94065". A shorter
				// field throws StringIndexOutOfBoundsException.
				String zip = fields[0].substring(0, 5);
				// A non-numeric coordinate throws NumberFormatException. It is not caught here and
				// escapes the constructor.
				double latitude = Double.parseDouble(fields[1]);
				double longitude = Double.parseDouble(fields[2]);
				pointList.add(new TaggedPoint(latitude, longitude, zip));
			}
			line = inFile.readLine();
		}
		return pointList;
	}

	/**
	 * This is only for testing purpose and needs to be in junit
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String fileName = "/Users/exampleuser/LogProcessor/LAT_LONG_GEOCODER.dat";
		ZipCodeFinder zcf = null;
		try {
			zcf = new ZipCodeFinder(fileName);
		} catch (IOException e) {
			System.out.println("IOException caught when loading the file");
		}
		System.out.println("Loaded successfully");
		double latitude = 530.6371;
		double longitude = 465.05487;
		String zip = zcf.getFiveDigitZipCode(latitude, longitude);
		System.out.println("Lat: " + latitude + "  Long: " + longitude
				+ "  ZIP: " + zip);
		System.out.println("Expected ZIP: 94065");
		latitude = 42.46;
		longitude = -71.349;
		zip = zcf.getFiveDigitZipCode(latitude, longitude);
		System.out.println("Lat: " + latitude + "  Long: " + longitude
				+ "  ZIP: " + zip);
		System.out.println("Expected ZIP: 01742");
		latitude = 30.3;
		longitude = -97.7;
		zip = zcf.getFiveDigitZipCode(latitude, longitude);
		System.out.println("Lat: " + latitude + "  Long: " + longitude
				+ "  ZIP: " + zip);
		System.out.println("Expected ZIP: 78723");
	}
}

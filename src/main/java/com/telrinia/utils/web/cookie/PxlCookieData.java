/*
 * Parses a decoded pixel cookie string into a header (identifier, version, date) and lines of
 * entries, and rebuilds that string in toString. Parsing splits the header on '_', splits the
 * fourth part into lines on '^', and splits each line into PxlCookieEntry objects on '-'. toString
 * joins the same fields with the same delimiters, so "TP_1_123_a-b^c" parses to lines [[a,b],[c]]
 * and prints back unchanged.
 */
package com.telrinia.utils.web.cookie;

import com.telrinia.utils.strings.StringTokenizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pixel cookie Data has following format:
 * <pre>
 * Identifier: is PIXEL_COOKIE_IDENTIFIER
 * Version: This is same as the cookie version
 * Date: when it was created, version specific
 * Lines: whatever is left
 * </pre>
 */
public class PxlCookieData {
	private static final char PXL_COOKIE_HEADER_DELIMITER = '_';
	private static final char PXL_COOKIE_ENTRY_DELIMITER = '-';
	private static final char PXL_COOKIE_LINE_DELIMITER = '^';
	private String identifier;
	private String version;
	private String date;
	/**
	 * Outer list holds one element per '^'-separated line and each inner list one entry per '-';
	 * null until parsed or set.
	 */
	private ArrayList<ArrayList<PxlCookieEntry>>  lines;

	/**
	 * Leaves lines null, so toString returns "" until setLines is called.
	 */
	public PxlCookieData(String version, String id, String date) {
		this.version = version;
		this.identifier = id;
		this.date = date;
	}

	/**
	 * Takes input string (in decoded form) and converts it into pxlCookieData
	 * @param cookieStr , after base 64 decoding.
	 * @throws CookieFormatException
	 */
	public PxlCookieData(String cookieStr)  throws CookieFormatException {
		if (cookieStr == null || "".equals(cookieStr)) {
			throw new CookieFormatException("Empty cookie string");
		}
		// String.split drops trailing empty strings, so "TP_1_123_" yields three parts and is
		// rejected below; parts after the fourth are not read.
		String[] parts = cookieStr.split(new Character(PXL_COOKIE_HEADER_DELIMITER).toString());
		if (parts != null && parts.length >= 4) {
			this.identifier = parts[0];
			this.version = parts[1];
			this.date = parts[2];
			StringTokenizer st = new StringTokenizer(parts[3], PXL_COOKIE_LINE_DELIMITER);
			ArrayList<String> tokens = st.getTokens();
			ArrayList<ArrayList<PxlCookieEntry>> lineDetails = new ArrayList<ArrayList<PxlCookieEntry>>();
			for (String line : tokens) {
				StringTokenizer lineTokenizer = new StringTokenizer(line, PXL_COOKIE_ENTRY_DELIMITER);
				ArrayList<String> entriesStr = lineTokenizer.getTokens();
				ArrayList<PxlCookieEntry> entries = new ArrayList<PxlCookieEntry>(entriesStr.size());
				for (String entryStr : entriesStr) {
					PxlCookieEntry _entry = new PxlCookieEntry(entryStr);
					entries.add(_entry);
				}
				lineDetails.add(entries);
			}
			this.lines = lineDetails;
		} else {
			throw new CookieFormatException("Invalid Cookie String Format for category. str = " + cookieStr);
		}
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public ArrayList<ArrayList<PxlCookieEntry>> getLines() {
		return lines;
	}

	public void setLines(ArrayList<ArrayList<PxlCookieEntry>>  lines) {
		this.lines = lines;
	}

	public String toString() {
		// Without lines no header is written either, so the result is the empty string.
		if (lines == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(identifier + PXL_COOKIE_HEADER_DELIMITER + version + PXL_COOKIE_HEADER_DELIMITER + date + PXL_COOKIE_HEADER_DELIMITER);
		boolean done_one = false;
		Iterator<ArrayList<PxlCookieEntry>> lineIterator = lines.iterator();
		while (lineIterator.hasNext()) {
			List<PxlCookieEntry> lineEntry = lineIterator.next();
			// The '^' goes before every line after the first one written, so no delimiter leads or
			// trails.
			if (done_one) {
				sb.append(PXL_COOKIE_LINE_DELIMITER);
			}
			boolean done_one1 = false;
			if (lineEntry == null) {
				// A null line adds nothing and does not set done_one, so a leading null line adds
				// no delimiter.
				continue;
			}
			for (PxlCookieEntry _entry : lineEntry) {
				// Null entries are skipped without a '-', keeping neighbouring entries joined by
				// exactly one delimiter.
				if (_entry == null) {
					continue;
				}
				if (done_one1) {
					sb.append(PXL_COOKIE_ENTRY_DELIMITER);
				}
				sb.append(_entry.toString());
				done_one1 = true;
			}
			done_one = true;
		}
		return sb.toString();
	}
}

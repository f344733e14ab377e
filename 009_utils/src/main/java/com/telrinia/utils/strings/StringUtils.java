/*
 * Converts between strings and byte arrays that hold two bytes per char, low byte first, and
 * passes null through as null.
 */
package com.telrinia.utils.strings;

public class StringUtils {
	public static byte[] getBytes(String str) {
		if (str == null) {
			return null;
		}
		char[] cin = new char[str.length()];
		str.getChars(0, cin.length, cin, 0);
		// Each char takes two bytes, so 'A' (0x41) becomes 0x41, 0x00.
		byte[] x = new byte[cin.length << 1];
		for (int i = 0; i < cin.length; i++) {
			int k = (int)cin[i];
			int j = i << 1;
			x[j] = (byte)k;
			x[j+1] = (byte)(k >> 8);
		}
		return x;
	}
	public static String readString(byte[] bin) {
		if (bin == null) {
			return null;
		}
		return new String(readCharArr(bin, 0, bin.length));
	}
	public static char[] readCharArr(byte[] bin, int start, int size) {
		if (bin == null) {
			return null;
		}
		// start and size count bytes, so size/2 chars are produced.
		char[] cout = new char[(size / 2)];
		for (int i = start; i < start+size; i+=2) {
			// mask both bytes so the low byte's sign bit does not spill into the high byte
			int k = ((((int)bin[i+1]) & 0xFF) << 8) | (((int)bin[i]) & 0xFF);
			cout[(i - start) >> 1] = (char)k;
		}
		return cout;
	}
}

package com.telrinia.utils.strings;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class provides static functions to do conversions between a byte array and a string. 
 * 
 * 
 * 
 */
public class StringUtils {
	
	/**
	 * Each character of the input string takes 2 bytes in the output.
	 * In each pair of bytes the less significant byte is stored first.
	 * @param str - the input string to convert.
	 * @return the array of bytes which corresponds to the given string.
	 */
	public static byte [] getBytes (String str) {
		if (str == null) {
			return null;
			}
		char [] cin = new char [str.length ()];
		str.getChars (0, cin.length, cin, 0);
		// Little-endian pairs: 'A' becomes 0x41 0x00. Surrogate chars are written as they are, two
		// bytes each.
		byte [] x = new byte [cin.length * 2];
		
		for (int i = 0; i < cin.length; i++) {
			int k = cin [i];
			int j = i << 1;
			x [j] = (byte) k;
			x [j + 1] = (byte) (k >> 8);
			}
		
		return x;
		}
	
	
	// The opposite of getBytes() function.
	public static String readString (byte [] bin) {
		
		if (bin == null) {
			return null;
			} 
		  
		return new String (readCharArr (bin, 0, bin.length));
		}
	
	
	public static char[] readCharArr (byte [] bin, int start, int size) {
	
		if (bin == null) {
			return null;
			} 
		  
	  	// size is in bytes and should be even; an odd size makes the last pass write past cout.
	  	char [] cout = new char [size / 2];
	  	for (int i = start; i < start + size; i += 2) {
	  		// mask to avoid sign extension of the byte values
	  		int k = ((bin [i + 1] & 0xFF) << 8) | (bin [i] & 0xFF);
	  		cout [(i - start) >> 1] = (char) (k);
		  	}
	  	return cout;
	  }
	
	// Returns Stack trace of the passed error as a string
	public static String getStackTraceAsString(Throwable ex)
	{		
		StringWriter strWriter = new StringWriter();
		// A PrintWriter over a Writer adds no buffer of its own, so the trace is in strWriter
		// without a flush.
		PrintWriter prtWriter = new PrintWriter(strWriter);
		ex.printStackTrace(prtWriter);
		StringBuffer error = strWriter.getBuffer();
		return error.toString();
	}
}

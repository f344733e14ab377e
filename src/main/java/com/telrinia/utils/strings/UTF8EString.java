/*
 * Holds UTF-8 bytes as an EString and reads them as codepoints, decoding each lead byte by its
 * high bits, including 5- and 6-byte forms. get and length rely on static helpers that all
 * classify lead bytes with the same masks. get remembers the byte offset of the next character, so
 * reading indexes in ascending order avoids rescanning from the start.
 */
package com.telrinia.utils.strings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class UTF8EString extends EString {

    // public constructors
    public UTF8EString(byte[] utf8_string) {
	super(4,utf8_string);
    }

    public UTF8EString(String string) {
	super(4,stringToUTF8(string));
    }

    // String-like methods
    @Override
    public int get(int index) throws IndexOutOfBoundsException {
	if(index < 0) 
	    throw new IndexOutOfBoundsException();

	int offset;
	// The cache holds the index after the last read and that character's byte offset, so get(i)
	// followed by get(i+1) needs no scan.
	if(index == _cached_index) {
	    offset = _cached_offset;
	}
	else {
	    // The scan starts at 0, so the relative byte count it returns is also the absolute offset.
	    offset = utf8Offset(_raw_string,index);
	}

	int codepoint = utf8Codepoint(_raw_string,offset);

	int next_offset = offset + utf8CharLength(_raw_string,offset);

	_cached_index = index+1;
	_cached_offset = next_offset;

	return codepoint;
    }

    @Override
    public int length() {
	// -1 marks the length as not yet computed, and the first call stores the count for later
	// calls.
	if(_length < 0) {
	    _length = utf8Length(_raw_string,0); // set _length;
	}
	return _length;
    }


    // CharSequence-like methods
    @Override
    public UTF8EStringCharSequence getSequence() {
	return new UTF8EStringCharSequence(this,0,length());
    }

    @Override
    public UTF8EStringCharSequence getSequence(int start, int end) 
	throws IndexOutOfBoundsException
    {
	return new UTF8EStringCharSequence(this,start,end);
    }

    // EString methods
    @Override
    public int getNaturalEncodingSize() {
	// Gives 8, 16 or 32 bits, depending on the widest codepoint in the bytes.
	return utf8EncodingSize(_raw_string);
    }

    @Override
    public int getMinimumEncodingSize() {
	return utf8EncodingSize(_raw_string); // XXX TODO - overlong encodings
    }

    // UTF8EString methods
    @Override
    public ByteString toUCS8() {
	return toByteString(utf8ToUCS8(_raw_string));
    }

    @Override
    public ByteString toUCS16BE() {
	return toByteString(utf8ToUCS16BE(_raw_string));
    }

    @Override
    public  ByteString toUCS32BE() {
	throw new RuntimeException("toUCS32BE not implemented yet");
    }

    // public utility methods
    public static byte[] stringToUTF8(String s) {
	try {
	    // UTF-8 is a charset every Java platform must support, so the catch exists only for the
	    // checked exception.
	    return s.getBytes("UTF-8");
	}
	catch (Exception e) {
	    throw new RuntimeException("cannot convert to utf8?");
	}

    }
 
    public static String utf8ToString(byte[] utf8) {
	try {
	    return new String(utf8,"UTF-8");
	}
	catch (Exception e) {
	}

	// Fallback that decodes with the shared Charset instead of the String constructor.
	ByteBuffer bb = ByteBuffer.wrap(utf8);
	CharBuffer cb = utf8_charset.decode(bb);
	assert cb.hasArray();
	return new String(cb.array());
    }

    public static byte[] utf8ToUCS8(byte[] utf8) {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	int n = utf8.length;
	for(int i = 0; i < n; i++) {
	    final byte b = utf8[i];
	    // Codepoints up to 0xFF are written as one byte each, and longer sequences are dropped.
	    if((b & 0xFF) < 0x80) {
		// 0xxxxxxx exports as non-multibyte utf8 encoding.
		out.write(b);
	    }
	    else if((b & 0xE0) == 0xC0) { // 2-byte utf8 encoding 110xxxxx 10xxxxxx
		assert (b & 0x1C) == 0; // codepoint must fit in 8 bits
		assert(i + 1 < n); // shouldn't run out of bytes
		final byte b2 = utf8[++i];
		// Rebuilds the codepoint from 2 low bits of the lead and 6 bits of the follow byte: C3 A9
		// gives 0xC0 | 0x29 = 0xE9.
		out.write( ((b & 0x03) << 6)  | (b2 & 0x3F));
	    }
	    else if((b & 0xF0) == 0xE0) { // 3-byte utf8 encoding, 1 codepoint doesn't fit in ucs8
		// Adding 2 plus the loop's own increment passes the whole 3-byte sequence. The later
		// branches work the same way.
		i+=2; // skip it
	    }
	    else if((b & 0xF8) == 0xF0) { // 4-byte encoding
		i+=3; // skip
	    }
	    else if((b & 0xFC) == 0xF8) { // 5-byte encoding
		i+=4; // skip
	    }
	    else if((b & 0xFE) == 0xFC) { // 6-byte encoding
		i+=5; // skip
	    }
	}
	return out.toByteArray();
    }

    public static byte[] utf8ToUCS16BE(byte[] utf8) {
	try {
	    String s = new String(utf8,"UTF-8");
	    return s.getBytes("UTF-16BE");
	} catch (Exception e) {
	    String s = utf8ToString(utf8);
	    try {
		return s.getBytes("UTF-16BE");
	    } catch (Exception e2) {
		e2.printStackTrace();
		System.exit(1);
		return null;
	    }
	}
    }

    /**
     * Scans lead bytes only and returns the smallest of 8, 16 or 32 bits that holds every
     * codepoint.
     */
    public static int utf8EncodingSize(byte[] utf8) {
	int n = utf8.length;
	int max_needed = 8; // byte
	for(int i = 0; i < n; i++) {
	    byte b = utf8[i];
	    if((b & 0xFF) < 0x80) continue; // valid utf8-encoding, but non-multibyte codepoint
	    if((b & 0xE0) == 0xC0) {
		// utf8-encoding 110xxxxx 10xxxxxx
		if((b&0x1C) != 0x00) { // codepoint above 0xFF
		    max_needed = Math.max(max_needed,16);
		}
		i+=1; // skip the continuation byte. NB - for loop iterates too.
	    }
	    else if((b & 0xF0) == 0xE0) {
		max_needed = Math.max(max_needed,16);
		i+=2;
	    }
	    else if((b & 0xF8) == 0xF0) {
		max_needed = Math.max(max_needed,32);
		i+=3;
	    }
	    else if((b & 0xFC) == 0xF8) {
		max_needed = Math.max(max_needed,32);
		i+=4;
	    }
	    else if((b & 0xFE) == 0xFC) {
		max_needed = Math.max(max_needed,32);
		i+=5;
	    }
	}
	return max_needed;
    }

    public static int utf8Length(byte[] utf8) {
	return utf8Length(utf8,0);
    }

    /**
     * Counts one character per lead byte and skips the continuation bytes it implies. A truncated
     * sequence at the end still counts as one.
     */
    public static int utf8Length(byte[] utf8,int offset) {
	int n = utf8.length;
	int len = 0;
	for(int i = offset; i < n; i++) {
	    byte b = utf8[i];
	    if((b & 0xFF) >= 0x80) {
		if((b & 0xE0) == 0xC0) {
		    i+=1; // skip the continuation byte. NB - for loop iterates too.
		}
		else if((b & 0xF0) == 0xE0) {
		    i+=2;
		}
		else if((b & 0xF8) == 0xF0) {
		    i+=3;
		}
		else if((b & 0xFC) == 0xF8) {
		    i+=4;
		}
		else if((b & 0xFE) == 0xFC) {
		    i+=5;
		}
	    }
	    len += 1;
	}
	return len;
    }

    public static int utf8Offset(byte[] utf8, int nth) {
	return utf8Offset(utf8,nth,0);
    }

    /**
     * Steps over nth characters from offset, stopping at the end of the array, and returns the
     * bytes walked rather than an absolute position: for bytes 61 C3 A9 62 with nth 2 it returns
     * 1+2 = 3.
     */
    public static int utf8Offset(byte[] utf8, int nth, int offset) {
	int n = utf8.length;
	int start_offset = offset;
	for(;offset < n && nth > 0;nth--) {
	    offset += utf8CharLength(utf8,offset);
	}
	return offset - start_offset;
    }

    public static int utf8Codepoint(byte[] utf8, int offset) {
	int i = offset;
	byte b = utf8[i]; // 0th byte, for single-byte codepoints, load the value
	int n = 0;
	int cp = 0;
	// A byte below 0x80 is non-negative, so it is already the codepoint.
	if((b & 0xFF) < 0x80) return b;
	if((b & 0xE0) == 0xC0) {
	    cp = (b & 0x1f);
	    n = 1;
	}
	else if((b & 0xF0) == 0xE0) {
	    cp = (b & 0x0f);
	    n = 2;
	}
	else if((b & 0xF8) == 0xF0) {
	    cp = (b & 0x07);
	    n = 3;
	}
	else if((b & 0xFC) == 0xF8) {
	    cp = (b & 0x03);
	    n = 4;
	}
	else if((b & 0xFE) == 0xFC) {
	    cp = (b & 0x01);
	    n = 5;
	}
	// Each continuation byte appends its low 6 bits: E2 82 AC gives 0x2, then 0x82, then 0x20AC.
	while(n > 0) {
	    cp <<= 6;
	    cp |= (0x3F & utf8[++i]);
	    n -= 1;
	}
	return cp;
    }

    public static int utf8CharLength(byte[] utf8,int offset) {
	byte b = utf8[offset];
	if((b & 0xFF) < 0x80) return 1;
	if((b & 0xE0) == 0xC0) {
	    return 2;
	}
	else if((b & 0xF0) == 0xE0) {
	    return 3;
	}
	else if((b & 0xF8) == 0xF0) {
	    return 4;
	}
	else if((b & 0xFC) == 0xF8) {
	    return 5;
	}
	else if((b & 0xFE) == 0xFC) {
	    return 6;
	}
	// Continuation bytes and 0xFE/0xFF match no lead pattern and give 0.
	return 0;
    }

    public static byte[] usvToUTF8(int usv) {
	// toChars yields a surrogate pair for codepoints above 0xFFFF, so the charset encodes them as
	// one 4-byte sequence.
	char[] chars = Character.toChars(usv);
	CharBuffer cb = CharBuffer.wrap(chars);
	ByteBuffer bb = utf8_charset.encode(cb);
	return bb.array();
    }

    public static final Charset utf8_charset = Charset.forName("UTF-8");
    
    /**
     * -1 in each of these fields means not yet known.
     */
    private int _length = -1;
    private int _cached_index   = -1;
    private int _cached_offset  = -1;

}

package com.telrinia.utils.strings;

import java.util.Arrays;

/**
 * A string held as a raw byte array together with an encoding tag
 * (UCS8, UCS16BE, or UCS8-or-UCS16BE selected by a leading 0xFF byte).
 */
public class EString implements Comparable<EString> {
    /**
     * Encoding tags; ENCODE_MAX is one past the last valid tag and bounds the constructor assert.
     */
    public static final int ENCODE_UNKNOWN = 0;
    public static final int ENCODE_UCS8 = 1;
    public static final int ENCODE_UCS16BE = 2;
    public static final int ENCODE_UCS8OR16BE = 3;
    public static final int ENCODE_UTF8 = 4;
    public static final int ENCODE_MAX = 5;

    final int _encoding;
    final byte[] _raw_string;

    /**
     * Creates a string object from a byte array.  The encoding
     * of the byte array must be passed in.
     */
    public EString(int encoding, byte[] raw_string) {
        // Checked only when assertions are on. Tags with no case in the switches below (UNKNOWN,
        // UTF8, or any out-of-range value) make get, length and the size methods throw "badly
        // encoded EString".
        assert ((encoding >= ENCODE_UNKNOWN) && (encoding < ENCODE_MAX));
        _encoding = encoding;
        // Cloned so later writes to the caller's array cannot change this string. getRawString
        // hands this copy to views without copying it again.
        _raw_string = raw_string.clone();
    }

    /**
     * Creates a string object from a Java string, stored as UCS16BE.
     */
    public EString(String str) {
        _encoding = ENCODE_UCS16BE;
        byte[] tmp_string;
        try {
            // getBytes returns a fresh array, so no clone is needed. Every JVM supports UTF-16BE,
            // so the catch only satisfies the checked exception.
            tmp_string = str.getBytes("UTF-16BE");
        } catch (Exception e) {
            throw new RuntimeException("can't encode java string as utf-16be");
        }
        _raw_string = tmp_string;
    }

    public int getEncoding() { return _encoding; }

    /**
     * Returns the internal array itself. EStringCharSequence views read it directly, so callers
     * must not write to it.
     */
    byte[] getRawString() {
        return _raw_string;
    }

    /**
     * Return the byte sequence corresponding to this string
     * in its current encoding.
     */
    public ByteString getByteString() {
        // toByteString wraps the array without copying, so the ByteString shares this string's
        // bytes.
        return toByteString(_raw_string);
    }

    /**
     * Returns the character located at the array index position.
     *
     * @param   index      The position of the desired character.
     */
    public int get(int index) throws IndexOutOfBoundsException {
        // Returns a code unit, not a combined code point. In UCS16BE a surrogate pair reads as two
        // separate values.
        switch (_encoding) {
            case ENCODE_UCS8:
                return _raw_string[index] & 0xff;
            case ENCODE_UCS16BE: {
                int i = index * 2;
                return (_raw_string[i] & 0xff) << 8
                     | (_raw_string[i+1] & 0xff);
            }
            case ENCODE_UCS8OR16BE:
                if (ucs8_or_16_is_8_p()) {
                    return _raw_string[index] & 0xff;
                } else {
                    // The +1 skips the leading 0xFF mark, so index 2 reads bytes 5 and 6.
                    int i = index * 2 + 1;
                    return (_raw_string[i] & 0xff) << 8
                        | (_raw_string[i+1] & 0xff);
                }
            default:
                throw new RuntimeException("badly encoded EString");
        }
    }

    /**
     * Returns the length of this EString object in characters.
     */
    public int length() {
        return length(_encoding, _raw_string);
    }

    /**
     * Returns a view of this EString that can be used
     * as a CharSequence.
     */
    public EStringCharSequence getSequence() {
        return new EStringCharSequence(this, 0, length());
    }

    /**
     * Returns a view of the given range of this EString that can be
     * used as a CharSequence.
     */
    public EStringCharSequence getSequence(int start, int end)
        throws IndexOutOfBoundsException {
        return new EStringCharSequence(this, start, end);
    }

    /**
     * UCS16 content is decoded directly as chars; everything else
     * is built one code point at a time.
     */
    public String toString() {
        switch (_encoding) {
            case ENCODE_UCS16BE: {
                // ByteBuffer is big-endian by default, so asCharBuffer reads the bytes as UCS16BE
                // with no conversion.
                java.nio.ByteBuffer bb =
                    java.nio.ByteBuffer.wrap(_raw_string);
                java.nio.CharBuffer cb = bb.asCharBuffer();
                return cb.toString();
            }
            case ENCODE_UCS8OR16BE:
                if (ucs8_or_16_is_8_p()) {
                    break;
                } else {
                    // Starts at offset 1 to skip the 0xFF mark; the CharBuffer begins at the
                    // buffer's position.
                    java.nio.ByteBuffer bb =
                        java.nio.ByteBuffer.wrap(_raw_string, 1,
                                _raw_string.length - 1);
                    java.nio.CharBuffer cb = bb.asCharBuffer();
                    return cb.toString();
                }
            default:
                break;
        }
        // UCS8 and 8-bit UCS8OR16BE end up here. length and get are overridable, so a subclass
        // with its own encoding reuses this loop.
        int len = this.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; ++i) {
            sb.appendCodePoint(this.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns the native size of the underlying string encoding,
     * in bits.
     */
    public int getNaturalEncodingSize() {
        switch (_encoding) {
            case ENCODE_UCS8:
                return 8;
            case ENCODE_UCS16BE:
                return 16;
            case ENCODE_UCS8OR16BE:
                if (ucs8_or_16_is_8_p()) {
                    return 8;
                } else {
                    return 16;
                }
            default:
                throw new RuntimeException("badly encoded EString");
        }
    }

    /**
     * Returns the minimum size of the underlying string encoding,
     * in bits.
     */
    public int getMinimumEncodingSize() {
        switch (_encoding) {
            case ENCODE_UCS8:
                return 8;
            case ENCODE_UCS16BE:
                return 16;
            case ENCODE_UCS8OR16BE:
                if (ucs8_or_16_is_8_p()) {
                    return 8;
                } else {
                    return 16;
                }
            default:
                throw new RuntimeException("badly encoded EString");
        }
    }

    /**
     * Returns the byte sequence corresponding to this string
     * in an UCS8 encoding.  Not implemented for UCS16BE content.
     */
    public ByteString toUCS8() {
        switch (_encoding) {
            case ENCODE_UCS8:
                return toByteString(_raw_string);
            case ENCODE_UCS16BE:
                throw new RuntimeException("not implemented yet");
            case ENCODE_UCS8OR16BE:
                if (ucs8_or_16_is_8_p()) {
                    return toByteString(_raw_string);
                } else {
                    throw new RuntimeException("not implemented yet");
                }
            default:
                throw new RuntimeException("badly encoded EString");
        }
    }

    /**
     * Widens the UCS8 raw string to UCS16BE by prefixing each byte
     * with a zero byte.
     */
    protected ByteString ucs8ToUCS16BE() {
        // Each byte gains a zero high byte, so 0x41 becomes 0x00 0x41 and the result is exactly
        // twice as long.
        int len = _raw_string.length; /* surrogates not allowed in UCS8 */
        byte[] ucs16 = new byte[2 * len];
        int i = 0; /* counter into smaller string */
        int j = 0; /* counter into larger string */
        while (i < len) {
            ucs16[j++] = 0;
            ucs16[j++] = _raw_string[i++];
        }
        return toByteString(ucs16);
    }

    /**
     * Returns the byte sequence corresponding to this string
     * in an UCS16BE encoding.
     */
    public ByteString toUCS16BE() {
        switch (_encoding) {
            case ENCODE_UCS8:
                return ucs8ToUCS16BE();
            case ENCODE_UCS16BE:
                return toByteString(_raw_string);
            case ENCODE_UCS8OR16BE:
                if (ucs8_or_16_is_8_p()) {
                    return ucs8ToUCS16BE();
                } else {
                    // Copies from offset 1 so the ByteString holds only the character bytes,
                    // without the 0xFF mark.
                    java.nio.ByteBuffer bb =
                        java.nio.ByteBuffer.wrap(Arrays.copyOfRange(_raw_string, 1,
                                _raw_string.length));
                    return new ByteString(bb);
                }
            default:
                throw new RuntimeException("badly encoded EString");
        }
    }

    public ByteString toUCS32BE() {
        throw new RuntimeException("toUCS32BE not implemented yet");
    }

    public int hashCode() {
        return Arrays.hashCode(_raw_string);
    }

    /**
     * This comparison is really only intended for hash table
     * like situations
     */
    public boolean equals(EString es) {
        if(es == null)
            return false;
        // With the same tag, byte equality is character equality. The per-character walk is only
        // needed across tags.
        if (_encoding == es._encoding)
            return Arrays.equals(_raw_string, es._raw_string);
        return (EString.compareEstrings(this, es) == 0);
    }

    public boolean equalsString(CharSequence s2) {
        if (s2 == null)
            throw new NullPointerException();
        int len1 = this.length();
        int len2 = s2.length();
        if (len1 != len2)
            return(false);
        for (int i = 0; i < len1; ++i) {
            int c1 = this.get(i);
            // Compares against UTF-16 code units, so a supplementary character in s2 takes two
            // positions.
            int c2 = s2.charAt(i) & 0xffff;
            if (c1 != c2)
                return false;
        }
        return true;
    }

    public boolean equalsStringIgnoreCase(CharSequence s2) {
        if (s2 == null)
            throw new NullPointerException();
        int len1 = this.length();
        int len2 = s2.length();
        if (len1 != len2)
            return(false);
        for (int i = 0; i < len1; ++i) {
            int c1 = this.get(i);
            int c2 = s2.charAt(i) & 0xffff;
            if (c1 != c2) {
                // Both case mappings are tried, as String.regionMatches does with ignoreCase,
                // because some characters match in only one direction.
                if ((java.lang.Character.toUpperCase(c1)
                            != java.lang.Character.toUpperCase(c2))
                        && (java.lang.Character.toLowerCase(c1)
                            != java.lang.Character.toLowerCase(c2)))
                    return false;
            }
        }
        return true;
    }

    /**
     * Same encodings are compared bytewise; mismatched encodings
     * are compared character by character.
     */
    public int compareTo(EString es) {
        if (es == null)
            throw new NullPointerException();
        // ByteBuffer.compareTo compares bytes as signed values, so bytes 0x80 and above order
        // before 0x7F here. The cross-encoding path compares unsigned characters.
        if (_encoding == es._encoding)
            return compareBytes(_raw_string, es._raw_string);
        return compareEstrings(this, es);
    }

    /**
     * Returns a negative number if b1 < b2, 0 if b1 == b2,
     * or a positive number if b1 > b2
     */
    public static int compareBytes(byte[] b1, byte[] b2) {
        java.nio.ByteBuffer bb1 = java.nio.ByteBuffer.wrap(b1);
        java.nio.ByteBuffer bb2 = java.nio.ByteBuffer.wrap(b2);
        return bb1.compareTo(bb2);
    }

    /**
     * If there is a character mismatch, then the mismatch
     * results in an immediate result regardless of the length
     * of the strings.
     */
    public static int compareEstrings(EString e1, EString e2) {
        int len1 = e1.length();
        int len2 = e2.length();
        for (int i = 0; i < len1 && i < len2; ++i) {
            int c1 = e1.get(i);
            int c2 = e2.get(i);
            // Characters are non-negative ints, so the difference cannot overflow.
            if (c1 != c2)
                return c1 - c2;
        }
        // Reached only when one string is a prefix of the other; the shorter one orders first.
        return len1 - len2;
    }

    /**
     * Returns true if the two character sequences are equal, false
     * if not.
     */
    public static boolean equalSequences(CharSequence s1, CharSequence s2) {
        int len1 = s1.length();
        int len2 = s2.length();
        if (len1 != len2)
            return(false);
        for (int i = 0; i < len1; ++i) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(i);
            if (c1 != c2)
                return false;
        }
        return true;
    }

    /**
     * Creates a byte array from the low byte of each char.
     */
    public static byte[] stringToASCII(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < s.length(); ++i) {
            // Keeps only the low byte, so U+0141 becomes 0x41.
            bytes[i] = (byte)s.charAt(i);
        }
        return bytes;
    }

    /**
     * Creates a string from a UCS8 byte array.  Note that ENCODE_UCS8
     * can encode arrays with values up to 255 as well as just 127, so
     * be careful.
     */
    public static String ucs8ToString(byte[] ucs8) {
    	StringBuilder sb = new StringBuilder();

    	for (int i = 0; i < ucs8.length; ++i) {
    		// Masking stops sign extension, so byte 0xE9 becomes U+00E9, not U+FFE9.
    		char c = (char)((int)ucs8[i] & 0xff);
    		sb.append(c);
    	}
    	return sb.toString();
    }
    
    /**
     * A leading 0xFF byte marks UCS16 content; anything else is UCS8.
     */
    protected boolean ucs8_or_16_is_8_p() {
        // test the first byte
        return (_raw_string[0] & 0xff) != 0xff;
    }

    /**
     * A leading 0xFF byte marks UCS16 content; anything else is UCS8.
     */
    protected static boolean ucs8_or_16_is_8_p(byte[] s) {
        // test the first byte
        return (s[0] & 0xff) != 0xff;
    }

    /**
     * Wraps the byte array in a ByteString without copying it.
     */
    protected static ByteString toByteString(byte[] buf) {
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(buf);
        return new ByteString(bb);
    }

    /**
     * Returns the number of characters held in a byte array of the
     * given encoding.
     */
    public static int length(int encoding, byte[] str) {
        switch (encoding) {
            case ENCODE_UCS8:
                return str.length;
            case ENCODE_UCS16BE:
                // An odd trailing byte is dropped: 5 bytes give 2 characters.
                return str.length / 2;
            case ENCODE_UCS8OR16BE:
                // The empty check must come first because the marker test reads byte 0. An empty
                // array holds 0 characters.
                if (str.length == 0 || ucs8_or_16_is_8_p(str)) {
                    return str.length;
                } else {
                    // The mark byte is not a character: 7 bytes give (7 - 1) / 2 = 3.
                    return (str.length - 1) / 2;
                }
            default:
                throw new RuntimeException("badly encoded EString");
        }
    }
}

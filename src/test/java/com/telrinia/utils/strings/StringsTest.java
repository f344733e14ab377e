/*
 * Checks the string utilities. It covers Base64 in standard and URL-safe forms, Triple DES and AES
 * round trips, a tokenizer that keeps empty fields, and the encoded-string types UTF8EString and
 * EString. Those types are compared with java.lang.String code point by code point, through
 * subsequences, regex matching and the bytes behind a slice.
 */
package com.telrinia.utils.strings;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class StringsTest {

    @Test
    public void base64RoundTripsStandardAndUrlSafe() throws Exception {
        // Uses the standard alphabet with '=' padding: eleven bytes end in one pad character.
        assertEquals("aGVsbG8gd29ybGQ=", Base64.encodeString("hello world"));
        assertEquals("hello world", Base64.decodeString("aGVsbG8gd29ybGQ="));

        // The bits 111110 111111 111110 111111 give indices 62, 63, 62, 63, which are "+/+/" in
        // the standard alphabet. The byte 1 then gives "AQ".
        byte[] data = { (byte) 0xfb, (byte) 0xff, (byte) 0xbf, 1 };
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // With these flags the output uses '-' and '_' and has no '=' padding, as the expected
        // "-_-_AQ" shows; decoding with the same flags restores the bytes.
        Base64.encode(new ByteArrayInputStream(data), encoded, true, false);
        assertEquals("-_-_AQ", encoded.toString("utf-8"));
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        Base64.decode(new ByteArrayInputStream(encoded.toByteArray()), decoded, true, false);
        assertArrayEquals(data, decoded.toByteArray());
    }

    @Test
    public void base64RejectsBadInput() {
        // A character outside the alphabet and a seven-character input, not a multiple of four,
        // both give null.
        assertNull(Base64.decodeString("aGVs\u00e9"));
        assertNull(Base64.decodeString("aGVsbG8"));
    }

    @Test
    public void tripleDESThroughBase64() throws Exception {
        // The text includes a non-ASCII char, so the round trip also covers its character
        // encoding.
        String encrypted = Base64.encryptTripleDES("secret text \u00e9");
        assertNotEquals("secret text \u00e9", encrypted);
        assertEquals("secret text \u00e9", Base64.decryptTripleDES(encrypted));
    }

    @Test
    public void aesRoundTrip() throws Exception {
        byte[] iv = new byte[16];
        byte[] plain = "attack at dawn".getBytes("UTF-8");
        // Covers both forms: an explicit IV passed to encrypt and decrypt, and the one-argument
        // pair.
        byte[] encrypted = AES.encrypt(plain, iv);
        assertFalse(Arrays.equals(plain, encrypted));
        assertArrayEquals(plain, AES.decrypt(encrypted, iv));
        assertArrayEquals(plain, AES.decrypt(AES.encrypt(plain)));
    }

    @Test
    public void tokenizerKeepsEmptyFields() {
        // Two separators in a row and a trailing separator each yield an empty token; empty input
        // yields one empty token.
        assertEquals(Arrays.asList("a", "", "b", ""), new StringTokenizer("a\t\tb\t", '\t').getTokens());
        assertEquals(Arrays.asList(""), new StringTokenizer("", ',').getTokens());
    }

    @Test
    public void utf8EStringMatchesString() {
        // Mixes 1-, 2-, 3- and 4-byte UTF-8 characters. The surrogate pair makes s.length() 6
        // while there are 5 code points, which is what es.length() must return.
        String s = "a\u00e9\u4e2d\ud83d\ude00z";
        UTF8EString es = new UTF8EString(s);
        assertEquals(s.codePointCount(0, s.length()), es.length());
        int i = 0;
        // Steps the offset by charCount, so the surrogate pair is taken whole while i, the
        // code-point index into es, advances by one.
        for (int offset = 0; offset < s.length(); offset += Character.charCount(s.codePointAt(offset))) {
            assertEquals(s.codePointAt(offset), es.get(i++));
        }
        assertEquals(s, es.toString());
        assertEquals(s, UTF8EString.utf8ToString(UTF8EString.stringToUTF8(s)));
    }

    /**
     * Copies a ByteString into a new array one byte at a time through length and get.
     */
    static byte[] bytes(ByteString bs) {
        byte[] b = new byte[bs.length()];
        for (int i = 0; i < b.length; i++) b[i] = bs.get(i);
        return b;
    }

    @Test
    public void utf8EStringSubSequencesAndRegexGroups() throws Exception {
        String s = "na\u00efve \u2615 \u4e2d!";
        UTF8EStringCharSequence seq = new UTF8EString(s).getSequence();
        // Indices count code points: n0 a1 ï2 v3 e4 space5 ☕6 space7 中8 !9, so the range 6 to 9 is
        // "☕ 中".
        assertEquals("\u2615 \u4e2d", seq.subSequence(6, 9).toString());
        // The regex runs on the code-point sequence. Starting at "naïve", the char after "☕" is a
        // space, not '!', so the first match starts at ☕.
        Matcher m = Pattern.compile("(\\S+) (\\S+)!").matcher(seq);
        assertTrue(m.find());
        assertEquals("\u2615", m.group(1));
        assertEquals("\u4e2d", m.group(2));
    }

    @Test
    public void eStringSequenceBytesAreTheirRange() throws Exception {
        // Code points 1 to 5 are "aïve", and the slice's bytes decode as exactly that UTF-8 range.
        assertEquals("a\u00efve", new String(bytes(new UTF8EString("na\u00efve \u2615 \u4e2d!").getSequence(1, 5).getByteString()), "UTF-8"));
        // An EString built from a String gives UTF-16BE bytes here; chars 1 to 4 of "Grüße" are
        // "rüß".
        assertEquals("r\u00fc\u00df", new String(bytes(new EString("Gr\u00fc\u00dfe").getSequence(1, 4).getByteString()), "UTF-16BE"));
        byte[] utf16 = "\u4e2d\u6587\u5b57".getBytes("UTF-16BE");
        byte[] raw = new byte[utf16.length + 1];
        raw[0] = (byte) 0xff; // the 16-bit form's mark, then UTF-16BE
        System.arraycopy(utf16, 0, raw, 1, utf16.length);
        EString wide = new EString(EString.ENCODE_UCS8OR16BE, raw);
        // The mark byte is not counted as a code point: index 0 is 中, so 1 to 3 is 文字.
        assertEquals("\u6587\u5b57", wide.getSequence(1, 3).toString());
        // The slice's bytes, fed back with the same encoding, rebuild the same text on their own.
        assertEquals("\u6587\u5b57", new EString(EString.ENCODE_UCS8OR16BE, bytes(wide.getSequence(1, 3).getByteString())).toString());
    }

    @Test
    public void sequenceOfAUtf8EStringAndTheWideFormInUcs16() throws Exception {
        assertEquals("h\u00e9llo", new UTF8EStringCharSequence(new UTF8EString("h\u00e9llo")).toString());
        // The five raw bytes lose the 0xff mark and keep four UTF-16BE bytes.
        ByteString wide = new EString(EString.ENCODE_UCS8OR16BE, new byte[] {(byte) 0xff, 0x4e, 0x2d, 0x00, 0x41}).toUCS16BE();
        assertEquals(4, wide.length());
        assertArrayEquals(new byte[] {0x4e, 0x2d, 0x00, 0x41}, wide.array());
        // UCS16BE reports 16 even for plain ASCII. The mixed form reports 8 without the mark and
        // 16 with it.
        assertEquals(16, new EString(EString.ENCODE_UCS16BE, new byte[] {0x00, 0x41}).getMinimumEncodingSize());
        assertEquals(8, new EString(EString.ENCODE_UCS8OR16BE, new byte[] {0x41}).getMinimumEncodingSize());
        assertEquals(16, new EString(EString.ENCODE_UCS8OR16BE, new byte[] {(byte) 0xff, 0x4e, 0x2d}).getMinimumEncodingSize());
    }

    @Test
    public void stringUtilsRoundTrip() {
        // Uses chars on both sides of the one-byte limit (0xff, 0x100) plus a CJK char.
        String s = "x\u00ff\u0100\u4e2d";
        assertEquals(s, StringUtils.readString(StringUtils.getBytes(s)));
    }
}

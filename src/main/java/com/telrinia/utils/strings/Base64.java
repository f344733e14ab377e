/*
 * Converts between bytes and Base64 text by streaming, with optional URL-safe letters and optional
 * '=' padding. encode reads up to three bytes per pass, splits their 24 bits into four 6-bit
 * indexes into encodingArray and writes four characters. decode reverses this through
 * decodingArray, four characters per pass. The String helpers and the TripleDES helpers wrap these
 * stream methods with in-memory streams, using ENCODING for text conversion. main round-trips
 * every input length from 0 to 255 as a self-check.
 */
package com.telrinia.utils.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Base64 {
    /**
     * Charset name used both to turn input strings into bytes and to turn the Base64 output back
     * into a String; it is public and mutable, so changing it affects every helper.
     */
    public static String ENCODING = "utf-8";
    /**
     * Maps each 6-bit value 0 to 63 to its standard Base64 character; encode indexes it directly
     * with the masked bit groups.
     */
    public static byte[] encodingArray = new byte[]{ 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
                    'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                    'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
                    'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                    'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', '+', '/'
    };
    /**
     * Reverse lookup indexed by ASCII code, with 128 slots so any 7-bit character can be looked
     * up; filled by the static block below.
     */
    public static byte[] decodingArray = new byte[128];

    static {
        // Every slot starts at -1 so that characters outside the alphabet, including '-', '_', '='
        // and 0, are not mistaken for valid values.
        for (int i=0; i<decodingArray.length; i++) {
            decodingArray[i] = (byte)-1;
        }
        for (int i=0; i < encodingArray.length; i++) {
            // For example 'A' (65) gets 0 and '/' (47) gets 63.
            decodingArray[encodingArray[i]] = (byte)i;
        }
    }

    /**
     * Returns null instead of throwing when the charset or stream fails; a null argument still
     * throws NullPointerException from getBytes.
     */
    public static String encodeString(String toEncode) {
        try {
            ByteArrayInputStream bIs = new ByteArrayInputStream(toEncode.getBytes(ENCODING));
            ByteArrayOutputStream bOs = new ByteArrayOutputStream();
            encode (bIs, bOs);
            return bOs.toString(ENCODING);
        }
        catch (UnsupportedEncodingException e) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Also catches RuntimeException, so a truncated group, or a byte at or above 128 that indexes
     * decodingArray out of bounds, comes back as null. The decoded bytes are read as text in
     * ENCODING.
     */
    public static String decodeString(String toDecode) {
        try {
            ByteArrayInputStream bIs = new ByteArrayInputStream(toDecode.getBytes(ENCODING));
            ByteArrayOutputStream bOs = new ByteArrayOutputStream();
            decode (bIs, bOs);
            return bOs.toString(ENCODING);
        }
        catch (UnsupportedEncodingException e) {
            return null;
        } catch (IOException ex) {
            return null;
        }
        catch (RuntimeException e) {
                return null;
        }
    }

    /**
     * Base64-encodes the bytes returned by TripleDES.encryptUTF8, with standard letters and
     * padding.
     */
    public static String encryptTripleDES(String text) throws Exception {
        ByteArrayInputStream bIs = new ByteArrayInputStream(TripleDES.encryptUTF8(text));
        ByteArrayOutputStream bOs = new ByteArrayOutputStream();
        encode(bIs, bOs);
        return bOs.toString(ENCODING);
    }

    /**
     * Reverses encryptTripleDES: the Base64 text is decoded to raw bytes, which are passed to
     * TripleDES.decryptUTF8; malformed text throws here instead of returning null.
     */
    public static String decryptTripleDES(String encoded) throws Exception {
        ByteArrayInputStream bIs = new ByteArrayInputStream(encoded.getBytes(ENCODING));
        ByteArrayOutputStream bOs = new ByteArrayOutputStream();
        decode(bIs, bOs);
        return TripleDES.decryptUTF8(bOs.toByteArray());
    }

    // ENCODE & DECODE methods.
    public static void encode(InputStream is, OutputStream os) throws IOException, RuntimeException {
        encode(is, os, false, true);
    }

    public static void encode(InputStream is, OutputStream os, boolean urlSafe) throws IOException, RuntimeException {
        encode(is, os, urlSafe, true);
    }

    /**
     * done is set only when a read returns -1, so readCount is 1 or 2 when a partial final group
     * is written. An input whose length is a multiple of three ends with an empty pass that writes
     * nothing. For example 'M','a','n' (0x4D 0x61 0x6E) gives indexes 19, 22, 5, 46, which is
     * "TWFu".
     */
    public static void encode(InputStream is, OutputStream os, boolean urlSafe, boolean allowPad) throws IOException, RuntimeException {
        boolean done = false;
        byte[] buffer = new byte[3];
        int readCount=0, val1=0;
        byte[] outBuffer = new byte[4];

        while (!done) {
            // Bytes that were not read must be zero so that they add only zero bits to the last
            // real characters.
            buffer[0] = buffer[1] = buffer[2] = 0;
            readCount = 0;
            // read the first byte.
            val1 = is.read();
            if (val1 == -1) {
                done = true;
                continue;
            }
            buffer[0] = (byte)val1;
            readCount++;

            // read the 2nd byte.
            if (!done) {
                val1 = is.read();
                if (val1 == -1) {
                    done = true;
                } else {
                    readCount++;
                    buffer[1] = (byte) val1;
                }
            }
            // read the 3rd byte.
            if (!done) {
                val1 = is.read();
                if (val1 == -1) {
                    done = true;
                } else {
                    readCount++;
                    buffer[2] = (byte)val1;
                }
            }

            byte temp1, temp2;
            // A byte such as 0xFF is promoted to the int -1 before the shift, so the 0x3F mask is
            // what keeps the index in 0 to 63.
            temp1 = buffer[0]; temp1 = (byte)((temp1 >>> 2) & 0x3F ); outBuffer[0] = encodingArray[temp1];
            // The low 2 bits of the first byte become the top of the index (mask 0x30), and the
            // high 4 bits of the second byte fill the rest, so the sum never exceeds 63.
            temp1 = buffer[0]; temp2 = buffer[1]; temp1 = (byte)((temp1 << 4) & 0x30 ); temp2 = (byte)((temp2 >>> 4) & 0x0F ); outBuffer[1] = encodingArray[temp1+temp2];
            temp1 = buffer[1]; temp2 = buffer[2]; temp1 = (byte)((temp1 << 2) & 0x3C ); temp2 = (byte)((temp2 >>> 6) & 0x03 ); outBuffer[2] = encodingArray[temp1+temp2];
            temp1 = buffer[2]; temp1 = (byte)(temp1 & 0x3F ); outBuffer[3] = encodingArray[temp1];

            // Substitution happens after table lookup, so only '+' and '/' change and the table
            // itself stays standard.
            if (urlSafe) {
                for (int i=0; i<4; i++) {
                    if (outBuffer[i] == '+') outBuffer[i] = '-';
                    if (outBuffer[i] == '/') outBuffer[i] = '_';
                }
            }

            // Padding overwrites the characters built from zero-filled bytes: one byte read gives
            // two '=' through the fall-through, and two bytes give one. For example the single
            // byte 0x00 becomes "AA==".
            if (allowPad) {
                if (done) {
                    switch (readCount) {
                        case 1: outBuffer[2] = '='; // fall thru.
                        case 2: outBuffer[3] = '=';
                        break;
                        default: throw new RuntimeException("Exception while encoding base64. read = "+readCount);
                    }
                }
                os.write(outBuffer);
            } else {
                // Without padding the zero-filled characters are simply not written, so 0x00
                // becomes "AA".
                if (done) {
                    switch (readCount) {
                        case 1: os.write(outBuffer, 0, 2); break;
                        case 2: os.write(outBuffer, 0, 3); break;
                        case 3: os.write(outBuffer); break;
                        default : throw new RuntimeException("Exception while encoding base64. read = "+readCount);
                    }
                } else
                    os.write(outBuffer);
            }
        }
        // The stream is flushed but not closed; the caller still owns both streams.
        os.flush();
    }

    public static void decode(InputStream is, OutputStream os) throws IOException, RuntimeException {
        decode(is, os, false, true);
    }

    public static void decode(InputStream is, OutputStream os, boolean urlSafe) throws IOException, RuntimeException {
        decode(is, os, urlSafe, true);
    }

    /**
     * With allowPad every group must have four characters, and a stream ending inside a group
     * throws. Without it, a missing third or fourth character is treated as '='. Decoding stops
     * after the first group that contains '=', so anything after it is not read.
     */
    public static void decode(InputStream is, OutputStream os, boolean urlSafe, boolean allowPad) throws IOException, RuntimeException {
        boolean done = false;
        byte[] buffer = new byte[4];
        byte[] outBuffer = new byte[3];
        int val1=0, writeLen=0;

        while (!done) {
            // get next char.
            val1 = is.read();
            if (val1 == -1) {
                done = true;
                continue;
            }
            buffer[0] = (byte) val1;

            // get next char.
            val1 = is.read();
            if (val1 == -1) {
                done = true;
                throw new RuntimeException("Abrupt end of stream. Trailing 1 character: "+(char)buffer[0]);
            }
            buffer[1] = (byte) val1;

            // get next char.
            val1 = is.read();
            if (val1 == -1) {
                done = true;
                if (allowPad)
                    throw new RuntimeException("Abrupt end of stream. Trailing 2 character: "+(char)buffer[0]+(char)buffer[1]);
                else
                    val1 = '=';
            }
            buffer[2] = (byte) val1;

            // get next char.
            if (!done
                ) {
                val1 = is.read();
                if (val1 == -1) {
                    done = true;
                    if (allowPad)
                        throw new RuntimeException("Abrupt end of stream. Trailing 3 character: "+(char)buffer[0]+(char)buffer[1]+(char)buffer[2]);
                    else
                        val1 = '=';
                }

            }
            
            buffer[3] = (byte) val1;
           

            if (urlSafe) {
                for (int i=0; i<buffer.length; i++) {
                    if (buffer[i] == '-') buffer[i] = '+';
                    if (buffer[i] == '_') buffer[i] = '/';
                }
            }

            // The third character is checked after the fourth so that "xx==" leaves writeLen at 1.
            // Padded slots become 0, which decodingArray maps to -1, but they only affect output
            // bytes that are never written.
            if (buffer[3] == '=') {
                done = true;
                buffer[3] = 0;
                writeLen = 2;
            }
            if (buffer[2] == '=') {
                done = true;
                buffer[2] = 0;
                writeLen = 1;
            }

            byte temp1, temp2;
            // "TW" gives 19 and 22: (19 << 2) is 76, plus (22 >>> 4) & 3, which is 1, gives 77 =
            // 0x4D 'M'.
            temp1 = decodingArray[buffer[0]]; temp2 = decodingArray[buffer[1]]; temp1 = (byte)((temp1 << 2) & 0xFC); temp2 = (byte)((temp2 >>> 4) & 0x03); outBuffer[0] = (byte)(temp1+temp2);
            temp1 = decodingArray[buffer[1]]; temp2 = decodingArray[buffer[2]]; temp1 = (byte)((temp1 << 4) & 0xF0); temp2 = (byte)((temp2 >>> 2) & 0x0F); outBuffer[1] = (byte)(temp1+temp2);
            temp1 = decodingArray[buffer[2]]; temp2 = decodingArray[buffer[3]]; temp1 = (byte)((temp1 << 6) & 0xC0); temp2 = (byte)(temp2 & 0x3F); outBuffer[2] = (byte)(temp1+temp2);

            // Full groups write all three bytes, and a padded final group writes only writeLen
            // bytes: two for one '=' and one for two.
            if (!done) { // everything is good.
                os.write(outBuffer);
            } else {
                os.write(outBuffer, 0, writeLen);
            }
        }
        // end of stream
        os.flush();
    }

    /**
     * Fills count bytes with 0, 1, 2, and so on, wrapping past 127 as signed bytes, then encodes,
     * decodes and compares byte by byte, printing each mismatch and a summary line.
     */
    protected static void runTest(int count) throws Exception {
        byte[] input = new byte[count];
        // Populate input
        for (int i=0; i<input.length; i++) {
            input[i] = (byte)i;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encode
        encode(in, out);
        // Decode
        ByteArrayInputStream in1 = new ByteArrayInputStream(out.toByteArray());
        ByteArrayOutputStream out1 = new ByteArrayOutputStream();
        decode(in1, out1);
        byte[] result = out1.toByteArray();
        boolean success = true;
        for (int i=0; i<result.length; i++) {
            if (input[i] != result[i]) {
                success = false;
                System.out.println("Faulted at: " + i);
                System.out.println("Input: " + java.lang.Byte.toString(input[i]) + ". Output: " + java.lang.Byte.toString(result[i]) + ".");
            }
        }
        if (success) {
            System.out.println("Success: " + count);
        } else {
            System.out.println("Failure in : " + count);
        }
    }

    public static void main(String[] args) throws Exception {
        // Lengths 0 to 255 cover all three remainders of length modulo three and therefore every
        // padding case.
        for (int i=0; i<256; i++) {
            runTest(i);
        }
    }

}

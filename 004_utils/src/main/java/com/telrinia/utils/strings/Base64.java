/*
 * Converts between raw bytes and base64 text, with streaming encode and decode methods and string
 * wrappers that go through UTF-8. Encoding turns each three input bytes into four characters from
 * encodingArray and pads a short last group with '='. Decoding reads four characters at a time,
 * maps them back through decodingArray, and stops after the first group that holds padding. The
 * two lookup tables are shared static state built once by the static initializer. A main method
 * round-trips byte arrays of many lengths as a self-check.
 */
package com.telrinia.utils.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Implements the base64 based encoding/decoding logic.
 */
public class Base64
{
	/**
	 * Charset used by both string helpers to turn text into bytes and back; it is public and not
	 * final, so changing it affects both.
	 */
	public static String ENCODING = "utf-8";
	/**
	 * Each index is a 6-bit value and each entry is the ASCII code of its symbol; decodingArray is
	 * built as the inverse.
	 */
	public static byte[] encodingArray  = { 	'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
												'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
												'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
												'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
												'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
												'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
												'w', 'x', 'y', 'z', '0', '1', '2', '3',
												'4', '5', '6', '7', '8', '9', '+', '/'
											};
	/**
	 * Indexed by ASCII code 0 to 127 and holds the 6-bit value, or -1 for any character outside
	 * the alphabet.
	 */
	public static byte[] decodingArray = new byte[128];
	static
	{
		// Filling with -1 first means that NUL, which decode substitutes for '=', also looks up as
		// -1 rather than 0.
		for (int i=0;i<decodingArray.length;i++)
		{
			decodingArray[i] = -1;
		}
		for (int i=0;i<encodingArray.length;i++)
		{
			// For example, 'A' (65) maps to 0 and '/' (47) maps to 63.
			decodingArray[encodingArray[i]] = (byte)i;
		}
	}

	/**
	 * Returns an encoded string based on the base 64 implementation
	 */
	public static String encodeString(String s)
	{
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes(ENCODING));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			encode(in, out);
			return out.toString(ENCODING);
		}
	    catch(UnsupportedEncodingException ex)
	    {
	       return null;
	    }
		catch(IOException ex)
		{
			return null;
		}
	}

	/**
     * Returns a decoded string based on the base 64 implementation
    */
	public static String decodeString(String s)
	{
		try
		{
			// The RuntimeException catch below turns truncated input, characters above 127 and a
			// null argument into a null result; encodeString lets runtime exceptions propagate.
			ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes(ENCODING));
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			decode(in, out);
			return out.toString(ENCODING);
		}
	    catch(UnsupportedEncodingException ex)
	    {
	       return null;
	    }
		catch(IOException ex)
		{
			return null;
		}
		catch (RuntimeException t)
		{
		    return null;
		}
	}

	/**
	 * Takes an input stream and encodes it based on base 64
	 *
	 * @throws IOException
	 */
	public static void encode(InputStream in, OutputStream out) throws IOException, RuntimeException
	{
		boolean eof = false;
		byte[] encBytes = new byte[3];
		byte tempByte1;
		byte tempByte2;
		int read = 0;
		int ch = 0;
		byte[] outBytes = new byte[4];

		while (!eof)
		{
			// Zeroing before each group makes bytes missing from the final group contribute zero
			// bits to the output.
			encBytes[2] = 0;
			encBytes[1] = 0;
			encBytes[0] = 0;
			read = 0;
			// First Byte
			ch = in.read();

			// A stream that ends exactly on a group boundary writes nothing more, so empty input
			// produces empty output.
			if (ch == -1)
			{
				eof = true;
				continue;
			}

			encBytes[0] = (byte)ch;
			read++;

			// Second Byte
			if (!eof)
			{
				ch = in.read();
				if (ch == -1)
				{
					eof = true;;
				}
				else
				{
					encBytes[1] = (byte) ch;
					read++;
				}
			}

			// Third Byte
			if (!eof)
			{
				ch = in.read();
				if (ch == -1)
				{
					eof = true;
				}
				else
				{
					encBytes[2] = (byte)ch;
					read++;
				}
			}

			tempByte1 = encBytes[0];
			// The byte is sign-extended to int, so the mask is what keeps only its top six bits;
			// for "Man" (0x4D 0x61 0x6E) the four values come out as 19, 22, 5 and 46, which is
			// "TWFu".
			tempByte1 = (byte) (tempByte1>>>2 & 63);
			outBytes[0] = encodingArray[(tempByte1)];

			tempByte1 = encBytes[0];
			tempByte2 = encBytes[1];
			tempByte1 = (byte) (tempByte1<<4 & 48);
			tempByte2 = (byte) (tempByte2>>>4 & 15);
			outBytes[1] = encodingArray[(tempByte1 + tempByte2)];
			tempByte1 = encBytes[1];
			tempByte2 = encBytes[2];
			tempByte1 = (byte) (tempByte1<<2 & 60);
			tempByte2 = (byte) (tempByte2>>>6 & 3);
			outBytes[2] = encodingArray[(tempByte1 + tempByte2)];
			tempByte1 = encBytes[2];
			tempByte1 = (byte) (tempByte1 & 63);
			outBytes[3] = encodingArray[(tempByte1)];

			if (eof)
			{
				// Pad the last group with '='
				switch (read)
				{
					// Case 1 falls through and also pads the fourth character, so "M" becomes
					// "TQ==" and two input bytes get a single '='.
					case 1:
						outBytes[2] = (byte) 0x3D;
					case 2:
						outBytes[3] = (byte) 0x3D;
						break;
					default:
					    throw new RuntimeException("Exception while encoding base64. read = " + read);
				}
			}
			out.write(outBytes);
		}
		// flush to the output stream
		out.flush();
	}
	/**
	 * Takes an input stream and decodes it based on base 64
	 *
	 * @throws IOException
	 * @throws RuntimeException
	 */
	public static void decode(InputStream in, OutputStream out) throws IOException, RuntimeException
	{
		boolean eof = false;
		byte[] inByte  = new byte[4];
		byte[] outByte = new byte[3];
		byte tempByte1, tempByte2;
		int    ch = 0;

		int writeLen = 0;
		// Each pass reads exactly four characters, and every character counts toward a group, line
		// breaks included.
		while (!eof)
		{
			// First byte
			ch = in.read();

			if (ch == -1)
			{
				eof = true;
				continue;
			}

			inByte[0] = (byte) ch;

			// Second byte
			ch = in.read();

			// A group cut short after one, two or three characters is rejected rather than
			// decoded.
			if (ch == -1)
			{
				eof = true;
				throw new RuntimeException ("Abrupt end of stream. Trailing 1 character: " +
                                            ((char) inByte[0]));
			}

			inByte[1] = (byte) ch;

			// Third byte
			ch = in.read();

			if (ch == -1)
			{
				eof = true;
				throw new RuntimeException ("Abrupt end of stream. Trailing 2 character: " +
                                            ((char) inByte[0]) +
                                            ((char) inByte[1]));
			}

			inByte[2] = (byte) ch;

			// Fourth byte
			ch = in.read();

			if (ch == -1)
			{
				eof = true;
				throw new RuntimeException ("Abrupt end of stream. Trailing 3 character: " +
                        ((char) inByte[0]) +
                        ((char) inByte[1]) +
                        ((char) inByte[2]));
			}

			inByte[3] = (byte) ch;

			// The third-position check runs second, so "TQ==" ends with writeLen 1. Setting eof
			// ends the loop after this group, and any characters after it are not read.
			if (inByte[3] == 0x3D)
			{
				eof = true;
				// NUL looks up as -1, but its bits reach only output bytes beyond writeLen, which
				// are never written.
				inByte[3] = 0x00;
				writeLen = 2;
			}

			if (inByte[2] == 0x3D)
			{
				eof = true;
				inByte[2] = 0x00;
				writeLen = 1;
			}

			// A character above 127 is a negative byte, so this index throws
			// ArrayIndexOutOfBoundsException.
			tempByte1 = decodingArray[inByte[0]];
			tempByte2 = decodingArray[inByte[1]];
			tempByte1 = (byte)(tempByte1<<2 & 252);
			tempByte2 = (byte)(tempByte2>>>4 & 3);
			outByte[0] = (byte)(tempByte1 + tempByte2);
			tempByte1 = decodingArray[inByte[1]];
			tempByte2 = decodingArray[inByte[2]];
			tempByte1 = (byte)(tempByte1<<4 & 240);
			tempByte2 = (byte)(tempByte2>>>2 & 15);
			outByte[1] = (byte)(tempByte1 + tempByte2);
			tempByte1 = decodingArray[inByte[2]];
			tempByte2 = decodingArray[inByte[3]];
			tempByte1 = (byte)(tempByte1<<6 & 192);
			tempByte2 = (byte)(tempByte2 & 63);
			outByte[2] = (byte)(tempByte1 + tempByte2);

			if (eof)
			{
				// A padded group writes only its one or two real bytes; unpadded groups write all
				// three.
				out.write(outByte, 0, writeLen);
			}
			else
			{
				out.write(outByte);
			}
		}

		// flush to the outputstream
		out.flush();
	}

	protected static void runTest(int count) throws Exception
    {
        byte[] input = new byte[count];
        // Populate input
        for (int i=0;i<input.length;i++)
        {
            // The byte cast wraps, so longer inputs include negative byte values.
            input[i] = (byte)i;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encode
        encode(in, out);
        //Decode
        ByteArrayInputStream in1 = new ByteArrayInputStream(out.toByteArray());
        ByteArrayOutputStream out1 = new ByteArrayOutputStream();
        decode(in1, out1);
        byte[] result = out1.toByteArray();
        boolean success = true;
        // Each mismatching position is printed, and the loop runs over the decoded length.
        for (int i=0;i<result.length;i++)
        {
            if (input[i] != result[i])
            {
                success = false;
                System.out.println("Faulted at: " + i);
                System.out.println("Input: " + java.lang.Byte.toString(input[i]) + ". Output: " + java.lang.Byte.toString(result[i]) + ".");
            }
        }
        if (success)
        {
            System.out.println("Success: " + count);
        }
        else
        {
            System.out.println("Failure in : " + count);
        }
    }

	public static void main(String[] args) throws Exception
	{
	    // Lengths 0 to 255 cover every remainder modulo 3 and so both padding cases as well as the
	    // unpadded case.
	    for (int i=0;i<256;i++)
	    {
	        runTest(i);
	    }
	}

}

/*
 * Collects strings into one buffer and compresses its UTF-8 bytes with Deflater. Each write
 * returns the length needed to split the text again.
 */
package com.telrinia.utils.data.persistent;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class StringDeflater {
  private StringBuilder sb;
  private int size;
  public StringDeflater() {
    super();
    this.sb = new StringBuilder();
    this.size = 0;
  }

  /**
   * Cuts strings to 65535 chars; a length above 32767 comes back negative, e.g. 40000 becomes
   * -25536, and masking with 0xFFFF recovers 40000.
   */
  public short write(String s) {
    int len = s.length();
    if (len >= (1 << 16))
      len = (1<<16)-1;
    sb.append(s.length() > len ? s.substring(0, len) : s);
    return (short)len;
  }

  /**
   * Rough compressed size, capped at the char count: 1000 chars give 128*1000/200+400 = 1040,
   * capped to 1000.
   */
  public int estimateSize() {
    int len = sb.length();
    int quot = 128 - len / 1024;
    if (quot < 64) quot = 64;
    int sz = quot * len/200 + 400;
    if (sz > len)
      sz = len;
    return sz;
  }

  /**
   * Before toByteBuffer runs, this recomputes the UTF-8 byte count on every call; afterwards it
   * returns the count cached there.
   */
  public int size() {
    if (this.size == 0) {
      try {
        return sb.toString().getBytes("UTF-8").length;
      } catch (UnsupportedEncodingException e) {
      }
    }
    return this.size;
  }

  public ByteBuffer toByteBuffer() {
    byte [] b = null;
    try {
      b = sb.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    this.size = b.length;
    Deflater deflater = new Deflater();
    deflater.setInput(b);
    deflater.finish();
    ByteBuffer bf = ByteBuffer.allocate(size);
    byte [] bc = bf.array();
    int len = deflater.deflate(bc);
    // Flipping after position(len) leaves the limit at the compressed length.
    bf.position(len);
    bf.flip();
    return bf;
  }


}

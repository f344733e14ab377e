/*
 * Inflates the data into origSize bytes, decodes them as UTF-8, and hands out consecutive
 * substrings.
 */
package com.telrinia.utils.data.persistent;

import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class StringInflater {
  private String str;
  private int offset;

  public StringInflater(byte [] data, int origSize) throws DataFormatException {
    super();
    offset =0;
    Inflater inf = new Inflater();
    inf.setInput(data);
    byte [] bdc = new byte [origSize];
    inf.inflate(bdc);
    inf.end();
    try {
      str = new String(bdc, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
  }

  /**
   * Lengths must come in write order; masking with 0xFFFF turns a negative short back into its
   * unsigned length.
   */
  public String read(short val) {
    int len = val & 0xFFFF;
    String ret = str.substring(offset, offset+len);
    offset += len;
    return ret;
  }

}

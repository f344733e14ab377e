/*
 * Presents the characters [_start, _end) of an encoded byte array as a CharSequence, decoding each
 * char on demand according to the encoding tag. Views built from an EString share its byte array,
 * and subSequence yields nested views over the same bytes with offsets added to _start.
 * getByteString copies the window into _raw_string on first use and reuses that copy afterwards.
 * For UCS8OR16BE, every decode re-checks the first byte of the whole array to pick 8-bit or 16-bit
 * layout.
 */
package com.telrinia.utils.strings;

public class EStringCharSequence implements CharSequence {

  protected final int _encoding;
  protected final byte[] _orig_raw_string;

  /**
   * Creates a string object from a byte array.  The encoding
   * of the byte array must be passed in.
   */
  public EStringCharSequence(int encoding, byte[] raw_string) {
    assert((encoding >= EString.ENCODE_UNKNOWN) 
	   && (encoding < EString.ENCODE_MAX));
    _encoding = encoding;
    _orig_raw_string = raw_string;
    _start    = 0;
    _end      = this.computeOrigLength();
  }

  public EStringCharSequence(EString s, int start, int end)
    throws IndexOutOfBoundsException {
    _encoding = s._encoding;
    _orig_raw_string = s.getRawString();
    // Bounds are checked against the full character count of the backing array, so start and end
    // are absolute character positions.
    int length = this.computeOrigLength();
    if (!(start >= 0 && start <= end && start <= length)) {
      throw new IndexOutOfBoundsException();
    }
    if (end > length) {
      throw new IndexOutOfBoundsException();
    }
    _start = start;
    _end   = end;
  }

  public EStringCharSequence(EString s) {
    _encoding = s._encoding;
    _orig_raw_string = s.getRawString();
    _start    = 0;
    _end      = this.computeOrigLength();
  }
  
  public EStringCharSequence(String str) {
    _encoding = EString.ENCODE_UCS16BE;
    byte[] tmp_string;
    try {     
      tmp_string = str.getBytes("UTF-16BE");
    }
    catch (Exception e) {
      throw new RuntimeException("can't encode java string as utf-16be");
    }
    _orig_raw_string = tmp_string;
    _start    = 0;
    _end      = this.computeOrigLength();
  }
  
  public int getEncoding() { return _encoding; }

  /**
   * Return the byte sequence corresponding to this string
   * in its current encoding.
   */
  public ByteString getByteString() {
    // Lazily built once; later calls return a view of the same cached copy.
    if (_raw_string == null)
      this.init_raw_string();
    return toByteString(_raw_string);
  }

  /**
   * Returns the character located at the array index position.
   *
   * @param	index		The position of the desired character.
   */
  public char charAt(int index) throws IndexOutOfBoundsException {
    switch (_encoding) {
    case EString.ENCODE_UCS8:
      return (char)(_orig_raw_string[_start+index] & 0xff);
    case EString.ENCODE_UCS16BE: {
      int i = (_start+index)*2;
      return (char)((_orig_raw_string[i] & 0xff) << 8 | (_orig_raw_string[i+1] & 0xff));
    }
    // The 0xff mark sits only at byte 0 of the whole array, so sliced views still test the
    // original array.
    case EString.ENCODE_UCS8OR16BE: 
      if (EString.ucs8_or_16_is_8_p(_orig_raw_string))
	return (char)(_orig_raw_string[_start+index] & 0xff);
      else {
	// The +1 skips the mark byte; for example, with _start 0 and index 1, the char comes from
	// bytes 3 and 4.
	int i = (_start+index)*2 + 1;
	return (char)((_orig_raw_string[i] & 0xff) << 8 | (_orig_raw_string[i+1] & 0xff));
      }
    default:	
      throw new RuntimeException("badly encoded EString");
    }
  }

  /**
   * Returns the length of this sequence in characters.
   */
  public int length() {
    return _end - _start;
  }

  /**
   * Returns the subsequence of this object.  The subsequence is
   * a view over the same bytes, not a copy.
   */
    public CharSequence subSequence(int start, int end)
    throws IndexOutOfBoundsException {
    // start and end are relative to this view; for a view [2,6), subSequence(1,3) gives the
    // absolute window [3,5).
    int current_subseq_length = _end - _start;
    if (!(start >= 0 && start <= end && start <= current_subseq_length)) {
      throw new IndexOutOfBoundsException();
    }
    if (end > current_subseq_length) {
      throw new IndexOutOfBoundsException();
    }
    return new EStringCharSequence(_encoding, _orig_raw_string,
				   _start+start, _start+end);
  }
  
  private String basicToString() {
    StringBuilder sb = new StringBuilder(_end - _start);
    // charAt takes indexes relative to _start
    for (int i = 0; i < _end - _start; ++i)
      sb.append(this.charAt(i));
    return sb.toString();
  }
  
  public String toString() {
    switch (_encoding) {
    case EString.ENCODE_UCS16BE: {
      // ByteBuffer defaults to big-endian order, which matches UCS16BE, so the CharBuffer decodes
      // the pairs directly.
      java.nio.ByteBuffer bb =
	java.nio.ByteBuffer.wrap(_orig_raw_string, 
				 _start*2, (_end-_start)*2);
      java.nio.CharBuffer cb = bb.asCharBuffer();
      return cb.toString();
    }
    case EString.ENCODE_UCS8OR16BE:
      if (EString.ucs8_or_16_is_8_p(_orig_raw_string))
	return basicToString();
      else {
	// Offset _start*2+1 skips the mark byte and any earlier characters.
	java.nio.ByteBuffer bb =
	  java.nio.ByteBuffer.wrap(_orig_raw_string, 
				 _start*2+1, (_end-_start)*2);
	java.nio.CharBuffer cb = bb.asCharBuffer();
	return cb.toString();
      }
    default:	
      return basicToString();
    } 
  }
  
  public boolean equalsString(CharSequence s) {
    return EString.equalSequences(this,s);
  }
 
  /**
   * Stays null until getByteString needs the copied window.
   */
  protected byte[] _raw_string = null;	
  protected final int _start;
  protected int _end;

  protected EStringCharSequence(int encoding, byte[] raw_string,
				int start, int end) {
    _encoding       = encoding;
    _orig_raw_string = raw_string;
    _start          = start;
    _end            = end;
  }
  
  private void init_raw_string() {	
    if (_encoding == EString.ENCODE_UCS8OR16BE && !EString.ucs8_or_16_is_8_p(_orig_raw_string)) {
      // 16-bit form: the 0xff mark, then two bytes a character
      _raw_string = java.util.Arrays.copyOfRange(_orig_raw_string, _start*2, _end*2+1);
      _raw_string[0] = _orig_raw_string[0];
      return;
    }
    // UCS16BE takes two bytes per character; every other encoding that reaches here is copied at
    // one byte per character.
    int width = (_encoding == EString.ENCODE_UCS16BE) ? 2 : 1;
    _raw_string = java.util.Arrays.copyOfRange(_orig_raw_string, _start*width, _end*width);
  }

  protected int computeOrigLength() {
    // An empty UCS8OR16BE array counts as zero characters without its first byte being read.
    return EString.length(_encoding, _orig_raw_string);
  }

  /**
   * Wraps the byte array in a ByteString without copying it.
   */
  protected static ByteString toByteString(byte[] buf) {
    java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(buf);
    return new ByteString(bb);
  }
}

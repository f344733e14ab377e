package com.telrinia.utils.strings;

/**
 * A very simple container class for the byte[] class; this one
 * comes equipped with a compareTo function.
 */

public class ByteString implements Comparable<ByteString> {
  
  private java.nio.ByteBuffer _buf;
  
  /**
   * Creates a byte string object wrapping the given buffer.
   */
  public ByteString(java.nio.ByteBuffer buf) {
    // Stores the caller's buffer itself, so later writes to it show through.
    _buf = buf;
  }
  
  /**
   * Returns the length of the backing array in bytes;
   * note that this is potentially different from the number
   * of characters.
   */
  public int length() {
    // Counts the whole backing array, ignoring position and limit; buffers without an accessible
    // array throw.
    return _buf.array().length;
  }
  
  /**
   * Returns the byte located at the array index position.
   *
   * @param index		The position of the desired byte.
   */
  public byte get(int index) {
    // Absolute index, unaffected by the buffer's position.
    return _buf.get(index);
  }

  /**
   * Compares the remaining bytes of the two underlying buffers.
   */
  public int compareTo(ByteString es) {
    if (es == null)
      throw new NullPointerException();
    // Compares only bytes between position and limit, so it can disagree with length().
    return _buf.compareTo(es._buf);
  }

  public byte[] array() { return _buf.array(); }
}

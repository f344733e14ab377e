package com.telrinia.utils.sexp;

/**
 * A class that models an S-expression object that holds an integer.
 */
public class SexpInteger extends SexpEString implements SexpVisitable {

  /**
   * Creates an integer object with parameters passed along
   * to the EString public constructor.
   *
   * @param	encoding	The encoding of the byte array
   * @param	num	        The byte array encoding of the integer
   */
  public SexpInteger(int encoding, byte[] num) {
    super(Sexp.Kind.INTEGER, encoding, num);
  }

  /**
   * Creates an integer object from its textual form, stored as a
   * sequence of UTF-16 values.
   *
   * @param	num	The String encoding of the integer.
   */
  public SexpInteger(String num) {
    super(Sexp.Kind.INTEGER, num);
  }

  /**
   * Creates an integer object.
   *
   * @param	num	The integer to be encapsulated.
   */
  public SexpInteger(int num) {
    // Stored as decimal text, e.g. -42 becomes "-42"; the getters parse that text back.
    super(Sexp.Kind.INTEGER, Integer.toString(num));
  }

  /**
   * Creates an integer object.
   *
   * @param	num	   The integer to be encapsulated.
   */
  public SexpInteger(Integer num) {
    // A null Integer throws NullPointerException here.
    super(Sexp.Kind.INTEGER, num.toString());  
  }

  /**
   * Returns a java.lang.Integer encapsulating
   * the Integer represented by this object.
   *
   * @return   A convenient version of this integer.
   * @throws   NumberFormatException if string will not fit in
   *		java.lang.Integer
   */
  public Integer toNativeInteger32() throws NumberFormatException {
    String i = this.toString();
    // Text beyond the 32-bit range, such as "2147483648", throws NumberFormatException.
    return Integer.valueOf(i);
  }

  /**
   * Returns a java.lang.Long encapsulating
   * the long represented by this object.
   *
   * @return   A convenient version of this integer.
   * @throws   NumberFormatException if string will not fit in
   *		java.lang.Long
   */
  public Long toNativeInteger64() throws NumberFormatException {
    String i = this.toString();
    // Fails past the 64-bit range, e.g. "9223372036854775808".
    return Long.valueOf(i);
  }

  /**
   * Returns a java.lang.Float encapsulating
   * the integer represented by this object.
   *
   * @return	   A convenient version of this integer.
   * @throws	   NumberFormatException if string cannot be parsed as a Float
   */
  public Float toNativeReal32() {
    String s = this.toString();
    // Float holds 24 significant bits, so large integers round: "16777217" becomes 16777216.0f.
    return Float.valueOf(s);
  }

  /**
   * Returns a java.lang.Double encapsulating
   * the real number represented by this object.
   *
   * @return   A convenient version of this integer.
   * @throws   NumberFormatException if string cannot be parsed as a Double
   */
  public Double toNativeReal64() {
    String s = this.toString();
    // Double is exact only up to 2^53; larger integers may round.
    return Double.valueOf(s);
  }
  /* This is used to double dispatch to the visitor */
  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this); 
  }
}

package com.telrinia.utils.sexp;

/**
 * A class that models an S-expression object that holds a real.
 */
public class SexpReal extends SexpEString implements SexpVisitable {

  /**
   * Creates a real object with parameters passed along
   * to the EString public constructor.
   *
   * @param	encoding	The encoding of the byte array
   * @param	num	        The byte array encoding of the real
   */
  public SexpReal(int encoding, byte[] num) {
    super(Sexp.Kind.REAL, encoding, num);
  }    
  
  /**
   * Creates a real object from its textual form, stored as a
   * sequence of UTF-16 values.
   *
   * @param	num	The String encoding of the real
   */
  public SexpReal(String num) {
    super(Sexp.Kind.REAL, num);
  }
  
  /**
   * Creates a real object.
   *
   * @param	num	The real to be encapsulated.
   */
  public SexpReal(double num) {
    // Uses Double.toString text, e.g. "1.0E10", "NaN" or "Infinity", which the parsers below
    // accept.
    super(Sexp.Kind.REAL, Double.toString(num));
  }
  
  /**
   * Creates a real object.
   *
   * @param	num	   The real to be encapsulated.
   */
  public SexpReal(Double num) {
    // A null Double throws NullPointerException.
    super(Sexp.Kind.REAL, num.toString());  
  }
  
  /**
   * Returns a java.lang.Float encapsulating
   * the real represented by this object.
   *
   * @return	   A convenient version of this real.
   * @throws	   NumberFormatException if string cannot be parsed as a Float
   */
  public Float toNativeReal32() throws NumberFormatException {
    String s = this.toString();
    // Out-of-range values do not throw: "1e39" parses to Infinity, and small ones round toward
    // zero.
    return Float.valueOf(s);
  }

  /**
   * Returns a java.lang.Double encapsulating
   * the real number represented by this object.
   *
   * @return   A convenient version of this real.
   * @throws   NumberFormatException if string cannot be parsed as a Double
   */
  public Double toNativeReal64() throws NumberFormatException {
    String s = this.toString();
    // Likewise "1e309" parses to Infinity rather than failing.
    return Double.valueOf(s);
  }
  
  /* This is used to double dispatch to the visitor */
  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this); 
  }
}

/*
 * Integer S-expression whose digits are kept as text. The conversion methods parse that text
 * through toString only when called, so malformed or out-of-range text fails at conversion time,
 * not at construction.
 */
package com.telrinia.utils.sexp;

public class SexpInteger extends SexpEString

  implements SexpVisitable

{
  public SexpInteger(int encoding, byte[] num) {
    super(Sexp.Kind.INTEGER, encoding, num);
  }

  public SexpInteger(String num) {
    super(Sexp.Kind.INTEGER, num);
  }

  public SexpInteger(int num) {
    super(Sexp.Kind.INTEGER, Integer.toString(num));
  }

  public SexpInteger(Integer num) {
    super(Sexp.Kind.INTEGER, num.toString());
  }

  /**
   * Throws NumberFormatException when the text is outside int range, for example "2147483648".
   */
  public Integer toNativeInteger32() throws NumberFormatException {
    String s = this.toString();
    return Integer.valueOf(s);
  }

  public Long toNativeInteger64() throws NumberFormatException {
    String s = this.toString();
    return Long.valueOf(s);
  }

  /**
   * Float keeps 24 bits of precision, so text such as "16777217" comes back as 16777216.0.
   */
  public Float toNativeReal32() {
    String s = this.toString();
    return Float.valueOf(s);
  }

  public Double toNativeReal64() {
    String s = this.toString();
    return Double.valueOf(s);
  }

  @Override
  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this);
  }
}

/*
 * S-expression node whose payload is an EString, used for the text-like kinds. Encoding queries,
 * conversions and string comparisons all delegate to that EString, and equality requires both the
 * same kind and equal EString values.
 */
package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.ByteString;
import com.telrinia.utils.strings.EString;

public class SexpEString extends Sexp {
  protected EString _value;

  public SexpEString(Kind kind, int encoding, byte[] str) {
    super(kind);
    _value = new EString(encoding, str);
  }

  public SexpEString(Kind kind, EString str) {
    super(kind);
    // Keeps the caller's EString reference as the value.
    _value = str;
  }

  public SexpEString(Kind kind, String str) {
    super(kind);
    _value = new EString(str);
  }

  @Override
  public int getEncoding() {
    return _value.getEncoding();
  }

  @Override
  public ByteString getValue() {
    return _value.getByteString();
  }

  public int getNaturalEncodingSize() {
    return _value.getNaturalEncodingSize();
  }

  public int getMinimumEncodingSize() {
    return _value.getMinimumEncodingSize();
  }

  public ByteString toUCS8() {
    return _value.toUCS8();
  }

  public ByteString toUCS16BE() {
    return _value.toUCS16BE();
  }

  public ByteString toUCS32BE() {
    return _value.toUCS32BE();
  }

  @Override
  public boolean equalsSexp(Sexp e) {
    if (_kind != e.getKind()) return false;
    // Kinds are compared first, so a CHAR and a STRING holding the same text are unequal. For the
    // six text kinds, the other node is cast to SexpEString and the values are compared with
    // EString.equals.
    switch (_kind) {
    case SYMBOL :
    case KEYWORD :
    case INTEGER :
    case REAL :
    case CHAR :
    case STRING : {
      return _value.equals(((SexpEString)e)._value);
    }
    default : {
      assert false;
      return false;
    }
    }
  }

  public boolean equalsString(CharSequence s) {
    return _value.equalsString(s);
  }

  public boolean equalsStringIgnoreCase(CharSequence s) {
    return _value.equalsStringIgnoreCase(s);
  }

  @Override
  public String toString() {
    return _value.toString();
  }

  /**
   * Identical to toString here, so both renderings give the raw text.
   */
  @Override
  public String toStringValue() {
    return _value.toString();
  }

}

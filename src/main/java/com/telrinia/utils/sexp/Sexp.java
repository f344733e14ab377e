/*
 * Abstract base of the S-expression tree. Each node carries a Kind set at construction, and
 * subclasses supply the encoding, byte value, structural equality and two string renderings. The
 * isSexp predicates test that kind, and the toSexp methods cast to the matching subclass.
 */
package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.ByteString;

abstract public class Sexp {
  public enum Kind {
    SYMBOL,
    KEYWORD,
    INTEGER,
    REAL,
    CHAR,
    STRING,
    LIST
  }

  public Kind getKind() {
    return _kind;
  }

  public boolean isSexpSymbol() {
    return _kind == Kind.SYMBOL;
  }

  public boolean isSexpKeyword() {
    return _kind == Kind.KEYWORD;
  }

  public boolean isSexpInteger() {
    return _kind == Kind.INTEGER;
  }

  public boolean isSexpReal() {
    return _kind == Kind.REAL;
  }

  public boolean isSexpNumber() {
    return isSexpInteger() ||
      isSexpReal();
  }

  public boolean isSexpChar() {
    return _kind == Kind.CHAR;
  }

  public boolean isSexpString() {
    return _kind == Kind.STRING;
  }

  public boolean isSexpList() {
    return _kind == Kind.LIST;
  }

  /**
   * Encoding codes run from 0 to 4. ENCODE_MAX equals one more than the last code, so it can serve
   * as an exclusive bound.
   */
  public static final int ENCODE_UNKNOWN    = 0;
  public static final int ENCODE_UCS8       = 1;
  public static final int ENCODE_UCS16BE    = 2;
  public static final int ENCODE_UCS8OR16BE = 3;
  public static final int ENCODE_UTF8       = 4;
  public static final int ENCODE_MAX        = 5;

  /**
   * Assertions run only when enabled with -ea. Otherwise a wrong kind surfaces as a
   * ClassCastException from the cast.
   */
  public SexpSymbol toSexpSymbol() {
    assert isSexpSymbol();
    return (SexpSymbol) this;
  }

  public SexpKeyword toSexpKeyword() {
    assert isSexpKeyword();
    return (SexpKeyword) this;
  }

  public SexpInteger toSexpInteger() {
    assert isSexpInteger();
    return (SexpInteger) this;
  }

  public SexpReal toSexpReal() {
    assert isSexpReal();
    return (SexpReal) this;
  }

  public SexpChar toSexpChar() {
    assert isSexpChar();
    return (SexpChar) this;
  }

  public SexpString toSexpString() {
    assert isSexpString();
    return (SexpString) this;
  }

  public SexpList toSexpList() {
    assert isSexpList();
    return (SexpList) this;
  }

  abstract public int getEncoding();
  abstract public ByteString getValue();

  abstract public boolean equalsSexp(Sexp e);

  @Override
  abstract public String toString();

  abstract public String toStringValue();

  /**
   * Set by the constructor and read by every kind test. It is protected so that subclasses such as
   * SexpEString can switch on it.
   */
  protected Kind _kind;

  protected Sexp(Kind kind) {
    _kind = kind;
  }
}

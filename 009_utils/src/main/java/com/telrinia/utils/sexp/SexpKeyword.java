/*
 * Keyword S-expression: a SexpEString tagged KEYWORD, built from encoded bytes, an EString or a
 * Java string, and passed to visitors as itself.
 */
package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.EString;

public class SexpKeyword extends SexpEString

  implements SexpVisitable

{
  public SexpKeyword(int encoding, byte[] kw) {
    super(Sexp.Kind.KEYWORD, encoding, kw);
  }

  public SexpKeyword(EString kw) {
    super(Sexp.Kind.KEYWORD, kw);
  }

  public SexpKeyword(String kw) {
    super(Sexp.Kind.KEYWORD, kw);
  }

  @Override
  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this);
  }
}

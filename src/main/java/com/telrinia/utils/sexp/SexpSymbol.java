package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.EString;

/**
 * A class that models an S-expression object that holds a symbol.
 */
public class SexpSymbol extends SexpEString implements SexpVisitable {

  /**
   * Creates a symbol object with parameters passed along
   * to the EString public constructor.
   *
   * @param	encoding	The encoding of the byte array
   * @param	sym	        The byte array encoding of the symbol
   */
  public SexpSymbol(int encoding, byte[] sym) {
    super(Sexp.Kind.SYMBOL, encoding, sym);
  }    

  /**
   * Creates a symbol object.
   *
   * @param	sym			The EString that contains the symbol.
   */
  public SexpSymbol(EString sym) {
    super(Sexp.Kind.SYMBOL, sym);
  }

  /**
   * Creates a symbol.
   *
   * @param	sym	The String that contains the symbol.
   */
  public SexpSymbol(String sym) {
    super(Sexp.Kind.SYMBOL, sym);
  }

  /**
   * Bars wrap the name only when it has a space; tabs and newlines do not trigger them. Every '|'
   * gets a backslash regardless, so "a|b c" prints as |a\|b c|.
   */
  public String toString() {
    String s = this.toStringValue();
    boolean needs_bars = (s.indexOf(' ') != -1);
    StringBuilder b = new StringBuilder();
    if (needs_bars)
      b.append("|");
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (c == '|')
	b.append('\\');
      b.append(c);
    }
    if (needs_bars)
      b.append("|");
    return b.toString();
  }   

  /* This is used to double dispatch to the visitor */
  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this); 
  }
}

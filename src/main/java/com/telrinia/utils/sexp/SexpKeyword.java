package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.EString;

/**
 * A class that models an S-expression object that holds a keyword.
 */
public class SexpKeyword extends SexpEString implements SexpVisitable {

  /**
   * Creates a keyword object with parameters passed along
   * to the matching EString public constructor.
   *
   * @param	encoding	The encoding of the byte array
   * @param	kw	        The byte array encoding of the keyword
   */
  public SexpKeyword(int encoding, byte[] kw) {
    // All three constructors fix the kind to KEYWORD; they differ only in how the text is
    // supplied.
    super(Sexp.Kind.KEYWORD, encoding, kw);
  }    

  /**
   * Creates a keyword object.
   *
   * @param	kw			The EString that contains the keyword.
   */
  public SexpKeyword(EString kw) {
    super(Sexp.Kind.KEYWORD, kw);
  }

  /**
   * Creates a keyword.
   *
   * @param	kw	The String that contains the keyword.
   */
  public SexpKeyword(String kw) {
    super(Sexp.Kind.KEYWORD, kw);
  }

  /* This is used to double dispatch to the visitor */
  public void accept(SexpVisitor visitor) throws Exception {
    // Overload resolution picks the SexpKeyword visit method, so a visitor sees keywords apart
    // from symbols.
    visitor.visit(this); 
  }
}

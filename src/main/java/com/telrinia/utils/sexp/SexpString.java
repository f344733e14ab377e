package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.EString;

/**
 * A class that models an S-expression object that holds a string.
 */
public class SexpString extends SexpEString implements SexpVisitable {

  /**
   * Creates a string object with parameters passed along
   * to the EString public constructor.
   *
   * @param	encoding	The encoding of the byte array
   * @param	str	        The byte array encoding of the string
   */
  public SexpString(int encoding, byte[] str) {
    super(Sexp.Kind.STRING, encoding, str);
  }    

  /**
   * Creates a string object.
   *
   * @param	str			The EString that contains the string.
   */
  public SexpString(EString str) {
    super(Sexp.Kind.STRING, str);
  }

  /**
   * Creates a string object.
   *
   * @param	str	The String that contains the string.
   */
  public SexpString(String str) {
    super(Sexp.Kind.STRING, str);
  }

  /**
   * Escapes '"' and '\' with a backslash, e.g. a"b becomes "a\"b". SexpReader undoes exactly these
   * two escapes, so the output reads back to the same text.
   */
  public String toString() {
    String s = this.toStringValue();
    StringBuilder b = new StringBuilder();
    b.append("\"");
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\')
	b.append('\\');
      b.append(c);
    }
    b.append("\"");
    return b.toString();
  }   

  /* This is used to double dispatch to the visitor */
  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this); 
  }
}

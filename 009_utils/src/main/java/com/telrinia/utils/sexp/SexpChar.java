/*
 * Holds one character as a CHAR S-expression whose value is a one- or two-char Java string.
 */
package com.telrinia.utils.sexp;

import java.nio.CharBuffer;

public class SexpChar extends SexpEString

  implements SexpVisitable

{
  public SexpChar(char ch) {
    super(Sexp.Kind.CHAR, new String(build_char_array(ch)));
  }

  public SexpChar(int ch) {
    // Code points above 0xFFFF become a surrogate pair, so the stored string then has length two.
    super(Sexp.Kind.CHAR, new String(Character.toChars(ch)));
  }

  public boolean equalsChar(int ch) {
    char[] chars = Character.toChars(ch);
    CharBuffer cb = CharBuffer.wrap(chars);
    return this.equalsString(cb);
  }

  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this);
  }

  private static char []build_char_array(char ch) {
    char arr[] = { ch };
    return arr;
  }

}

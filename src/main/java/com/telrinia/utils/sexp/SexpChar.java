package com.telrinia.utils.sexp;

import java.nio.CharBuffer;

/**
 * A class that models an S-expression object which holds a single
 * character.  All it really is is an EString holding that character.
 */
public class SexpChar extends SexpEString implements SexpVisitable {

  /**
   * Constructs a new S-expression object representing a single
   * character.
   *
   * @param	c	The char to encapsulate.
   */ 
  public SexpChar(char c) {
    // A char becomes a one-element array, so the value holds exactly that char, even a lone
    // surrogate.
    super(Sexp.Kind.CHAR, new String(build_char_array(c)));
  }

  /**
   * Constructs a new S-expression object representing a single
   * character given as a code point.
   *
   * @param	c	The char to encapsulate.
   */ 
  public SexpChar(int c) {
    // Character.toChars yields two chars for a supplementary code point (0x1F600 gives a surrogate
    // pair) and throws IllegalArgumentException for an invalid one.
    super(Sexp.Kind.CHAR, new String(Character.toChars(c)));
  }

  /**
   * Returns true if the parameter character matches the character
   * held by this class.
   *
   * @param	c	The char to check.
   */
  public boolean equalsChar(int c) {
    // Comparison is on UTF-16 units, so a supplementary code point matches only a two-char value.
    char[] chars = Character.toChars(c);
    CharBuffer cb = CharBuffer.wrap(chars);
    return equalsString(cb);
  }

  /* This is used to double dispatch to the visitor */
  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this); 
  }

  private static char[] build_char_array(char c) {
    char[] arr = { c };
    return arr;
  }
}

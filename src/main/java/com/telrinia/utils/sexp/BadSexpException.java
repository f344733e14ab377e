/*
 * Checked exception that carries only a message string.
 */
package com.telrinia.utils.sexp;

public class BadSexpException extends Exception {
  public BadSexpException(String msg) { super(msg); }
}

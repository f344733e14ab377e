package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.ByteString;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A class that models an S-expression object that holds a list.
 */
public class SexpList extends Sexp implements SexpVisitable, Iterable<Sexp> {
        
  LinkedList<Sexp> _list = new LinkedList<Sexp>();

  /**
   * Creates a list S-expression.
   */
  public SexpList() {
    super(Sexp.Kind.LIST);
  }
  
  /**
   * Builds a two-element list in the order a, b.
   */
  public SexpList(Sexp a, Sexp b) {
    this();
    addLast(a);
    addLast(b);
  }
  public Iterator<Sexp> iterator() {
    return _list.iterator();
  }
  public int size() {
    return _list.size();
  }
  /**
   * Throws NoSuchElementException on an empty list.
   */
  public Sexp getFirst() {
    return _list.getFirst();
  }
  /**
   * Indexing walks the linked list, so equalsSexp below is quadratic in length.
   */
  public Sexp get(int n) {
    return _list.get(n);
  }
  public void addLast(Sexp e) {
    // A null element ends the whole process with status 1 instead of throwing.
    if (e == null) {
      System.err.println("cannot add java `null' to list");
      System.exit(1);
    }
    _list.addLast(e);
  }
  public int getEncoding() {
    return 0;
  }
  public ByteString getValue() {
    return null;
  }

  /**
   * Returns true if this list is .equal? to the
   * provided list.
   *
   * @param	e			The item to compare.
   */
  public boolean equalsSexp(Sexp e) {
    // The kind check must precede the cast; it assumes every LIST-kind Sexp is a SexpList.
    // Elements compare pairwise, so order matters.
    if (e.getKind() != Kind.LIST)
      return false;
    SexpList l = (SexpList)e;
    int n = this.size();
    if (l.size() != n)
      return false;
    for (int i=0;i<n;++i) {
      if (!(this.get(i).equalsSexp(l.get(i))))
	return false;
    }
    return true;
  }
  
  public String toString() {
    // An empty list prints as nil, not "()": a nested empty list shows as (a nil b).
    if (size() == 0)
      // A hack.
      return "nil";

    StringBuilder b = new StringBuilder();
    b.append("(");
    Iterator<Sexp> i = iterator();
    boolean done_one = false;
    while (i.hasNext()) {
      if (done_one) b.append(" ");
      Sexp e = i.next();
      b.append(e.toString());
      done_one = true;
    }
    b.append(")");
    return b.toString();
  }   
  
  public String toStringValue() {
    if (size() == 0)
      // A hack.
      return "nil";

    StringBuilder b = new StringBuilder();
    b.append("(");
    Iterator<Sexp> i = iterator();
    boolean done_one = false;
    while (i.hasNext()) {
      if (done_one) b.append(" ");
      Sexp e = i.next();
      // Same layout as toString, but elements use toStringValue, so symbols appear without bars or
      // escapes.
      b.append(e.toStringValue());
      done_one = true;
    }
    b.append(")");
    return b.toString();
  }
    
  /* This is used to double dispatch to the visitor */
  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this); 
  }
}

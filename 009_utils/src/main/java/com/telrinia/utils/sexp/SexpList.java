/*
 * Ordered list S-expression backed by a LinkedList. It has no encoding or byte value of its own.
 * Equality and printing recurse into the elements, and an empty list prints as nil.
 */
package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.ByteString;

import java.util.Iterator;
import java.util.LinkedList;

public class SexpList extends Sexp

  implements SexpVisitable

  , Iterable<Sexp>
{
  /**
   * Element storage. get(n) walks the linked list, so indexed access takes time linear in n.
   */
  LinkedList<Sexp> _list;

  public SexpList() {
    super(Kind.LIST);
    _list = new LinkedList<Sexp>();
  }

  public SexpList(Sexp a,
    Sexp b) {
    this();
    this.addLast(a);
    this.addLast(b);
  }

  // Iterable interface
  public Iterator<Sexp> iterator() {
    return _list.iterator();
  }

  public int size() {
    return _list.size();
  }

  public Sexp getFirst() {
    return _list.getFirst();
  }

  public Sexp get(int n) {
    return _list.get(n);
  }

  public void addLast(Sexp e) {
    // Null is rejected by printing to stderr and calling System.exit(1), which ends the whole
    // process instead of throwing.
    if (e==null) {
      System.err.println("cannot add java `null' to list");
      System.exit(1);
    }
    _list.addLast(e);
  }

  @Override
  public int getEncoding() {
    return ENCODE_UNKNOWN;
  }

  @Override
  public ByteString getValue() {
    return null;
  }

  @Override
  public boolean equalsSexp(Sexp e) {
    // Only the kind is checked before the cast, so any LIST-kind Sexp must be a SexpList. Elements
    // are compared pairwise in order with equalsSexp, recursing into nested lists.
    if (e.getKind() != Kind.LIST) return false;
    SexpList l = (SexpList) e;
    int n = this.size();
    if (l.size() != n) return false;
    for (int i = 0; i < n; i++) {
      if (!this.get(i).equalsSexp( l.get(i) )) return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // An empty list prints as nil. Otherwise elements are joined by single spaces inside
    // parentheses, for example a list of a and a sublist of b and c prints as (a (b c)).
    if (this.size()==0) return "nil";
    StringBuilder b = new StringBuilder();
    b.append("(");
    Iterator<Sexp> i = this.iterator();
    boolean done_one = false;
    while (i.hasNext()) {
      if (done_one) b.append(" ");
      Sexp e = i.next();
      b.append( e.toString() );
      done_one = true;
    }
    b.append(")");
    return b.toString();
  }

  @Override
  public String toStringValue() {
    if (this.size()==0) return "nil";
    StringBuilder b = new StringBuilder();
    b.append("(");
    Iterator<Sexp> i = this.iterator();
    boolean done_one = false;
    while (i.hasNext()) {
      if (done_one) b.append(" ");
      Sexp e = i.next();
      b.append( e.toStringValue() );
      done_one = true;
    }
    b.append(")");
    return b.toString();
  }

  public void accept(SexpVisitor visitor) throws Exception {
    visitor.visit(this);
  }
}

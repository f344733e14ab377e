/*
 * Receives one callback per node type, so a caller can walk a parsed s-expression tree without
 * casting.
 */
package com.telrinia.utils.sexp;

public interface SexpVisitor
{
	public void visit(Sexp sexp) throws Exception;
	public void visit(SexpSymbol symbol) throws Exception;
	public void visit(SexpKeyword keyword) throws Exception;
	public void visit(SexpInteger integer) throws Exception;
	public void visit(SexpReal real) throws Exception;
	public void visit(SexpChar character) throws Exception;
	public void visit(SexpString string) throws Exception;
	public void visit(SexpList list) throws Exception;
}

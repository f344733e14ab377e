/*
 * Lets an s-expression node hand itself to the matching visitor overload.
 */
package com.telrinia.utils.sexp;

public interface SexpVisitable
{
	public void accept(SexpVisitor visitor) throws Exception;
}

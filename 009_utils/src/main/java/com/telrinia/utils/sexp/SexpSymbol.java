/*
 * Wraps text as an s-expression symbol atom. It prints in a form SexpReader can read back as a
 * symbol, and visitor dispatch passes the exact type.
 */
package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.EString;

public class SexpSymbol extends SexpEString implements SexpVisitable
{
	public SexpSymbol(int encoding, byte[] sym)
	{
		super(Kind.SYMBOL, encoding, sym);
	}

	public SexpSymbol(EString sym)
	{
		super(Kind.SYMBOL, sym);
	}

	public SexpSymbol(String sym)
	{
		super(Kind.SYMBOL, sym);
	}

	@Override
	public String toString()
	{
		/* If there are any space characters in the string,
		 * we'll escape it with a pair of bars.
		 * */
		String s = toStringValue();
		// Bars are added only when the text contains a space, while '|' is always escaped. For
		// example, "a b" prints as |a b| and "a|b" prints as a\|b.
		boolean needs_bars = s.indexOf(' ') != -1;
		StringBuilder b = new StringBuilder();
		if (needs_bars) {
			b.append("|");
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '|') {
				b.append('\\');
			}
			b.append(c);
		}
		if (needs_bars) {
			b.append("|");
		}
		return b.toString();
	}

	@Override
	public void accept(SexpVisitor visitor)
			throws Exception
	{
		visitor.visit(this);
	}
}

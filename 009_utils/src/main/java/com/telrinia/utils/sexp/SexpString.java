/*
 * Wraps text as an s-expression string atom. When printed, it is surrounded by double quotes, and
 * visitor dispatch passes the exact type.
 */
package com.telrinia.utils.sexp;

import com.telrinia.utils.strings.EString;

public class SexpString extends SexpEString implements SexpVisitable
{
	public SexpString(int encoding, byte[] str)
	{
		super(Kind.STRING, encoding, str);
	}

	public SexpString(EString str)
	{
		super(Kind.STRING, str);
	}

	public SexpString(String str)
	{
		super(Kind.STRING, str);
	}

	@Override
	public String toString()
	{
		// Only double quotes are backslash-escaped, so the text ab"c prints as "ab\"c".
		// Backslashes already in the text are copied unchanged.
		String s = toStringValue();
		StringBuilder b = new StringBuilder();
		b.append("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				b.append('\\');
			}
			b.append(c);
		}
		b.append("\"");
		return b.toString();
	}

	@Override
	public void accept(SexpVisitor visitor)
			throws Exception
	{
		visitor.visit(this);
	}
}

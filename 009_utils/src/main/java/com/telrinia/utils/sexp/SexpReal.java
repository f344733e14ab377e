package com.telrinia.utils.sexp;

public class SexpReal extends SexpEString implements SexpVisitable
{
	public SexpReal(int encoding, byte[] num)
	{
		super(Kind.REAL, encoding, num);
	}

	public SexpReal(String num)
	{
		super(Kind.REAL, num);
	}

	public SexpReal(double num)
	{
		// Double.toString uses E notation outside roughly 1e-3 to 1e7, so 1e20 is stored as
		// 1.0E20.
		super(Kind.REAL, Double.toString(num));
	}

	public SexpReal(Double num)
	{
		super(Kind.REAL, num.toString());
	}

	/* fixme: assumes that Float is an IEEE binary32 */
	/* fixme: assumes that our encoding is ASCIIish */
	public Float toNativeReal32()
			throws NumberFormatException
	{
		String s = toString();
		// Throws NumberFormatException when the text is not a Java float literal.
		return Float.valueOf(s);
	}

	/* fixme: assumes that Double is an IEEE binary64 */
	/* fixme: assumes that our encoding is ASCIIish */
	public Double toNativeReal64()
			throws NumberFormatException
	{
		String s = toString();
		return Double.valueOf(s);
	}

	@Override
	public void accept(SexpVisitor visitor)
			throws Exception
	{
		visitor.visit(this);
	}
}

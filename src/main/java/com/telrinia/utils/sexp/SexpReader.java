/*
 * Parses s-expressions one character at a time from a Reader. read skips whitespace and ';'
 * comments, then dispatches on the first character to lists, quotes, strings, keywords, numbers or
 * symbols. Lists recurse back through the same dispatch. The static helpers expect exactly one
 * expression in the input, and the Noex variants turn every failure into null.
 */
package com.telrinia.utils.sexp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;

import org.apache.log4j.Logger;

public class SexpReader
{
	public SexpReader(Reader source)
	{
		// The pushback is needed because read_word reads one character past a word and unreads it.
		// Only one character is ever pushed back at a time.
		reader = new PushbackReader(source);
		convert_quotes = false;
	}

	public void setQuoteConversion(boolean on)
	{
		// When off, a quote or backquote is dropped and the bare expression is returned. When on,
		// the expression is wrapped as (quote e) or (quasiquote e).
		convert_quotes = on;
	}

	// Call read until it returns null to parse all the s-exprs present
	// from the given source.
	public Sexp read() throws IOException, BadSexpException
	{
		Sexp e = read_expr1();
		log.debug("read: " + e);
		return e;
	}

	public static Sexp readFromString(String s)
			throws IOException, BadSexpException
	{
		StringReader sr = new StringReader(s);
		SexpReader lr = new SexpReader(sr);

		Sexp result = lr.read();
		// The second read must find only whitespace or comments. For example, "(a) b" throws, and
		// empty input returns null.
		Sexp end = lr.read();
		if (end != null) {
			throw new IOException("extraneous junk at end of string");
		}

		return result;
	}

	public static Sexp readFromStringNoex(String s)
	{
		try {
			// Any exception yields null, the same result as empty input.
			return readFromString(s);
		} catch (Exception e) { return null; }
	}

	public static Sexp readFromFile(String path)
			throws FileNotFoundException, IOException, BadSexpException
	{
		FileReader fr = new FileReader(path);
		try {
			SexpReader lr = new SexpReader(new BufferedReader(fr));

			Sexp result = lr.read();
			Sexp end = lr.read();
			if (end != null) {
				throw new IOException("extraneous junk at end of string");
			}

			return result;
		} finally {
			// Closing the FileReader releases the file even when parsing throws.
			fr.close();
		}
	}

	public static Sexp readFromFileNoex(String path)
	{
		try {
			return readFromFile(path);
		} catch (Exception e) { return null; }
	}

	private static Logger log = Logger.getLogger(SexpReader.class);

	/* reader, chars */
	private PushbackReader reader;

	/* convert quotes to basic res_sexps */
	private boolean convert_quotes;

	private int skip_spaces() throws IOException
	{
		int c;
		while ((c = reader.read()) != -1) {
			if (Character.isWhitespace(c)) continue;
			// A ';' starts a comment that runs to the newline. After it, the outer loop keeps
			// skipping.
			if (c != ';') return c;
			/* flush to end of line */
			while ((c = reader.read()) != -1 && c != '\n');
		}

		/* return EOF */
		return -1;
	}

	/* the delimiter may be backslashed in the input, but backslashes
	 * are backslashed as well.
	 */
	private String read_delimited_string(int delim)
			throws IOException, BadSexpException
	{
		StringBuilder b = new StringBuilder();
		for (;;) {
			int c = reader.read();
			if (c == -1) {
				throw new BadSexpException("EOF in string");
			}
			// With '"' as the delimiter, the input a\"b\\c\d yields a"b\c\d: an escaped delimiter
			// and an escaped backslash collapse, and any other escape is kept whole.
			if (c == 0x5C) { /* reverse solidus */
				c = reader.read();
				if (c == -1) {
					throw new BadSexpException("EOF in string");
				}
				if (c == delim) {
					b.append((char)c);
					continue;
				}
				switch (c) {
				case 0x5C:
					b.append((char)c);
					continue;
				default:
					/* Backslashes preceding other characters are
					 * treated literally.  FIXME spec
					 */
					b.append('\\');
					b.append((char)c);
					continue;
				}
			}

			if (c == delim) break;
			b.append((char)c);
		}
		return b.toString();
	}

	private String read_word(int c)
			throws IOException
	{
		StringBuilder b = new StringBuilder();
		b.append((char)c);
		for (;;) {
			c = reader.read();
			// '|' and quote marks do not end a word.
			if (c == -1
					|| Character.isWhitespace((char)c)
					|| c == '('
					|| c == ')'
					|| c == '"'
					|| c == ';') break;
			b.append((char)c);
		}
		if (c != -1) {
			// The stop character is pushed back so the caller still sees it; for example, a ')'
			// must close the enclosing list.
			reader.unread(c);
		}

		return b.toString();
	}

	private SexpKeyword read_keyword()
			throws IOException
	{
		// The colon is passed as the first character, so ":foo" becomes the keyword text ":foo".
		String s = read_word(':');
		return new SexpKeyword(s);
	}

	private SexpSymbol read_symbol(int c)
			throws IOException, BadSexpException
	{
		// A barred symbol may contain spaces and parentheses.
		if (c == '|') {
			String s = read_delimited_string(c);
			return new SexpSymbol(s);
		}
		String s = read_word(c);
		return new SexpSymbol(s);
	}

	private Sexp read_number(int c)
			throws IOException, BadSexpException
	{
		String s = read_word(c);
		// Any dot makes a real, so "1.5" and ".5" become reals and "42" becomes an integer.
		if (s.indexOf('.') != -1) {
			return new SexpReal(s);
		} else {
			return new SexpInteger(s);
		}
	}

	private int read_char()
			throws IOException
	{
		return skip_spaces();
	}

	/* read the contents of a list.
	 * the opening paren '(' has been read already.
	 */
	private SexpList read_list()
			throws IOException, BadSexpException
	{
		SexpList l = new SexpList();
		for (;;) {
			// Whitespace and comments are skipped here, so a ')' after a comment still closes the
			// list.
			int c = read_char();
			if (c == -1) {
				throw new BadSexpException("EOF in list");
			}
			if (c == ')') {
				break;
			}

			Sexp e = read_expr_with_char(c);
			l.addLast(e);
		}

		return l;
	}

	/**
	 * These single symbol instances are shared by every converted quote list.
	 */
	private static final Sexp QUOTE = new SexpSymbol("quote");
	private static final Sexp QUASIQUOTE = new SexpSymbol("quasiquote");

	private Sexp read_expr_with_char(int c)
			throws IOException, BadSexpException
	{
		if (c == '(') {
			return read_list();
		} else if (c == '\'') {
			// The quoted expression starts at the next character that is not a space, so "' x"
			// also quotes x.
			Sexp e = read_expr1();
			if (e == null) {
				throw new BadSexpException("EOF in quote");
			}
			if (convert_quotes) {
				SexpList l = new SexpList();
				l.addLast(QUOTE);
				l.addLast(e);
				return l;
			} else {
				return e;
			}
		} else if (c == '`') {
			Sexp e = read_expr1();
			if (e == null) {
				throw new BadSexpException("EOF in quasiquote");
			}
			if (convert_quotes) {
				SexpList l = new SexpList();
				l.addLast(QUASIQUOTE);
				l.addLast(e);
				return l;
			} else {
				return e;
			}
		} else if (c == '"') {
			String s = read_delimited_string(c);
			return new SexpString(s);
		} else if (c == '#') {
			/* FIXME: this is complex.
			 */
			throw new BadSexpException("# not supported yet");
		} else if (c == ':') {
			/* read a keyword */
			return read_keyword();
		} else if (Character.isDigit((char)c)
				|| c == '-' || c == '+' || c == '.') {
			return read_number(c);
		} else {
			// Everything not matched above is a symbol, including words that start with '|'.
			SexpSymbol sym = read_symbol(c);
			/* take care of the nil symbol */
			String sym_string = sym.toString();
			/* FIXME: take specifics into account:
			 * |nil| != nil
			 */
			if (sym_string.equalsIgnoreCase("nil")) {
				return new SexpList();
			} else {
				return sym;
			}
		}
	}

	private Sexp read_expr1()
			throws IOException, BadSexpException
	{
		int c = read_char();
		// A null return means input ended cleanly between expressions. End of input inside a list
		// or a string throws instead.
		if (c == -1) return null;
		return read_expr_with_char(c);
	}
}

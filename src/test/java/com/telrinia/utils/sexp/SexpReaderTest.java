/*
 * Exercises the s-expression reader on one expression holding every atom kind, on successive
 * expressions with quote conversion, on string escapes and on malformed input. The nested Printer
 * visitor walks a parsed tree and writes one tag per atom kind, with lists in brackets, so a
 * single string comparison shows that each element was read as the right kind.
 */
package com.telrinia.utils.sexp;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

public class SexpReaderTest {

    /** Prints each kind back with a tag, lists in brackets. */
    static class Printer implements SexpVisitor {
        StringBuilder out = new StringBuilder();

        /**
         * Casts to SexpVisitable and lets the element call back into this visitor; the expected
         * output relies on each kind reaching its own visit overload.
         */
        void walk(Sexp e) throws Exception {
            ((SexpVisitable) e).accept(this);
        }

        /**
         * Writes "?" for the generic overload; the expected output holds none, so a "?" there
         * means some element missed its specific overload.
         */
        public void visit(Sexp sexp) {
            out.append("?");
        }

        public void visit(SexpSymbol symbol) {
            out.append("sym:").append(symbol.toStringValue()).append(' ');
        }

        public void visit(SexpKeyword keyword) {
            out.append("kw:").append(keyword.toStringValue()).append(' ');
        }

        public void visit(SexpInteger integer) {
            out.append("int:").append(integer.toStringValue()).append(' ');
        }

        public void visit(SexpReal real) {
            out.append("real:").append(real.toStringValue()).append(' ');
        }

        public void visit(SexpChar character) {
            out.append("char:").append(character.toStringValue()).append(' ');
        }

        public void visit(SexpString string) {
            out.append("str:").append(string.toStringValue()).append(' ');
        }

        /**
         * Recurses through walk for each element, so nested lists print as nested brackets in
         * order.
         */
        public void visit(SexpList list) throws Exception {
            out.append("[ ");
            for (Sexp e : list) walk(e);
            out.append("] ");
        }
    }

    @Test
    public void readsNestedListsAndVisitsEveryKind() throws Exception {
        // Reads as eight top-level elements: define, :key, 42, -7, 3.25, the string, the nested
        // list and |odd sym|. The trailing "; comment" adds nothing.
        Sexp e = SexpReader.readFromString(
                "(define :key 42 -7 3.25 \"say \\\"hi\\\"\" (nested (deeper x) nil) |odd sym|) ; comment");
        assertTrue(e.isSexpList());
        SexpList list = e.toSexpList();
        assertEquals(8, list.size());
        assertTrue(list.get(1).isSexpKeyword());
        assertEquals(42, Integer.parseInt(list.get(2).toStringValue()));
        assertTrue(list.get(4).isSexpReal());
        // The escaped quotes inside the string literal come back unescaped in the value.
        assertEquals("say \"hi\"", list.get(5).toStringValue());

        // printed back, it reads as the same expression
        assertTrue(list.equalsSexp(SexpReader.readFromString(list.toString())));

        // The list is changed after reading, so both printed forms below include the appended
        // char.
        list.addLast(new SexpChar('z'));
        Printer p = new Printer();
        p.walk(list);
        // nil reads as an empty list and prints "[ ]". The barred symbol's value keeps its space
        // without the bars.
        assertEquals("[ sym:define kw::key int:42 int:-7 real:3.25 str:say \"hi\" "
                + "[ sym:nested [ sym:deeper sym:x ] [ ] ] sym:odd sym char:z ] ", p.out.toString());
        // toString writes the empty list back as nil, re-adds the bars around the symbol with a
        // space, and writes the char as a bare z.
        assertEquals("(define :key 42 -7 3.25 \"say \\\"hi\\\"\" (nested (deeper x) nil) |odd sym| z)", list.toString());
    }

    @Test
    public void readsSuccessiveExpressionsAndQuotes() throws Exception {
        // Holds three expressions that are read one by one from the same stream.
        SexpReader reader = new SexpReader(new StringReader("'a `(b) c"));
        reader.setQuoteConversion(true);
        // With quote conversion on, 'a becomes (quote a) and `(b) becomes (quasiquote (b)); read
        // returns null once input runs out.
        assertEquals("(quote a)", reader.read().toString());
        assertEquals("(quasiquote (b))", reader.read().toString());
        assertEquals("c", reader.read().toString());
        assertNull(reader.read());

        // A trailing backslash, embedded quotes and a literal backslash-n must survive SexpString
        // printing and reading back.
        for (String s : new String[] {"a\\", "say \"hi\\\" \\n"}) {
            Sexp printed = new SexpReader(new StringReader(new SexpString(s).toString())).read();
            assertEquals(s, ((SexpString) printed).toStringValue());
        }
    }

    @Test
    public void badInputRaisesBadSexpException() throws Exception {
        // Covers an unclosed list, an unclosed string, a bad char literal and a lone quote. fail
        // throws an AssertionError, which the BadSexpException catch does not swallow.
        for (String bad : new String[] {"(a (b c)", "\"open string", "#\\a", "'"}) {
            try {
                new SexpReader(new StringReader(bad)).read();
                fail("read " + bad);
            } catch (BadSexpException expected) {
            }
        }
        // The Noex variant returns null instead of throwing, here for an extra closing
        // parenthesis.
        assertNull(SexpReader.readFromStringNoex("(a))"));
    }
}

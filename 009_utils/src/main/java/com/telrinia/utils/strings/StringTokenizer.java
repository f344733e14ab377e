/*
 * Splits a string at every occurrence of one delimiter character as soon as it is constructed, and
 * keeps the pieces in order in a list that getTokens hands back directly. A string with k
 * delimiters yields k+1 tokens, so "a,,b," split on ',' gives "a", "", "b", "".
 */
package com.telrinia.utils.strings;

import java.util.ArrayList;

import org.junit.Test;

/**
 * String Tokenizer - splits a string into tokens separated by a delimiter character.
 * Adjacent delimiters, and a trailing delimiter, produce empty tokens.
 */
public class StringTokenizer {
    private final String g_empty = "".intern();
    String m_str;
    char m_delimilter;

    ArrayList<String> m_tokens = new ArrayList<String>();

    public StringTokenizer(String aStr, char aDelimilter) {
        m_str = aStr;
        m_delimilter = aDelimilter;
        process();
    }

    private void process() {
        int len = m_str.length();
        int offset = 0;
        char[] chars = m_str.toCharArray();
        for (int i = 0; i < len; i++) {
            if (chars[i] == m_delimilter) {
                // i <= offset holds when the delimiter is at index 0 or follows the previous
                // delimiter directly, and then the shared empty string is added instead of a new
                // one.
                m_tokens.add(i <= offset ? g_empty : new String(chars, offset, i - offset));
                offset = i + 1;
            }
        }
        // The text after the last delimiter is always added, and it is empty when the string ends
        // with the delimiter or is itself empty.
        m_tokens.add((offset < len) ? new String(m_str.substring(offset)) : g_empty);
    }

    public ArrayList<String> getTokens() {
        return m_tokens;
    }

    /**
     * Leaves m_str unset and skips process, so getTokens returns an empty list.
     */
    public StringTokenizer() {
    }

    @Test
    public void test() {
        String test0 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz\t\t\t";
        String test1 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz";
        String test2 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz\t";

        StringTokenizer stk0 = new StringTokenizer(test0, '\t');
        StringTokenizer stk1 = new StringTokenizer(test1, '\t');
        StringTokenizer stk2 = new StringTokenizer(test2, '\t');
        stk0.getTokens();
        stk1.getTokens();
        stk2.getTokens();
    }


}

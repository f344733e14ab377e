/*
 * Splits a string at each occurrence of one delimiter character into a list of tokens, computed
 * once in the constructor and later returned by getTokens. Empty input yields one empty token.
 */
package com.telrinia.utils.strings;

import java.util.ArrayList;

import org.junit.Test;

public class StringTokenizer {

    private final static String g_empty = "";
    String                    m_str;
    char                      m_delimilter;
    /**
     * getTokens hands out this list itself, so changes made by callers change the tokenizer's
     * result.
     */
    ArrayList<String>         m_tokens = new ArrayList<String> ();


    public StringTokenizer (String aStr, char aDelimilter) {
        m_str = aStr;
        m_delimilter = aDelimilter;
        process ();
    }

    /**
     * Splits the input string at every delimiter; consecutive delimiters
     * and a trailing delimiter produce empty tokens
     */
    private void process () {
        int len = m_str.length(), offset = 0;
        char[] chars = m_str.toCharArray ();

        for (int i = 0; i < len; i++ ) {
            if (chars [i] != m_delimilter) continue;
            // An empty token arises when the delimiter directly follows the previous one; for
            // "a,,b", i=2 meets offset 2 and adds "".
            m_tokens.add (i <= offset ? g_empty : new String (chars, offset, i-offset));
            offset = i+1;
        }

        // Offset equals len when the string ends with a delimiter or is empty, so the final token
        // is then empty.
        m_tokens.add (offset < len ? new String (m_str.substring (offset)) : g_empty);
    }

    /**
     * @return list of tokens
     */
    public ArrayList<String> getTokens () {
        return m_tokens;
    }

    //---------------------------------
    //              Tests
    //---------------------------------

    public StringTokenizer () {}

    /**
     * The three inputs end with three tabs, no tab and one tab.
     */
    @Test
    public void test () {

        String test0 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz\t\t\t";
        String test1 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz";
        String test2 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz\t";

        StringTokenizer stk0 = new StringTokenizer (test0, '\t');
        StringTokenizer stk1 = new StringTokenizer (test1, '\t');
        StringTokenizer stk2 = new StringTokenizer (test2, '\t');

        // Test 0
        stk0.getTokens();

        // Test 1
        stk1.getTokens();

        // Test 2
        stk2.getTokens();
    }
}

/*
 * Splits a string on one delimiter character, doing all the work in the constructor so that
 * getTokens() only hands back the stored list. Empty tokens are kept: with ',' the string "a,,b,"
 * yields "a", "", "b", "", which is four tokens for three delimiters.
 */
package com.telrinia.utils.strings;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Tokenize a string with one character as tokenizer
 */
public class StringTokenizer {
  private static final String g_empty = "";
  String m_str;                  // the String to be tokenized
  char m_delimilter;             // the one character delimilter
  ArrayList<String> m_tokens = new ArrayList<String>(64);
    
  public StringTokenizer(String aStr, char aDelimilter) {
	  m_str = aStr;
	  m_delimilter = aDelimilter;
	  process();
  }

  private void process() {
    int len = m_str.length();
    int offset = 0;
    char[] chars = m_str.toCharArray();
    for (int i=0; i<len; i++)  {
      if(chars[i] == m_delimilter)  {
        // i equals offset when this delimiter opens the string or directly follows the previous
        // one, so an empty token is stored.
        m_tokens.add((i <= offset) ? g_empty : new String(chars,offset,i-offset));
        offset = i+1;
      }
    }
    // The text after the last delimiter is always added, so n delimiters give n+1 tokens and an
    // empty input gives one empty token.
    m_tokens.add((offset < len) ? new String(m_str.substring(offset)) : g_empty);
  }

  public ArrayList<String> getTokens() {
    return m_tokens;
  }

  /**
   * JUnit needs a public no-argument constructor to run test(). It skips process(), so getTokens()
   * on such an instance returns an empty list.
   */
  public StringTokenizer() {}

  @Test
  public void test() {
    String test0 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz\t\t\t";
    String test1 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz";
    String test2 = "abc\tdef\tghi\tjkl\tmno\t\t\tpqr\ts\t\ttu\tvwx\tyz\t";
	  
    StringTokenizer stk0 = new StringTokenizer(test0,'\t');
    StringTokenizer stk1 = new StringTokenizer(test1,'\t');
    StringTokenizer stk2 = new StringTokenizer(test2,'\t');
    stk0.getTokens();
    stk1.getTokens();
    stk2.getTokens();
  }
}

package com.ibm.dtfj.analyzer.internal;

/**
 * Class to split a string into tokens with a set of terminators.
 *
 * This is a quick and simple string parser, which differs from
 * java.util.StringTokenizer:
 * <ul>
 * <li> This uses "terminator" characters as well as white space as a separator between tokens.
 * <li> This also lets you see the character that terminated the token to aid in making
 *      more complex parsers.
 * </ul>
 * By default the only terminator character is a space.
 */
public class Tokenizer {
  /**
   * pstr may be null; nextToken then returns null and hasMoreTokens returns false.
   */
  private String pstr, terms;
  private StringBuffer token = new StringBuffer();
  private int indx; private char term;

  public Tokenizer() { this(null); }
  public Tokenizer(String s) { this(s, " "); }
  public Tokenizer(String s, String t) { terms = t; reset(s); }

    /**
     * (Re)set the string to be broken up into tokens.
     * @param s String to be parsed for tokens.
     */
  public void reset(String s) { pstr=s; reset(); }

    /** Reset current pointer to beginning of line */
  public void reset() {
    indx=0;
    // '\n' as terminator means no terminator has been seen yet or the string ran out.
    term = '\n';
    token.setLength(0);
  }

    /** @return current string */
  public String getString() { return pstr; }
    /** @return current terminator string. Characters in this string are used to separate tokens. */
  public String getTerminators() { return terms; }
    /** Change the current terminator string. */
  public void setTerminators(String t) { terms = t; }

    /** @return true if the string passed in (or changed) has tokens to be processed. */
  public boolean hasMoreTokens() { return(pstr!=null && indx < pstr.length()); }

    /**
     * Get the next token. A token is a sequence of 0 or more characters not in the terminator list.
     * @return null if there are no more tokens, the next token otherwise.
     */
  public String nextToken() { return nextToken(false); }

    /**
     * Returns the next token allowing whitespace to be part of token
     * @return next token
     */
  public String nextToken(boolean embedSpaces) {
    if (pstr==null) return null;
    token.setLength(0);
    term = '\n';
    while (indx<pstr.length() && Character.isWhitespace(pstr.charAt(indx))) indx++;
    while (indx<pstr.length()) {
      char ch = pstr.charAt(indx);
      // With embedSpaces, whitespace becomes part of the token, so only terminator characters end
      // it.
      if ((embedSpaces || !Character.isWhitespace(ch)) 
    		  && terms.indexOf(ch) < 0)
      {
        token.append(ch); indx++;
      } else {
        // After whitespace ends a token, skip further whitespace to see whether a terminator
        // follows. The loop stops at the last character so charAt stays in range. For example, "a
        // ,b" with terminators "," gives "a", term ',' and leaves the index at 'b'.
        while(indx<pstr.length()-1 && Character.isWhitespace(ch)) {
          indx++; ch = pstr.charAt(indx);
        }
        if (terms.indexOf(ch) >= 0) {
          term = ch; indx++;
        } else {
          term = ' ';
        }
        // A terminator with no token before it, as in ",x", returns null while hasMoreTokens may
        // still be true. So null here does not mean the input is used up.
        return token.length() > 0 ? token.toString() : null;
      }
    }
    // Reaching the end leaves term as '\n'.
    return token.length() > 0 ? token.toString() : null;
  }

  public String getRestOfLine() {
      int tindx = indx;
      // Consumes all remaining input. Returns null when nothing is left. pstr must not be null.
      indx = pstr.length();
      return (tindx < pstr.length()) ? pstr.substring(tindx) : null;
  }

    /** @return This gives current token string. */
  public String currentToken() { return token.toString(); }
    /**
     * @return This returns the current index into the string passed in.
     * The currentPosition is updated by nextToken() and checkTerminator.
     */
  public int currentPosition() { return indx; }

    /**
     * Test if this is currently at a specified multi-character terminator.
     * If this does not match the current position of terminator does not change and
     * false is returned. If there is a match, indx is moved past the terminator
     * and true is returned.
     * Note: single character terminators can also be found by using termChar() to get
     * the current terminator and doing a test for equality.
     *
     * @param termSeq the terminator sequence to test for.
     * @return true if the multichar terminator matched at current token position.
     */
  public boolean checkTerminator(String termSeq) {
    if (termSeq==null || termSeq.length()==0) return false;
    // The first character of termSeq must already have been taken as term by nextToken; the rest
    // is matched from indx. For example, with term '-' and "->x" at '>', "->" matches and indx
    // moves past '>'.
    if (term != termSeq.charAt(0)) return false;
    if (indx+termSeq.length()-1 > pstr.length()) return false;
    for (int i=0; i<termSeq.length()-1; i++)
      if (pstr.charAt(i+indx)!=termSeq.charAt(i+1)) return false;
    indx += termSeq.length()-1;
    return true;
  }

    /**
     * @return current terminator character. If the nextToken had to bypass white space
     * termChar returns ' '.
     */
  public char termChar() { return term; }
    /**
     * Returns the next token interpreted as an integer.
     * @return value if successful, 0 otherwise
     */
  public int nextInteger() {
     // A parse failure, a null token or an out-of-range number all give 0, the same as a literal
     // "0". The token is consumed either way.
     try { return Integer.parseInt(nextToken()); }
     catch (Exception e) { return 0; }
  }
}

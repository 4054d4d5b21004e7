package com.ibm.dtfj.analyzer.internal;

/**
 * Simple Bag of static methods to do various conversions on string
 */
public class  StringUtils {

	/**
	 * Break a string into it's component parts seperated by / characters
	 */
	static public String[] parse(String str) {
		return parse(str, Integer.MAX_VALUE);
	}
	
	/**
	 * Break a string into it's component parts seperated by / characters,
	 * splitting at no more than flds separators.
	 */
	static public String[] parse(String str, int flds) {
		// A null string gives an empty array. Trailing slashes are dropped, so "/" gives an empty
		// array. Inner and leading slashes keep empty parts: "/a//b" gives "", "a", "", "b".
		if (str==null) return new String[0];
		str = str.trim();
		
		/* Trim trailing / chars */
		while (str.length() >0 && str.charAt(str.length()-1)=='/') {
			str = str.substring(0, str.length()-1);
		}

		String[] ret;
		if (str.length() == 0) {
			/* special case of / */
			ret = new String[0];
		} else {
			/* count number of / */
			int ctr = 0;
			// At most flds separators split, so the array has at most flds+1 entries. For example,
			// parse("a/b/c", 1) gives "a" and "b/c".
			for (int i=0; i<str.length() && ctr<flds; ++i) {
				if (str.charAt(i)=='/') {
					++ctr;
				}
			}
	
	
			/* allocate enough storage */
			ret = new String[ctr+1];                     
	
	
			/* break down the string */
			ctr=0;
			int prev = 0;
			for (int i=0; i<str.length()&&ctr<flds; ++i) {
				if (str.charAt(i)=='/') {
					ret[ctr] = str.substring(prev, i);
					++ctr;
					prev = i+1;
				}
			}
			// The last entry holds everything after the final split, including any unsplit
			// slashes.
			ret[ctr] = str.substring(prev);
		}
		return ret;
	}
	
	/** Convert a string to HTML, so that newlines become BR tags. */
	static public String toHTML(String str) {
		// Only '\n' is changed; every other character is copied as is, so "\r\n" becomes "\r<br>".
		StringBuffer out = new StringBuffer();
		for (int i=0; i<str.length(); ++i) {
			char ch = str.charAt(i);
			if (ch=='\n') {
				out.append("<br>");
			} else {
				out.append(ch);				
			}
		}
		return out.toString();
	}
	public static String describeException(String title, Throwable th) {
		StringBuffer buf = new StringBuffer();
		buf.append(title);
		buf.append(" : ");
		buf.append(th);
		buf.append('\n');
		// One line per stack frame follows the title line.
		StackTraceElement[] elm = th.getStackTrace();
		if(elm!=null){
			for(int i=0; i < elm.length; i++){
				buf.append(elm[i]);
				buf.append('\n');
			}
		}
		return buf.toString();
	}
	
	/**
	 * Test if a string matches a simple pattern. '*' matches the rest of the string,
	 * '?' matches any single character and '#' matches a single digit.
	 * @param test the string to test
	 * @param pattern the pattern to test for.
	 * @return true if test matches pattern
	 */
	public static boolean match(String test, String pattern) {
		int i;
		// A '*' matches whatever remains, and pattern characters after it are ignored: "ab*x"
		// matches "abc". Without '*', lengths must be equal, so an empty pattern matches only an
		// empty string. For example, "a1" matches "a#".
		for (i=0; i<pattern.length(); ++i) {
			char ch = pattern.charAt(i);
			if (ch=='*') return true;
			else if (i >= test.length()) return false;
			else if (ch=='?') continue;
	        else if (ch=='#') {
	            if (!Character.isDigit(test.charAt(i))) return false;
	        } 
			else if (ch!=test.charAt(i)) return false;
		}
		if (test.length()==pattern.length()) {
			return true;
		} else {
			return false;
		}
	}
}

/*
 * Splits a string into tokens up front, keeping each delimiter as its own one-character token, and
 * walks them with a cursor that can step back or return to a saved Marker. Spaces and commas are
 * separators that getToken skips. Every other delimiter, such as "(", ":" or "+", is returned as a
 * token.
 */
package com.obvivex.plugins.editor.debug.util;

import java.util.StringTokenizer;

public class TokenManager {

	public class Marker {
		private Marker(int i) {
			idx = i;
		}
		private int idx;
	}

	public TokenManager(String s) {
		this(s, DEFAULT_DELIMITERS);
	}

	public TokenManager(String s, String delim) {
		// With returnDelims true, A(1) yields the tokens A, (, 1 and ).
		StringTokenizer stk = new StringTokenizer(s, delim, true);
		int count = stk.countTokens();
		tokenBuffer = new String[count];
		for (int i = 0; stk.hasMoreTokens(); i++) tokenBuffer[i] = stk.nextToken();
	}

	public Marker setMarker() {
		// Clamped to the last index, so a marker taken at the end of input still refers to a real
		// token.
		return new Marker(Math.min(tokenIdx, tokenBuffer.length - 1));
	}

	public void rewindToMarker(Marker mk) {
		tokenIdx = mk.idx;
	}

	/**
	 * Returns the next token, separators included.
	 */
	public String getAllToken() {
		if (tokenIdx < tokenBuffer.length) return tokenBuffer[tokenIdx++];
		else return null;
	}

	public void ungetAllToken() {
		if (tokenIdx > 0) tokenIdx--;
	}

	public void ungetToken() {
		// Steps back past separators to the previous real token, so the next getToken returns that
		// token again.
		while (tokenIdx > 0) {
			ungetAllToken();
			if (!isSeparator(tokenBuffer[tokenIdx])) break;
		}
	}

	public String getToken() {
		String tk = null;
		while (tokenIdx < tokenBuffer.length) {
			tk = getAllToken();
			if (!isSeparator(tk)) break;
		}
		// Returns null at the end of input, including when only separators remain.
		return (tk != null && !isSeparator(tk)) ? tk : null;
	}

	public int countAllTokens() {
		return tokenBuffer.length - tokenIdx;
	}

	public int countTokens() {
		int result = 0;
		int n = countAllTokens();
		for (int i = 0; i < n; i++) {
			if (!isSeparator(tokenBuffer[tokenIdx + i])) result++;
		}
		return result;
	}

	public static boolean isSeparator(String tk) {
		return tk.equals(" ") || tk.equals(",");
	}

	public String toString(Marker beginMk, Marker endMk) {
		return toString(beginMk.idx, endMk.idx);
	}

	public String toString() {
		return toString(0, tokenBuffer.length - 1);
	}

	/**
	 * The range is inclusive; separators are dropped and tokens are joined by one space, so A OF
	 * B(1) gives "A OF B ( 1 )".
	 */
	private String toString(int beginIdx, int endIdx) {
		StringBuffer result = new StringBuffer();
		for (int i = beginIdx; i <= endIdx; i++) {
			if (isSeparator(tokenBuffer[i])) continue;
			result.append(tokenBuffer[i] + " ");
		}
		if (result.length() > 0) result.deleteCharAt(result.length() - 1);
		return result.toString();
	}

	public final static String DEFAULT_DELIMITERS = " ,:()+*\"";

	private String[] tokenBuffer;
	private int tokenIdx;

}

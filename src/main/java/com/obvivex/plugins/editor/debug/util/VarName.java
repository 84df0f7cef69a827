/*
 * Represents a COBOL-style data reference: a name, OF/IN qualifiers, subscripts, and a reference
 * modification given as a start and an optional length. Subscripts and positions are Expressions,
 * and those create VarName objects for identifiers, so parsing recurses through both classes over
 * one shared token stream. fullName keeps the source text of the reference and decides equality
 * without regard to case.
 */
package com.obvivex.plugins.editor.debug.util;

import java.util.Enumeration;
import java.util.Vector;

public class VarName {
	/**
	 * Qualifier names found after OF or IN, in source order.
	 */
	private Vector of = new Vector();
	private Vector subscript = new Vector();
	private String name;
	private String fullName;
	private Expression leftPos;
	private Expression subLen;
	private boolean hasSubscript;
	private boolean hasSubValue;
	private String value;

	public VarName(String fn, String fv) {
		fullName = fn;
		value = fv;
	}

	/**
	 * Parses from the current token and leaves the cursor just after the last token of the
	 * reference.
	 */
	public VarName(TokenManager tm) throws DebuggerParseException {
		TokenManager.Marker initMk = tm.setMarker();

		analyze(tm);
		
		// Steps back to the last consumed token so the end marker covers it, then reads it again
		// to restore the cursor; for X OF Y the markers span X to Y and fullName is "X OF Y".
		tm.ungetToken();
		TokenManager.Marker endMk = tm.setMarker();
		tm.getToken();
		fullName = tm.toString(initMk, endMk);
	}
	
	public void clearSubscripts() {
		subscript.clear();
		hasSubscript = false;
	}
	
	public boolean hasSubvalue() {
		return hasSubValue;
	}
	
	public boolean hasAncestor() {
		if (of.size() > 0)
			return true;
		return false;
	}
	
	public Enumeration getAncestors() {
		return of.elements();
	}
	
	public int getNAncestors() {
		return of.size();
	}
	
	public int getNSubscripts() {
		return subscript.size();
	}

	public String getAncestor(int i) {
		try {
			return (String) of.elementAt(i);
		} catch(Exception e) {}
			// An out-of-range index yields an empty string rather than an exception.
			return "";
	}
	
	public Enumeration getSubscripts() 	  { return subscript.elements(); }
	
	public Expression getSubscript(int i) {
		try {
			return (Expression)subscript.elementAt(i);
		} catch(Exception e) {}
			return null;
	}
	
	public String getName() 			  { return name; }
	
	public boolean hasSubscript() 		  { return hasSubscript; }
	
	public Expression getLeftPos() 		  { return leftPos; }
	
	public Expression getSubLen() 		  { return subLen; }
	
	public String getValue() 			  { return value; }
	
	public void setValue(String v) 			  { value = v; }
	
	public void setFullName(String n) 	  { fullName = n; }
	
	public String getFullName() { 
		// Uppercased, so equals treats a and A as the same name.
		if (fullName != null) return fullName.toUpperCase();
		else return "";
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof VarName)) return false;
		VarName vn = (VarName)o;
		return getFullName().equals(vn.getFullName());
	}
	
	private void analyze(TokenManager tm) throws DebuggerParseException {
		name = tm.getToken();
		if (name == null) throw new DebuggerParseException();
		String tk;
		// OF and IN match in any case; the first other token ends the loop and is checked below.
		while ((tk = tm.getToken()) != null && (tk.equalsIgnoreCase("OF") || tk.equalsIgnoreCase("IN"))) {
			tk = tm.getToken();
			if (tk == null) throw new DebuggerParseException();
			of.addElement(tk);
		}
		if (tk == null) return;
		// A token other than "(" is pushed back for the caller.
		if (!tk.equals("(")) {
			tm.ungetToken();
			return;
		}
		tk = tm.getToken();
		if (tk == null) throw new DebuggerParseException();
		// The token after "(" must exist; it is pushed back so the Expression starts on it.
		tm.ungetToken();
		Expression val = new Expression(tm);
		tk = tm.getToken();
		if (tk == null) throw new DebuggerParseException();
		// A colon after the first expression means reference modification, as in A(3:2), or A(3:)
		// with no length.
		if (tk.equals(":")) {
			leftPos = val;
			hasSubValue = true;
			tk = tm.getToken();
			if (tk == null) throw new DebuggerParseException();
			if (tk.equals(")")) return;
			tm.ungetToken();
			subLen = new Expression(tm);
			tk = tm.getToken();
			if (tk != null && tk.equals(")")) return;
			throw new DebuggerParseException();
		}
		hasSubscript = true;
		subscript.addElement(val);
		tm.ungetToken();
		// Subscripts need no comma: each Expression stops at the next operand, so T(I 2) and T(I,
		// 2) both give two subscripts.
		while ((tk = tm.getToken()) != null && !tk.equals(")")) {
			tm.ungetToken();
			subscript.addElement(new Expression(tm));
		}
		if (tk == null) throw new DebuggerParseException();
		// An optional second parenthesis gives reference modification after the subscripts, as in
		// T(I)(1:5), and here the colon is required.
		tk = tm.getToken();
		if (tk == null) return;
		if (!tk.equals("(")) {
			tm.ungetToken();
			return;
		}
		tk = tm.getToken();
		if (tk == null) throw new DebuggerParseException();
		hasSubValue = true;
		tm.ungetToken();
		leftPos = new Expression(tm);
		tk = tm.getToken();
		if (tk == null || !tk.equals(":")) throw new DebuggerParseException();
		tk = tm.getToken();
		if (tk == null) throw new DebuggerParseException();
		if (tk.equals(")")) return;
		tm.ungetToken();
		subLen = new Expression(tm);
		tk = tm.getToken();
		if (tk != null && tk.equals(")")) return;
		throw new DebuggerParseException();
	}
	
	public String toString(){
		return fullName;
	}
}

/*
 * Checked exception for debugger expression text that cannot be parsed; its message always begins
 * with "Syntax error".
 */
package com.obvivex.plugins.editor.debug.util;

@SuppressWarnings("serial")
public class DebuggerParseException extends Exception {

	public DebuggerParseException(){
		this(null);
	}



	public DebuggerParseException(String msg){
		super ("Syntax error" + (msg != null && msg.length() > 0 ? " " + msg : ""));
	}

	private static final long serialVersionUID = 1L;

}

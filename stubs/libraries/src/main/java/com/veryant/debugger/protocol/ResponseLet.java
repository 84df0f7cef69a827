// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandLet; rc 0 = assigned, -5/-6 = name ambiguous/unknown, -4 = cannot access, -8 = value does not fit.
package com.veryant.debugger.protocol;

public class ResponseLet extends Response {
	private static final long serialVersionUID = 1L;

	public ResponseLet(int returnCode, ServerStatus serverStatus) {
		super(MessageIds.RESP_LET, returnCode, serverStatus);
	}
}

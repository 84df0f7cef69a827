// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandClearBreakPoint.
package com.veryant.debugger.protocol;

public class ResponseClearBreakPoint extends Response {
	private static final long serialVersionUID = 1L;

	public ResponseClearBreakPoint(int returnCode, ServerStatus serverStatus) {
		super(MessageIds.RESP_CLEAR_BREAKPOINT, returnCode, serverStatus);
	}
}

// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandClearMonitor.
package com.veryant.debugger.protocol;

public class ResponseClearMonitor extends Response {
	private static final long serialVersionUID = 1L;

	public ResponseClearMonitor(int returnCode, ServerStatus serverStatus) {
		super(MessageIds.RESP_CLEAR_MONITOR, returnCode, serverStatus);
	}
}

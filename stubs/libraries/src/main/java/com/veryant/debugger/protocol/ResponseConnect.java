// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandConnect; rc 0 = session accepted.
package com.veryant.debugger.protocol;

public class ResponseConnect extends Response {
	private static final long serialVersionUID = 1L;

	public ResponseConnect(int returnCode, ServerStatus serverStatus) {
		super(MessageIds.RESP_CONNECT, returnCode, serverStatus);
	}
}

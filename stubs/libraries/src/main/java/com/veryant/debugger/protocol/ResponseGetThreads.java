// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandGetThreads; the threads are in getServerStatus().
package com.veryant.debugger.protocol;

public class ResponseGetThreads extends Response {
	private static final long serialVersionUID = 1L;

	public ResponseGetThreads(int returnCode, ServerStatus serverStatus) {
		super(MessageIds.RESP_GET_THREADS, returnCode, serverStatus);
	}
}

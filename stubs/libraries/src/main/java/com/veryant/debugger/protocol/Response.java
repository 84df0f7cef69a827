// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): a message from the runtime to the IDE.
package com.veryant.debugger.protocol;

/**
 * Constructor order is (id, returnCode, status). The IDE's "program finished" sentinel is built
 * as (6, 103, null): id 6 with a non-zero code, which its handler treats as the end of the session.
 */
public abstract class Response extends Message {
	private static final long serialVersionUID = 1L;

	private final int returnCode;
	private final ServerStatus serverStatus;

	public Response(int id, int returnCode, ServerStatus serverStatus) {
		super(id);
		this.returnCode = returnCode;
		this.serverStatus = serverStatus;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public ServerStatus getServerStatus() {
		return serverStatus;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + getId() + ", rc=" + returnCode + "]";
	}
}

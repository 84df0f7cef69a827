// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandGetVariables (id 41).
package com.veryant.debugger.protocol;

import java.util.ArrayList;
import java.util.List;

public class ResponseGetVariables extends Response {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final Position currentPosition;
	private final ArrayList<TreeElementDisplay> treevalues;

	public ResponseGetVariables(int returnCode, ServerStatus serverStatus, String threadName,
			Position currentPosition, List<TreeElementDisplay> treevalues) {
		super(MessageIds.RESP_GET_VARIABLES, returnCode, serverStatus);
		this.threadName = threadName;
		this.currentPosition = currentPosition;
		this.treevalues = treevalues == null ? new ArrayList<>() : new ArrayList<>(treevalues);
	}

	/** List of {@link TreeElementDisplay}; never null. */
	public List<TreeElementDisplay> getTreevalues() {
		return treevalues;
	}

	public String getThreadName() {
		return threadName;
	}

	public Position getCurrentPosition() {
		return currentPosition;
	}
}

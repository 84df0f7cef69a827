// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): the runtime's list of live threads.
package com.veryant.debugger.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<DebuggableThread> threads;

	public ServerStatus(List<DebuggableThread> threads) {
		this.threads = threads == null ? new ArrayList<>() : new ArrayList<>(threads);
	}

	/** List of {@link DebuggableThread}; never null. */
	public List<DebuggableThread> getDebuggableThreads() {
		return threads;
	}
}

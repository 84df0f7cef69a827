// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): asks for the thread list; answered by ResponseGetThreads (id 8).
package com.veryant.debugger.protocol;

public class CommandGetThreads extends Command {
	private static final long serialVersionUID = 1L;

	private final boolean all;

	public CommandGetThreads(boolean all) {
		super(MessageIds.GET_THREADS);
		this.all = all;
	}

	public boolean isAll() {
		return all;
	}
}

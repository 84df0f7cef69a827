// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): runs until a breakpoint, a changed monitor or a suspend; the stop is reported with id 22.
package com.veryant.debugger.protocol;

public class CommandContinue extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;

	public CommandContinue(String threadName) {
		super(MessageIds.CONTINUE);
		this.threadName = threadName;
	}

	public String getThreadName() {
		return threadName;
	}
}

// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): stops the running thread; the stop carries the id of the command that was running.
package com.veryant.debugger.protocol;

public class CommandSuspend extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;

	public CommandSuspend(String threadName) {
		super(MessageIds.SUSPEND);
		this.threadName = threadName;
	}

	public String getThreadName() {
		return threadName;
	}
}

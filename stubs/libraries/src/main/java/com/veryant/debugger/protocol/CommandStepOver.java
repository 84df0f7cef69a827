// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): steps over PERFORMs and CALLs; the stop is reported with id 12.
package com.veryant.debugger.protocol;

public class CommandStepOver extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;

	public CommandStepOver(String threadName) {
		super(MessageIds.STEP_OVER);
		this.threadName = threadName;
	}

	public String getThreadName() {
		return threadName;
	}
}

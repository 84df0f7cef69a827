// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): runs until the current program returns; the stop is reported with id 16.
package com.veryant.debugger.protocol;

public class CommandStepOutProgram extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;

	public CommandStepOutProgram(String threadName) {
		super(MessageIds.STEP_OUT_PROGRAM);
		this.threadName = threadName;
	}

	public String getThreadName() {
		return threadName;
	}
}

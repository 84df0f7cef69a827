// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): runs until the current paragraph ends; the stop is reported with id 14.
package com.veryant.debugger.protocol;

public class CommandStepOutParagraph extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;

	public CommandStepOutParagraph(String threadName) {
		super(MessageIds.STEP_OUT_PARAGRAPH);
		this.threadName = threadName;
	}

	public String getThreadName() {
		return threadName;
	}
}

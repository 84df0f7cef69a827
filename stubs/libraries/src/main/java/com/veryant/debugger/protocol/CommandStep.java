// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): steps into the next statement line (count times); the stop is reported with id 4.
package com.veryant.debugger.protocol;

public class CommandStep extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final int count;

	public CommandStep(String threadName, int count) {
		super(MessageIds.STEP);
		this.threadName = threadName;
		this.count = count;
	}

	public String getThreadName() {
		return threadName;
	}

	public int getCount() {
		return count;
	}
}

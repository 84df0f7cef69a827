// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): asks for a program's position stack and file list; answered by ResponseGetInfo (id 10).
package com.veryant.debugger.protocol;

public class CommandGetInfo extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final String programName;

	public CommandGetInfo(String threadName, String programName) {
		super(MessageIds.GET_INFO);
		this.threadName = threadName;
		this.programName = programName;
	}

	public String getThreadName() {
		return threadName;
	}

	/** PROGRAM-ID or class name; the runtime falls back to the current program. */
	public String getProgramName() {
		return programName;
	}
}

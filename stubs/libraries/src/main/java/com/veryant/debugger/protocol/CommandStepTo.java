// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): runs to a line (run to line); the stop is reported with id 35.
package com.veryant.debugger.protocol;

public class CommandStepTo extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final String programName;
	private final int fileIndex;
	private final int lineNumber;

	/** Note the argument order: file index before line (CommandJump has them the other way round). */
	public CommandStepTo(String threadName, String programName, int fileIndex, int lineNumber) {
		super(MessageIds.STEP_TO);
		this.threadName = threadName;
		this.programName = programName;
		this.fileIndex = fileIndex;
		this.lineNumber = lineNumber;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getProgramName() {
		return programName;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	/** 1-based. */
	public int getLineNumber() {
		return lineNumber;
	}
}

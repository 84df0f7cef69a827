// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): moves execution to a line without running the code in between; answered by a stop with id 39.
package com.veryant.debugger.protocol;

public class CommandJump extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final String programName;
	private final int lineNumber;
	private final int fileIndex;

	/** Note the argument order: line before file index (CommandStepTo has them the other way round). */
	public CommandJump(String threadName, String programName, int lineNumber, int fileIndex) {
		super(MessageIds.JUMP);
		this.threadName = threadName;
		this.programName = programName;
		this.lineNumber = lineNumber;
		this.fileIndex = fileIndex;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getProgramName() {
		return programName;
	}

	/** 1-based. */
	public int getLineNumber() {
		return lineNumber;
	}

	public int getFileIndex() {
		return fileIndex;
	}
}

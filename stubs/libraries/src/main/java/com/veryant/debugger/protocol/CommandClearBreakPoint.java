// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): removes the breakpoints set for a class name and line; answered by ResponseClearBreakPoint (id 24).
package com.veryant.debugger.protocol;

public class CommandClearBreakPoint extends Command {
	private static final long serialVersionUID = 1L;

	private final String programName;
	private final int fileNumber;
	private final int lineNumber;

	public CommandClearBreakPoint(String className, int fileNumber, int lineNumber) {
		super(MessageIds.CLEAR_BREAKPOINT);
		this.programName = className;
		this.fileNumber = fileNumber;
		this.lineNumber = lineNumber;
	}

	public String getProgramName() {
		return programName;
	}

	public int getFileNumber() {
		return fileNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}
}

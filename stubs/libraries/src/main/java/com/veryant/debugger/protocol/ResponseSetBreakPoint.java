// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandSetBreakPoint (id 18); echoes the command's program, file number, paragraph and line.
package com.veryant.debugger.protocol;

public class ResponseSetBreakPoint extends Response {
	private static final long serialVersionUID = 1L;

	private final String programName;
	private final int fileNumber;
	private final String paragraphName;
	private final int lineNumber;

	public ResponseSetBreakPoint(int returnCode, ServerStatus serverStatus, String programName, int fileNumber,
			String paragraphName, int lineNumber) {
		super(MessageIds.RESP_SET_BREAKPOINT, returnCode, serverStatus);
		this.programName = programName;
		this.fileNumber = fileNumber;
		this.paragraphName = paragraphName;
		this.lineNumber = lineNumber;
	}

	/** Builds the answer from the command itself, so the echo is exact. */
	public static ResponseSetBreakPoint echo(CommandSetBreakPoint cmd, int returnCode, ServerStatus serverStatus) {
		return new ResponseSetBreakPoint(returnCode, serverStatus, cmd.getProgramName(), cmd.getFileNumber(),
				cmd.getParagraphName(), cmd.getLineNumber());
	}

	public String getProgramName() {
		return programName;
	}

	public int getFileNumber() {
		return fileNumber;
	}

	public String getParagraphName() {
		return paragraphName;
	}

	public int getLineNumber() {
		return lineNumber;
	}
}

// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): sets, or enables/disables, a line breakpoint; answered by ResponseSetBreakPoint (id 18), which echoes it.
package com.veryant.debugger.protocol;

public class CommandSetBreakPoint extends Command {
	private static final long serialVersionUID = 1L;

	private final String programName;
	private final int fileNumber;
	private final int lineNumber;
	private final String fileName;
	private final boolean enabled;

	/**
	 * @param className  class name derived from the file name (upper case, '-' as '_')
	 * @param fileNumber always 0 from the IDE
	 * @param lineNumber 1-based line
	 * @param fileName   simple name of the source file holding the breakpoint
	 */
	public CommandSetBreakPoint(String className, int fileNumber, int lineNumber, String fileName, boolean enabled) {
		super(MessageIds.SET_BREAKPOINT);
		this.programName = className;
		this.fileNumber = fileNumber;
		this.lineNumber = lineNumber;
		this.fileName = fileName;
		this.enabled = enabled;
	}

	/** The class name given to the constructor. */
	public String getProgramName() {
		return programName;
	}

	public int getFileNumber() {
		return fileNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/** Not set by the IDE: always null. */
	public String getParagraphName() {
		return null;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isEnabled() {
		return enabled;
	}
}

// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): assigns a value to a data item (like MOVE); answered by ResponseLet (id 28), rc 0 = done.
package com.veryant.debugger.protocol;

public class CommandLet extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final String programName;
	private final VariableIdentifier variableIdentifier;
	private final boolean hex;
	private final String value;
	private final byte[] bytes;

	public CommandLet(String threadName, String programName, VariableIdentifier variableIdentifier, boolean hex,
			String value, byte[] bytes) {
		super(MessageIds.LET);
		this.threadName = threadName;
		this.programName = programName;
		this.variableIdentifier = variableIdentifier;
		this.hex = hex;
		this.value = value;
		this.bytes = bytes;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getProgramName() {
		return programName;
	}

	public VariableIdentifier getVariableIdentifier() {
		return variableIdentifier;
	}

	/** True: {@link #getBytes()} is the raw new content. False: {@link #getValue()} is MOVEd. */
	public boolean isHex() {
		return hex;
	}

	public String getValue() {
		return value;
	}

	public byte[] getBytes() {
		return bytes;
	}
}

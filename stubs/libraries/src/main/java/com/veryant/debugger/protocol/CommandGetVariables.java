// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): asks for the top-level data items (scope 4) or the children of one item; answered by ResponseGetVariables (id 41).
package com.veryant.debugger.protocol;

public class CommandGetVariables extends Command {
	private static final long serialVersionUID = 1L;

	public static final int SCOPE_NONE = 0;
	public static final int SCOPE_TOP_LEVEL = 4;

	private final String threadName;
	private final String programName;
	private final int scope;
	private final VariableIdentifier variableIdentifier;
	private final int maxHexDumpLength;
	private final int hexDumpStartOffset;
	private final int maxArrayLength;
	private final int arrayStartIndex;
	private final int maxTextLength;

	/** Scope 4 = the program's top-level items; 1, 2, 3 = the children of scope nodes of type 10, 11, 12. */
	public CommandGetVariables(String threadName, String programName, int scope, int maxHexDumpLength,
			int hexDumpStartOffset, int maxArrayLength, int arrayStartIndex, int maxTextLength) {
		this(threadName, programName, scope, null, maxHexDumpLength, hexDumpStartOffset, maxArrayLength,
				arrayStartIndex, maxTextLength);
	}

	/** The children of one data item. */
	public CommandGetVariables(String threadName, String programName, VariableIdentifier variableIdentifier,
			int maxHexDumpLength, int hexDumpStartOffset, int maxArrayLength, int arrayStartIndex, int maxTextLength) {
		this(threadName, programName, SCOPE_NONE, variableIdentifier, maxHexDumpLength, hexDumpStartOffset,
				maxArrayLength, arrayStartIndex, maxTextLength);
	}

	private CommandGetVariables(String threadName, String programName, int scope,
			VariableIdentifier variableIdentifier, int maxHexDumpLength, int hexDumpStartOffset, int maxArrayLength,
			int arrayStartIndex, int maxTextLength) {
		super(MessageIds.GET_VARIABLES);
		this.threadName = threadName;
		this.programName = programName;
		this.scope = scope;
		this.variableIdentifier = variableIdentifier;
		this.maxHexDumpLength = maxHexDumpLength;
		this.hexDumpStartOffset = hexDumpStartOffset;
		this.maxArrayLength = maxArrayLength;
		this.arrayStartIndex = arrayStartIndex;
		this.maxTextLength = maxTextLength;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getProgramName() {
		return programName;
	}

	public int getScope() {
		return scope;
	}

	/** Null when a scope is asked for. */
	public VariableIdentifier getVariableIdentifier() {
		return variableIdentifier;
	}

	/** Bytes shown in each hex dump; 0 or less = no limit. */
	public int getMaxHexDumpLength() {
		return maxHexDumpLength;
	}

	/** 1-based offset of the first byte shown in hex dumps. */
	public int getHexDumpStartOffset() {
		return hexDumpStartOffset;
	}

	public int getMaxArrayLength() {
		return maxArrayLength;
	}

	/** 1-based. */
	public int getArrayStartIndex() {
		return arrayStartIndex;
	}

	/** Characters of text shown; 0 or less = no limit. */
	public int getMaxTextLength() {
		return maxTextLength;
	}
}

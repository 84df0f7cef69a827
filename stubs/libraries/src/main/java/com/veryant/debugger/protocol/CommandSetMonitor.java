// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): watches a data item: the program stops when its value changes; answered by ResponseSetMonitor (id 20).
package com.veryant.debugger.protocol;

public class CommandSetMonitor extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final String programName;
	private final String condition;
	private final VariableIdentifier variableIdentifier;
	private final int mode;
	private final String value;
	private final boolean hex;
	private final boolean enabled;

	/** condition, mode and value are reserved (the IDE passes null, 0, null). */
	public CommandSetMonitor(String threadName, String programName, String condition,
			VariableIdentifier variableIdentifier, int mode, String value, boolean hex, boolean enabled) {
		super(MessageIds.SET_MONITOR);
		this.threadName = threadName;
		this.programName = programName;
		this.condition = condition;
		this.variableIdentifier = variableIdentifier;
		this.mode = mode;
		this.value = value;
		this.hex = hex;
		this.enabled = enabled;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getProgramName() {
		return programName;
	}

	public String getCondition() {
		return condition;
	}

	public VariableIdentifier getVariableIdentifier() {
		return variableIdentifier;
	}

	public int getMode() {
		return mode;
	}

	public String getValue() {
		return value;
	}

	public boolean isHex() {
		return hex;
	}

	public boolean isEnabled() {
		return enabled;
	}
}

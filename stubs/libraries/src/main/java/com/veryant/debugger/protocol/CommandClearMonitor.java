// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): removes one monitor, or all of them; answered by ResponseClearMonitor (id 26).
package com.veryant.debugger.protocol;

public class CommandClearMonitor extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final String programName;
	private final String condition;
	private final VariableIdentifier variableIdentifier;

	/** Removes every monitor. */
	public CommandClearMonitor(String threadName, String programName, String condition) {
		this(threadName, programName, condition, null);
	}

	/** Removes the monitor on this item (matched by full name, ignoring case). */
	public CommandClearMonitor(String threadName, String programName, String condition,
			VariableIdentifier variableIdentifier) {
		super(MessageIds.CLEAR_MONITOR);
		this.threadName = threadName;
		this.programName = programName;
		this.condition = condition;
		this.variableIdentifier = variableIdentifier;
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

	/** Null means "all monitors". */
	public VariableIdentifier getVariableIdentifier() {
		return variableIdentifier;
	}
}

// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): asks for one data item's value; answered by ResponseDisplay (id 2).
package com.veryant.debugger.protocol;

public class CommandDisplay extends Command {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final String programName;
	private final VariableIdentifier variableIdentifier;
	private final boolean hex;
	private final boolean addToView;

	/** @param addToView true only from the IDE's "add variable" action; the runtime ignores it */
	public CommandDisplay(String threadName, String programName, VariableIdentifier variableIdentifier, boolean hex,
			boolean addToView) {
		super(MessageIds.DISPLAY);
		this.threadName = threadName;
		this.programName = programName;
		this.variableIdentifier = variableIdentifier;
		this.hex = hex;
		this.addToView = addToView;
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

	public boolean isHex() {
		return hex;
	}

	public boolean isAddToView() {
		return addToView;
	}
}

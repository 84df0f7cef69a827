// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): a watched data item and its last value.
package com.veryant.debugger.protocol;

import java.io.Serializable;

public class Monitor implements Serializable {
	private static final long serialVersionUID = 1L;

	private final VariableIdentifier variableIdentifier;
	private final String programName;
	private final boolean changed;
	private final String stringValue;
	private final boolean hex;
	private final boolean enabled;

	public Monitor(VariableIdentifier variableIdentifier, String programName, boolean changed, String stringValue,
			boolean hex, boolean enabled) {
		this.variableIdentifier = variableIdentifier;
		this.programName = programName;
		this.changed = changed;
		this.stringValue = stringValue;
		this.hex = hex;
		this.enabled = enabled;
	}

	public VariableIdentifier getVariableIdentifier() {
		return variableIdentifier;
	}

	public String getProgramName() {
		return programName;
	}

	/** True when the value changed since the previous stop (this is what stopped the program). */
	public boolean isChanged() {
		return changed;
	}

	/** Current value (hex digits when the monitor is hexadecimal), or null if not available. */
	public String getStringValue() {
		return stringValue;
	}

	public boolean isHex() {
		return hex;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		return variableIdentifier + "=" + stringValue + (changed ? " (changed)" : "");
	}
}

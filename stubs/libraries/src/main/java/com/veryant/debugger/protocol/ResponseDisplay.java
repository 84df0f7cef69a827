// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandDisplay (id 2); rc -4 = cannot access, -5 = ambiguous, -6 = unknown, -7 = unavailable.
package com.veryant.debugger.protocol;

public class ResponseDisplay extends Response {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_VARIABLE = 0;
	public static final int TYPE_ENVIRONMENT = 1;

	private final VariableIdentifier variableIdentifier;
	private final int type;
	private final String envName;
	private final boolean hex;
	private final byte[] byteValue;
	private final String stringValue;

	/** @param variableIdentifier the command's identifier, echoed so that the IDE can match the answer */
	public ResponseDisplay(int returnCode, ServerStatus serverStatus, VariableIdentifier variableIdentifier, int type,
			String envName, boolean hex, byte[] byteValue, String stringValue) {
		super(MessageIds.RESP_DISPLAY, returnCode, serverStatus);
		this.variableIdentifier = variableIdentifier;
		this.type = type;
		this.envName = envName;
		this.hex = hex;
		this.byteValue = byteValue;
		this.stringValue = stringValue;
	}

	public VariableIdentifier getVariableIdentifier() {
		return variableIdentifier;
	}

	/** 0 = data item, otherwise an environment entry named {@link #getEnvName()}. */
	public int getType() {
		return type;
	}

	public String getEnvName() {
		return envName;
	}

	public boolean isHex() {
		return hex;
	}

	public byte[] getByteValue() {
		return byteValue;
	}

	public String getStringValue() {
		return stringValue;
	}
}

// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): one thread of the debugged program.
package com.veryant.debugger.protocol;

import java.io.Serializable;

public class DebuggableThread implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int STATE_RUNNING = 0;
	public static final int STATE_SUSPENDED = 1;

	private final String name;
	private final int state;
	private final String programName;

	public DebuggableThread(String name, int state, String programName) {
		this.name = name;
		this.state = state;
		this.programName = programName;
	}

	/** Unique key of the thread. */
	public String getName() {
		return name;
	}

	/** 1 = suspended, anything else = running. */
	public int getState() {
		return state;
	}

	/** PROGRAM-ID of the program the thread is in. */
	public String getProgramName() {
		return programName;
	}

	@Override
	public String toString() {
		return name + (state == STATE_SUSPENDED ? " (suspended in " : " (running in ") + programName + ")";
	}
}

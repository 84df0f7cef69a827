// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): "execution stopped" event (ids 4, 12, 14, 16, 22, 35, 39: the answer id of the command that ran), with the position stack and the monitors.
package com.veryant.debugger.protocol;

import java.util.ArrayList;
import java.util.List;

public class ResponseListMonitors extends Response {
	private static final long serialVersionUID = 1L;

	private final String threadName;
	private final ArrayList<Position> positionStack;
	private final Position currentPosition;
	private final ArrayList<Monitor> monitors;

	/**
	 * @param positionStack outermost first, current last
	 * @param monitors      every monitor, with its changed flag and current value
	 */
	public ResponseListMonitors(int id, int returnCode, ServerStatus serverStatus, String threadName,
			List<Position> positionStack, Position currentPosition, List<Monitor> monitors) {
		super(id, returnCode, serverStatus);
		this.threadName = threadName;
		this.positionStack = positionStack == null ? new ArrayList<>() : new ArrayList<>(positionStack);
		this.currentPosition = currentPosition;
		this.monitors = monitors == null ? new ArrayList<>() : new ArrayList<>(monitors);
	}

	public String getThreadName() {
		return threadName;
	}

	/** List of {@link Position}, outermost first, current last; never null. */
	public List<Position> getPositionStack() {
		return positionStack;
	}

	public Position getCurrentPosition() {
		return currentPosition;
	}

	/** List of {@link Monitor}; never null. */
	public List<Monitor> getMonitors() {
		return monitors;
	}
}

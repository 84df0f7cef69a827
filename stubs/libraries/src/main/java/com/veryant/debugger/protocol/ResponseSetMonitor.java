// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): answer to CommandSetMonitor (id 20): the stop state plus every monitor's current value.
package com.veryant.debugger.protocol;

import java.util.List;

public class ResponseSetMonitor extends ResponseListMonitors {
	private static final long serialVersionUID = 1L;

	public ResponseSetMonitor(int returnCode, ServerStatus serverStatus, String threadName,
			List<Position> positionStack, Position currentPosition, List<Monitor> monitors) {
		super(MessageIds.RESP_SET_MONITOR, returnCode, serverStatus, threadName, positionStack, currentPosition,
				monitors);
	}
}

// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): the message ids.
// Commands have odd ids and are answered by id + 1; the IDE's debug target fixes 1/2, 9/10,
// 17/18, 19/20 and 40/41, and treats 4, 12, 14, 16, 22, 35 and 39 as "execution stopped".
package com.veryant.debugger.protocol;

public final class MessageIds {
	private MessageIds() {}

	public static final int DISPLAY = 1, RESP_DISPLAY = 2;
	public static final int STEP = 3, RESP_STEP = 4;
	public static final int CONNECT = 5, RESP_CONNECT = 6;
	public static final int GET_THREADS = 7, RESP_GET_THREADS = 8;
	public static final int GET_INFO = 9, RESP_GET_INFO = 10;
	public static final int STEP_OVER = 11, RESP_STEP_OVER = 12;
	public static final int STEP_OUT_PARAGRAPH = 13, RESP_STEP_OUT_PARAGRAPH = 14;
	public static final int STEP_OUT_PROGRAM = 15, RESP_STEP_OUT_PROGRAM = 16;
	public static final int SET_BREAKPOINT = 17, RESP_SET_BREAKPOINT = 18;
	public static final int SET_MONITOR = 19, RESP_SET_MONITOR = 20;
	public static final int CONTINUE = 21, RESP_CONTINUE = 22;
	public static final int CLEAR_BREAKPOINT = 23, RESP_CLEAR_BREAKPOINT = 24;
	public static final int CLEAR_MONITOR = 25, RESP_CLEAR_MONITOR = 26;
	public static final int LET = 27, RESP_LET = 28;
	/** Suspend has no reply of its own: the stop it causes carries the id of the running command. */
	public static final int SUSPEND = 29;
	public static final int STEP_TO = 34, RESP_STEP_TO = 35;
	public static final int JUMP = 38, RESP_JUMP = 39;
	public static final int GET_VARIABLES = 40, RESP_GET_VARIABLES = 41;

	/** Return codes. */
	public static final int RC_OK = 0;
	public static final int RC_JUMP_NOT_DEBUGGABLE = -1;
	public static final int RC_JUMP_INVALID_LINE = -3;
	public static final int RC_CANNOT_ACCESS = -4;
	public static final int RC_AMBIGUOUS = -5;
	public static final int RC_UNKNOWN = -6;
	public static final int RC_UNAVAILABLE = -7;
	public static final int RC_VALUE_REJECTED = -8;
	public static final int RC_JUMP_NOT_ALLOWED = -9;
	public static final int RC_JUMP_INTO_BLOCK = -10;
}

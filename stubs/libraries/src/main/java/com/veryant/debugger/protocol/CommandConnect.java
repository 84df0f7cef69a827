// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): first command of a session; answered by ResponseConnect (id 6).
package com.veryant.debugger.protocol;

public class CommandConnect extends Command {
	private static final long serialVersionUID = 1L;

	public CommandConnect() {
		super(MessageIds.CONNECT);
	}
}

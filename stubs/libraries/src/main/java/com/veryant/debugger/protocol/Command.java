// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): a message from the IDE to the runtime.
package com.veryant.debugger.protocol;

public abstract class Command extends Message {
	private static final long serialVersionUID = 1L;

	public Command(int id) {
		super(id);
	}
}

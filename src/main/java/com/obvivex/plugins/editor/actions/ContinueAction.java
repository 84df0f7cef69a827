/*
 * Debugger "continue" action: it asks the default obvivex debug target to resume the selected
 * thread by queuing an asynchronous continue command with the thread's name, and does nothing
 * while there is no debug target.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.veryant.debugger.protocol.CommandContinue;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class ContinueAction extends ObvivexThreadAction {
	public static final String ID="com.obvivex.plugins.editor.actions.ContinueAction";

	public ContinueAction() {
		super("continueAction.", IAction.AS_PUSH_BUTTON);
	}

	public void run() {  
		// No debug target means no session to resume, so the action does nothing.
		if (ObvivexDebugTarget.getDefault() != null) {
			try {
				ObvivexDebugTarget.getDefault().putAsyncCommand(new CommandContinue(selectedThread.getName()));
			} catch (DebugException e) {
			}
		}
	}
}

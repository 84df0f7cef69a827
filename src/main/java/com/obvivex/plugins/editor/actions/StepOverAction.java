/*
 * Step-over action: sends a step-over command naming the inherited selectedThread to the default
 * debug target through its asynchronous path.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.veryant.debugger.protocol.CommandStepOver;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class StepOverAction extends ObvivexThreadAction {

    public static final String ID = "com.obvivex.plugins.editor.actions.StepOverAction";

    public StepOverAction() {
        super("stepOverAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        // Skipped entirely when no debug target exists. Send failures are caught as
        // DebugException, with no further effect.
        if (ObvivexDebugTarget.getDefault() != null) {
            try {
                ObvivexDebugTarget.getDefault().putAsyncCommand(
                        new CommandStepOver(selectedThread.getName()));
            } catch (DebugException e) {
            }
        }
    }
}

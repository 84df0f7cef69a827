/*
 * Step-out-of-program action for the thread in the inherited selectedThread field. The command
 * goes to the default debug target through its asynchronous command path.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.veryant.debugger.protocol.CommandStepOutProgram;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class StepOutProgramAction extends ObvivexThreadAction {

    public static final String ID = "com.obvivex.plugins.editor.actions.StepOutProgramAction";

    public StepOutProgramAction() {
        super("stepOutProgramAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        // Nothing is sent when there is no debug target. A DebugException during sending is
        // caught, and the action returns.
        if (ObvivexDebugTarget.getDefault() != null) {
            try {
                ObvivexDebugTarget.getDefault().putAsyncCommand(
                        new CommandStepOutProgram(selectedThread.getName()));
            } catch (DebugException e) {
            }
        }
    }
}

/*
 * Push-button step-into action. It builds a step command naming the thread in the inherited
 * selectedThread field and hands it to the default debug target's asynchronous command path.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.veryant.debugger.protocol.CommandStep;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class StepIntoAction extends ObvivexThreadAction {

    public static final String ID = "com.obvivex.plugins.editor.actions.StepIntoAction";

    public StepIntoAction() {
        super("stepIntoAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        ObvivexDebugTarget target = ObvivexDebugTarget.getDefault();
        // With no active debug target the click is ignored. A DebugException from sending is
        // caught and the action just ends.
        if (target != null) {
            try {
                target.putAsyncCommand(new CommandStep(selectedThread.getName(),
                        1));
            } catch (DebugException e) {
            }
        }
    }

}

/*
 * Step-out-of-paragraph action: sends a command naming the thread in the inherited selectedThread
 * field to the default debug target through its asynchronous command path.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.veryant.debugger.protocol.CommandStepOutParagraph;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class StepOutParagraphAction extends ObvivexThreadAction {

    public static final String ID = "com.obvivex.plugins.editor.actions.StepOutParagraphAction";

    public StepOutParagraphAction() {
        super("stepOutParagraphAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        // No debug target means no command is sent. A DebugException raised while sending is
        // caught, and the action then ends.
        if (ObvivexDebugTarget.getDefault() != null) {
            try {
                ObvivexDebugTarget.getDefault().putAsyncCommand(
                        new CommandStepOutParagraph(selectedThread.getName()));
            } catch (DebugException e) {
            }
        }
    }

}

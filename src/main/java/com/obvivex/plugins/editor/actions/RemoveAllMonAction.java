/*
 * Push-button action that sends the debug target a synchronous clear-monitor command for the
 * currently selected thread, naming it by thread name and program name.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexThread;
import com.veryant.debugger.protocol.CommandClearMonitor;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class RemoveAllMonAction extends ObvivexThreadAction {
    
    public RemoveAllMonAction() {
        super("removeAllMonitorsAction.", IAction.AS_PUSH_BUTTON);
    }

    public void run() {
        // The thread comes from the debug target's static selection, not from a selection held by
        // this action.
        ObvivexThread th = ObvivexDebugTarget.getSelectedThread();
        try {
            ObvivexDebugTarget
                    .getDefault()
                    .putSyncCommand(
                            new CommandClearMonitor(th.getName(), th.getProgName(), null));
        } catch (DebugException e) {
        }
    }

}

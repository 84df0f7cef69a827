/*
 * Lets the user set a monitor on the variable selected in a debug view. selectionChanged keeps the
 * first selected element when it is a debug variable. run then looks up any watchpoint already set
 * on that name in the active editor and opens a dialog seeded with it. The watchpoint the dialog
 * returns is registered with the platform breakpoint manager. With no variable selected, run does
 * nothing.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexVariable;
import com.obvivex.plugins.editor.debug.ObvivexWatchpoint;
import com.obvivex.plugins.editor.dialogs.MonitorDialog;
import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SetVariableMonitorAction extends ObvivexThreadAction {

    /**
     * First element of the last structured selection when it was a variable, otherwise null.
     */
    private ObvivexVariable selection;

    public SetVariableMonitorAction() {
        super("setVarMonAction.", IAction.AS_PUSH_BUTTON);
    }

    public void selectionChanged(IAction action, ISelection sel) {
        // Cleared first, so a selection of anything else leaves the action with nothing to act on.
        selection = null;
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) sel;
            Object[] elems = ss.toArray();
            if (elems != null && (elems.length > 0)
                    && (elems[0] instanceof ObvivexVariable)) {
                selection = (ObvivexVariable) elems[0];
            }
        }
    }

    public void run() {
        IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (selection != null) {
            ObvivexWatchpoint wp = null;
            String varname = null;
            try {
                // If the lookup throws, wp and varname both stay null, because varname is set only
                // after the lookup succeeds, and the dialog opens with no preset watchpoint or
                // name.
                wp = ObvivexDebugTarget.findWatchpoint(
                        PluginUtilities.getActiveObvivexEditor(),
                        selection.getName());
                varname = selection.getName();
            } catch (CoreException e) {
            }
            MonitorDialog md;
            md = new MonitorDialog(w.getShell(), VresourceBundle
                    .getString("set_mon_title"), wp, varname);
            md.open();
            // A null result means the dialog produced no watchpoint, so nothing is added to the
            // breakpoint manager.
            if (md.getWatchpoint() != null) {
                try {
                    DebugPlugin.getDefault().getBreakpointManager()
                            .addBreakpoint(md.getWatchpoint());
                } catch (CoreException e) {
                }
            }
        }
    }

    public void runWithEvent(IAction action, Event event) {
        run();
    }
    
}

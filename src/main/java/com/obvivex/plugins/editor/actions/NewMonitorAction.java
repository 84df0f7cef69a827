/*
 * Lets the user define a new watchpoint in MonitorDialog, opened with no existing watchpoint, and
 * registers any result with the platform breakpoint manager.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.dialogs.MonitorDialog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class NewMonitorAction extends ObvivexThreadAction   {

	/**
	 * <code>NewMonitorAction</code> Constructor.
	 */
	public NewMonitorAction() {
		super("newMonitorAction.", 1);
	}

	/**
	 * The action has been activated. Open the corresponding dialog box to input
	 * monitor's data.
	 */
	public void run() {

		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		MonitorDialog md = new MonitorDialog(w.getShell(), VresourceBundle.getString("set_mon_title"), null, null);
		md.open();
		if (md.getWatchpoint() != null) {
			try {
				// Watchpoints go to the same breakpoint manager as breakpoints; a CoreException
				// from it is ignored.
				DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(md.getWatchpoint());
			}
			catch (CoreException e) {}
		}
	}
}

/*
 * Lets the user define a new breakpoint in BreakpointDialog and, if the dialog produced one,
 * registers it with the platform breakpoint manager.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.dialogs.BreakpointDialog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.ui.PlatformUI;

public class NewBreakpointAction extends ObvivexAbstractAction   {

	/**
	 * <code>NewBreakpointAction</code> Constructor.
	 */
	public NewBreakpointAction() {
		super("newBreakpointAction.", 1);
	}

	/**
	 * The action has been activated. Open the corresponding dialog box to input
	 * breakpoint's data.
	 */
	public void run() {
		BreakpointDialog bd = new BreakpointDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
												   VresourceBundle.getString("set_bp_title"), null);
		bd.open();
		// When getBreakpoint is null nothing is registered; a CoreException from registration is
		// ignored.
		if (bd.getBreakpoint() != null) {
			try {
				DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(bd.getBreakpoint());
			}
			catch (CoreException e) {}
		}
	}
}

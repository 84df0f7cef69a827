/*
 * Opens the breakpoint dialog so that the breakpoint selected in a view can be edited.
 * selectionChanged keeps the first selected element if it is an ObvivexBreakpoint. run passes it
 * to run(ObvivexBreakpoint), which opens BreakpointDialog on the active window's shell; a null
 * breakpoint is passed on unchanged.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexBreakpoint;
import com.obvivex.plugins.editor.dialogs.BreakpointDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ModifyBreakpointAction extends ObvivexAbstractAction {

	/** Revision string. */
	public static final String rcsid = "$Id: ModifyBreakpointAction.java,v 1.3 2008/02/27 14:39:54 jdoe Exp $"; //$NON-NLS-1$

	private ObvivexBreakpoint selection;

	/**
	 * <code>ModifyBreakpointAction</code> Constructor.
	 */
	public ModifyBreakpointAction() {
		// Uses the same resource key prefix as NewBreakpointAction.
		super("newBreakpointAction.", 1);
	}

	/**
	 * The action has been activated. Open the corresponding dialog box to input
	 * breakpoint's data.
	 */
	public void run() {
		run(this.selection);
	}

	public void run(ObvivexBreakpoint def) {
		IWorkbenchWindow w;
		// With no active workbench window there is no shell to parent the dialog, so nothing
		// opens.
		if ((w = PlatformUI.getWorkbench().getActiveWorkbenchWindow()) == null)
			return;

		BreakpointDialog md = new BreakpointDialog(w.getShell(), VresourceBundle.getString("bps_title"), def);
		md.open();
	}

	public void runWithEvent(IAction action, Event event) {
		run();
	}

	/**
	 * Update the selection for this action.
	 */
	public void selectionChanged(IAction action, ISelection s) {
		super.selectionChanged(action, s);
		// Cleared first, so a later selection of something else, or an empty selection, leaves no
		// stale breakpoint behind.
		this.selection = null;
		if (s instanceof IStructuredSelection) {
			Object[] sel = ((IStructuredSelection)s).toArray();
			if (sel.length>0 && sel[0] instanceof ObvivexBreakpoint)
				this.selection = (ObvivexBreakpoint)sel[0];
		}
	}
}

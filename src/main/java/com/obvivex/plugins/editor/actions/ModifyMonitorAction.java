/*
 * Opens the monitor dialog for the watchpoint selected in a view. selectionChanged keeps the first
 * selected element if it is an ObvivexWatchpoint and null otherwise. run hands it to
 * run(ObvivexWatchpoint), which opens MonitorDialog on the active window's shell.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.debug.ObvivexWatchpoint;
import com.obvivex.plugins.editor.dialogs.MonitorDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ModifyMonitorAction extends ObvivexAbstractAction {

	private ObvivexWatchpoint selection;

	/**
	 * <code>ModifyMonitorAction</code> Constructor.
	 */
	public ModifyMonitorAction() {
		super("newMonitorAction.", 1);
	}

	public void run() {
		run(this.selection);
	}
	
	public void run(ObvivexWatchpoint def) {
		IWorkbenchWindow w;
		// Returns without opening anything when there is no active workbench window to supply a
		// shell.
		if ((w = PlatformUI.getWorkbench().getActiveWorkbenchWindow()) == null)
			return;

		MonitorDialog md = new MonitorDialog(w.getShell(), VresourceBundle.getString("mons_title"), def, null);
		md.open();
	}

	public void selectionChanged(IAction action, ISelection s) {
		super.selectionChanged(action, s);
		// Reset on every change, so a selection that is not a watchpoint clears the stored one.
		this.selection = null;
		if (s instanceof IStructuredSelection) {
			Object[] sel = ((IStructuredSelection)s).toArray();
			if (sel.length>0 && sel[0] instanceof ObvivexWatchpoint)
				this.selection = (ObvivexWatchpoint)sel[0];
		}
	}
}

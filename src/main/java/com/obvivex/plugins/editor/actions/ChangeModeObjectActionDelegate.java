/*
 * Popup-menu form of the mode action: it takes its shell from the part the menu was opened on,
 * which run needs before it opens the dialog.
 */
package com.obvivex.plugins.editor.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ChangeModeObjectActionDelegate extends ChangeModeAction implements
		IObjectActionDelegate {

	public ChangeModeObjectActionDelegate() {
		super();
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		setShell(targetPart.getSite().getShell());
	}
}

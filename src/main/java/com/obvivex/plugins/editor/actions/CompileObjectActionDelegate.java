/*
 * Compiles a single source file chosen in a workbench part's context menu. selectionChanged keeps
 * the file and enables the action only when exactly one source file is selected. run compiles it
 * with the shell of the part given to setActivePart.
 */
package com.obvivex.plugins.editor.actions;

import com.obvivex.plugins.editor.util.PluginUtilities;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class CompileObjectActionDelegate extends CompileAction implements
		IObjectActionDelegate {
	private IWorkbenchPart targetPart;
	private IFile file;

	public void run() {
		if (file != null) {
			try {
				// targetPart comes from setActivePart, which this code expects before run.
				compile(file, targetPart.getSite().getShell());
			} catch (CoreException e) {
			}
		}
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.targetPart = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first so a new selection that is not one source file never leaves a previous
		// file to compile.
		file = null;
		if (selection instanceof StructuredSelection) {
			StructuredSelection ss = (StructuredSelection) selection;
			if (ss.size() == 1) {
				Object selObj = ss.getFirstElement();
				if (selObj instanceof IFile
						&& PluginUtilities.isSourceFile((IFile) selObj)) {
					file = (IFile) selObj;
				}
			}
		}
		action.setEnabled(file != null);
	}
}
